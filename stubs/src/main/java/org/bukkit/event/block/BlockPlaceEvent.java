// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final Player player;
    private final ItemStack item;

    public BlockPlaceEvent(Block placed, ItemStack item, Player player) { this.placed = placed; this.item = item; this.player = player; }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
}
