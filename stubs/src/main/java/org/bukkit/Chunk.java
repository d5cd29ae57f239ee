// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean load(boolean generate);
    boolean isForceLoaded();
    void setForceLoaded(boolean forced);
}
