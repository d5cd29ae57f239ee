/*
 * Defines 100 crate tiers, each with a key item and 11 enchanted reward items, plus an admin
 * command that gives keys. Keys carry the tier as an integer under mega_key, and rewards carry
 * "tier:slot" under mega_item. Tiers are 0-based in code and 1-based in chat and commands.
 * Listeners rebuild the lore and enchantments of reward items when a player joins, changes the
 * held slot or opens an inventory. They also scale damage and add extra block drops for a held
 * reward item, and give random keys from non-boss kills.
 */
package com.welvono.smp.gameplay;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

// Realm crates: 100 tiers, each with its own key and an 11-item reward pool enchanted up to level 225.
public final class MegaCrates implements Listener, CommandExecutor {
    private static NamespacedKey k(String n){ return new NamespacedKey("esnsmp", n); }
    public static final int COUNT = 100;
    public static final int ITEMS = 11;

    /**
     * A 0-based tier becomes a 1-based label padded to three digits, so 0 gives "Realm 001" and 99
     * gives "Realm 100".
     */
    public static String name(int t){ return "Realm " + String.format("%03d", t + 1); }
    /**
     * Maps tiers 0 to 99 linearly onto 1 to 225, for example t=50 gives
     * 1+round(11200/99)=1+113=114, and the min caps tiers above 99.
     */
    private static int power(int t){ return Math.min(225, 1 + (int)Math.round((224.0 * t) / 99.0)); }
    /**
     * Builds a list of stackable, non-air, non-spawn-egg items on every call, sorted by enum name
     * so the order does not depend on declaration order, and floorMod wraps the tier into the
     * list.
     */
    private static Material keyMaterial(int t){
        java.util.List<Material> ms = new java.util.ArrayList<>();
        for (Material m : Material.values()) if (m.isItem() && m.getMaxStackSize() >= 64 && !m.isAir() && !m.name().contains("SPAWN_EGG")) ms.add(m);
        ms.sort(java.util.Comparator.comparing(Enum::name));
        return ms.get(Math.floorMod(t, ms.size()));
    }
    public static ItemStack key(int tier){ ItemStack i=new ItemStack(keyMaterial(tier)); ItemMeta m=i.getItemMeta(); m.setDisplayName(ChatColor.GOLD+"✦ "+ChatColor.DARK_PURPLE+name(tier)+ChatColor.GOLD+" Crate Key ✦");
        m.setLore(java.util.List.of(ChatColor.DARK_GRAY+"\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501",ChatColor.LIGHT_PURPLE+"Realm Progression Key",ChatColor.GRAY+"Unlocks: "+ChatColor.WHITE+name(tier)+" Crate",ChatColor.GRAY+"Realm Tier: "+ChatColor.GOLD+(tier+1)+ChatColor.GRAY+" / "+ChatColor.GOLD+"100",ChatColor.GRAY+"Reward Pool: "+ChatColor.AQUA+"11 exclusive items",ChatColor.GRAY+"Enchant Power: "+ChatColor.LIGHT_PURPLE+power(tier),ChatColor.DARK_GRAY+"Bound to the ESN Realm crate system",ChatColor.DARK_GRAY+"\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        // The tier is stored as the lookup value for isKey, and the hidden Sharpness 5 gives the
        // item a glint. The lore is copied into an ArrayList before the extra line is added,
        // because the List.of passed above cannot be changed.
        m.getPersistentDataContainer().set(k("mega_key"),PersistentDataType.INTEGER,tier); m.addEnchant(Enchantment.SHARPNESS,5,true); m.addItemFlags(ItemFlag.HIDE_ENCHANTS); m.setLore(new java.util.ArrayList<>(m.getLore()==null?java.util.List.of():m.getLore())); java.util.List<String> lore=m.getLore(); lore.add(ChatColor.LIGHT_PURPLE+"Crate Key V"); m.setLore(lore); i.setItemMeta(m); return i; }
    /**
     * isKey matches only when the stored integer equals t, and Objects.equals also handles a
     * missing value. item uses idx 0 to 10 as an index into two parallel arrays of material and
     * name suffix. It applies the enchantments after setItemMeta, because setting the meta
     * afterwards would replace enchantments already on the stack.
     */
    public static boolean isKey(ItemStack i,int t){return i!=null&&i.hasItemMeta()&&Objects.equals(i.getItemMeta().getPersistentDataContainer().get(k("mega_key"),PersistentDataType.INTEGER),t);}    public static ItemStack item(int tier,int idx){
        Material[] ms={Material.NETHERITE_SWORD,Material.NETHERITE_AXE,Material.NETHERITE_PICKAXE,Material.NETHERITE_SHOVEL,Material.NETHERITE_HOE,Material.NETHERITE_HELMET,Material.NETHERITE_CHESTPLATE,Material.NETHERITE_LEGGINGS,Material.NETHERITE_BOOTS,Material.BOW,Material.CROSSBOW}; String[] names={"Blade","Cleaver","Drill","Spade","Harvester","Crown","Aegis","Legguards","Walkers","Longbow","Repeater"}; int p=power(tier); ItemStack i=new ItemStack(ms[idx]); ItemMeta m=i.getItemMeta(); m.setDisplayName(ChatColor.LIGHT_PURPLE+name(tier)+" "+names[idx]); m.setLore(realmLore(tier,idx,p)); m.getPersistentDataContainer().set(k("mega_item"),PersistentDataType.STRING,tier+":"+idx); i.setItemMeta(m); applyRealmEnchants(i,tier,idx); return i; }
    /**
     * The lore groups use the same slot bounds as the enchantments: 0 to 1 melee, 2 to 4 tools, 5
     * to 8 armour, 9 to 10 bows.
     */
    private static java.util.List<String> realmLore(int tier,int idx,int p){java.util.List<String> l=new java.util.ArrayList<>(); l.add(ChatColor.DARK_PURPLE+"MEGA CRATE TIER "+(tier+1)); l.add(ChatColor.GOLD+"Power "+p); l.add(ChatColor.AQUA+"ENCHANT LEVELS: "+p); l.add(ChatColor.GRAY+"Maximum Realm enchant level: 225."); if(idx<=1)l.add(ChatColor.LIGHT_PURPLE+"Sharpness/Looting/Fire/Knockback/Smite/Bane: "+p); else if(idx<=4)l.add(ChatColor.LIGHT_PURPLE+"Efficiency/Fortune/Silk Touch: "+p); else if(idx<=8)l.add(ChatColor.LIGHT_PURPLE+"Protection/Blast/Fire/Projectile/Thorns: "+p); else l.add(ChatColor.LIGHT_PURPLE+"Power/Punch/Flame/Infinity: "+p); l.add(ChatColor.LIGHT_PURPLE+"Unbreaking: "+p); return l;}    private static void applyRealmEnchants(ItemStack i,int tier,int idx){ int p=power(tier); // Unsafe enchants: Realm power exceeds vanilla maximum levels.
     // Every slot gets Unbreaking, and within each group single slots get extras, such as
     // Efficiency on slot 1 (the axe) and Looting on slot 4 (the hoe).
     applyUnsafe(i,Enchantment.UNBREAKING,p);
     if(idx<=1){applyUnsafe(i,Enchantment.SHARPNESS,p); applyUnsafe(i,Enchantment.LOOTING,p); applyUnsafe(i,Enchantment.FIRE_ASPECT,p); applyUnsafe(i,Enchantment.KNOCKBACK,p); applyUnsafe(i,Enchantment.SMITE,p); applyUnsafe(i,Enchantment.BANE_OF_ARTHROPODS,p); if(idx==1) applyUnsafe(i,Enchantment.EFFICIENCY,p);}
     else if(idx<=4){applyUnsafe(i,Enchantment.EFFICIENCY,p); applyUnsafe(i,Enchantment.FORTUNE,p); applyUnsafe(i,Enchantment.SILK_TOUCH,p); if(idx==4) applyUnsafe(i,Enchantment.LOOTING,p);}
     else if(idx<=8){applyUnsafe(i,Enchantment.PROTECTION,p); applyUnsafe(i,Enchantment.BLAST_PROTECTION,p); applyUnsafe(i,Enchantment.FIRE_PROTECTION,p); applyUnsafe(i,Enchantment.PROJECTILE_PROTECTION,p); applyUnsafe(i,Enchantment.THORNS,p); if(idx==5) applyUnsafe(i,Enchantment.RESPIRATION,p); if(idx==5) applyUnsafe(i,Enchantment.AQUA_AFFINITY,p); if(idx==8) applyUnsafe(i,Enchantment.FEATHER_FALLING,p); if(idx==8) applyUnsafe(i,Enchantment.DEPTH_STRIDER,p); if(idx==8) applyUnsafe(i,Enchantment.SOUL_SPEED,p);} 
     else {applyUnsafe(i,Enchantment.POWER,p); applyUnsafe(i,Enchantment.PUNCH,p); applyUnsafe(i,Enchantment.FLAME,p); applyUnsafe(i,Enchantment.INFINITY,p); if(idx==10) applyUnsafe(i,Enchantment.QUICK_CHARGE,p); if(idx==10) applyUnsafe(i,Enchantment.PIERCING,p); if(idx==10) applyUnsafe(i,Enchantment.MULTISHOT,p);} }
    /**
     * The 1-based argument is checked against 1..COUNT and then passed as t-1. The permission
     * check comes first, so players without it never see the usage or range messages.
     */
    @Override public boolean onCommand(CommandSender s, Command c, String l, String[] a){ if(!s.hasPermission("esnsmp.admin")){s.sendMessage(ChatColor.RED+"You need esnsmp.admin.");return true;} if(a.length!=1){s.sendMessage(ChatColor.YELLOW+"/megacratekey <1-100>");return true;} int t; try{t=Integer.parseInt(a[0]);}catch(Exception e){s.sendMessage(ChatColor.RED+"Realm must be 1-100.");return true;} if(t<1||t>COUNT){s.sendMessage(ChatColor.RED+"Realm must be 1-100.");return true;} if(s instanceof Player p){p.getInventory().addItem(key(t-1));p.sendMessage(ChatColor.GREEN+"Given "+name(t-1)+" Crate Key.");}else{s.sendMessage(ChatColor.RED+"Run this command as a player.");}return true; }

    // Rebuilds Realm lore and enchantments from the tier and slot stored on the item.
    private static void repair(ItemStack i){ if(i==null||!i.hasItemMeta())return; ItemMeta m=i.getItemMeta(); String d=m.getPersistentDataContainer().get(k("mega_item"),PersistentDataType.STRING); if(d==null)return; try{String[] a=d.split(":"); int t=Integer.parseInt(a[0]),idx=Integer.parseInt(a[1]),p=power(t); m.setLore(realmLore(t,idx,p));i.setItemMeta(m);
                // Clear all enchantments, then reapply the Realm set.
                for (Enchantment e : new java.util.HashSet<>(i.getEnchantments().keySet())) i.removeEnchantment(e); applyRealmEnchants(i,t,idx);
        }catch(Exception ignored){} }
    /**
     * Because repair derives everything from the stored tier and slot, changes to power or to the
     * enchant sets reach existing items the next time one of these events touches them.
     */
    @EventHandler public void repairJoin(PlayerJoinEvent e){for(ItemStack i:e.getPlayer().getInventory().getContents())repair(i); for(ItemStack i:e.getPlayer().getEnderChest().getContents())repair(i);} 
    @EventHandler public void repairHeld(PlayerItemHeldEvent e){repair(e.getPlayer().getInventory().getItem(e.getNewSlot()));}
    @EventHandler public void repairOpen(InventoryOpenEvent e){for(ItemStack i:e.getInventory().getContents())repair(i);}

    // Adds an enchantment above vanilla maximum levels, clamped to 1-225.
    private static void applyUnsafe(ItemStack item, Enchantment enchant, int requestedLevel){
        // Requested levels are clamped, so 0 becomes 1 and 300 becomes 225. If the check fails,
        // the exception leaves item() while building a reward, but repair catches it and leaves
        // the item with only the enchantments applied so far.
        int level=Math.max(1,Math.min(225,requestedLevel));
        item.addUnsafeEnchantment(enchant,level);
        // Verify the level actually stored on the item.
        if(item.getEnchantmentLevel(enchant)!=level)throw new IllegalStateException("Realm enchant write failed: "+enchant.getKey()+" expected "+level+" got "+item.getEnchantmentLevel(enchant));
    }

    // Realm tier of a mega item, or -1 if the item is not one.
    private static int tier(ItemStack i){ if(i==null||!i.hasItemMeta())return -1; String d=i.getItemMeta().getPersistentDataContainer().get(k("mega_item"),PersistentDataType.STRING); if(d==null)return -1; try{return Integer.parseInt(d.split(":")[0]);}catch(Exception e){return -1;} }
    /**
     * Gives 1.0 for non-Realm items (t<0), and about 1.004 for tier 0 up to 1+225/255, about 1.88,
     * for tier 99.
     */
    private static double scale(int t){ return t<0?1.0:1.0+power(t)/255.0; }
    /**
     * For projectiles the shooter's current main-hand item sets the tier, not the item that fired
     * the shot. A tier 99 item turns 10 damage into about 18.8, well under the 12.0 cap.
     */
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true) public void realmDamage(EntityDamageByEntityEvent e){ Player p=(e.getDamager() instanceof Player d)?d:(e.getDamager() instanceof org.bukkit.entity.Projectile pr&&pr.getShooter() instanceof Player sh?sh:null); if(p==null)return; int t=tier(p.getInventory().getItemInMainHand()); if(t<0)return; double mult=Math.min(12.0,scale(t)); e.setDamage(e.getDamage()*mult); }
    /**
     * The chance is level/12000, at most about 1.9% at level 225. Each extra stack is
     * ceil(amount*level/1000) with at least one item, so one dropped item gives one extra. The
     * extras go into the inventory, any overflow drops at the block, and the normal drops still
     * happen.
     */
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true) public void realmMine(BlockBreakEvent e){ ItemStack tool=e.getPlayer().getInventory().getItemInMainHand(); int t=tier(tool); if(t<0)return; int level=power(t); if(ThreadLocalRandom.current().nextDouble()<Math.min(0.85, level/12000.0)){ java.util.Collection<ItemStack> drops=e.getBlock().getDrops(tool,e.getPlayer()); for(ItemStack d:drops){ ItemStack extra=d.clone(); extra.setAmount(Math.min(extra.getMaxStackSize(), Math.max(1, (int)Math.ceil(d.getAmount()*Math.min(8.0,level/1000.0))))); e.getPlayer().getInventory().addItem(extra).values().forEach(left->e.getPlayer().getWorld().dropItemNaturally(e.getBlock().getLocation(),left)); } } }
    /**
     * Builds all 11 rewards of a tier freshly, in slot order.
     */
    public static ItemStack[] pool(int tier){ ItemStack[] items=new ItemStack[ITEMS]; for(int i=0;i<ITEMS;i++) items[i]=item(tier,i); return items; }
    @EventHandler public void death(EntityDeathEvent e){
        // Only kills made by a player count, and the dropped key's tier is uniform over 0 to 99
        // whatever mob was killed.
        Player k=e.getEntity().getKiller(); if(k==null)return;
        Set<String> tags=e.getEntity().getScoreboardTags(); boolean boss=tags.contains("esnWorldBoss")||tags.contains("esnSwampBoss")||tags.contains("esnBiomeBoss");
        if(boss)return; // Bosses do not drop Realm keys.
        // Other mobs have a 35% chance to drop a random Realm key.
        if(ThreadLocalRandom.current().nextDouble()<.35) e.getDrops().add(key(ThreadLocalRandom.current().nextInt(COUNT)));
    }
}
