// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) { super(view); this.rawSlot = rawSlot; this.click = click; this.action = action; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : view.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : view.getItem(rawSlot); }
    /**
     * A negative raw slot goes straight to the view; Bukkit keeps the item on the event for a
     * click outside the window.
     */
    public void setCurrentItem(ItemStack item) { view.setItem(rawSlot, item); }
    public ItemStack getCursor() { return view.getCursor(); }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
}
