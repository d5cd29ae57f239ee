/*
 * Builds the fixed set of Eternal-tier items: nine netherite tools and armor pieces plus a crate
 * key, each tagged with an esnsmp:item_id string in its persistent data. The base helper sets the
 * name, lore, id tag and Unbreaking. The armor and weapon helpers add their enchantments on top of
 * that, and the public factories add per-piece extras. Each factory builds a new stack on every
 * call, and isKey recognises a key by its id tag alone.
 */
package com.welvono.smp.gameplay;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class EternalGear {
    /**
     * Enchantments are added with the level-restriction flag set, which allows levels such as 60
     * beyond vanilla caps. getItemMeta returns a copy, so every helper here edits the meta and
     * then writes it back with setItemMeta; without that write the edits are lost.
     */
    private static ItemStack base(Material mat,String name,String id){ItemStack i=new ItemStack(mat);ItemMeta m=i.getItemMeta();m.setDisplayName(ChatColor.DARK_AQUA+name);m.setLore(List.of(ChatColor.LIGHT_PURPLE+"ETERNAL Rarity",ChatColor.GRAY+"ESN 2.0 endgame equipment"));m.getPersistentDataContainer().set(new NamespacedKey("esnsmp","item_id"),PersistentDataType.STRING,id);m.addEnchant(Enchantment.UNBREAKING,60,true);i.setItemMeta(m);return i;}
    private static ItemStack armor(Material m,String n,String id){ItemStack i=base(m,n,id);ItemMeta x=i.getItemMeta();x.addEnchant(Enchantment.PROTECTION,60,true);x.addEnchant(Enchantment.FIRE_PROTECTION,55,true);x.addEnchant(Enchantment.PROJECTILE_PROTECTION,55,true);x.addEnchant(Enchantment.BLAST_PROTECTION,55,true);i.setItemMeta(x);return i;}
    private static ItemStack weapon(Material m,String n,String id){ItemStack i=base(m,n,id);ItemMeta x=i.getItemMeta();x.addEnchant(Enchantment.SHARPNESS,65,true);x.addEnchant(Enchantment.SMITE,55,true);x.addEnchant(Enchantment.BANE_OF_ARTHROPODS,55,true);x.addEnchant(Enchantment.LOOTING,55,true);i.setItemMeta(x);return i;}
    /**
     * The key reuses base only for its name and id tag. The enchantment keys are copied into a new
     * list first, so the loop does not iterate the map it is removing from, and the lore is
     * replaced outright. Sharpness V plus HIDE_ENCHANTS gives the enchanted glint without listing
     * the enchantment.
     */
    public static ItemStack key(){ItemStack i=base(Material.HEAVY_CORE,"Eternal Crate Key","eternal_key");ItemMeta m=i.getItemMeta();for(Enchantment e:new ArrayList<>(m.getEnchants().keySet()))m.removeEnchant(e);m.setLore(List.of(ChatColor.AQUA+"Opens only the Eternal Crate",ChatColor.GRAY+"Hostile 40% • Passive 25% • Boss 100%",ChatColor.LIGHT_PURPLE+"Crate Key V"));m.addEnchant(Enchantment.SHARPNESS,5,true);m.addItemFlags(ItemFlag.HIDE_ENCHANTS);i.setItemMeta(m);return i;}
    public static ItemStack sword(){return weapon(Material.NETHERITE_SWORD,"Eternal Dominion","eternal_sword");} public static ItemStack axe(){return weapon(Material.NETHERITE_AXE,"Eternal Ruin","eternal_axe");}
    public static ItemStack pick(){ItemStack i=base(Material.NETHERITE_PICKAXE,"Eternal Excavator","eternal_pick");ItemMeta m=i.getItemMeta();m.addEnchant(Enchantment.EFFICIENCY,65,true);m.addEnchant(Enchantment.FORTUNE,55,true);i.setItemMeta(m);return i;}
    public static ItemStack shovel(){ItemStack i=base(Material.NETHERITE_SHOVEL,"Eternal Terraformer","eternal_shovel");ItemMeta m=i.getItemMeta();m.addEnchant(Enchantment.EFFICIENCY,65,true);m.addEnchant(Enchantment.FORTUNE,55,true);i.setItemMeta(m);return i;}
    public static ItemStack hoe(){ItemStack i=base(Material.NETHERITE_HOE,"Eternal Harvester","eternal_hoe");ItemMeta m=i.getItemMeta();m.addEnchant(Enchantment.EFFICIENCY,65,true);m.addEnchant(Enchantment.FORTUNE,55,true);i.setItemMeta(m);return i;}
    public static ItemStack helmet(){ItemStack i=armor(Material.NETHERITE_HELMET,"Eternal Crown","eternal_helmet");ItemMeta m=i.getItemMeta();m.addEnchant(Enchantment.RESPIRATION,55,true);m.addEnchant(Enchantment.AQUA_AFFINITY,55,true);i.setItemMeta(m);return i;}
    public static ItemStack chest(){return armor(Material.NETHERITE_CHESTPLATE,"Eternal Aegis","eternal_chest");} public static ItemStack legs(){return armor(Material.NETHERITE_LEGGINGS,"Eternal Legguards","eternal_legs");}
    public static ItemStack boots(){ItemStack i=armor(Material.NETHERITE_BOOTS,"Eternal Walkers","eternal_boots");ItemMeta m=i.getItemMeta();m.addEnchant(Enchantment.FEATHER_FALLING,60,true);m.addEnchant(Enchantment.DEPTH_STRIDER,55,true);m.addEnchant(Enchantment.SOUL_SPEED,55,true);i.setItemMeta(m);return i;}
    /**
     * pool returns the nine pieces in a fixed sword-to-boots order, freshly built each call. isKey
     * gives false for null or meta-less stacks, and the constant-first equals also gives false
     * when the tag is absent.
     */
    public static ItemStack[] pool(){return new ItemStack[]{sword(),axe(),pick(),shovel(),hoe(),helmet(),chest(),legs(),boots()};} public static boolean isKey(ItemStack i){return i!=null&&i.hasItemMeta()&&"eternal_key".equals(i.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("esnsmp","item_id"),PersistentDataType.STRING));}
}
