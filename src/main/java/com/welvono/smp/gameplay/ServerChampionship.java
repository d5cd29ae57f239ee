/*
 * Runs a staff-started, last-one-standing PvP championship on an arena east of spawn and records
 * each winner as a permanent champion. Starting enrols every online player; stage() sends the
 * first two entrants to the arena centre to fight, and seats the rest in raised rows where the
 * move handler holds them. Deaths, forfeits and quits drop a player from entrants and, when a
 * fighter left, stage the next pair. resolveRemaining() ends the event once at most one online
 * entrant remains and crowns that player. Champion UUIDs are kept in player-titles.yml and in a
 * static in-memory set that the static champion method reads.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.ESNSMPPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerChampionship implements Listener, CommandExecutor {

    /**
     * Shared by every instance because the static lookup below reads it; filled from the title
     * file at construction and grown by each win.
     */
    private static final Set<java.util.UUID> CHAMPIONS = new HashSet<>();

    private final JavaPlugin p;

    private final File titleFile;
    private final YamlConfiguration titleDb;
    private boolean registration = false;
    
    /**
     * True from a start with several entrants until resolveRemaining ends the event or staff
     * cancel it; the death and quit handlers do nothing while it is false.
     */
    private boolean active = false;

    /**
     * Competitors still in play, in insertion order: the first two are the current fighters and
     * the rest wait, so a surviving fighter stays ahead of everyone still waiting and meets the
     * next one in line.
     */
    private final LinkedHashSet<java.util.UUID> entrants = new LinkedHashSet<>();

    /**
     * Spectators mapped to the seat they are held at; the move handler snaps them back there, and
     * clearing this map releases everyone.
     */
    private final Map<java.util.UUID, Location> locked = new HashMap<>();

    /**
     * UUIDs of the current match pair, or null between matches; only their deaths advance a bout.
     */
    private java.util.UUID fighterA, fighterB;

    public ServerChampionship(JavaPlugin p) {
        this.p = p;
        this.titleFile = new File(p.getDataFolder(), "player-titles.yml");
        this.titleDb = YamlConfiguration.loadConfiguration(titleFile);
        loadChampionCache();
        // Defers the arena check and build by 40 ticks instead of running it inside the
        // constructor.
        Bukkit.getScheduler().runTaskLater(p, this::ensureArena, 40L);
    }

    /**
     * Rebuilds the static set from the champion section, keeping only keys that parse as UUIDs and
     * whose value is true; a malformed key is skipped without stopping the rest.
     */
    private void loadChampionCache() {
        CHAMPIONS.clear();
        org.bukkit.configuration.ConfigurationSection section = titleDb.getConfigurationSection("champion");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                java.util.UUID id = java.util.UUID.fromString(key);
                if (titleDb.getBoolean("champion." + key, false)) CHAMPIONS.add(id);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * A save failure is only logged: the title still takes effect in memory and stays in titleDb,
     * so the next successful save writes it.
     */
    private void champion(Player x) {
        CHAMPIONS.add(x.getUniqueId());
        titleDb.set("champion." + x.getUniqueId(), true);
        try { titleDb.save(titleFile); } catch (Exception e) { p.getLogger().severe("Could not save Champion title: " + e.getMessage()); }
        x.sendMessage(ChatColor.GOLD + "🏆 Permanent CHAMPION player tag unlocked!");
    }

    /**
     * Answers from the shared in-memory set only; the plugin argument is not used.
     */
    public static boolean champion(JavaPlugin p, java.util.UUID id) {
        return CHAMPIONS.contains(id);
    }

    private boolean staff(Player x) {
        return x.hasPermission("esnsmp.staff") || x.hasPermission("esnsmp.owner");
    }

    @Override
    public boolean onCommand(CommandSender s, Command c, String l, String[] a) {
        // Pattern matching binds the sender as x; console senders are turned away before any
        // subcommand.
        if (!(s instanceof Player x)) { s.sendMessage("Players only."); return true; }
        
        if (a.length == 0) {
            x.sendMessage(ChatColor.GOLD + "/championship <start|forfeit|status|cancel>");
            return true;
        }
        String sub = a[0].toLowerCase(Locale.ROOT);
        
        // Forfeit needs no permission; it succeeds only while active and while the sender is still
        // an entrant.
        if (sub.equals("forfeit")) {
            if (active && entrants.remove(x.getUniqueId())) {
                locked.remove(x.getUniqueId());
                Location sp = ((ESNSMPPlugin)p).getSpawnManager().getSpawn();
                if (sp != null) x.teleport(sp);
                x.sendMessage(ChatColor.YELLOW + "You forfeited the ESN Server Championship.");
                Bukkit.broadcastMessage(ChatColor.YELLOW + x.getName() + " forfeited the Championship.");
                resolveRemaining();
                // fighterA and fighterB still hold the forfeiter here, so a fighter leaving stages
                // the next pair while a spectator leaving changes nothing else; the active check
                // covers resolveRemaining having already ended the event.
                if (active && (x.getUniqueId().equals(fighterA) || x.getUniqueId().equals(fighterB))) stage();
                return true;
            }
            x.sendMessage(ChatColor.RED + "You are not competing in an active Championship.");
            return true;
        }

        // Every subcommand after forfeit needs the staff or owner permission.
        if (!staff(x)) { x.sendMessage(ChatColor.RED + "Only ESN staff can control Championships."); return true; }
        
        if (sub.equals("start")) {
            ensureArena();
            if (active) { x.sendMessage(ChatColor.YELLOW + "A Championship is already active."); return true; }
            
            registration = false;
            active = true;
            entrants.clear();
            // Enrols all online players in the order getOnlinePlayers returns them, which decides
            // who fights first.
            for (Player q : Bukkit.getOnlinePlayers()) entrants.add(q.getUniqueId());
            if (entrants.isEmpty()) { 
                active = false; 
                x.sendMessage(ChatColor.RED + "At least 1 online player is required."); 
                return true; 
            }
            
            Bukkit.broadcastMessage(ChatColor.GOLD + "🏆 ESN SERVER CHAMPIONSHIP STARTED! " + ChatColor.YELLOW + "All online players are competing. Use /championship forfeit to leave.");
            // With one entrant no match is staged: that player is crowned straight away and the
            // event closes.
            if (entrants.size() == 1) {
                Player winner = Bukkit.getPlayer(entrants.iterator().next());
                active = false;
                if (winner != null) {
                    Bukkit.broadcastMessage(ChatColor.GOLD + "🏆 " + winner.getName() + " wins the ESN Server Championship automatically as the only competitor!");
                    champion(winner);
                    winner.sendTitle(ChatColor.GOLD + "CHAMPION", ChatColor.YELLOW + "Automatic victory!", 10, 80, 20);
                }
                entrants.clear();
                return true;
            }
            stage();
            return true;
        }
        
        if (sub.equals("cancel")) {
            registration = false; active = false;
            // Resets each held spectator's walk speed to 0.2, the Minecraft default, before the
            // holds are dropped.
            for (java.util.UUID id : locked.keySet()) { Player q = Bukkit.getPlayer(id); if (q != null) q.setWalkSpeed(0.2f); }
            locked.clear(); entrants.clear();
            Bukkit.broadcastMessage(ChatColor.RED + "The ESN Server Championship was cancelled.");
            return true;
        }
        
        if (sub.equals("status")) {
            x.sendMessage(ChatColor.GOLD + "Championship: " + (active ? "ACTIVE" : "inactive") + ChatColor.GRAY + " | Remaining competitors: " + entrants.size());
            return true;
        }
        // Unknown subcommands are accepted silently, so Bukkit shows no usage text.
        return true;
    }

    /**
     * Falls back to the first loaded world's spawn when the spawn manager has no spawn set.
     */
    private Location center() {
        Location s = ((ESNSMPPlugin) p).getSpawnManager().getSpawn();
        World w = s != null ? s.getWorld() : Bukkit.getWorlds().get(0);
        Location base = s != null ? s.clone() : w.getSpawnLocation();
        // The arena centre is 400 blocks east (+X) of spawn, at least 2 blocks above the spawn
        // height and 1 above the highest block there, so a built floor keeps the centre in place.
        int x = base.getBlockX() + 400; int z = base.getBlockZ();
        // For a spawn at (0, 64, 0) with the highest block at (400, 0) at Y 70, y = max(66, 71) =
        // 71, so the centre is (400.5, 71, 0.5).
        int y = Math.max(base.getBlockY() + 2, w.getHighestBlockYAt(x, z) + 1);
        return new Location(w, x + .5, y, z + .5);
    }

    private void ensureArena() {
        Location c = center(); World w = c.getWorld();
        // The floor layer is one block below the centre; r = 75 gives offsets -75 to 74 on each
        // axis, 150 blocks square.
        int cx = c.getBlockX(), cy = c.getBlockY() - 1, cz = c.getBlockZ(), r = 75;
        // Counts the arena as built only when both the centre floor block and the floor block at
        // offset (74, 74) are polished deepslate; otherwise the whole area is laid again.
        if (w.getBlockAt(cx, cy, cz).getType() == Material.POLISHED_DEEPSLATE 
                && w.getBlockAt(cx + r - 1, cy, cz + r - 1).getType() == Material.POLISHED_DEEPSLATE) {
            return;
        }

        // Builds the arena a few milliseconds per tick to avoid lag spikes.
        final int[] dx = {-r};
        // One-element arrays let the repeating lambda carry its scan position from one tick to the
        // next.
        final int[] dz = {-r};
        Bukkit.getScheduler().runTaskTimer(p, task -> {
            // Each tick places columns for at most about 6 ms (6,000,000 ns), then yields until
            // the next tick.
            long end = System.nanoTime() + 6_000_000L;
            while (System.nanoTime() < end && dx[0] <= r - 1) {
                int x = cx + dx[0], z = cz + dz[0];
                // Every placement skips physics updates, and each column gets a floor block with
                // five air blocks above it.
                w.getBlockAt(x, cy, z).setType(Material.POLISHED_DEEPSLATE, false);
                for (int yy = 1; yy <= 5; yy++) w.getBlockAt(x, cy + yy, z).setType(Material.AIR, false);
                // Iron bars stand where either absolute offset is 74; elsewhere a torch stands
                // wherever both offsets are multiples of 10, such as (-70, 30).
                if (Math.abs(dx[0]) == r - 1 || Math.abs(dz[0]) == r - 1) {
                    w.getBlockAt(x, cy + 1, z).setType(Material.IRON_BARS, false);
                } else if (dx[0] % 10 == 0 && dz[0] % 10 == 0) {
                    w.getBlockAt(x, cy + 1, z).setType(Material.TORCH, false);
                }
                dz[0]++;
                // Z advances fastest: after dz passes 74 it wraps to -75 and dx steps on, so dx
                // above 74 means all 22,500 columns are done.
                if (dz[0] > r - 1) { dz[0] = -r; dx[0]++; }
            }
            if (dx[0] > r - 1) {
                task.cancel();
                p.getLogger().info("[Championship] 150x150 arena ready at " + cx + ", " + cy + ", " + cz);
            }
        }, 1L, 1L);
    }

    @EventHandler
    public void arenaMob(org.bukkit.event.entity.CreatureSpawnEvent e) {
        // center() is recomputed for each spawn; cancelling covers a square reaching 80 blocks
        // either side of the centre, a little beyond the floor's 75-block reach.
        Location c = center();
        if (e.getLocation().getWorld() != c.getWorld()) return;
        if (Math.abs(e.getLocation().getX() - c.getX()) <= 80 && Math.abs(e.getLocation().getZ() - c.getZ()) <= 80) {
            e.setCancelled(true);
        }
    }

    /**
     * Locks are cleared first, so any hold set before the call is dropped and every waiting
     * entrant is seated afresh.
     */
    private void stage() {
        locked.clear(); 
        resolveRemaining();
        if (!active) return;
        
        Location c = center();
        Iterator<java.util.UUID> it = entrants.iterator();
        Player a = it.hasNext() ? Bukkit.getPlayer(it.next()) : null;
        Player b = it.hasNext() ? Bukkit.getPlayer(it.next()) : null;
        // If either of the first two entrants is not online, offline entrants are pruned and the
        // event may end, but no match is set up on this call.
        if (a == null || b == null) { 
            entrants.removeIf(id -> Bukkit.getPlayer(id) == null);
            resolveRemaining();
            return; 
        }
        fighterA = a.getUniqueId(); fighterB = b.getUniqueId();
        // Fighters start 50 blocks apart on the X axis, 25 either side of the centre.
        a.teleport(c.clone().add(-25, 0, 0)); b.teleport(c.clone().add(25, 0, 0));
        int n = 0;
        while (it.hasNext()) {
            Player q = Bukkit.getPlayer(it.next());
            // Skipped offline players do not advance n, so seats stay contiguous.
            if (q == null) continue;
            // Rows of 15 seats 10 blocks apart span X -70 to +70, 8 blocks up, alternating between
            // Z -70 and +70: n = 16 gives (-60, +8, +70), and n = 30 shares n = 0's seat.
            Location seat = c.clone().add(-70 + (n % 15) * 10, 8, ((n / 15) % 2 == 0 ? -70 : 70));
            q.teleport(seat); locked.put(q.getUniqueId(), seat); n++;
        }
        Bukkit.broadcastMessage(ChatColor.GOLD + "🏆 Championship match: " + ChatColor.WHITE + a.getName() + ChatColor.GOLD + " vs " + ChatColor.WHITE + b.getName());
    }

    /**
     * Does nothing while inactive. Otherwise it prunes offline entrants and, once at most one
     * remains, ends the event: a sole survivor is crowned and sent to spawn, and zero survivors
     * ends it with no winner.
     */
    private void resolveRemaining() {
        if (!active) return;
        entrants.removeIf(id -> Bukkit.getPlayer(id) == null);
        if (entrants.size() > 1) return;
        
        active = false; 
        fighterA = null; fighterB = null; 
        locked.clear();
        
        if (entrants.size() == 1) {
            Player winner = Bukkit.getPlayer(entrants.iterator().next());
            if (winner != null) {
                Bukkit.broadcastMessage(ChatColor.GOLD + "🏆 " + winner.getName() + " wins the ESN Server Championship!");
                champion(winner);
                winner.sendTitle(ChatColor.GOLD + "CHAMPION", ChatColor.YELLOW + "Last competitor standing!", 10, 80, 20);
                
                Location sp = ((ESNSMPPlugin)p).getSpawnManager().getSpawn();
                if (sp != null) winner.teleport(sp);
            }
        }
        // Emptied in both outcomes, so status reports 0 afterwards.
        entrants.clear();
    }

    /**
     * Only the death of one of the two fighters advances the bout; spectators who die stay
     * entrants.
     */
    @EventHandler
    public void death(PlayerDeathEvent e) {
        if (!active) return;
        java.util.UUID id = e.getEntity().getUniqueId();
        if (!id.equals(fighterA) && !id.equals(fighterB)) return;
        
        entrants.remove(id);
        locked.remove(id);
        // The survivor is captured before both fighter fields are nulled, because the delayed task
        // below needs it.
        java.util.UUID survivor = id.equals(fighterA) ? fighterB : fighterA;
        fighterA = fighterB = null;
        
        // Resolution and the next staging run 2 ticks later, after the death event has been
        // handled.
        Bukkit.getScheduler().runTaskLater(p, () -> {
            resolveRemaining();
            if (active) {
                Player s = survivor == null ? null : Bukkit.getPlayer(survivor);
                if (s != null) locked.put(s.getUniqueId(), s.getLocation());
                stage();
            }
        }, 2L);
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        if (!active) return;
        java.util.UUID id = e.getPlayer().getUniqueId();
        if (entrants.remove(id)) {
            locked.remove(id);
            boolean fighter = id.equals(fighterA) || id.equals(fighterB);
            if (fighter) fighterA = fighterB = null;
            // Resolution and, if a fighter left, the next staging run on the following tick rather
            // than inside the quit event.
            Bukkit.getScheduler().runTask(p, () -> {
                resolveRemaining();
                if (active && fighter) stage();
            });
        }
    }

    @EventHandler
    public void move(PlayerMoveEvent e) {
        Location l = locked.get(e.getPlayer().getUniqueId());
        if (l == null || e.getTo() == null) return;
        // Only position is compared, so held spectators can still turn; moving more than 0.2
        // blocks (0.04 squared) from the seat sets them back onto it, which also resets their
        // facing to the seat's stored yaw and pitch.
        if (e.getTo().distanceSquared(l) > .04) e.setTo(l);
    }

}
