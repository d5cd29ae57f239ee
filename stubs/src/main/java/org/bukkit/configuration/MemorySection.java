// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A section of dotted paths over nested maps. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    protected MemorySection(String name) { this.name = name; }

    @Override public String getName() { return name; }

    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    /**
     * contains and isSet give the same answer here because no defaults exist; in Bukkit, contains
     * also counts values from the default section and isSet does not.
     */
    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public boolean isSet(String path) { return get(path) != null; }

    @Override public Object get(String path) { return get(path, null); }

    /**
     * Paths always split on '.' and a missing value falls straight to def; Bukkit lets the
     * separator be changed in the options and, when no def is given, falls back to the default
     * section.
     */
    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int i = path.indexOf('.');
        if (i < 0) { Object v = map.get(path); return v == null ? def : v; }
        return map.get(path.substring(0, i)) instanceof MemorySection s ? s.get(path.substring(i + 1), def) : def;
    }

    @Override public void set(String path, Object value) {
        int i = path.indexOf('.');
        if (i < 0) { if (value == null) map.remove(path); else map.put(path, value instanceof Map<?, ?> m ? fromMap(path, m) : value); return; }
        String head = path.substring(0, i);
        MemorySection s;
        if (map.get(head) instanceof MemorySection x) s = x;
        else { if (value == null) return; s = new MemorySection(head); map.put(head, s); }
        s.set(path.substring(i + 1), value);
    }

    private static MemorySection fromMap(String name, Map<?, ?> m) {
        MemorySection s = new MemorySection(name);
        m.forEach((k, v) -> s.map.put(String.valueOf(k), v instanceof Map<?, ?> inner ? fromMap(String.valueOf(k), inner) : v));
        return s;
    }

    @Override public ConfigurationSection createSection(String path) { MemorySection s = new MemorySection(path.substring(path.lastIndexOf('.') + 1)); set(path, s); return s; }

    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public String getString(String path) { return getString(path, null); }

    @Override public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof MemorySection ? def : String.valueOf(v); }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override public long getLong(String path) { return getLong(path, 0L); }

    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override public double getDouble(String path) { return getDouble(path, 0D); }

    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    @Override public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack s ? s : null; }

    @Override public Location getLocation(String path) { return get(path) instanceof Location l ? l : null; }
}
