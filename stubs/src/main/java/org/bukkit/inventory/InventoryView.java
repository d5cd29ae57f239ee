// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the top inventory above the player's own. Raw slots count the top first. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    ItemStack getCursor();
    void setCursor(ItemStack item);
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    int countSlots();
    void close();
}
