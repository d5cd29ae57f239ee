/*
 * Two command paths share one YAML file: jailed.<uuid> holds a cell index and ranks.<uuid> holds a
 * rank name. /jail opens a cell menu and records in choosing whom the staff member is jailing. The
 * click handler reads that, stores the cell and teleports the target, and the move and join
 * handlers keep the prisoner there. /staffrank writes the rank, and restore turns it into a single
 * permission attachment tracked in granted. Every change is saved to disk at once.
 */
package com.welvono.smp.gameplay;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

import com.welvono.smp.ESNSMPPlugin;

// The mod menu's jail and staff-rank buttons. /jail picks a prison cell for a player and holds
// them there until released; /staffrank gives an esnsmp.staff.<rank> node through a permission
// attachment. Ranks and prisoners are kept in staff.yml and given back on join.
public final class StaffJail implements Listener, CommandExecutor {
    private static final String CELLS = ChatColor.DARK_RED + "Prison Cells • ";
    /** Cells sit in a row east of the hub, 6 blocks apart, like the stalls' grid south-west of it. */
    private static final int CELL_COUNT = 7;
    private static final Set<String> RANKS = Set.of("trialmod", "moderator", "seniormod");
    private final JavaPlugin plugin; private final File file; private final YamlConfiguration db;
    /**
     * choosing maps a staff member's UUID to the player they are jailing; granted holds the one
     * attachment each online player was given.
     */
    private final Map<UUID, UUID> choosing = new HashMap<>(); private final Map<UUID, PermissionAttachment> granted = new HashMap<>();

    /**
     * Restores ranks for players already online when the part starts, since join will not fire for
     * them.
     */
    public StaffJail(JavaPlugin plugin) { this.plugin = plugin; file = new File(plugin.getDataFolder(), "staff.yml"); db = YamlConfiguration.loadConfiguration(file); for (Player p : Bukkit.getOnlinePlayers()) restore(p); }

    private void save() { try { db.save(file); } catch (IOException e) { plugin.getLogger().severe("Staff save failed: " + e.getMessage()); } }
    /**
     * Uses the configured hub, falling back to the first loaded world's spawn when SpawnManager
     * finds none.
     */
    private Location hub() { Location s = ((ESNSMPPlugin) plugin).getSpawnManager().getSpawn(); return s != null ? s : Bukkit.getWorlds().get(0).getSpawnLocation(); }
    /**
     * Cell centres: n = 0 sits at hub x + 150.5, z - 119.5, and each next cell is 6 blocks further
     * east, so cell 6 is at x + 186.5, all at the hub's block Y.
     */
    private Location cell(int n) { Location h = hub(); return new Location(h.getWorld(), h.getBlockX() + 150 + n * 6 + .5, h.getBlockY(), h.getBlockZ() - 120 + .5); }
    /**
     * Covers a 5x5 column around the centre, at most 2 blocks off on X and Z; height is not
     * checked.
     */
    private boolean inCell(Location l, int n) { Location c = cell(n); return l.getWorld() == c.getWorld() && Math.abs(l.getX() - c.getX()) <= 2 && Math.abs(l.getZ() - c.getZ()) <= 2; }
    private int jailed(Player p) { return db.getInt("jailed." + p.getUniqueId(), -1); }
    private ItemStack item(Material mat, String name, String... lore) { ItemStack i = new ItemStack(mat); ItemMeta m = i.getItemMeta(); m.setDisplayName(name); m.setLore(List.of(lore)); i.setItemMeta(m); return i; }

    @Override public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
        // Handled before the staff check because it has its own owner check.
        if (c.getName().equalsIgnoreCase("staffrank")) return staffRank(s, a);
        if (!s.hasPermission("esnsmp.staff")) { s.sendMessage(ChatColor.RED + "No permission."); return true; }
        if (a.length < 1) return false;
        Player t = PlayerResolver.online(a[0]);
        if (t == null) { s.sendMessage(ChatColor.RED + "Player not found."); return true; }
        if (a.length > 1 && a[1].equalsIgnoreCase("release")) {
            if (jailed(t) < 0) { s.sendMessage(ChatColor.YELLOW + t.getName() + " is not jailed."); return true; }
            db.set("jailed." + t.getUniqueId(), null); save(); t.teleport(hub());
            t.sendMessage(ChatColor.GREEN + "You have been released from jail."); s.sendMessage(ChatColor.GREEN + "Released " + t.getName() + " from jail."); return true;
        }
        // The console and other non-players can release but not pick a cell, since that needs the
        // menu.
        if (!(s instanceof Player p)) { s.sendMessage(ChatColor.RED + "Choose a cell in game: /jail <player>."); return true; }
        Inventory v = Bukkit.createInventory(null, 27, CELLS + t.getName());
        for (int i = 0; i < CELL_COUNT; i++) v.setItem(10 + i, item(Material.IRON_BARS, ChatColor.RED + "Cell " + (i + 1), ChatColor.GRAY + "Jail " + t.getName() + " here."));
        choosing.put(p.getUniqueId(), t.getUniqueId()); p.openInventory(v); return true;
    }

    @EventHandler public void click(InventoryClickEvent e) {
        if (!e.getView().getTitle().startsWith(CELLS)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Raw slot 10 is cell index 0 and 16 is 6; slots outside that range, including the
        // player's own inventory, are ignored.
        int n = e.getRawSlot() - 10; if (n < 0 || n >= CELL_COUNT) return;
        // Bukkit.getPlayer gives null when the target has gone offline since the menu opened.
        Player t = choosing.containsKey(p.getUniqueId()) ? Bukkit.getPlayer(choosing.get(p.getUniqueId())) : null;
        p.closeInventory();
        if (t == null) { p.sendMessage(ChatColor.RED + "That player is no longer online."); return; }
        db.set("jailed." + t.getUniqueId(), n); save(); t.teleport(cell(n));
        t.sendMessage(ChatColor.RED + "You have been jailed by " + p.getName() + "."); p.sendMessage(ChatColor.GREEN + "Jailed " + t.getName() + " in cell " + (n + 1) + ".");
    }

    /** A prisoner who walks out of the cell is put back in it. */
    @EventHandler public void move(PlayerMoveEvent e) { int n = jailed(e.getPlayer()); if (n >= 0 && e.getTo() != null && !inCell(e.getTo(), n)) { e.setTo(cell(n)); e.getPlayer().sendMessage(ChatColor.RED + "You are jailed."); } }

    private boolean staffRank(CommandSender s, String[] a) {
        if (!s.hasPermission("esnsmp.owner")) { s.sendMessage(ChatColor.RED + "Only ESN Owners can change staff ranks."); return true; }
        // Expects /staffrank set <player> <rank>; anything shorter or without set shows the usage.
        if (a.length < 3 || !a[0].equalsIgnoreCase("set")) return false;
        String rank = a[2].toLowerCase();
        if (!rank.equals("none") && !RANKS.contains(rank)) { s.sendMessage(ChatColor.RED + "Unknown rank. Use trialmod, moderator, seniormod or none."); return true; }
        Player t = PlayerResolver.online(a[1]);
        if (t == null) { s.sendMessage(ChatColor.RED + "Player must be online."); return true; }
        // A player holding esnsmp.owner is left untouched, so owners cannot be given or stripped
        // of a staff rank here.
        if (t.hasPermission("esnsmp.owner")) { s.sendMessage(ChatColor.RED + "Owner Protected: " + t.getName() + " keeps OWNER access."); return true; }
        // none deletes the stored rank. restore then drops the old attachment and adds none, so
        // the change applies without a rejoin.
        db.set("ranks." + t.getUniqueId(), rank.equals("none") ? null : rank); save(); restore(t);
        if (rank.equals("none")) { s.sendMessage(ChatColor.GREEN + "Removed " + t.getName() + "'s staff rank."); t.sendMessage(ChatColor.YELLOW + "Your ESN staff rank was removed."); }
        else { s.sendMessage(ChatColor.GREEN + "Set " + t.getName() + " to " + rank + "."); t.sendMessage(ChatColor.GREEN + "You are now ESN " + rank + "."); }
        return true;
    }

    /** Gives back the stored rank through one attachment, in place of the one before. */
    private void restore(Player p) {
        // Removing the previous attachment first keeps at most one per player: moving from
        // moderator to seniormod leaves only esnsmp.staff.seniormod.
        PermissionAttachment old = granted.remove(p.getUniqueId()); if (old != null) p.removeAttachment(old);
        String rank = db.getString("ranks." + p.getUniqueId());
        if (rank != null) { PermissionAttachment at = p.addAttachment(plugin); at.setPermission("esnsmp.staff." + rank, true); granted.put(p.getUniqueId(), at); }
    }

    /**
     * The rank is restored first, then the jail: a prisoner is put back in the cell on join,
     * wherever they logged out.
     */
    @EventHandler public void join(PlayerJoinEvent e) { restore(e.getPlayer()); int n = jailed(e.getPlayer()); if (n >= 0) e.getPlayer().teleport(cell(n)); }
    /**
     * Drops this part's map entries for the leaving player; restore rebuilds the attachment at the
     * next join.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { granted.remove(e.getPlayer().getUniqueId()); choosing.remove(e.getPlayer().getUniqueId()); }
}
