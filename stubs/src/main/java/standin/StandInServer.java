// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server: one flat world, the players the console lines name, and one plug-in
 * loaded from its jar (or classes folder) through plugin.yml. See Lines for the console.
 */
public final class StandInServer implements Server {
    final PrintStream out;
    final File base;
    final StandInWorld world;
    final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final Scheduler scheduler = new Scheduler(this);
    private final Events events = new Events(this);
    private final Board.Manager boards = new Board.Manager();
    final Bans bans = new Bans();
    private final Console console = new Console(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger;
    private File pluginFile;
    private JavaPlugin plugin;
    private URLClassLoader loader;
    private int entityIds;

    public StandInServer(File base, PrintStream out) {
        this.base = base; this.out = out;
        logger = logger("Server");
        world = new StandInWorld(this, "world");
        Bukkit.setServer(this);
    }

    // ---- output -------------------------------------------------------------------------------

    synchronized void print(String line) { out.println(ChatColor.stripColor(line)); out.flush(); }

    void log(String level, String msg) { print("[" + level + "] " + msg); }

    static String describe(Throwable e) {
        StringBuilder b = new StringBuilder(e.toString());
        for (StackTraceElement s : e.getStackTrace()) if (!s.getClassName().startsWith("java.") && !s.getClassName().startsWith("jdk.")) { b.append(" at ").append(s); break; }
        return b.toString();
    }

    static String num(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.2f", d).replaceAll("0+$", ""); }

    static String show(ItemStack i) {
        StringBuilder b = new StringBuilder(i.getAmount() + " " + i.getType());
        if (i.hasItemMeta()) {
            ItemMeta m = i.getItemMeta();
            if (m.hasDisplayName()) b.append(" \"").append(ChatColor.stripColor(m.getDisplayName())).append('"');
            if (m.hasLore()) b.append(" [").append(ChatColor.stripColor(String.join(" | ", m.getLore()))).append(']');
        }
        return b.toString();
    }

    void printSlots(Inventory inv) { for (int s = 0; s < inv.getSize(); s++) { ItemStack i = inv.getItem(s); if (i != null) print("  " + s + ": " + show(i)); } }

    private Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String lvl = r.getLevel() == Level.SEVERE ? "SEVERE" : r.getLevel() == Level.WARNING ? "WARNING" : "INFO";
                log(lvl, r.getMessage() + (r.getThrown() == null ? "" : " " + describe(r.getThrown())));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    // ---- the plug-in ----------------------------------------------------------------------------

    /** Loads the plug-in through its plugin.yml, then calls onLoad and onEnable. */
    public void load(File jarOrFolder) throws Exception {
        pluginFile = jarOrFolder;
        loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, getClass().getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
            @Override public URL getResource(String name) { URL u = findResource(name); return u != null ? u : super.getResource(name); }
        };
        PluginDescriptionFile desc;
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(jarOrFolder + " holds no plugin.yml");
        try (InputStream in = yml.openStream()) { desc = new PluginDescriptionFile(in); }
        plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        File data = new File(new File(base, "plugins"), desc.getName());
        plugin.initialize(this, desc, data, logger(desc.getName()));
        desc.getCommands().forEach((name, props) -> {
            PluginCommand c = new PluginCommand(name, plugin);
            if (props.get("usage") != null) c.setUsage(String.valueOf(props.get("usage")));
            if (props.get("description") != null) c.setDescription(String.valueOf(props.get("description")));
            List<String> aliases = new ArrayList<>();
            if (props.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
            else if (props.get("aliases") != null) aliases.add(String.valueOf(props.get("aliases")));
            c.setAliases(aliases);
            commands.put(name.toLowerCase(), c);
            for (String a : aliases) commands.putIfAbsent(a.toLowerCase(), c);
        });
        log("INFO", "Loading " + desc.getName() + " v" + desc.getVersion());
        plugin.onLoad();
        log("INFO", "Enabling " + desc.getName() + " v" + desc.getVersion());
        try { plugin.setEnabled(true); } catch (Throwable e) { log("SEVERE", "Error occurred while enabling " + desc.getName() + ": " + describe(e)); disable(); }
    }

    Plugin plugin() { return plugin; }

    /** True when holding node gives child through plugin.yml's children, at any depth. */
    boolean childOf(String node, String child) {
        if (plugin == null) return false;
        for (Map.Entry<String, Boolean> c : plugin.getDescription().getChildren(node).entrySet())
            if (c.getValue() && (c.getKey().equals(child) || !c.getKey().equals(node) && childOf(c.getKey(), child))) return true;
        return false;
    }

    /** onDisable, then the plug-in's tasks, listeners, commands and metadata go. */
    void disable() {
        if (plugin == null || !plugin.isEnabled()) return;
        log("INFO", "Disabling " + plugin.getName());
        try { plugin.setEnabled(false); } catch (Throwable e) { log("SEVERE", "Error occurred while disabling " + plugin.getName() + ": " + describe(e)); }
        scheduler.cancelAll(plugin);
        events.unregister(plugin);
        for (BaseEntity e : known.values()) e.metadata.values().forEach(l -> l.removeIf(v -> v.getOwningPlugin() == plugin));
        for (BaseEntity e : world.entities.values()) e.metadata.values().forEach(l -> l.removeIf(v -> v.getOwningPlugin() == plugin));
    }

    void unload() {
        disable();
        commands.clear();
        try { if (loader != null) loader.close(); } catch (Exception ignored) { }
        plugin = null;
    }

    void restart() throws Exception {
        for (StandInPlayer p : new ArrayList<>(online.values())) quit(p);
        unload();
        load(pluginFile);
    }

    // ---- entities -------------------------------------------------------------------------------

    int nextEntityId() { return ++entityIds; }

    void add(BaseEntity e) { e.world().entities.put(e.uuid, e); }

    Entity spawn(StandInWorld w, Location l, EntityType type, Consumer<Entity> before, CreatureSpawnEvent.SpawnReason reason) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn a player");
        Location at = l.clone(); at.setWorld(w);
        StandInEntity e = new StandInEntity(this, type, at);
        if (before != null) before.accept(e.self());
        add(e);
        if (reason != null && e.self() instanceof LivingEntity le) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, reason);
            events.callEvent(ev);
            if (ev.isCancelled()) { e.remove(); return e.self(); }
        }
        if (e.isValid()) print("[spawn] #" + e.id + " " + type + " " + num(at.getX()) + " " + num(at.getY()) + " " + num(at.getZ()));
        return e.self();
    }

    Item drop(Location l, ItemStack stack) {
        if (StandInInventory.empty(stack)) throw new IllegalArgumentException("Cannot drop air");
        StandInEntity e = new StandInEntity(this, EntityType.ITEM, l);
        e.stack = stack.clone();
        add(e);
        print("[drop] " + show(stack) + " at " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ()));
        return (Item) e.self();
    }

    BaseEntity base(Entity e) {
        if (e instanceof StandInPlayer p) return p;
        for (BaseEntity b : world.entities.values()) if (b.self() == e) return b;
        return null;
    }

    static Player playerBehind(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        return null;
    }

    /** A hit: the damage event fires, and unless it is cancelled its final damage is taken. */
    void damage(Living victim, double amount, Entity damager, EntityDamageEvent.DamageCause cause) {
        if (victim.dead || victim.removed) return;
        // Health drops by the event's final damage with no armour, resistance or
        // invulnerability-tick reduction in this stub; Paper applies those reductions, and for a
        // short time after a hit counts only damage above that hit's.
        EntityDamageEvent e = damager == null ? new EntityDamageEvent(victim.self(), cause, amount) : new EntityDamageByEntityEvent(damager, victim.self(), cause, amount);
        events.callEvent(e);
        if (e.isCancelled() || victim.dead || victim.removed) return;
        Player by = playerBehind(damager);
        if (by != null) victim.killer = by;
        victim.health = Math.max(0, Math.min(victim.health, victim.max()) - e.getFinalDamage());
        if (victim.health <= 0) die(victim);
    }

    /** Death: EntityDeathEvent (PlayerDeathEvent for a player) and then its drops land. */
    void die(Living v) {
        if (v.dead) return;
        v.dead = true;
        v.health = 0;
        List<ItemStack> drops = new ArrayList<>();
        if (v instanceof StandInPlayer p) {
            for (ItemStack i : p.getInventory().getContents()) if (i != null) drops.add(i);
            p.incrementStatistic(org.bukkit.Statistic.DEATHS);
            if (p.killer != null) p.killer.incrementStatistic(org.bukkit.Statistic.PLAYER_KILLS);
            // Dropped experience is 0 here, where Paper passes the player's experience drop (seven
            // per level, at most 100).
            PlayerDeathEvent e = new PlayerDeathEvent(p, drops, 0, p.getName() + (p.killer == null ? " died" : " was slain by " + p.killer.getName()));
            print("[" + p.getName() + " dies]");
            events.callEvent(e);
            if (!e.getKeepInventory()) p.getInventory().clear();
            for (ItemStack i : e.getDrops()) if (!StandInInventory.empty(i)) drop(v.location, i);
            if (e.getDeathMessage() != null) print("[broadcast] " + e.getDeathMessage());
            p.closeInventory();
            return;
        }
        if (v.killer != null) v.killer.incrementStatistic(org.bukkit.Statistic.MOB_KILLS);
        print("[death] #" + v.id + " " + v.type + " \"" + ChatColor.stripColor(v.getName()) + "\" killer=" + (v.killer == null ? "none" : v.killer.getName()));
        // The drop list starts empty and experience is 0 for mobs in this stub, unlike Paper,
        // which fills both from the mob's loot table and type, so only what listeners add lands.
        EntityDeathEvent e = new EntityDeathEvent((LivingEntity) v.self(), drops, 0);
        events.callEvent(e);
        v.remove();
        for (ItemStack i : e.getDrops()) if (!StandInInventory.empty(i)) drop(v.location, i);
    }

    // ---- players --------------------------------------------------------------------------------

    /** A dead player stays dead until the line that killed them is done (or until they join again). */
    void respawn(StandInPlayer p) {
        if (!p.dead) return;
        p.dead = false;
        p.health = p.max();
        p.effects.clear();
        p.killer = null;
        p.fireTicks = 0;
        if (p.online) p.teleport(world.getSpawnLocation());
    }

    void respawnAll() { for (StandInPlayer p : new ArrayList<>(online.values())) respawn(p); }

    void join(String name, boolean op) {
        if (online.containsKey(name.toLowerCase())) { print("[console] " + name + " is already online"); return; }
        if (bans.isBanned(name)) { print("[" + name + " kicked] " + ChatColor.stripColor(bans.reasons.get(name.toLowerCase()))); return; }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        StandInPlayer p = known.get(id);
        if (p == null) { p = new StandInPlayer(this, name, world.getSpawnLocation()); known.put(id, p); }
        else { p.playedBefore = true; p.location = world.getSpawnLocation(); p.removed = false; }
        if (op) p.op = true;
        p.online = true;
        online.put(name.toLowerCase(), p);
        add(p);
        // Only PlayerJoinEvent fires on joining here; Paper first fires AsyncPlayerPreLoginEvent
        // and PlayerLoginEvent, whose listeners can refuse the player.
        events.callEvent(new PlayerJoinEvent(p, p.getName() + " joined the game"));
        respawn(p);
    }

    void quit(StandInPlayer p) {
        if (!p.online) return;
        p.closeInventory();
        events.callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
        p.online = false;
        online.remove(p.getName().toLowerCase());
        world.entities.remove(p.uuid);
        p.attachments.clear();
    }

    // ---- the Server interface -----------------------------------------------------------------

    @Override public String getName() { return "Paper stand-in"; }
    @Override public String getVersion() { return "1.21-standin"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // The first online player in join order whose name has the prefix wins here, unlike Paper,
        // which picks the prefix match whose name is closest in length.
        for (StandInPlayer p : online.values()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }

    @Override public Player getPlayer(UUID id) { StandInPlayer p = known.get(id); return p != null && p.online ? p : null; }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return offline(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) { StandInPlayer p = known.get(id); return p != null ? p : offline(id, null); }

    private static OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            @Override public boolean hasPlayedBefore() { return false; }
            @Override public boolean isOp() { return false; }
            @Override public Player getPlayer() { return null; }
        };
    }

    /**
     * Only the one flat world exists here; a default Paper server also has world_nether and
     * world_the_end.
     */
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }
    @Override public Entity getEntity(UUID id) { BaseEntity e = world.entities.get(id); return e == null ? null : e.self(); }

    @Override public int broadcastMessage(String m) { print("[broadcast] " + m); return online.size(); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, size, title);
    }

    /**
     * Colour and style are dropped in this stub; Paper's bar keeps both.
     */
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style) { return new Bar(title); }

    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        String label = parts[0].toLowerCase();
        PluginCommand c = commands.get(label);
        if (c == null || plugin == null || !plugin.isEnabled()) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        if (line.trim().isEmpty()) return false;
        try { return c.execute(sender, label, args); }
        catch (Throwable e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            log("SEVERE", "Unhandled exception executing command '" + label + "' in plugin " + plugin.getName() + ": " + describe(e));
            return false;
        }
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    /**
     * Every ban list type gets the same list here, where Paper keeps IP bans apart from name and
     * profile bans.
     */
    @SuppressWarnings("unchecked") @Override public <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) bans; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return events; }
    @Override public ScoreboardManager getScoreboardManager() { return boards; }

    // ---- ticks ----------------------------------------------------------------------------------

    void tick() {
        world.tick();
        for (StandInPlayer p : online.values()) p.stats.merge(org.bukkit.Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
        for (BaseEntity e : new ArrayList<>(world.entities.values())) if (e instanceof Living l) l.tickEffects();
        scheduler.tick();
    }

    Block block(String x, String y, String z) { return world.getBlockAt(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(z)); }

    static Material material(String s) { Material m = Material.matchMaterial(s); if (m == null) throw new IllegalArgumentException("Unknown material " + s); return m; }
}
