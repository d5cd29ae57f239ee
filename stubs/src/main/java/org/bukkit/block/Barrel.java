// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A barrel block; its inventory belongs to the block, so it lasts as long as the barrel does. */
public interface Barrel extends BlockState, InventoryHolder {
    String getCustomName();
    void setCustomName(String name);
}
