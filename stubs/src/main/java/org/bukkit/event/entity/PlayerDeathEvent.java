// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) { super(player, drops, droppedExp); this.deathMessage = deathMessage; }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String m) { deathMessage = m; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
