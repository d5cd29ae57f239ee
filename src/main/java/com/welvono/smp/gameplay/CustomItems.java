/*
 * Builds boss materials and forged gear as new ItemStacks, each marked with an esnsmp:item_id tag.
 * pool gathers all seven for the crates that draw from it.
 */
package com.welvono.smp.gameplay;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

// Boss materials and the gear forged from them. Every call builds an equal item, so a fresh one
// can be compared with isSimilar.
public final class CustomItems {
    private CustomItems() { }
    /**
     * This is the common base. It sets the name, a one-line lore and the item_id tag under the
     * same esnsmp namespace key that LootDrops reads, so both families share one tag.
     */
    private static ItemStack item(Material mat,String name,String lore,String id){ItemStack i=new ItemStack(mat);ItemMeta m=i.getItemMeta();m.setDisplayName(name);m.setLore(List.of(lore));m.getPersistentDataContainer().set(new NamespacedKey("esnsmp","item_id"),PersistentDataType.STRING,id);i.setItemMeta(m);return i;}
    /**
     * Starts from item, then adds the piece's main enchantment and Unbreaking, both at level 10;
     * the true flag lets addEnchant exceed the vanilla level caps.
     */
    private static ItemStack gear(Material mat,String name,String id,Enchantment main){ItemStack i=item(mat,name,ChatColor.GRAY+"Forged from boss materials",id);ItemMeta m=i.getItemMeta();m.addEnchant(main,10,true);m.addEnchant(Enchantment.UNBREAKING,10,true);i.setItemMeta(m);return i;}
    /**
     * The last argument is the stored item_id. The four materials differ only in material, colour,
     * name and that id.
     */
    public static ItemStack voidShard(){return item(Material.ECHO_SHARD,ChatColor.LIGHT_PURPLE+"Void Shard",ChatColor.GRAY+"Boss material",  "void_shard");}
    public static ItemStack titanFragment(){return item(Material.NETHERITE_SCRAP,ChatColor.DARK_RED+"Titan Fragment",ChatColor.GRAY+"Boss material","titan_fragment");}
    public static ItemStack celestialCrystal(){return item(Material.AMETHYST_SHARD,ChatColor.AQUA+"Celestial Crystal",ChatColor.GRAY+"Boss material","celestial_crystal");}
    public static ItemStack cosmicCore(){return item(Material.NETHER_STAR,ChatColor.LIGHT_PURPLE+"Cosmic Core",ChatColor.GRAY+"Boss material","cosmic_core");}
    /**
     * Gear passes its id and main enchantment, so the chestplate gets Protection 10 and Unbreaking
     * 10.
     */
    public static ItemStack abyssChest(){return gear(Material.NETHERITE_CHESTPLATE,ChatColor.DARK_PURPLE+"Abyssal Chestplate","abyss_chest",Enchantment.PROTECTION);}
    public static ItemStack cosmicBlade(){return gear(Material.NETHERITE_SWORD,ChatColor.AQUA+"Cosmic Blade","cosmic_blade",Enchantment.SHARPNESS);}
    public static ItemStack dragonBlade(){return gear(Material.NETHERITE_SWORD,ChatColor.GOLD+"Dragon Blade","dragon_blade",Enchantment.SHARPNESS);}
    /** Everything above, in the order the crates draw from. */
    public static ItemStack[] pool(){return new ItemStack[]{voidShard(),titanFragment(),celestialCrystal(),cosmicCore(),abyssChest(),cosmicBlade(),dragonBlade()};}
}
