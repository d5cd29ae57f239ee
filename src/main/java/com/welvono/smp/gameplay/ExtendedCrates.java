/*
 * Defines two tiered crate families, seven starter tiers and ten higher tiers, each with a key and
 * a nine-piece gear pool whose enchantment power grows with the tier index. Names and icons come
 * from parallel arrays indexed by tier. As a listener it promotes about 1.2% of spawning monsters
 * to tagged, strengthened apex mobs. On kills by a player it drops high keys from apex mobs and
 * low keys from ordinary monsters, and nothing from boss-tagged mobs.
 */
package com.welvono.smp.gameplay;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ExtendedCrates implements Listener {
    public static final String[] LOW={"Wooden","Stonebound","Rustic","Bronze","Ironbound","Emerald","Obsidian"};
    public static final String[] HIGH={"Nova","Quantum","Celestial Prime","Transcendent","Singularity","Infinity","Eternity","Omniversal","Godforge","Absolute"};
    /**
     * Each icon array must match its name array in length and order, because key indexes both with
     * the same t.
     */
    private static final Material[] LOWICON={Material.OAK_PLANKS,Material.STONE,Material.COPPER_INGOT,Material.BRICK,Material.IRON_INGOT,Material.EMERALD,Material.OBSIDIAN};
    private static final Material[] HIGHICON={Material.FIREWORK_STAR,Material.ENDER_EYE,Material.NETHER_STAR,Material.TOTEM_OF_UNDYING,Material.END_CRYSTAL,Material.DRAGON_EGG,Material.BEACON,Material.RESPAWN_ANCHOR,Material.HEAVY_CORE,Material.NETHERITE_BLOCK};
    /**
     * t indexes the name and icon arrays, so it must be below 7 for low keys and below 10 for high
     * keys. Stored codes are "H"+t for high keys. For low keys they are W, S, then L0–L4 for
     * t=2–6.
     */
    private static NamespacedKey k(String s){return new NamespacedKey("esnsmp",s);}    public static ItemStack key(boolean high,int t){Material mat=(high?HIGHICON:LOWICON)[t];String name=(high?HIGH:LOW)[t];ItemStack i=new ItemStack(mat);ItemMeta m=i.getItemMeta();m.setDisplayName((high?ChatColor.DARK_PURPLE:ChatColor.GREEN)+name+" Crate Key");m.getPersistentDataContainer().set(k("extended_key"),PersistentDataType.STRING,high?"H"+t:new String[]{"W","S","L0","L1","L2","L3","L4"}[t]);m.addEnchant(Enchantment.SHARPNESS,5,true);m.addItemFlags(ItemFlag.HIDE_ENCHANTS);m.setLore(List.of(ChatColor.GRAY+(high?"Post-Omega":"Starter")+" crate key",ChatColor.LIGHT_PURPLE+"Crate Key V"));i.setItemMeta(m);return i;}
    /**
     * Low codes are checked against the same table that key writes, so t=3 accepts only "L1", and
     * for t of 2 or more the "L"+(t-2) check builds that same string. High keys match "H"+t with
     * no range check, while a low t outside 0–6 throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isKey(ItemStack i,boolean high,int t){if(i==null||!i.hasItemMeta())return false;String v=i.getItemMeta().getPersistentDataContainer().get(k("extended_key"),PersistentDataType.STRING);if(high)return ("H"+t).equals(v);String stable=new String[]{"W","S","L0","L1","L2","L3","L4"}[t];if(stable.equals(v))return true;return t>=2&&("L"+(t-2)).equals(v);}
    /**
     * slot must be 0–8: 0–1 are weapons, 2–4 tools and 5–8 armor. Power is 1+2t for low tiers and
     * 145+15t for high ones, so low t=6 gives 13 and high t=9 gives 280. The main enchantment gets
     * power+5 and the secondary gets power, and boots also get Feather Falling at power+3. The tag
     * records family, tier and slot, for example "H3:5" for a tier-3 high helmet.
     */
    public static ItemStack item(boolean high,int t,int slot){Material[]mats={Material.NETHERITE_SWORD,Material.NETHERITE_AXE,Material.NETHERITE_PICKAXE,Material.NETHERITE_SHOVEL,Material.NETHERITE_HOE,Material.NETHERITE_HELMET,Material.NETHERITE_CHESTPLATE,Material.NETHERITE_LEGGINGS,Material.NETHERITE_BOOTS};String[]suf={"Blade","Cleaver","Drill","Spade","Harvester","Crown","Aegis","Legguards","Walkers"};String name=(high?HIGH:LOW)[t];ItemStack i=new ItemStack(high?mats[slot]:new Material[]{Material.STONE_SWORD,Material.STONE_AXE,Material.STONE_PICKAXE,Material.STONE_SHOVEL,Material.STONE_HOE,Material.CHAINMAIL_HELMET,Material.CHAINMAIL_CHESTPLATE,Material.CHAINMAIL_LEGGINGS,Material.CHAINMAIL_BOOTS}[slot]);ItemMeta m=i.getItemMeta();int base=high?145+t*15:1+t*2;m.setDisplayName((high?ChatColor.LIGHT_PURPLE:ChatColor.GREEN)+name+" "+suf[slot]);m.setLore(List.of(ChatColor.GRAY+(high?"BEYOND OMEGA":"STARTER")+" TIER",ChatColor.GOLD+"Power "+base));m.getPersistentDataContainer().set(k("extended_item"),PersistentDataType.STRING,(high?"H":"L")+t+":"+slot);m.addEnchant(Enchantment.UNBREAKING,Math.max(1,base),true);if(slot<=1){m.addEnchant(Enchantment.SHARPNESS,base+5,true);m.addEnchant(Enchantment.LOOTING,Math.max(1,base),true);}else if(slot<=4){m.addEnchant(Enchantment.EFFICIENCY,base+5,true);m.addEnchant(Enchantment.FORTUNE,Math.max(1,base),true);}else{m.addEnchant(Enchantment.PROTECTION,base+5,true);m.addEnchant(Enchantment.FIRE_PROTECTION,Math.max(1,base),true);if(slot==8)m.addEnchant(Enchantment.FEATHER_FALLING,base+3,true);}i.setItemMeta(m);return i;}
    public static ItemStack[] pool(boolean high,int t){ItemStack[]a=new ItemStack[9];for(int s=0;s<9;s++)a[s]=item(high,t,s);return a;}
    /**
     * Boss-tagged mobs return before any roll. An apex mob has a 65% chance of a uniformly chosen
     * high key and returns on success. If that roll fails it falls through, so an apex Monster
     * still gets the 8% low-key roll.
     */
    @EventHandler public void death(EntityDeathEvent e){Player p=e.getEntity().getKiller();if(p==null)return;Set<String>tags=e.getEntity().getScoreboardTags();boolean boss=tags.contains("esnWorldBoss")||tags.contains("esnSwampBoss")||tags.contains("esnBiomeBoss");boolean apex=tags.contains("esnApex");if(boss)return;if(apex&&ThreadLocalRandom.current().nextDouble()<0.65){e.getDrops().add(key(true,ThreadLocalRandom.current().nextInt(HIGH.length)));return;}if(e.getEntity() instanceof Monster&&ThreadLocalRandom.current().nextDouble()<0.08)e.getDrops().add(key(false,ThreadLocalRandom.current().nextInt(LOW.length)));}
    /**
     * The early return fires when the roll exceeds 0.012, so about 1.2% of monster spawns become
     * apex. Max health is eight times the base value clamped to 120–900: a base of 20 gives 160,
     * and a base of 10 gives 80, raised to 120. Health is set afterwards so the mob starts full.
     * Amplifier 2 is level III and 1 is level II, and each lasts Integer.MAX_VALUE ticks.
     */
    @EventHandler public void spawn(CreatureSpawnEvent e){if(!(e.getEntity() instanceof Monster)||ThreadLocalRandom.current().nextDouble()>0.012)return;Monster m=(Monster)e.getEntity();m.addScoreboardTag("esnApex");m.setCustomName(ChatColor.DARK_RED+"APEX "+m.getType().name());m.setCustomNameVisible(true);AttributeInstance a=m.getAttribute(Attribute.MAX_HEALTH);if(a!=null){double hp=Math.min(900,Math.max(120,a.getBaseValue()*8));a.setBaseValue(hp);m.setHealth(hp);}m.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,Integer.MAX_VALUE,2));m.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,Integer.MAX_VALUE,2));m.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,Integer.MAX_VALUE,1));}
}
