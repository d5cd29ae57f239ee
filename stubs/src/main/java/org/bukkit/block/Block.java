// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    Biome getBiome();
    BlockState getState();
    boolean isPassable();
    boolean isEmpty();
    Block getRelative(int dx, int dy, int dz);
    java.util.Collection<org.bukkit.inventory.ItemStack> getDrops(org.bukkit.inventory.ItemStack tool, org.bukkit.entity.Entity breaker);
}
