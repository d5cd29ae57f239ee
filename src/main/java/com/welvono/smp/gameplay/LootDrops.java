package com.welvono.smp.gameplay;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

// Keys of the ESN, Abyss and Dragon crates. Like EternalGear's key, each is known by its
// item_id tag alone; the hidden Sharpness only adds the glint.
public final class LootDrops {
    private LootDrops() { }
    private static final NamespacedKey ID = new NamespacedKey("esnsmp","item_id");
    private static ItemStack make(Material mat,String name,String id){ItemStack i=new ItemStack(mat);ItemMeta m=i.getItemMeta();m.setDisplayName(name);m.setLore(List.of(ChatColor.GRAY+"Opens only the "+ChatColor.stripColor(name).replace(" Key",""),ChatColor.LIGHT_PURPLE+"Crate Key"));m.getPersistentDataContainer().set(ID,PersistentDataType.STRING,id);m.addEnchant(Enchantment.SHARPNESS,5,true);m.addItemFlags(ItemFlag.HIDE_ENCHANTS);i.setItemMeta(m);return i;}
    public static ItemStack key(){return make(Material.TRIPWIRE_HOOK,ChatColor.GOLD+"ESN Crate Key","esn_key");}
    public static ItemStack abyssKey(){return make(Material.TRIAL_KEY,ChatColor.DARK_PURPLE+"Abyss Crate Key","abyss_key");}
    public static ItemStack dragonKey(){return make(Material.DRAGON_HEAD,ChatColor.RED+"Dragon Crate Key","dragon_key");}
    /** True for a stack carrying the given key id ("esn_key", "abyss_key" or "dragon_key"). */
    public static boolean isKey(ItemStack i,String id){return i!=null&&i.hasItemMeta()&&id.equals(i.getItemMeta().getPersistentDataContainer().get(ID,PersistentDataType.STRING));}
}
