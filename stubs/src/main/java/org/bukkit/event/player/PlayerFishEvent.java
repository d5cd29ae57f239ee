// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE }

    private final Entity caught;
    private final State state;
    private int exp;

    public PlayerFishEvent(Player player, Entity caught, State state, int exp) { super(player); this.caught = caught; this.state = state; this.exp = exp; }

    public Entity getCaught() { return caught; }
    public State getState() { return state; }
    public int getExpToDrop() { return exp; }
    public void setExpToDrop(int exp) { this.exp = exp; }
}
