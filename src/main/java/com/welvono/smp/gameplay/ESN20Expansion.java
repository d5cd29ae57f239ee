/*
 * Tracks season progress, boss milestones, achievements, titles, a bestiary, login streaks,
 * parties and timed server events for a Bukkit server, keeping the durable counters in a SQLite
 * file. Listeners for block breaks, kills and joins write to the progress, bestiary and
 * achievements tables through add and unlock, and commands and inventory menus read them back
 * through get, unlocked and achClaimed. One JDBC connection, opened in the constructor and closed
 * in close, is shared by every method. In-memory maps hold combat timers, party links and the
 * title and name-tag caches, and quit clears each player's entries. Two repeating scheduler tasks
 * rotate server events and refresh name tags.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * As a listener it handles inventory clicks, block breaks, damage, deaths, joins and quits; as a
 * command executor it answers the 2.0 commands; close empties the tag caches and closes the
 * database connection.
 */
public final class ESN20Expansion implements Listener, CommandExecutor, AutoCloseable {

    private final JavaPlugin plugin;
    private final ESNDataStore eco;
    private Connection db;
    private final NamespacedKey id;
    /**
     * Player id mapped to the epoch millisecond until which that player counts as in combat; hit
     * writes it and quit reads it.
     */
    private final Map<UUID, Long> combat = new HashMap<>();
    /**
     * Invited player mapped to the inviter, so each player holds at most one pending invite and a
     * newer invite replaces the older one.
     */
    private final Map<UUID, UUID> invites = new HashMap<>();
    /**
     * Party member mapped to their leader; a leader maps to itself once someone accepts their
     * invite.
     */
    private final Map<UUID, UUID> leaders = new HashMap<>();
    /**
     * Equipped title per player, with an empty string for none; filled lazily by equippedTitle and
     * overwritten by setTitle.
     */
    private final Map<UUID, String> titleCache = new HashMap<>();
    /**
     * Last tag prefix applied to each player, compared in refreshPlayerTag so unchanged tags skip
     * the scoreboard work.
     */
    private final Map<UUID, String> renderedTags = new HashMap<>();
    /**
     * activeEvent keeps its name after the event expires, so an event only counts when eventActive
     * also finds the current time before eventEnd.
     */
    private String activeEvent = "NONE";
    private long eventEnd = 0;
    /**
     * The menu is recognised only by this exact view title, so achievementMenu must compare
     * against the same string used when creating the inventory.
     */
    private static final String ACH_MENU = ChatColor.DARK_AQUA + "ESN Achievement Book";
    private record Ach(String key, String name, String desc, Material icon, long coins, ItemStack item) {}

    /**
     * Opens or creates esn20-expansion.db in the plugin data folder and creates the five tables if
     * they are missing, so an existing file keeps its data.
     */
    public ESN20Expansion(JavaPlugin p, ESNDataStore e) throws Exception {
        this.plugin = p; eco = e; id = new NamespacedKey(p, "esn_id");
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(p.getDataFolder(), "esn20-expansion.db"));
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS progress(uuid TEXT PRIMARY KEY,seasonxp INTEGER DEFAULT 0,weekly INTEGER DEFAULT 0,streak INTEGER DEFAULT 0,lastjoin INTEGER DEFAULT 0,reward INTEGER DEFAULT 0,title TEXT DEFAULT '',bosskills INTEGER DEFAULT 0,dungeons INTEGER DEFAULT 0,raids INTEGER DEFAULT 0)");
            s.execute("CREATE TABLE IF NOT EXISTS achievements(uuid TEXT,key TEXT,PRIMARY KEY(uuid,key))");
            s.execute("CREATE TABLE IF NOT EXISTS achievement_claims(uuid TEXT,key TEXT,PRIMARY KEY(uuid,key))");
            s.execute("CREATE TABLE IF NOT EXISTS bestiary(uuid TEXT,mob TEXT,kills INTEGER DEFAULT 0,PRIMARY KEY(uuid,mob))");
            s.execute("CREATE TABLE IF NOT EXISTS graves(uuid TEXT PRIMARY KEY,world TEXT,x INTEGER,y INTEGER,z INTEGER,expires INTEGER)");
        }
        // At 20 ticks per second, 20 * 60 * 60 ticks is one hour; the first rotation also waits a
        // full hour.
        Bukkit.getScheduler().runTaskTimer(p, this::eventPulse, 20 * 60 * 60L, 20 * 60 * 60L);
        // Refreshes every online player's tag every 160 ticks (8 s) after a 60-tick start delay;
        // these calls are not forced, so unchanged tags return early.
        Bukkit.getScheduler().runTaskTimer(p, () -> Bukkit.getOnlinePlayers().forEach(this::refreshPlayerTag), 60L, 160L);
    }

    /**
     * INSERT OR IGNORE gives a new player a row of default zeros, and the primary key turns repeat
     * calls into no-ops, so later UPDATE and SELECT statements always find a row.
     */
    private void ensure(Player x) throws Exception {
        try (PreparedStatement q = db.prepareStatement("INSERT OR IGNORE INTO progress(uuid) VALUES(?)")) {
            q.setString(1, x.getUniqueId().toString());
            q.executeUpdate();
        }
    }

    /**
     * The column name is joined into the SQL text rather than bound, so c must be one of the
     * progress column names; a missing row reads as 0.
     */
    private int get(Player x, String c) throws Exception {
        ensure(x);
        try (PreparedStatement q = db.prepareStatement("SELECT " + c + " FROM progress WHERE uuid=?")) {
            q.setString(1, x.getUniqueId().toString());
            try (ResultSet r = q.executeQuery()) {
                return r.next() ? r.getInt(1) : 0;
            }
        }
    }

    /**
     * Adds n to the named column after making sure the row exists; any database error is swallowed
     * so the event handlers that call this never throw.
     */
    private void add(Player x, String c, int n) {
        try {
            ensure(x);
            try (PreparedStatement q = db.prepareStatement("UPDATE progress SET " + c + "=" + c + "+? WHERE uuid=?")) {
                q.setInt(1, n);
                q.setString(2, x.getUniqueId().toString());
                q.executeUpdate();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Non-player senders are ignored, command names outside the switch do nothing, and any
     * exception from a handler becomes one generic message; returning true suppresses the usage
     * text.
     */
    @Override
    public boolean onCommand(CommandSender s, Command c, String l, String[] a) {
        if (!(s instanceof Player x)) return true;
        try {
            switch (c.getName()) {
                case "season2" -> season(x);
                case "milestones" -> milestones(x, a);
                case "bestiary2" -> bestiary(x);
                case "achievements2" -> achievements(x);
                case "title" -> title(x, a);
                case "party2" -> party(x, a);
                case "events2" -> events(x);
                case "guide" -> guide(x);
                case "leaderboards2" -> boards(x);
                case "claimflags" -> x.sendMessage(ChatColor.GOLD + "Claim 2.0: explosion protection, trusted access and overlap protection are active. Use /claim.");
            }
        } catch (Exception e) {
            x.sendMessage(ChatColor.RED + "2.0 system unavailable.");
        }
        return true;
    }

    private void season(Player x) throws Exception {
        // Tier is seasonxp / 500 + 1, capped at 50; for example 1,234 XP gives 1234 / 500 = 2, so
        // tier 3, and 24,500 XP or more stays at tier 50.
        x.sendMessage(ChatColor.GOLD + "ESN SEASON 2 " + ChatColor.GRAY + "XP " + get(x, "seasonxp") + " | Tier " + Math.min(50, get(x, "seasonxp") / 500 + 1));
        x.sendMessage(ChatColor.YELLOW + "Mine, hunt, bosses, dungeons and raids advance the season.");
    }

    /**
     * The reward column is the index of the next unclaimed goal. Example: reward 1 and 20 boss
     * kills meets goals[1] = 15, pays 5000 * 2 = 10,000 coins plus the LootDrops.key() item, and
     * moves reward to 2, whose goal is 30.
     */
    private void milestones(Player x, String[] a) throws Exception {
        int k = get(x, "bosskills");
        int r = get(x, "reward");
        int[] goals = {5, 15, 30, 50};
        if (a.length > 0 && a[0].equalsIgnoreCase("claim")) {
            if (r >= goals.length) {
                x.sendMessage(ChatColor.YELLOW + "All current milestones claimed.");
                return;
            }
            if (k < goals[r]) {
                x.sendMessage(ChatColor.RED + "Next milestone requires " + goals[r] + " boss kills.");
                return;
            }
            long coins = 5000L * (r + 1);
            eco.deposit(x, coins);
            // Indexes 2 and 3 give the dragon key. addItem returns whatever did not fit, and those
            // stacks are dropped at the player's feet.
            x.getInventory().addItem(r >= 2 ? LootDrops.dragonKey() : LootDrops.key()).values().forEach(z -> x.getWorld().dropItemNaturally(x.getLocation(), z));
            try (PreparedStatement q = db.prepareStatement("UPDATE progress SET reward=reward+1 WHERE uuid=?")) {
                q.setString(1, x.getUniqueId().toString());
                q.executeUpdate();
            }
            x.sendMessage(ChatColor.GREEN + "Milestone claimed: " + coins + " Coins + key!");
        } else {
            x.sendMessage(ChatColor.GOLD + "Boss Reward Road: " + k + " kills | Next: " + (r < goals.length ? goals[r] : "complete") + " | /milestones claim");
        }
    }


    /**
     * List order fixes the menu slots (index i goes to slot 10 + i) and the index achievementMenu
     * computes, and each key must equal the string that death passes to unlock.
     */
    private List<Ach> achList() {
        return List.of(
                new Ach("First Boss", "Titan's First Scar", "Defeat your first ESN boss.", Material.NETHER_STAR, 2500, MegaCrates.key(9)),
                new Ach("Dungeon Delver", "Depthwalker", "Complete your first dungeon.", Material.ENDER_CHEST, 3500, MegaCrates.key(19)),
                new Ach("Raid Breaker", "Siegebreaker", "Complete your first raid.", Material.TOTEM_OF_UNDYING, 5000, MegaCrates.key(29)),
                new Ach("Veteran Hunter", "Crown Hunter", "Defeat 50 bosses.", Material.DRAGON_HEAD, 15000, MegaCrates.key(49))
        );
    }

    /**
     * A row in achievements means the achievement was earned; whether its reward was taken is
     * stored separately in achievement_claims.
     */
    private boolean unlocked(Player x, String k) throws Exception {
        try (PreparedStatement q = db.prepareStatement("SELECT 1 FROM achievements WHERE uuid=? AND key=?")) {
            q.setString(1, x.getUniqueId().toString());
            q.setString(2, k);
            try (ResultSet r = q.executeQuery()) { return r.next(); }
        }
    }

    private boolean achClaimed(Player x, String k) throws Exception {
        try (PreparedStatement q = db.prepareStatement("SELECT 1 FROM achievement_claims WHERE uuid=? AND key=?")) {
            q.setString(1, x.getUniqueId().toString());
            q.setString(2, k);
            try (ResultSet r = q.executeQuery()) { return r.next(); }
        }
    }

    /**
     * Builds a 54-slot menu with one icon per achievement in consecutive slots from 10. The status
     * line checks claimed before unlocked, so a claimed entry never shows the click prompt.
     */
    private void achievements(Player x) throws Exception {
        Inventory v = Bukkit.createInventory(null, 54, ACH_MENU);
        int slot = 10;
        for (Ach a : achList()) {
            boolean u = unlocked(x, a.key()); boolean cl = achClaimed(x, a.key());
            ItemStack i = new ItemStack(a.icon()); ItemMeta m = i.getItemMeta();
            m.setDisplayName(ChatColor.AQUA + a.name());
            m.setLore(List.of(ChatColor.GRAY + a.desc(), ChatColor.GOLD + "" + a.coins() + " ESN Coins",
                    ChatColor.LIGHT_PURPLE + "Exclusive: " + a.item().getItemMeta().getDisplayName(),
                    cl ? ChatColor.GREEN + "CLAIMED" : u ? ChatColor.YELLOW + "CLICK TO CLAIM" : ChatColor.RED + "LOCKED"));
            i.setItemMeta(m);
            v.setItem(slot++, i);
        }
        // Slot 49 is the close button that achievementMenu handles before looking for an
        // achievement index.
        v.setItem(49, achNamed(Material.BARRIER, ChatColor.RED + "Close"));
        x.openInventory(v);
    }

    private ItemStack achNamed(Material mat, String name) {
        ItemStack i = new ItemStack(mat); ItemMeta m = i.getItemMeta(); m.setDisplayName(name); i.setItemMeta(m); return i;
    }

    /**
     * Writes the claim row before paying; the (uuid,key) primary key makes a second insert for the
     * same achievement throw, which reaches the caller's catch. The item is cloned before its lore
     * is extended, and the menu is reopened at the end so the entry now shows CLAIMED.
     */
    private void claimAchievement(Player x, Ach a) throws Exception {
        if (!unlocked(x, a.key())) { x.sendMessage(ChatColor.RED + "That achievement is locked."); return; }
        if (achClaimed(x, a.key())) { x.sendMessage(ChatColor.YELLOW + "That achievement reward is already claimed."); return; }
        try (PreparedStatement q = db.prepareStatement("INSERT INTO achievement_claims(uuid,key) VALUES(?,?)")) {
            q.setString(1, x.getUniqueId().toString()); q.setString(2, a.key()); q.executeUpdate();
        }
        eco.deposit(x, a.coins());
        ItemStack item = a.item().clone(); ItemMeta m = item.getItemMeta();
        List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
        lore.add(ChatColor.AQUA + "ACHIEVEMENT EXCLUSIVE"); lore.add(ChatColor.GRAY + a.name()); m.setLore(lore); item.setItemMeta(m);
        x.getInventory().addItem(item).values().forEach(z -> x.getWorld().dropItemNaturally(x.getLocation(), z));
        x.sendMessage(ChatColor.GREEN + "Achievement reward claimed: " + a.name());
        achievements(x);
    }

    /**
     * Cancels every click while this view is open, including clicks in the player's own inventory,
     * so no item can be taken out. Slot 31 unequips, slots 10, 12, 14 and 16 map to titleNames
     * indexes 0 to 3, and any other slot, such as the champion icon at 22, does nothing.
     */
    @EventHandler public void titleMenu(InventoryClickEvent e) {
        if (!e.getView().getTitle().equals(TITLE_MENU)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player x)) return;
        try {
            int s = e.getRawSlot();
            if (s == 31) { setTitle(x, ""); x.sendMessage(ChatColor.YELLOW + "Player title unequipped."); openTitles(x); return; }
            int[] slots = {10, 12, 14, 16};
            for (int i = 0; i < slots.length; i++) if (s == slots[i]) {
                // The kill count is read again here because the menu may have been opened before
                // the count changed.
                if (get(x, "bosskills") < titleNeeds[i]) { x.sendMessage(ChatColor.RED + "That title is still locked."); return; }
                setTitle(x, titleNames[i]); x.sendMessage(ChatColor.GREEN + titleNames[i] + " title equipped."); openTitles(x); return;
            }
        } catch (Exception ex) { x.sendMessage(ChatColor.RED + "Title menu unavailable."); plugin.getLogger().warning("Title menu: " + ex.getMessage()); }
    }

    /**
     * Raw slot minus 10 gives the achievement index, so slots 10 to 13 claim entries 0 to 3, and
     * any slot outside that range is ignored.
     */
    @EventHandler public void achievementMenu(InventoryClickEvent e) {
        if (!e.getView().getTitle().equals(ACH_MENU)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player x)) return;
        try {
            if (e.getRawSlot() == 49) { x.closeInventory(); return; }
            int idx = e.getRawSlot() - 10; List<Ach> a = achList();
            if (idx >= 0 && idx < a.size()) claimAchievement(x, a.get(idx));
        } catch (Exception ex) { x.sendMessage(ChatColor.RED + "Achievement reward unavailable."); }
    }

    /**
     * executeUpdate returns 0 when the row already exists, so the unlock message appears only the
     * first time.
     */
    private void unlock(Player x, String k) {
        try (PreparedStatement q = db.prepareStatement("INSERT OR IGNORE INTO achievements(uuid,key) VALUES(?,?)")) {
            q.setString(1, x.getUniqueId().toString());
            q.setString(2, k);
            if (q.executeUpdate() > 0) x.sendMessage(ChatColor.GOLD + "Achievement unlocked: " + k);
        } catch (Exception ignored) {}
    }

    private void bestiary(Player x) throws Exception {
        x.sendMessage(ChatColor.GREEN + "BESTIARY");
        // Shows at most eight mob types, highest kill count first.
        try (PreparedStatement q = db.prepareStatement("SELECT mob,kills FROM bestiary WHERE uuid=? ORDER BY kills DESC LIMIT 8")) {
            q.setString(1, x.getUniqueId().toString());
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) x.sendMessage(ChatColor.GRAY + r.getString(1) + ": " + r.getInt(2));
            }
        }
    }

    /**
     * Parallel arrays indexed alike, and the same indexes line up with the slot and icon arrays in
     * openTitles and titleMenu; the thresholds count boss kills.
     */
    private final String[] titleNames = {"Hunter", "Slayer", "Mythic", "Legend"}; private final int[] titleNeeds = {5, 15, 30, 50};
    private static final String TITLE_MENU = ChatColor.DARK_PURPLE + "ESN Player Titles";

    /**
     * With no argument it opens the menu; the name match ignores case but stores the canonical
     * spelling from titleNames.
     */
    private void title(Player x, String[] a) throws Exception {
        ensure(x);
        if (a.length == 0) { openTitles(x); return; }
        if (a[0].equalsIgnoreCase("none") || a[0].equalsIgnoreCase("clear")) {
            setTitle(x, ""); x.sendMessage(ChatColor.YELLOW + "Player title unequipped."); return;
        }
        for (int i = 0; i < titleNames.length; i++) if (titleNames[i].equalsIgnoreCase(a[0])) {
            if (get(x, "bosskills") < titleNeeds[i]) { x.sendMessage(ChatColor.RED + "Title locked — defeat " + titleNeeds[i] + " bosses."); return; }
            setTitle(x, titleNames[i]); x.sendMessage(ChatColor.GREEN + titleNames[i] + " title equipped."); return;
        }
        x.sendMessage(ChatColor.RED + "Unknown title. Use /title to open your title menu.");
    }

    /**
     * Writes the database first, then updates the cache and drops the stored tag so the forced
     * refresh rewrites the prefix for every viewer.
     */
    private void setTitle(Player x, String t) throws Exception {
        ensure(x);
        try (PreparedStatement q = db.prepareStatement("UPDATE progress SET title=? WHERE uuid=?")) {
            q.setString(1, t); q.setString(2, x.getUniqueId().toString()); q.executeUpdate();
        }
        titleCache.put(x.getUniqueId(), t);
        renderedTags.remove(x.getUniqueId());
        refreshPlayerTag(x, true);
    }

    /**
     * Builds a 36-slot menu with the four titles at 10, 12, 14 and 16, the champion tag at 22 and
     * an unequip button at 31. An equipped title shows EQUIPPED before its unlocked state is
     * checked.
     */
    private void openTitles(Player x) throws Exception {
        ensure(x);
        Inventory v = Bukkit.createInventory(null, 36, TITLE_MENU);
        int kills = get(x, "bosskills");
        String equipped = equippedTitle(x);
        int[] slots = {10, 12, 14, 16};
        Material[] mats = {Material.IRON_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD, Material.NETHER_STAR};
        for (int i = 0; i < titleNames.length; i++) {
            boolean unlocked = kills >= titleNeeds[i]; boolean eq = titleNames[i].equalsIgnoreCase(equipped);
            v.setItem(slots[i], achNamed(mats[i], (unlocked ? ChatColor.LIGHT_PURPLE : ChatColor.DARK_GRAY) + titleNames[i]));
            // Each icon is fetched back from the inventory, its lore set on the meta, and the meta
            // written back to that stack.
            ItemMeta m = v.getItem(slots[i]).getItemMeta();
            m.setLore(List.of(ChatColor.GRAY + "Requirement: " + titleNeeds[i] + " boss kills",
                    eq ? ChatColor.GREEN + "EQUIPPED" : unlocked ? ChatColor.YELLOW + "Click to equip" : ChatColor.RED + "LOCKED"));
            v.getItem(slots[i]).setItemMeta(m);
        }
        boolean champ = ServerChampionship.champion(plugin, x.getUniqueId());
        v.setItem(22, achNamed(Material.GOLDEN_HELMET, (champ ? ChatColor.GOLD : ChatColor.DARK_GRAY) + "CHAMPION"));
        ItemMeta cm = v.getItem(22).getItemMeta();
        cm.setLore(List.of(ChatColor.GRAY + "Permanent Championship winner tag",
                champ ? ChatColor.GREEN + "UNLOCKED — automatically displayed" : ChatColor.RED + "Win the Server Championship to unlock"));
        v.getItem(22).setItemMeta(cm);
        v.setItem(31, achNamed(Material.BARRIER, ChatColor.RED + "Unequip Player Title"));
        x.openInventory(v);
    }

    /**
     * Invites are keyed by the invited player, so re-inviting the same player replaces the old
     * inviter.
     */
    private void party(Player x, String[] a) {
        if (a.length == 0) { x.sendMessage(ChatColor.GOLD + "/party2 invite <player> | accept | leave"); return; }
        if (a[0].equalsIgnoreCase("invite") && a.length > 1) {
            Player y = PlayerResolver.online(a[1]);
            if (y == null) { x.sendMessage(ChatColor.RED + "Player not found."); return; }
            invites.put(y.getUniqueId(), x.getUniqueId());
            y.sendMessage(ChatColor.GREEN + x.getName() + " invited you. /party2 accept");
        } else if (a[0].equalsIgnoreCase("accept")) {
            // remove consumes the invite, so a second accept reports no invite.
            UUID lead = invites.remove(x.getUniqueId());
            if (lead == null) { x.sendMessage(ChatColor.RED + "No invite."); return; }
            leaders.put(x.getUniqueId(), lead);
            leaders.put(lead, lead);
            x.sendMessage(ChatColor.GREEN + "Party joined.");
        } else if (a[0].equalsIgnoreCase("leave")) {
            // Only the leaving player's own link is removed; members who joined through them keep
            // pointing at them until that player quits.
            leaders.remove(x.getUniqueId());
            x.sendMessage(ChatColor.YELLOW + "Left party.");
        }
    }

    private void events(Player x) {
        // Minutes left use integer division, so 14 min 59 s shows as 14; an expired event shows
        // NONE.
        long left = Math.max(0, (eventEnd - System.currentTimeMillis()) / 60000L);
        String current = eventActive(activeEvent) ? activeEvent : "NONE";
        x.sendMessage(ChatColor.LIGHT_PURPLE + "Current ESN Event: " + ChatColor.GOLD + current +
                ChatColor.GRAY + (current.equals("NONE") ? " — waiting for next rotation" : " — " + left + "m remaining"));
        x.sendMessage(ChatColor.GRAY + "Blood Hunt=bonus combat XP • Mining Frenzy=bonus mining XP • Key Storm=key drops • Boss Rush=empowered hostile mobs.");
    }

    /**
     * Skips rotation when nobody is online; otherwise picks one of four events uniformly and runs
     * it for 15 minutes.
     */
    private void eventPulse() {
        if (Bukkit.getOnlinePlayers().isEmpty()) return;
        String[] e = {"BLOOD HUNT", "MINING FRENZY", "KEY STORM", "BOSS RUSH"};
        activeEvent = e[ThreadLocalRandom.current().nextInt(e.length)];
        eventEnd = System.currentTimeMillis() + 15 * 60 * 1000L;
        for (Player x : Bukkit.getOnlinePlayers()) {
            x.sendTitle(ChatColor.LIGHT_PURPLE + "✦ ESN EVENT ✦", ChatColor.GOLD + activeEvent, 10, 70, 20);
            x.playSound(x.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }
        Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE + "ESN EVENT: " + ChatColor.GOLD + activeEvent + ChatColor.GRAY + " — active for 15 minutes!");
        if (activeEvent.equals("BOSS RUSH"))
            for (World w : Bukkit.getWorlds())
                for (LivingEntity z : w.getLivingEntities())
                    if (z instanceof Monster) {
                        // 20 * 60 * 15 = 18,000 ticks, which is 15 minutes, at amplifier 0 (level
                        // I); only monsters loaded at this moment receive the effects.
                        z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 20 * 60 * 15, 0));
                        z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 60 * 15, 0));
                    }
    }

    private boolean eventActive(String n) { return System.currentTimeMillis() < eventEnd && activeEvent.equals(n); }

    private void guide(Player x) {
        x.sendMessage(ChatColor.GOLD + "2.0 PATH: " + ChatColor.WHITE + "Claim land → choose jobs → daily quests → crates → dungeon/raid → swamp boss → world boss → forge relics → prestige.");
    }

    private void boards(Player x) throws Exception {
        x.sendMessage(ChatColor.GOLD + "2.0 Career: Season XP " + get(x, "seasonxp") + " | Bosses " + get(x, "bosskills") + " | Dungeons " + get(x, "dungeons") + " | Raids " + get(x, "raids"));
    }

    /**
     * Each block gives 1 season and weekly XP, or 5 during Mining Frenzy, when a further 1% roll
     * grants 10 vanilla XP with particles.
     */
    @EventHandler public void breakBlock(BlockBreakEvent e) {
        int xp = eventActive("MINING FRENZY") ? 5 : 1;
        add(e.getPlayer(), "seasonxp", xp);
        add(e.getPlayer(), "weekly", xp);
        if (eventActive("MINING FRENZY") && ThreadLocalRandom.current().nextDouble() < .01) { e.getPlayer().giveExp(10); e.getPlayer().spawnParticle(Particle.HAPPY_VILLAGER, e.getBlock().getLocation().add(.5,.5,.5), 8, .3,.3,.3,.02); }
    }

    /**
     * MONITOR priority with ignoreCancelled means only hits that survived every other handler
     * count. A projectile is credited to the player who shot it, and both players get a 15-second
     * combat timer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void hit(EntityDamageByEntityEvent e) {
        Player a = e.getDamager() instanceof Player q ? q : (e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player q1 ? q1 : null);
        if (a != null && e.getEntity() instanceof Player v) {
            long u = System.currentTimeMillis() + 15000;
            combat.put(a.getUniqueId(), u); combat.put(v.getUniqueId(), u);
        }
    }

    /**
     * A player quitting before their combat timer ends is killed and announced. All per-player
     * state is then cleared, including invites this player sent and party links pointing at them
     * as leader.
     */
    @EventHandler public void quit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        if (combat.getOrDefault(id, 0L) > System.currentTimeMillis()) {
            e.getPlayer().setHealth(0);
            Bukkit.broadcastMessage(ChatColor.RED + e.getPlayer().getName() + " combat logged.");
        }
        combat.remove(id);
        titleCache.remove(id);
        renderedTags.remove(id);
        invites.remove(id);
        leaders.remove(id);
        invites.entrySet().removeIf(en -> en.getValue().equals(id));
        leaders.entrySet().removeIf(en -> en.getValue().equals(id));
    }

    /**
     * Runs only for deaths credited to a player. The upsert starts a bestiary row at 1 or adds 1
     * to it.
     */
    @EventHandler public void death(EntityDeathEvent e) {
        Player x = e.getEntity().getKiller(); if (x == null) return;
        String mob = e.getEntity().getType().name();
        try (PreparedStatement q = db.prepareStatement("INSERT INTO bestiary(uuid,mob,kills) VALUES(?,?,1) ON CONFLICT(uuid,mob) DO UPDATE SET kills=kills+1")) {
            q.setString(1, x.getUniqueId().toString()); q.setString(2, mob); q.executeUpdate();
        } catch (Exception ignored) {}
        // Base XP is 25 for a player kill and 3 for anything else, tripled during Blood Hunt, so
        // 75 or 9.
        add(x, "seasonxp", (e.getEntity() instanceof Player ? 25 : 3) * (eventActive("BLOOD HUNT") ? 3 : 1));
        // During Key Storm each monster kill has a 15% chance to give the LootDrops.key() item.
        if (eventActive("KEY STORM") && e.getEntity() instanceof Monster && ThreadLocalRandom.current().nextDouble() < .15) {
            x.getInventory().addItem(LootDrops.key()).values().forEach(z -> x.getWorld().dropItemNaturally(x.getLocation(), z));
            x.sendActionBar(ChatColor.GOLD + "KEY STORM drop!");
        }
        // Boss tags add to the base XP above; a world boss killed during Blood Hunt gives 9 + 250
        // = 259. The Veteran Hunter check follows the increment, so the 50th kill unlocks it.
        if(e.getEntity().getScoreboardTags().contains("esnWorldBoss")||e.getEntity().getScoreboardTags().contains("esnSwampBoss")){add(x,"bosskills",1);add(x,"seasonxp",250);unlock(x,"First Boss");try{if(get(x,"bosskills")>=50)unlock(x,"Veteran Hunter");}catch(Exception ignored){}}
        if(e.getEntity().getScoreboardTags().contains("esnDungeonBoss")){add(x,"dungeons",1);add(x,"seasonxp",150);unlock(x,"Dungeon Delver");}
        if(e.getEntity().getScoreboardTags().contains("esnRaidBoss")){add(x,"raids",1);add(x,"seasonxp",300);unlock(x,"Raid Breaker");}
    }

    /**
     * Streak rules: a join within 48 h (172,800,000 ms) of the stored last join extends the
     * streak, and a later one resets it to 1. Only a join more than 20 h (72,000,000 ms) after the
     * stored one is saved. Example: 30 h after the last stored join gives streak + 1 and saves it;
     * 10 h after, nothing is written; 60 h after resets to 1.
     */
    @EventHandler public void join(PlayerJoinEvent e) {
        Player x = e.getPlayer();
        try {
            ensure(x);
            long now = System.currentTimeMillis(), last;
            try (PreparedStatement q = db.prepareStatement("SELECT lastjoin FROM progress WHERE uuid=?")) {
                q.setString(1, x.getUniqueId().toString());
                try (ResultSet r = q.executeQuery()) { last = r.next() ? r.getLong(1) : 0; }
            }
            // A first join reads lastjoin 0, so the gap exceeds both limits and the streak starts
            // at 1.
            int st = now - last < 172800000L ? get(x, "streak") + 1 : 1;
            boolean counted = now - last > 72000000L;
            if (counted) try (PreparedStatement q = db.prepareStatement("UPDATE progress SET streak=?,lastjoin=? WHERE uuid=?")) { q.setInt(1, st); q.setLong(2, now); q.setString(3, x.getUniqueId().toString()); q.executeUpdate(); }
            // Only a join that advances the stored streak can pay out the reward
            if (counted && st % 7 == 0) { eco.deposit(x, 1500); x.getInventory().addItem(LootDrops.key()).values().forEach(z -> x.getWorld().dropItemNaturally(x.getLocation(), z)); x.sendMessage(ChatColor.GOLD + "7-day streak reward: 1,500 Coins + key!"); }
        } catch (Exception ignored) {}
    }

    /**
     * Static helper that writes value as a string under this plugin's esn_id key in the item's
     * persistent data and returns the same stack it was given.
     */
    public static ItemStack secure(JavaPlugin p, ItemStack i, String value) {
        ItemMeta m = i.getItemMeta(); m.getPersistentDataContainer().set(new NamespacedKey(p, "esn_id"), PersistentDataType.STRING, value); i.setItemMeta(m); return i;
    }public void refreshPlayerTag(Player x){refreshPlayerTag(x,false);}
/**
 * The rank prefix comes from the first permission matched in a fixed order from owner down to
 * helper, with MEMBER as the fallback; the champion and title tags follow it. When not forced and
 * the prefix equals the last one stored, nothing else runs. Otherwise the tab-list name is
 * updated, and on each online viewer's scoreboard the player is moved into a team named after the
 * start of their UUID that carries the prefix.
 */
private void refreshPlayerTag(Player x,boolean force){
    String rank=x.hasPermission("esnsmp.owner")?ChatColor.DARK_RED+"[OWNER] ":x.hasPermission("esnsmp.staff.admin")?ChatColor.RED+"[ADMIN] ":x.hasPermission("esnsmp.staff.seniormod")?ChatColor.DARK_PURPLE+"[SR MOD] ":x.hasPermission("esnsmp.staff.moderator")?ChatColor.LIGHT_PURPLE+"[MOD] ":x.hasPermission("esnsmp.staff.trialmod")?ChatColor.BLUE+"[TRIAL MOD] ":x.hasPermission("esnsmp.staff.helper")?ChatColor.GREEN+"[HELPER] ":ChatColor.GRAY+"[MEMBER] ";
    String champ=ServerChampionship.champion(plugin,x.getUniqueId())?ChatColor.GOLD+"[CHAMPION] ":"";String t=equippedTitle(x),titleTag=(t==null||t.isBlank())?"":ChatColor.LIGHT_PURPLE+"["+t+"] ";
    String tags=rank+champ+titleTag;String previous=renderedTags.put(x.getUniqueId(),tags);if(!force&&tags.equals(previous))return;
    String listName=tags+ChatColor.WHITE+x.getName();if(!listName.equals(x.getPlayerListName()))x.setPlayerListName(listName);
    // The team name uses the first 12 characters of the UUID string, so it stays the same across
    // sessions and name changes, and any other team holding the player's name is left first.
    TextComponent prefix=LegacyComponentSerializer.legacySection().deserialize(tags);String tn="esn_"+x.getUniqueId().toString().substring(0,12);for(Player viewer:Bukkit.getOnlinePlayers()){Scoreboard b=viewer.getScoreboard();Team team=b.getTeam(tn);if(team==null)team=b.registerNewTeam(tn);Team old=b.getEntryTeam(x.getName());if(old!=null&&old!=team)old.removeEntry(x.getName());team.prefix(prefix);if(!team.hasEntry(x.getName()))team.addEntry(x.getName());team.setOption(Team.Option.NAME_TAG_VISIBILITY,Team.OptionStatus.ALWAYS);}}
/**
 * On each join, a forced refresh of every online player's tag runs 5 ticks later, so the newcomer
 * gets everyone's teams and everyone gets theirs. equippedTitle answers from the cache, otherwise
 * reads the database and caches the result with null turned into ""; a database error returns ""
 * without caching.
 */
@EventHandler public void refreshTag(PlayerJoinEvent e){Bukkit.getScheduler().runTaskLater(plugin,()->Bukkit.getOnlinePlayers().forEach(pl->refreshPlayerTag(pl,true)),5L);}@Override public void close() throws Exception{titleCache.clear();renderedTags.clear();if(db!=null)db.close();}public String equippedTitle(Player p){UUID id=p.getUniqueId();String cached=titleCache.get(id);if(cached!=null)return cached;try{ensure(p);try(PreparedStatement q=db.prepareStatement("SELECT title FROM progress WHERE uuid=?")){q.setString(1,id.toString());try(ResultSet r=q.executeQuery()){String title=r.next()?r.getString("title"):"";titleCache.put(id,title==null?"":title);return title==null?"":title;}}}catch(Exception e){return"";}}
}
