// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin plugin, Object value) { this.plugin = plugin; this.value = value; }

    @Override public Object value() { return value; }
    /**
     * A string that is not a number throws here; Bukkit's asInt, asLong and asDouble give 0
     * instead.
     */
    @Override public int asInt() { return value instanceof Number n ? n.intValue() : value instanceof Boolean b ? (b ? 1 : 0) : Integer.parseInt(String.valueOf(value)); }
    @Override public long asLong() { return value instanceof Number n ? n.longValue() : value instanceof Boolean b ? (b ? 1 : 0) : Long.parseLong(String.valueOf(value)); }
    @Override public double asDouble() { return value instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value)); }
    @Override public boolean asBoolean() { return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : Boolean.parseBoolean(String.valueOf(value)); }
    @Override public String asString() { return String.valueOf(value); }
    @Override public Plugin getOwningPlugin() { return plugin; }
}
