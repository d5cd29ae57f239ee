/*
 * Builds tiered crate-key items and Ascendant netherite gear, and drops keys when players kill
 * mobs. Both item kinds carry a persistent-data tag under the "esnsmp" namespace, so other code
 * can recognise them without reading names or lore. Keys store an integer tier that isKey checks.
 * Gear stores a "tier:slot" string, and its enchantment levels rise with the tier. The death
 * handler picks the tier at random and builds the key with crateKey.
 */
package com.welvono.smp.gameplay;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The drop handler only runs once an instance is registered as a Bukkit listener; the static
 * builders work without any instance.
 */
public final class MythicCrates implements Listener {
 /**
  * Index i is tier i; ICON must keep the same length and order, because crateKey and item index
  * both arrays with the same tier, which must be 0 to 9.
  */
 public static final String[] TIERS = {"Astral","Oblivion","Seraph","Leviathan","Ragnarok","Eclipse","Genesis","Paradox","Empyrean","Omega"};
 private static final Material[] ICON = {Material.NETHER_STAR,Material.CRYING_OBSIDIAN,Material.FEATHER,Material.HEART_OF_THE_SEA,Material.NETHERITE_BLOCK,Material.BLACK_DYE,Material.BEACON,Material.CLOCK,Material.END_CRYSTAL,Material.DRAGON_EGG};
 private final JavaPlugin plugin;
 public MythicCrates(JavaPlugin p){plugin=p;}
 /**
  * A new key is built on each call. NamespacedKey compares by namespace and name, so the key read
  * in isKey matches the one written in crateKey.
  */
 private static NamespacedKey key(String s){return new NamespacedKey("esnsmp",s);}
 /**
  * The hidden Sharpness V, with its level restriction ignored, makes the item glow while listing
  * no enchantment. The lore shows the tier plus one, so tier 4 reads "Tier 5 Ascendant Key".
  */
 public static ItemStack crateKey(int tier){ItemStack s=new ItemStack(ICON[tier]); ItemMeta m=s.getItemMeta(); m.setDisplayName(ChatColor.LIGHT_PURPLE+TIERS[tier]+" Crate Key"); m.getPersistentDataContainer().set(key("ascendant_key"),PersistentDataType.INTEGER,tier); m.addEnchant(Enchantment.SHARPNESS,5,true); m.addItemFlags(ItemFlag.HIDE_ENCHANTS); m.setLore(List.of(ChatColor.GRAY+"Tier "+(tier+1)+" Ascendant Key",ChatColor.GOLD+"Opens only the "+TIERS[tier]+" Crate",ChatColor.LIGHT_PURPLE+"Crate Key V")); s.setItemMeta(m); return s;}
 /**
  * A stack without the tag yields null, and Objects.equals then returns false. A key of another
  * tier fails because the boxed tier is compared by value.
  */
 public static boolean isKey(ItemStack s,int tier){return s!=null&&s.hasItemMeta()&&Objects.equals(s.getItemMeta().getPersistentDataContainer().get(key("ascendant_key"),PersistentDataType.INTEGER),tier);}
 /**
  * Slot 0 to 8 picks the material and suffix from parallel arrays. For tier 2, base is 90:
  * Unbreaking 90 on all. The sword and axe get Sharpness 95 and Looting 90, and the tools get
  * Efficiency 95 and Fortune 90. Armour gets Protection 95 with Fire and Projectile Protection 90,
  * plus Feather Falling 90 on boots. The tag then reads "2:8".
  */
 public static ItemStack item(int tier,int slot){Material[] mats={Material.NETHERITE_SWORD,Material.NETHERITE_AXE,Material.NETHERITE_PICKAXE,Material.NETHERITE_SHOVEL,Material.NETHERITE_HOE,Material.NETHERITE_HELMET,Material.NETHERITE_CHESTPLATE,Material.NETHERITE_LEGGINGS,Material.NETHERITE_BOOTS}; Material mat=mats[slot]; String[] suffix={"Blade","Cleaver","Drill","Spade","Harvester","Crown","Aegis","Legguards","Walkers"}; ItemStack s=new ItemStack(mat); ItemMeta m=s.getItemMeta(); m.setDisplayName(ChatColor.GOLD+TIERS[tier]+" "+suffix[slot]); m.setLore(List.of(ChatColor.DARK_PURPLE+"ASCENDANT "+(tier+1),ChatColor.GRAY+"Beyond Eternal equipment",ChatColor.GOLD+"Power "+(80+tier*5))); m.getPersistentDataContainer().set(key("ascendant_item"),PersistentDataType.STRING,tier+":"+slot); int base=80+tier*5; m.addEnchant(Enchantment.UNBREAKING,base,true); if(slot<=1){m.addEnchant(Enchantment.SHARPNESS,base+5,true); m.addEnchant(Enchantment.LOOTING,base,true);} else if(slot<=4){m.addEnchant(Enchantment.EFFICIENCY,base+5,true); m.addEnchant(Enchantment.FORTUNE,base,true);} else {m.addEnchant(Enchantment.PROTECTION,base+5,true); m.addEnchant(Enchantment.FIRE_PROTECTION,base,true); m.addEnchant(Enchantment.PROJECTILE_PROTECTION,base,true); if(slot==8)m.addEnchant(Enchantment.FEATHER_FALLING,base,true);} s.setItemMeta(m); return s;}
 /**
  * Returns a new array each call, with index equal to slot, so pool(t)[i] matches item(t,i).
  */
 public static ItemStack[] pool(int tier){ItemStack[] a=new ItemStack[9]; for(int i=0;i<9;i++)a[i]=item(tier,i); return a;}
 /**
  * A single roll r drives both branches. Monsters drop a key 6% of the time with tiers 0 to 4.
  * Animals and water mobs drop one 2.5% of the time with tiers 0 to 2. Tagged bosses and kills
  * without a player never drop one.
  * A player's kill may also drop an Eternal Crate Key: bosses always, monsters 40% and animals
  * or water mobs 25% of the time.
  */
 @EventHandler public void drop(EntityDeathEvent e){Player k=e.getEntity().getKiller(); if(k==null)return; boolean world=e.getEntity().getScoreboardTags().contains("esnWorldBoss"); boolean swamp=e.getEntity().getScoreboardTags().contains("esnSwampBoss"); boolean biome=e.getEntity().getScoreboardTags().contains("esnBiomeBoss"); boolean boss=world||swamp||biome; if(boss||ThreadLocalRandom.current().nextDouble()<(e.getEntity() instanceof Monster?.40:e.getEntity() instanceof Animals||e.getEntity() instanceof WaterMob?.25:0))e.getDrops().add(EternalGear.key()); if(boss)return; double r=ThreadLocalRandom.current().nextDouble(); int tier=-1; if(e.getEntity() instanceof Monster && r<.06)tier=ThreadLocalRandom.current().nextInt(5); else if((e.getEntity() instanceof Animals || e.getEntity() instanceof WaterMob) && r<.025)tier=ThreadLocalRandom.current().nextInt(3); if(tier>=0)e.getDrops().add(crateKey(tier));}
}
