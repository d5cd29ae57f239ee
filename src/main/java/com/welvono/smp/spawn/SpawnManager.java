package com.welvono.smp.spawn;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The spawn hub's location, read from the "spawn" section of config.yml. No hub exists while
 * that section names no loaded world. Each HubService's core stands on the ground at its offset
 * from the hub; right-clicking a core runs the service's command as if the player typed it.
 */
public final class SpawnManager implements Listener {
    private final JavaPlugin plugin;

    public SpawnManager(JavaPlugin plugin) { this.plugin = plugin; }

    public Location getSpawn() {
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("spawn");
        if (s == null) return null;
        World w = Bukkit.getWorld(s.getString("world", ""));
        if (w == null) return null;
        return new Location(w, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"), (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    /** Places each core on the ground unless it already stands there, so a restart adds none. */
    public void placeHub() {
        Location s = getSpawn();
        if (s == null) return;
        for (HubService h : HubService.values()) {
            int x = s.getBlockX() + h.offsetX(), z = s.getBlockZ() + h.offsetZ();
            Block top = s.getWorld().getHighestBlockAt(x, z);
            if (top.getType() != h.coreMaterial()) top.getRelative(0, 1, 0).setType(h.coreMaterial());
        }
    }

    @EventHandler public void use(PlayerInteractEvent e) {
        Block b = e.getClickedBlock(); Location s = getSpawn();
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || b == null || s == null || b.getWorld() != s.getWorld()) return;
        for (HubService h : HubService.values()) {
            if (b.getX() != s.getBlockX() + h.offsetX() || b.getZ() != s.getBlockZ() + h.offsetZ() || b.getType() != h.coreMaterial()) continue;
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.AQUA + h.displayName());
            e.getPlayer().performCommand(h.command());
            return;
        }
    }
}
