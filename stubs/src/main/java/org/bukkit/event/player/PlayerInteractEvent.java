// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/**
 * Cancellation is a plain flag here; Bukkit reports air clicks as cancelled.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) { super(player); this.action = action; this.item = item; this.clicked = clicked; }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public boolean hasItem() { return item != null; }
    public Block getClickedBlock() { return clicked; }
    public boolean hasBlock() { return clicked != null; }
}
