// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    long asLong();
    double asDouble();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
}
