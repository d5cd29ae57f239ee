// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.DataContainer;
import org.bukkit.persistence.PersistentDataContainer;

/** The stand-in's item meta: name, lore, enchantments, flags, persistent data and a skull owner. */
public class StandInMeta implements SkullMeta {
    private String name;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private DataContainer data = new DataContainer();
    private boolean unbreakable;
    private UUID owner;

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public String getDisplayName() { return name == null ? "" : name; }
    @Override public void setDisplayName(String n) { name = n; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    /**
     * An empty list is kept, so getLore then gives an empty list; Bukkit stores null for an empty
     * lore and getLore returns null.
     */
    @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    @Override public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override public boolean addEnchant(Enchantment e, int level, boolean ignore) {
        // Only the upper bound is checked; Bukkit also refuses a level below the enchantment's
        // start level unless restrictions are ignored.
        if (!ignore && level > e.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }

    @Override public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    @Override public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    @Override public void removeItemFlags(ItemFlag... f) { List.of(f).forEach(flags::remove); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }
    @Override public boolean hasItemFlag(ItemFlag f) { return flags.contains(f); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean u) { unbreakable = u; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
    /**
     * Every item's meta accepts an owner, since this one class serves as meta for every material;
     * in Bukkit only skull items have a SkullMeta.
     */
    @Override public boolean setOwningPlayer(OfflinePlayer p) { owner = p == null ? null : p.getUniqueId(); return true; }

    @Override public StandInMeta clone() {
        try {
            StandInMeta m = (StandInMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            m.data = data.copy();
            return m;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    public boolean isPlain() { return name == null && !hasLore() && enchants.isEmpty() && flags.isEmpty() && data.isEmpty() && !unbreakable && owner == null; }

    /** The meta as plain YAML values. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (name != null) m.put("name", name);
        if (lore != null) m.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) { Map<String, Object> e = new LinkedHashMap<>(); enchants.forEach((k, v) -> e.put(k.getKey().toString(), v)); m.put("enchants", e); }
        if (!flags.isEmpty()) m.put("flags", flags.stream().map(Enum::name).toList());
        if (unbreakable) m.put("unbreakable", true);
        if (owner != null) m.put("skull-owner", owner.toString());
        if (!data.isEmpty()) {
            Map<String, Object> d = new LinkedHashMap<>();
            data.raw().forEach((k, v) -> d.put(k.toString(), Map.of("type", v.getClass().getSimpleName(), "value", v instanceof String ? v : v.toString())));
            m.put("data", d);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static StandInMeta deserialize(Map<String, Object> m) {
        StandInMeta x = new StandInMeta();
        x.name = (String) m.get("name");
        if (m.get("lore") instanceof List<?> l) x.lore = new ArrayList<>((List<String>) l);
        if (m.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> x.enchants.put(Enchantment.getByKey(NamespacedKey.fromString((String) k)), ((Number) v).intValue()));
        if (m.get("flags") instanceof List<?> f) f.forEach(s -> x.flags.add(ItemFlag.valueOf((String) s)));
        x.unbreakable = Boolean.TRUE.equals(m.get("unbreakable"));
        if (m.get("skull-owner") instanceof String s) x.owner = UUID.fromString(s);
        if (m.get("data") instanceof Map<?, ?> d) d.forEach((k, v) -> {
            Map<String, Object> tv = (Map<String, Object>) v;
            String s = String.valueOf(tv.get("value"));
            Object val = switch ((String) tv.get("type")) {
                case "Byte" -> Byte.valueOf(s); case "Short" -> Short.valueOf(s); case "Integer" -> Integer.valueOf(s);
                case "Long" -> Long.valueOf(s); case "Float" -> Float.valueOf(s); case "Double" -> Double.valueOf(s);
                default -> s;
            };
            x.data.raw().put(NamespacedKey.fromString((String) k), val);
        });
        return x;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInMeta m && Objects.equals(name, m.name) && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null)
            && enchants.equals(m.enchants) && flags.equals(m.flags) && data.equals(m.data) && unbreakable == m.unbreakable && Objects.equals(owner, m.owner);
    }

    @Override public int hashCode() { return Objects.hash(name, enchants, data); }
}
