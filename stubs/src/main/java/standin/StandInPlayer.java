// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/** A player: their inventory, ender chest, open view, permissions and what they are shown. */
final class StandInPlayer extends Living implements Player {
    final String name;
    private final PlayerInv inventory = new PlayerInv(this);
    private final StandInInventory enderChest;
    View view;
    ItemStack cursor;
    boolean op, online, playedBefore;
    final Set<String> nodes = new HashSet<>();
    final List<PermissionAttachment> attachments = new ArrayList<>();
    private GameMode mode = GameMode.SURVIVAL;
    private String displayName, listName;
    private int level, food = 20;
    private float exp, walkSpeed = 0.2f;
    private int totalExp;
    private Location compass;
    private Scoreboard board;
    final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);

    StandInPlayer(StandInServer server, String name, Location at) {
        super(server, EntityType.PLAYER, at, 20);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.enderChest = new StandInInventory(this, 27, "Ender Chest");
        this.board = server.getScoreboardManager().getMainScoreboard();
    }

    @Override Entity self() { return this; }
    @Override EntityEquipment equipment() { return new Hands(); }

    private final class Hands implements EntityEquipment {
        @Override public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }
        @Override public void setItemInMainHand(ItemStack i) { inventory.setItemInMainHand(i); }
        @Override public ItemStack getItemInOffHand() { return inventory.getItemInOffHand(); }
        @Override public void setItemInOffHand(ItemStack i) { inventory.setItemInOffHand(i); }
        @Override public ItemStack getHelmet() { return inventory.getHelmet(); }
        @Override public void setHelmet(ItemStack i) { inventory.setHelmet(i); }
        @Override public ItemStack getChestplate() { return inventory.getChestplate(); }
        @Override public void setChestplate(ItemStack i) { inventory.setChestplate(i); }
        @Override public ItemStack getLeggings() { return inventory.getLeggings(); }
        @Override public void setLeggings(ItemStack i) { inventory.setLeggings(i); }
        @Override public ItemStack getBoots() { return inventory.getBoots(); }
        @Override public void setBoots(ItemStack i) { inventory.setBoots(i); }
        @Override public ItemStack[] getArmorContents() { return inventory.getArmorContents(); }
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String m) { if (online && m != null) server.print("[" + name + "] " + m); }
    @Override public void sendMessage(String... m) { for (String s : m) sendMessage(s); }
    @Override public void sendTitle(String t, String s, int in, int stay, int out) { if (online) server.print("[" + name + " title] " + (t == null ? "" : t) + " | " + (s == null ? "" : s)); }
    @Override public void sendActionBar(String m) { if (online) server.print("[" + name + " actionbar] " + m); }

    @Override public boolean teleport(Location l) {
        if (l.getWorld() == null) throw new IllegalArgumentException("location.world");
        // No PlayerTeleportEvent fires and the result is always true in this stub, unlike Paper,
        // where a listener can cancel the teleport and it returns false.
        super.teleport(l);
        server.print("[" + name + " teleports] " + l.getWorld().getName() + " " + StandInServer.num(l.getX()) + " " + StandInServer.num(l.getY()) + " " + StandInServer.num(l.getZ()));
        return true;
    }

    @Override public void kickPlayer(String reason) { if (!online) return; server.print("[" + name + " kicked] " + ChatColor.stripColor(reason)); server.quit(this); }
    @Override public boolean performCommand(String c) { return server.dispatchCommand(this, c); }

    @Override public void chat(String message) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(false, this, message, new HashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) server.print(String.format(e.getFormat(), getDisplayName(), e.getMessage()));
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    @Override public InventoryView openInventory(Inventory inv) {
        if (!online) return null;
        if (view != null) closeInventory();
        StandInInventory top = (StandInInventory) inv;
        View v = new View(this, top, top.title);
        InventoryOpenEvent e = new InventoryOpenEvent(v);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = v;
        top.viewers.add(this);
        server.print("[" + name + " opens] " + v.getTitle());
        server.printSlots(top);
        return v;
    }

    /** With nothing open, the host hands back the player's own crafting view, never null. */
    @Override public InventoryView getOpenInventory() { return view != null ? view : new View(this, new StandInInventory(null, 5, "Crafting"), "Crafting"); }

    @Override public void closeInventory() {
        View v = view;
        if (v == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        v.top.viewers.remove(this);
        if (view == v) view = null;
        if (cursor != null) { ItemStack c = cursor; cursor = null; inventory.addItem(c).values().forEach(i -> server.drop(location, i)); }
    }

    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode m) { mode = m; }
    @Override public String getDisplayName() { return displayName == null ? name : displayName; }
    @Override public void setDisplayName(String n) { displayName = n; }
    @Override public String getPlayerListName() { return listName == null ? name : listName; }
    @Override public void setPlayerListName(String n) { listName = n; }

    @Override public void giveExp(int amount) {
        totalExp += amount;
        exp += amount / (float) toNext();
        while (exp >= 1) { exp = (exp - 1) * toNext(); level++; exp /= toNext(); }
    }

    private int toNext() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int l) { level = l; }
    @Override public float getExp() { return exp; }
    @Override public int getTotalExperience() { return totalExp; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int f) { food = f; }
    /**
     * Saturation is dropped in this stub, where Paper stores it and it slows hunger loss.
     */
    @Override public void setSaturation(float s) { }
    @Override public float getWalkSpeed() { return walkSpeed; }
    /**
     * Any value is taken here, unlike Paper, which throws IllegalArgumentException for speeds
     * above 1 or below -1.
     */
    @Override public void setWalkSpeed(float s) { walkSpeed = s; }
    @Override public int getStatistic(Statistic s) { return stats.getOrDefault(s, 0); }
    @Override public void setStatistic(Statistic s, int v) { stats.put(s, v); }
    @Override public void incrementStatistic(Statistic s) { stats.merge(s, 1, Integer::sum); }
    @Override public void setCompassTarget(Location l) { compass = l.clone(); }
    @Override public Location getCompassTarget() { return compass == null ? world().getSpawnLocation() : compass.clone(); }
    @Override public Scoreboard getScoreboard() { return board; }
    @Override public void setScoreboard(Scoreboard b) { board = b; }
    /**
     * Sounds and particles produce no output here, where Paper sends them to the player's client.
     */
    @Override public void playSound(Location l, Sound s, float v, float p) { }
    @Override public void spawnParticle(Particle p, Location l, int c) { }
    @Override public void spawnParticle(Particle p, Location l, int c, double dx, double dy, double dz) { }
    @Override public void spawnParticle(Particle p, Location l, int c, double dx, double dy, double dz, double e) { }

    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean o) { op = o; }

    @Override public boolean isPermissionSet(String n) {
        String k = n.toLowerCase();
        if (nodes.contains(k)) return true;
        for (PermissionAttachment a : attachments) if (a.getPermissions().containsKey(k)) return true;
        return false;
    }

    /** Operators hold everything; otherwise a node given by a console line or an attachment, or a child of one. */
    @Override public boolean hasPermission(String n) {
        String k = n.toLowerCase();
        Boolean set = null;
        for (PermissionAttachment a : attachments) if (a.getPermissions().containsKey(k)) set = a.getPermissions().get(k);
        if (set != null) return set;
        // Operators get every node and other players none by default here, so a plugin.yml default
        // such as true (everyone) or false (not even operators) has no effect, unlike Paper.
        if (op || nodes.contains(k)) return true;
        Set<String> held = new HashSet<>(nodes);
        for (PermissionAttachment a : attachments) a.getPermissions().forEach((node, on) -> { if (on) held.add(node); });
        for (String node : held) if (server.childOf(node, k)) return true;
        return false;
    }

    @Override public PermissionAttachment addAttachment(Plugin p) { PermissionAttachment a = new PermissionAttachment(p, this); attachments.add(a); return a; }
    @Override public void removeAttachment(PermissionAttachment a) { attachments.remove(a); }
}
