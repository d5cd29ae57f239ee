// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

/** The stand-in's container: values kept by key with their primitive type; a read with another type finds nothing. */
public final class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("value");
        // The type is not used when storing, so the value is kept as given; Paper converts it
        // through the type's toPrimitive first.
        values.put(key, value);
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag is of " + v.getClass().getSimpleName() + ", not " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }

    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) { C v = has(key, type) ? get(key, type) : null; return v == null ? fallback : v; }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }

    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    @Override public boolean isEmpty() { return values.isEmpty(); }

    public Map<NamespacedKey, Object> raw() { return values; }

    public DataContainer copy() { DataContainer c = new DataContainer(); c.values.putAll(values); return c; }

    @Override public boolean equals(Object o) { return o instanceof DataContainer d && d.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }
}
