// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** An open view: raw slots count the top inventory first, then the player's 27 storage slots, then the hotbar. */
final class View implements InventoryView {
    final StandInPlayer player;
    final StandInInventory top;
    private final String title;

    View(StandInPlayer player, StandInInventory top, String title) { this.player = player; this.top = top; this.title = title; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }
    @Override public ItemStack getCursor() { return player.cursor; }
    @Override public void setCursor(ItemStack item) { player.cursor = StandInInventory.empty(item) ? null : item; }
    @Override public int countSlots() { return top.getSize() + 36; }
    /**
     * Any out-of-range raw slot gives null here, whereas Bukkit gives null only for the outside
     * slot and -1 and throws for other bad slots.
     */
    @Override public Inventory getInventory(int raw) { return raw < 0 || raw >= countSlots() ? null : raw < top.getSize() ? top : player.getInventory(); }

    @Override public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int b = raw - top.getSize();
        return b < 27 ? b + 9 : b - 27;
    }

    @Override public ItemStack getItem(int raw) { Inventory i = getInventory(raw); return i == null ? null : i.getItem(convertSlot(raw)); }
    @Override public void setItem(int raw, ItemStack item) { Inventory i = getInventory(raw); if (i != null) i.setItem(convertSlot(raw), item); }
    @Override public void close() { player.closeInventory(); }
}
