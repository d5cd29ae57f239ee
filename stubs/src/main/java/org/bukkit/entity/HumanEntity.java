// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}
