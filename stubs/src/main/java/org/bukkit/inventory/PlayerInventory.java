// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Slots 0-8 are the hotbar, 9-35 the rest, 36-39 boots, leggings, chestplate, helmet, 40 the off-hand. */
public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
    ItemStack getChestplate();
    void setChestplate(ItemStack item);
    ItemStack getLeggings();
    void setLeggings(ItemStack item);
    ItemStack getBoots();
    void setBoots(ItemStack item);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    HumanEntity getHolder();
}
