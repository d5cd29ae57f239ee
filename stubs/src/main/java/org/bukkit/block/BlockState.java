// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    Material getType();
    Location getLocation();
    boolean update();
    boolean update(boolean force);
}
