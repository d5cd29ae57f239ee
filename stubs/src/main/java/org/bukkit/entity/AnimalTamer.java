// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
