package com.welvono.smp.spawn;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The spawn hub's location, read from the "spawn" section of config.yml. No hub exists while
 * that section names no loaded world.
 */
public final class SpawnManager {
    private final JavaPlugin plugin;

    public SpawnManager(JavaPlugin plugin) { this.plugin = plugin; }

    public Location getSpawn() {
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("spawn");
        if (s == null) return null;
        World w = Bukkit.getWorld(s.getString("world", ""));
        if (w == null) return null;
        return new Location(w, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"), (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }
}
