// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends CancellableEvent {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
}
