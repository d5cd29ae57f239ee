// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent {
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) { super(view); this.newItems = newItems; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
