// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    private Location from;
    private Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

    public Location getFrom() { return from; }
    public void setFrom(Location l) { from = l; }
    public Location getTo() { return to; }
    public void setTo(Location l) { to = l; }
}
