// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit, which throws on invalid characters, this stub lowercases both parts and
     * accepts any text.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace.toLowerCase(Locale.ROOT); this.key = key.toLowerCase(Locale.ROOT); }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName(), key); }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    public static NamespacedKey fromString(String s) { int i = s.indexOf(':'); return i < 0 ? new NamespacedKey("minecraft", s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1)); }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }

    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override public String toString() { return namespace + ":" + key; }
}
