/*
 * Handles player commands for personal named homes, shared server warps and random teleport, and
 * keeps every saved location in one YAML file in the plugin's data folder. The constructor loads
 * that file once, and onCommand picks a branch by the lowercased command name. Homes are stored
 * under homes.<player uuid>.<lowercased name> and warps under warps.<lowercased name>. Each set or
 * delete rewrites the whole file right away through save, while lookups read only the in-memory
 * configuration.
 */
package com.welvono.smp.gameplay;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class HomesWarps implements CommandExecutor {
    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration config;
    /**
     * The file is read only here, so edits made to it on disk while the plugin runs are not seen
     * and are overwritten by the next save.
     */
    public HomesWarps(JavaPlugin plugin) { this.plugin = plugin; file = new File(plugin.getDataFolder(), "locations.yml"); config = YamlConfiguration.loadConfiguration(file); }
    /**
     * A write error is only logged, so the caller still sends its success message and the change
     * stays in memory.
     */
    private void save() { try { config.save(file); } catch (IOException e) { plugin.getLogger().severe("Location save failed: " + e.getMessage()); } }
    /**
     * Lowercasing makes "Base" and "base" the same home, and /homes lists the stored lowercase
     * keys.
     */
    private String home(UUID id, String n) { return "homes." + id + "." + n.toLowerCase(); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are not players, such as the console, get no reply.
        if (!(sender instanceof Player p)) return true;
        String c = command.getName().toLowerCase();
        if (c.equals("sethome")) { String n = args.length > 0 ? args[0] : "home"; config.set(home(p.getUniqueId(), n), p.getLocation()); save(); p.sendMessage(ChatColor.GREEN + "Home '" + n + "' set."); return true; }
        if (c.equals("home")) { String n = args.length > 0 ? args[0] : "home"; Location l = config.getLocation(home(p.getUniqueId(), n)); if (l == null) p.sendMessage(ChatColor.RED + "Home not found."); else p.teleport(l); return true; }
        if (c.equals("delhome")) { String n = args.length > 0 ? args[0] : "home"; config.set(home(p.getUniqueId(), n), null); save(); p.sendMessage(ChatColor.YELLOW + "Home removed."); return true; }
        if (c.equals("homes")) { ConfigurationSection s = config.getConfigurationSection("homes." + p.getUniqueId()); p.sendMessage(ChatColor.GOLD + "Homes: " + (s == null ? "none" : String.join(", ", s.getKeys(false)))); return true; }
        // Returning false makes Bukkit show the usage text for the command.
        if (c.equals("setwarp")) { if (args.length < 1) return false; config.set("warps." + args[0].toLowerCase(), p.getLocation()); save(); p.sendMessage(ChatColor.GREEN + "Warp set."); return true; }
        if (c.equals("delwarp")) { if (args.length < 1) return false; config.set("warps." + args[0].toLowerCase(), null); save(); p.sendMessage(ChatColor.YELLOW + "Warp removed."); return true; }
        if (c.equals("warp")) { if (args.length < 1) return false; Location l = config.getLocation("warps." + args[0].toLowerCase()); if (l == null) p.sendMessage(ChatColor.RED + "Warp not found."); else p.teleport(l); return true; }
        if (c.equals("warps")) { ConfigurationSection s = config.getConfigurationSection("warps"); p.sendMessage(ChatColor.GOLD + "Warps: " + (s == null ? "none" : String.join(", ", s.getKeys(false)))); return true; }
        // Makes up to 12 tries at random x and z in a square of plus or minus 5000 around the
        // world origin, setting y one above the highest block so the player stands on it, and
        // accepts the spot only if the block below is not air, water or lava.
        if (c.equals("rtp")) { World w = p.getWorld(); int radius = 5000; for (int i=0;i<12;i++) { int x = ThreadLocalRandom.current().nextInt(-radius, radius+1), z = ThreadLocalRandom.current().nextInt(-radius, radius+1); int y = w.getHighestBlockYAt(x,z)+1; Location target = new Location(w,x+.5,y,z+.5); Material below = w.getBlockAt(x,y-1,z).getType(); if (!below.isAir() && !below.equals(Material.LAVA) && !below.equals(Material.WATER)) { p.teleport(target); p.sendMessage(ChatColor.GREEN + "Randomly teleported."); return true; } } p.sendMessage(ChatColor.RED + "Could not find a safe RTP location. Try again."); return true; }
        // Any other command routed here is accepted silently.
        return true;
    }
}
