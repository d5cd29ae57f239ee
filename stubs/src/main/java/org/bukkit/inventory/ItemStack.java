// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public short getMaxDurability() { return type.getMaxDurability(); }
    public boolean hasItemMeta() { return meta != null && !meta.isPlain(); }

    /** A copy: changes show only after setItemMeta. Air has none. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new StandInMeta() : meta.clone(); }

    /**
     * Always returns true, even on air; Bukkit returns false when the meta does not suit the
     * material.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : ((StandInMeta) m).clone(); return true; }

    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? new LinkedHashMap<>() : meta.getEnchants(); }
    public int getEnchantmentLevel(Enchantment e) { return meta == null ? 0 : meta.getEnchantLevel(e); }
    public boolean containsEnchantment(Enchantment e) { return meta != null && meta.hasEnchant(e); }
    public void addUnsafeEnchantment(Enchantment e, int level) { StandInMeta m = meta == null ? new StandInMeta() : meta; m.addEnchant(e, level, true); meta = m; }

    public void addEnchantment(Enchantment e, int level) {
        // Checks only the maximum; Bukkit also throws below the start level or when the
        // enchantment cannot go on this item.
        if (level > e.getMaxLevel()) throw new IllegalArgumentException("Enchantment level is either too low or too high");
        addUnsafeEnchantment(e, level);
    }

    public int removeEnchantment(Enchantment e) { int l = getEnchantmentLevel(e); if (meta != null) meta.removeEnchant(e); return l; }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override public ItemStack clone() {
        ItemStack s = new ItemStack(type, amount);
        s.meta = meta == null ? null : meta.clone();
        return s;
    }

    /**
     * Meta goes in as a plain map with no data version; Bukkit stores the ItemMeta object itself
     * and a version entry.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        if (hasItemMeta()) m.put("meta", meta.serialize());
        return m;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack s = new ItemStack(Material.valueOf((String) m.get("type")), m.get("amount") instanceof Number n ? n.intValue() : 1);
        if (m.get("meta") instanceof Map<?, ?> meta) s.meta = StandInMeta.deserialize((Map<String, Object>) meta);
        return s;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}"; }
}
