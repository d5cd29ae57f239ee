/*
 * Protects rectangular areas of a world that are bounded on X and Z but not on height, keeping one
 * area per player UUID and storing them in claims.yml in the plugin data folder. A player marks
 * two corners with /claim pos1 and pos2, and create turns the block coordinates of those corners
 * into a rectangle, checks its area and overlap, stores it and rewrites the file. The event
 * handlers cancel breaking, placing and clicking inside another player's claim unless the player
 * is listed in its trusted set or has the bypass permission, and they remove claimed blocks from
 * explosions. Claims are loaded once in the constructor and saved after every change, while the
 * corner selections exist only in memory.
 */
package com.welvono.smp.gameplay;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Claims implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * Keyed by owner UUID, so each player has at most one claim and create replaces any earlier
     * one.
     */
    private final Map<UUID, Claim> claims = new HashMap<>();
    /**
     * These hold pending corners per player, written by pos1 and pos2, read by create, cleared on
     * quit and never saved.
     */
    private final Map<UUID, Location> pos1 = new HashMap<>();
    private final Map<UUID, Location> pos2 = new HashMap<>();

    public Claims(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "claims.yml");
        // Loading inside the constructor means the claims are in place before any command or event
        // reads the map.
        load();
    }

    private void load() {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        // Each top-level key is an owner UUID. A malformed owner key or trusted entry throws, and
        // the whole entry is skipped with a warning. A missing file yields no keys.
        for (String ownerText : configuration.getKeys(false)) {
            try {
                UUID owner = UUID.fromString(ownerText);
                String world = configuration.getString(ownerText + ".world");
                Claim claim = new Claim(owner, world,
                        configuration.getInt(ownerText + ".minX"),
                        configuration.getInt(ownerText + ".maxX"),
                        configuration.getInt(ownerText + ".minZ"),
                        configuration.getInt(ownerText + ".maxZ"));
                // The trusted list is written as UUID strings by save, which is the form parsed
                // here.
                for (String trusted : configuration.getStringList(ownerText + ".trusted")) {
                    claim.trusted.add(UUID.fromString(trusted));
                }
                claims.put(owner, claim);
            } catch (Exception exception) {
                plugin.getLogger().warning("Skipped invalid claim " + ownerText);
            }
        }
    }

    private void save() {
        // A fresh configuration is built from the whole map, so removed claims vanish from the
        // file when it is overwritten. If writing fails, the error is only logged and the
        // in-memory change stays.
        YamlConfiguration configuration = new YamlConfiguration();
        for (Map.Entry<UUID, Claim> entry : claims.entrySet()) {
            String path = entry.getKey().toString();
            Claim claim = entry.getValue();
            configuration.set(path + ".world", claim.world);
            configuration.set(path + ".minX", claim.minX);
            configuration.set(path + ".maxX", claim.maxX);
            configuration.set(path + ".minZ", claim.minZ);
            configuration.set(path + ".maxZ", claim.maxZ);
            configuration.set(path + ".trusted", claim.trusted.stream().map(UUID::toString).toList());
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save claims: " + exception.getMessage());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get true with no reply, which also suppresses the usage message.
        if (!(sender instanceof Player player)) return true;
        if (args.length == 0) {
            player.sendMessage(ChatColor.GOLD + "/claim <pos1|pos2|create|remove|trust|untrust|info>");
            return true;
        }
        // The subcommand is lowercased here, so the trust/untrust branch compares it again with
        // equalsIgnoreCase.
        switch (args[0].toLowerCase()) {
            case "pos1" -> {
                pos1.put(player.getUniqueId(), player.getLocation());
                player.sendMessage(ChatColor.GREEN + "Claim corner 1 set.");
            }
            case "pos2" -> {
                pos2.put(player.getUniqueId(), player.getLocation());
                player.sendMessage(ChatColor.GREEN + "Claim corner 2 set.");
            }
            case "create" -> {
                Location a = pos1.get(player.getUniqueId()), b = pos2.get(player.getUniqueId());
                // A claim stores a single world name, so the two corners must be in the same
                // world.
                if (a == null || b == null || a.getWorld() != b.getWorld()) {
                    player.sendMessage(ChatColor.RED + "Set both corners in the same world.");
                    return true;
                }
                // Bounds are inclusive block coordinates. For example, corners at (10, -5) and (3,
                // 4) give minX 3, maxX 10, minZ -5 and maxZ 4.
                int minX = Math.min(a.getBlockX(), b.getBlockX()), maxX = Math.max(a.getBlockX(), b.getBlockX());
                int minZ = Math.min(a.getBlockZ(), b.getBlockZ()), maxZ = Math.max(a.getBlockZ(), b.getBlockZ());
                // Adding 1L makes the product use long arithmetic, so wide spans cannot overflow
                // int. The example above gives 8 × 10 = 80 blocks, and a 100 × 100 square gives
                // 10,000 and is accepted.
                long blocks = (maxX - minX + 1L) * (maxZ - minZ + 1L);
                if (blocks > 10_000) {
                    player.sendMessage(ChatColor.RED + "Claim is too large (max 10,000 blocks).");
                    return true;
                }
                // Reject the new rectangle if it intersects another player's claim in the same
                // world; the owner's own claim is replaced below.
                for (Claim existing : claims.values()) {
                    if (existing.owner.equals(player.getUniqueId())) continue;
                    // Two rectangles overlap when their ranges intersect on both axes. Because
                    // bounds are inclusive, sharing even one edge column (new minX equal to
                    // existing maxX) counts as overlap.
                    if (existing.world.equals(a.getWorld().getName()) && minX <= existing.maxX && maxX >= existing.minX && minZ <= existing.maxZ && maxZ >= existing.minZ) {
                        player.sendMessage(ChatColor.RED + "That overlaps another claim.");
                        return true;
                    }
                }
                // The new Claim starts with an empty trusted set, so re-creating a claim clears
                // its access list.
                claims.put(player.getUniqueId(), new Claim(player.getUniqueId(), a.getWorld().getName(), minX, maxX, minZ, maxZ));
                save();
                player.sendMessage(ChatColor.GREEN + "Base protected and saved.");
            }
            case "remove" -> {
                if (claims.remove(player.getUniqueId()) != null) {
                    save();
                    player.sendMessage(ChatColor.YELLOW + "Your claim was removed.");
                } else player.sendMessage(ChatColor.RED + "You do not have a claim.");
            }
            case "trust", "untrust" -> {
                Claim claim = claims.get(player.getUniqueId());
                // The player must own a claim and must name a target.
                if (claim == null || args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Use /claim " + args[0] + " <player>");
                    return true;
                }
                // Only a player who is online under that exact name can be added or removed.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    player.sendMessage(ChatColor.RED + "Player must be online.");
                    return true;
                }
                // Set semantics make adding a present UUID or removing an absent one a no-op. The
                // file is saved either way.
                if (args[0].equalsIgnoreCase("trust")) claim.trusted.add(target.getUniqueId());
                else claim.trusted.remove(target.getUniqueId());
                save();
                player.sendMessage(ChatColor.GREEN + "Claim access updated for " + target.getName() + ".");
            }
            case "info" -> {
                // The reply reports the first claim in map iteration order that contains the
                // player's position. Size is width by depth, counted inclusively.
                Claim claim = claims.values().stream().filter(value -> value.contains(player.getLocation())).findFirst().orElse(null);
                if (claim == null) player.sendMessage(ChatColor.RED + "You are not inside a claim.");
                else player.sendMessage(ChatColor.GOLD + "Claim owner: " + Bukkit.getOfflinePlayer(claim.owner).getName() + ChatColor.GRAY + " | Size: " + (claim.maxX - claim.minX + 1) + "x" + (claim.maxZ - claim.minZ + 1) + " | Trusted: " + claim.trusted.size());
            }
            default -> player.sendMessage(ChatColor.RED + "Unknown claim command.");
        }
        return true;
    }

    /**
     * Returns true and messages the player for the first claim containing the location where the
     * player is not the owner, not in the trusted set and lacks esnsmp.claim.bypass. Each denied
     * event sends its own message.
     */
    private boolean deny(Player player, Location location) {
        for (Claim claim : claims.values()) {
            if (claim.contains(location) && !claim.owner.equals(player.getUniqueId()) && !claim.trusted.contains(player.getUniqueId()) && !player.hasPermission("esnsmp.claim.bypass")) {
                player.sendMessage(ChatColor.RED + "This base is protected.");
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores who is acting, so every claim counts regardless of owner or trusted set.
     */
    private boolean protectedAt(Location location) {
        return claims.values().stream().anyMatch(claim -> claim.contains(location));
    }

    @EventHandler public void blockBreak(BlockBreakEvent event) { if (deny(event.getPlayer(), event.getBlock().getLocation())) event.setCancelled(true); }
    @EventHandler public void blockPlace(BlockPlaceEvent event) { if (deny(event.getPlayer(), event.getBlock().getLocation())) event.setCancelled(true); }
    /**
     * getClickedBlock is null when no block was clicked, so those interactions are not checked.
     */
    @EventHandler public void interact(PlayerInteractEvent event) { Block block = event.getClickedBlock(); if (block != null && deny(event.getPlayer(), block.getLocation())) event.setCancelled(true); }
    /**
     * Removing entries from the block list lets the explosion proceed while sparing blocks inside
     * any claim.
     */
    @EventHandler public void blockExplode(BlockExplodeEvent event) { event.blockList().removeIf(block -> protectedAt(block.getLocation())); }
    @EventHandler public void entityExplode(EntityExplodeEvent event) { event.blockList().removeIf(block -> protectedAt(block.getLocation())); }
    /**
     * Clearing both corners on quit means a selection must be finished within one session.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { UUID id = event.getPlayer().getUniqueId(); pos1.remove(id); pos2.remove(id); }

    /**
     * An immutable rectangle of inclusive block bounds in one named world. Only the contents of
     * the trusted set change after construction.
     */
    static final class Claim {
        final UUID owner; final String world; final int minX, maxX, minZ, maxZ; final Set<UUID> trusted = new HashSet<>();
        Claim(UUID owner, String world, int minX, int maxX, int minZ, int maxZ) { this.owner=owner; this.world=world; this.minX=minX; this.maxX=maxX; this.minZ=minZ; this.maxZ=maxZ; }
        /**
         * The world is matched by name and coordinates by block position, with Y ignored, so a
         * claim covers every height. A location with no world is never contained.
         */
        boolean contains(Location location) { return location.getWorld()!=null && location.getWorld().getName().equals(world) && location.getBlockX()>=minX && location.getBlockX()<=maxX && location.getBlockZ()>=minZ && location.getBlockZ()<=maxZ; }
    }
}
