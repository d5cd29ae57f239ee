/*
 * Adds an RPG progression layer to the plugin. Per-player counters, boss codex kills, skill
 * levels, weekly contract progress and claimed season tiers are kept in a SQLite file, and players
 * reach them through commands and two chest menus. Event listeners feed the counters: boss damage
 * is tallied in memory per boss and paid out when the boss dies, while kills, ore and log breaks,
 * fishing and contracts add season XP. Season XP turns into tiers of 250 XP each. Claiming a tier
 * writes a season_claims row, deposits coins through ESNDataStore and hands out an item. Scheduled
 * tasks change a rotation label and prune the in-memory maps, and close() clears those maps and
 * closes the connection.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class RPGOverhaul implements Listener, CommandExecutor, AutoCloseable {
    /**
     * menuClick recognises both menus only by comparing the view title with these strings, so any
     * inventory opened with the same title is handled as one of these menus.
     */
    private static final String SKILL_MENU = ChatColor.DARK_AQUA + "ESN Skill Tree";
    private static final String SEASON_MENU = ChatColor.LIGHT_PURPLE + "ESN Season Pass";
    /**
     * Holds the season page each player last opened. menuClick reads it to turn a clicked slot
     * into a tier, and quit and cleanupMemory drop entries for players who have left.
     */
    private final java.util.Map<UUID, Integer> seasonPage = new java.util.HashMap<>();
    private final JavaPlugin plugin;
    private final ESNDataStore eco;
    /**
     * Every query in this class uses this one connection. claimSeason switches its auto-commit off
     * and back on, so that transaction state is shared by everything else using db meanwhile.
     */
    private final Connection db;
    /**
     * Item data key holding the evolution level, an integer from 0 to 10, written by upgrade and
     * read by use.
     */
    private final NamespacedKey evolve;
    private final NamespacedKey ability;
    /**
     * Item data key holding the magic id string that magicItem writes and use switches on.
     */
    private final NamespacedKey seasonMagic;
    /**
     * Maps a boss entity UUID to a map of player UUID to summed damage. hit fills it, death
     * removes a boss's entry and pays out, and cleanupMemory and quit prune it.
     */
    private final Map<UUID, Map<UUID, Double>> damage = new HashMap<>();
    /**
     * Holds expiry times in epoch milliseconds. Keys are either a player UUID (evolution ability)
     * or the derived UUID that use builds for season magic. Expired entries are removed only by
     * cleanupMemory.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /**
     * Shown by /rotation. It keeps this starting value until rotate first runs, 1200 ticks after
     * construction.
     */
    private String rotation = "Titan Hunt";

    /**
     * Throws if the SQLite connection or table creation fails, so the caller must handle a failed
     * construction. CREATE TABLE IF NOT EXISTS leaves existing tables untouched, so column changes
     * below do not reach a database file that already exists.
     */
    public RPGOverhaul(JavaPlugin p, ESNDataStore e) throws Exception {
        plugin = p;
        eco = e;
        evolve = new NamespacedKey(p, "evolution");
        ability = new NamespacedKey(p, "ability");
        seasonMagic = new NamespacedKey(p, "season_magic");
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(p.getDataFolder(), "rpg-overhaul.db"));
        try (Statement s = db.createStatement()) {
            // Every counter column defaults to 0, so the bare uuid insert in ensure yields a fully
            // zeroed row that get and add can read and increment.
            s.execute("CREATE TABLE IF NOT EXISTS rpg(uuid TEXT PRIMARY KEY,bosses INTEGER DEFAULT 0,dungeons INTEGER DEFAULT 0,raids INTEGER DEFAULT 0,contracts INTEGER DEFAULT 0,skillpoints INTEGER DEFAULT 0,seasonxp INTEGER DEFAULT 0,treasures INTEGER DEFAULT 0,fish INTEGER DEFAULT 0)");
            // The (uuid, boss) primary key is what lets the upsert in death bump an existing kill
            // count instead of adding a second row.
            s.execute("CREATE TABLE IF NOT EXISTS codex(uuid TEXT,boss TEXT,kills INTEGER DEFAULT 0,PRIMARY KEY(uuid,boss))");
            s.execute("CREATE TABLE IF NOT EXISTS skills(uuid TEXT,skill TEXT,level INTEGER DEFAULT 0,PRIMARY KEY(uuid,skill))");
            // One row per player. claimed is a 0/1 flag that contracts sets once the weekly goals
            // are met.
            s.execute("CREATE TABLE IF NOT EXISTS contracts(uuid TEXT PRIMARY KEY,boss INTEGER DEFAULT 0,dungeon INTEGER DEFAULT 0,treasure INTEGER DEFAULT 0,claimed INTEGER DEFAULT 0)");
            // The composite key allows at most one claim row per player and tier. claimSeason's
            // plain INSERT fails on a duplicate, and the grant path uses INSERT OR IGNORE.
            s.execute("CREATE TABLE IF NOT EXISTS season_claims(uuid TEXT,tier INTEGER,PRIMARY KEY(uuid,tier))");
        }
        // First rotation after 1200 ticks, then every 72000 ticks, which is one hour at 20 ticks
        // per second.
        Bukkit.getScheduler().runTaskTimer(p, this::rotate, 1200L, 72000L);
        // Prunes the maps every 1200 ticks, that is every 60 seconds at normal tick rate.
        Bukkit.getScheduler().runTaskTimer(p, this::cleanupMemory, 1200L, 1200L);
        // Players who are already online when this object is built get no join event, so they are
        // passed to the owner grant here after 20 ticks.
        Bukkit.getScheduler().runTaskLater(p, () -> Bukkit.getOnlinePlayers().forEach(this::grantOwnerSeasonPass), 20L);
    }

    /**
     * Looks upward from the player's feet, 0 to 12 blocks, for two passable blocks standing on a
     * solid one, and returns that block's centre. If none is found it falls back to world spawn. A
     * location with no world is returned unchanged as a copy.
     */
    private Location safeOwnerLocation(Player p) {
        Location base = p.getLocation().clone();
        World w = base.getWorld();
        if (w == null) return base;
        // Example: feet at y=60 inside stone, stone at 62 and air at 63 and 64. dy=3 is the first
        // match, and the method returns x+.5, 63, z+.5.
        for (int dy = 0; dy <= 12; dy++) {
            Location q = base.clone().add(0,dy,0);
            if (q.getBlock().isPassable() && q.clone().add(0,1,0).getBlock().isPassable() && q.clone().add(0,-1,0).getBlock().getType().isSolid()) return q.getBlock().getLocation().add(.5,0,.5);
        }
        Location spawn = w.getSpawnLocation().clone();
        // Uses the higher of the spawn Y and one above the top block. For example, spawn Y 64 with
        // the highest block at 70 gives y=71.
        int y = Math.max(spawn.getBlockY(), w.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ()) + 1);
        Location q = new Location(w, spawn.getBlockX() + .5, y, spawn.getBlockZ() + .5, spawn.getYaw(), spawn.getPitch());
        // Sets the four blocks from y to y+3 to AIR with physics off, so neighbouring blocks
        // receive no update from the change.
        for (int dy = 0; dy < 4; dy++) q.clone().add(0,dy,0).getBlock().setType(Material.AIR, false);
        return q;
    }

    /**
     * Acts only for esnsmp.owner holders, and only when the feet or head block is not passable.
     * The floor is not checked. Fall distance and fire are reset after the teleport.
     */
    private void ensureOwnerSafe(Player p) {
        if (!p.hasPermission("esnsmp.owner")) return;
        Location here = p.getLocation();
        if (!here.getBlock().isPassable() || !here.clone().add(0,1,0).getBlock().isPassable()) {
            Location safe = safeOwnerLocation(p);
            p.teleport(safe);
            p.setFallDistance(0f);
            p.setFireTicks(0);
            p.sendMessage(ChatColor.YELLOW + "Owner safety moved you out of an unsafe spawn location.");
        }
    }

    /**
     * Hands out the item for all 100 tiers every time it runs. It reads and writes no database
     * rows and deposits no coins, so delivered always ends at 100.
     */
    private void recoverOwnerSeasonPass(Player p) {
        if (!p.hasPermission("esnsmp.owner")) { p.sendMessage(ChatColor.RED + "Owner only."); return; }
        ensureOwnerSafe(p);
        int delivered = 0;
        for (int tier = 1; tier <= 100; tier++) {
            ItemStack reward = seasonReward(tier);
            // addItem returns the stacks that did not fit, and those are dropped at the player's
            // feet.
            java.util.Map<Integer, ItemStack> left = p.getInventory().addItem(reward);
            left.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
            delivered++;
        }
        p.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "Recovered all " + delivered + " Season Pass item rewards. Coins were not duplicated.");
    }

    /**
     * Raises the owner to tier 100, then claims, pays and delivers every tier that has no claim
     * row yet. There is no transaction: if an exception stops the loop, tiers already handled stay
     * claimed and paid, and the error is only logged.
     */
    private void grantOwnerSeasonPass(Player p) {
        if (!p.hasPermission("esnsmp.owner")) return;
        ensureOwnerSafe(p);
        try {
            ensure(p);
            // 24750 is 99 × 250, so seasonLevel gives 24750/250 + 1 = 100. MAX keeps any higher XP
            // the owner already has.
            try (PreparedStatement st = db.prepareStatement("UPDATE rpg SET seasonxp=MAX(seasonxp,24750) WHERE uuid=?")) {
                st.setString(1, p.getUniqueId().toString()); st.executeUpdate();
            }
            int granted = 0;
            for (int tier = 1; tier <= 100; tier++) {
                if (!seasonClaimed(p, tier)) {
                    // OR IGNORE keeps a row inserted since the seasonClaimed check from raising a
                    // key violation.
                    try (PreparedStatement st = db.prepareStatement("INSERT OR IGNORE INTO season_claims(uuid,tier) VALUES(?,?)")) {
                        st.setString(1, p.getUniqueId().toString()); st.setInt(2, tier); st.executeUpdate();
                    }
                    long coins = seasonCoins(tier);
                    if (coins > 0) eco.deposit(p, coins);
                    ItemStack reward = seasonReward(tier);
                    java.util.Map<Integer, ItemStack> left = p.getInventory().addItem(reward);
                    left.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
                    granted++;
                }
            }
            // The message appears only when something new was delivered, so later joins with every
            // tier claimed stay silent.
            if (granted > 0) p.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "OWNER Season Pass unlocked: Tier 100 + all " + granted + " unclaimed rewards delivered.");
        } catch (Exception ex) { plugin.getLogger().warning("Owner Season Pass grant failed for " + p.getName() + ": " + ex.getMessage()); }
    }

    /**
     * Owners are checked at once and again 10 ticks later, together with the grant. The delayed
     * task is scheduled for everyone, but both calls return immediately without the owner
     * permission.
     */
    @EventHandler public void ownerSeasonJoin(PlayerJoinEvent e) {
        if (e.getPlayer().hasPermission("esnsmp.owner")) ensureOwnerSafe(e.getPlayer());
        Bukkit.getScheduler().runTaskLater(plugin, () -> { ensureOwnerSafe(e.getPlayer()); grantOwnerSeasonPass(e.getPlayer()); }, 10L);
    }

    /**
     * Must run before any read or UPDATE on rpg, because an UPDATE against a missing row changes
     * nothing.
     */
    private void ensure(Player p) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("INSERT OR IGNORE INTO rpg(uuid) VALUES(?)")) { ps.setString(1, p.getUniqueId().toString()); ps.executeUpdate(); }
    }

    /**
     * col is concatenated into the SQL text, so only the fixed column names used in this class
     * should reach it. It returns 0 if no row comes back.
     */
    private int get(Player p, String col) throws Exception {
        ensure(p);
        try (PreparedStatement ps = db.prepareStatement("SELECT " + col + " FROM rpg WHERE uuid=?")) {
            ps.setString(1, p.getUniqueId().toString());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /**
     * Adds amount to the column's current value, and a negative amount subtracts (spendSkill
     * passes -1). Failures are logged and swallowed, so the caller cannot see whether the update
     * happened.
     */
    private void add(Player p, String col, int amount) { try { ensure(p); try (PreparedStatement ps = db.prepareStatement("UPDATE rpg SET " + col + "=" + col + "+? WHERE uuid=?")) { ps.setInt(1, amount); ps.setString(2, p.getUniqueId().toString()); ps.executeUpdate(); } } catch (Exception e) { plugin.getLogger().warning("RPG progress: " + e.getMessage()); } }

    /**
     * Non-player senders are ignored. Dispatch uses the registered command name rather than the
     * alias label, and names not listed do nothing. Returning true in every case stops Bukkit from
     * printing usage text.
     */
    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) return true;
        try {
            switch (cmd.getName()) {
                case "bosscodex" -> codex(p);
                // For example, "/skilltree spend combat" spends a point directly. Any other
                // argument shape opens the menu.
                case "skilltree" -> { if (args.length>=2&&args[0].equalsIgnoreCase("spend")) spendSkill(p,args[1]); else openSkills(p); }
                case "contracts2" -> contracts(p);
                case "gearupgrade" -> upgrade(p);
                // Only the first argument "recover" triggers the owner recovery, and the rest open
                // page 0.
                case "seasonpass" -> { if (args.length>0&&args[0].equalsIgnoreCase("recover")) recoverOwnerSeasonPass(p); else openSeason(p); }
                // Each get call runs ensure first, so this creates the player's row if it is
                // missing.
                case "rpgprofile" -> p.sendMessage(ChatColor.AQUA + p.getName() + " | Bosses " + get(p,"bosses") + " | Skill Points " + get(p,"skillpoints") + " | Treasure " + get(p,"treasures") + " | Fishing " + get(p,"fish"));
                case "rotation" -> p.sendMessage(ChatColor.GOLD + "Current weekly focus: " + rotation);
                case "bossdiag" -> diag(p);
                case "bosssummon" -> summon(p);
            }
        } catch (Exception ex) { p.sendMessage(ChatColor.RED + "RPG system unavailable; check console."); plugin.getLogger().warning("RPG command: " + ex.getMessage()); }
        return true;
    }

    /**
     * Builds a named item with the varargs as lore. Calling it with no lore strings gives an empty
     * lore list.
     */
    private ItemStack menuItem(Material m, String name, String... lore) {
        ItemStack out = new ItemStack(m); ItemMeta meta = out.getItemMeta(); meta.setDisplayName(name); meta.setLore(Arrays.asList(lore)); out.setItemMeta(meta); return out;
    }
    /**
     * The skill order and the slots 10–16 here must match the arrays in menuClick, which maps a
     * clicked slot back to a skill by index.
     */
    private void openSkills(Player p) throws Exception {
        Inventory inv = Bukkit.createInventory(null, 54, SKILL_MENU);
        inv.setItem(4, menuItem(Material.NETHER_STAR, ChatColor.GOLD + "Available Skill Points: " + get(p,"skillpoints"), ChatColor.GRAY + "Bosses award skill points.", ChatColor.YELLOW + "Click a skill below to spend 1 point."));
        String[] names = {"combat","mining","farming","fishing","magic","runes","exploration"};
        Material[] mats = {Material.NETHERITE_SWORD,Material.DIAMOND_PICKAXE,Material.WHEAT,Material.FISHING_ROD,Material.BLAZE_POWDER,Material.ENCHANTING_TABLE,Material.COMPASS};
        int[] slots = {10,11,12,13,14,15,16};
        // Runs one skill() query per skill, seven lookups each time the menu opens.
        for (int i=0;i<names.length;i++) { int lvl=skill(p,names[i]); inv.setItem(slots[i], menuItem(mats[i], ChatColor.AQUA+names[i].toUpperCase(Locale.ROOT), ChatColor.GRAY+"Level: "+lvl+"/25", ChatColor.GREEN+"Click to spend 1 Skill Point")); }
        inv.setItem(45, menuItem(Material.ARROW, ChatColor.YELLOW + "Server Menu", ChatColor.GRAY + "Back to /menu"));
        inv.setItem(49, menuItem(Material.BARRIER, ChatColor.RED + "Close"));
        inv.setItem(53, menuItem(Material.TOTEM_OF_UNDYING, ChatColor.LIGHT_PURPLE + "Season Pass", ChatColor.GRAY+"Open Season progression"));
        p.openInventory(inv);
    }

    /**
     * True when a claim row exists for this player and tier.
     */
    private boolean seasonClaimed(Player p, int tier) throws Exception { try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM season_claims WHERE uuid=? AND tier=?")) { ps.setString(1,p.getUniqueId().toString()); ps.setInt(2,tier); try(ResultSet rs=ps.executeQuery()){ return rs.next(); }}}
    /**
     * Example: 0 XP gives tier 1, 749 XP gives 749/250 + 1 = 3, and 24750 XP or more caps at 100.
     * Tier 1 is therefore unlocked from the start.
     */
    private int seasonLevel(Player p) throws Exception { return Math.min(100, get(p,"seasonxp")/250 + 1); }
    /**
     * addUnsafeEnchantment allows Unbreaking 200, far past the level the enchantment normally
     * permits.
     */
    private ItemStack angelWings() { ItemStack it = new ItemStack(Material.ELYTRA); ItemMeta m = it.getItemMeta(); m.setDisplayName(ChatColor.WHITE+""+ChatColor.BOLD+"✦ ANGEL WINGS ✦"); m.setLore(java.util.List.of(ChatColor.AQUA+"Season Pass Reward I", ChatColor.GRAY+"A celestial relic from ESN.", ChatColor.GOLD+"Unbreaking CC")); it.setItemMeta(m); it.addUnsafeEnchantment(Enchantment.UNBREAKING, 200); return it; }
    /**
     * The id stored under seasonMagic is the key that use switches on, and the item gets
     * Unbreaking 10.
     */
    private ItemStack magicItem(Material mat, String name, String id, String lore) { ItemStack it = new ItemStack(mat); ItemMeta m = it.getItemMeta(); m.setDisplayName(ChatColor.LIGHT_PURPLE+""+ChatColor.BOLD+name); m.setLore(java.util.List.of(ChatColor.AQUA+lore, ChatColor.GRAY+"Right-click to unleash its magic.")); m.getPersistentDataContainer().set(seasonMagic, PersistentDataType.STRING,id); it.setItemMeta(m); it.addUnsafeEnchantment(Enchantment.UNBREAKING, 10); return it; }
    /**
     * Tiers 1, 25, 40, 60, 75 and 90 give fixed items. Other multiples of 10 give a crate key for
     * min(99, tier-1), so tier 10 gives key(9) and tier 100 gives key(99). The rest cycle eight
     * materials by (tier-2) % 8, with an amount of min(16, 1+tier/12). Tier 2 gives 1 diamond,
     * tier 13 gives 2 emeralds, and tier 99 gives 9 golden apples. Callers pass only tiers 1 to
     * 100.
     */
    private ItemStack seasonReward(int tier) { if (tier == 1) return angelWings(); if (tier == 25) return magicItem(Material.BLAZE_ROD,"Inferno Scepter","inferno","Launches a burning blast."); if (tier == 40) return magicItem(Material.AMETHYST_SHARD,"Storm Crystal","storm","Calls lightning where you aim."); if (tier == 60) return magicItem(Material.HEART_OF_THE_SEA,"Tideheart","tide","Heals and empowers you."); if (tier == 75) return magicItem(Material.ECHO_SHARD,"Void Relic","void","Blink through space."); if (tier == 90) return magicItem(Material.NETHER_STAR,"Celestial Star","celestial","Unleashes celestial power."); if (tier % 10 == 0) return MegaCrates.key(Math.min(99, tier - 1)); Material[] mats={Material.DIAMOND,Material.GOLDEN_APPLE,Material.EXPERIENCE_BOTTLE,Material.EMERALD,Material.NETHERITE_SCRAP,Material.ENDER_PEARL,Material.TOTEM_OF_UNDYING,Material.ENCHANTED_GOLDEN_APPLE}; ItemStack it=new ItemStack(mats[(tier-2)%mats.length], Math.min(16,1+tier/12)); ItemMeta m=it.getItemMeta(); m.setDisplayName(ChatColor.LIGHT_PURPLE+"Season Reward "+tier); m.setLore(java.util.List.of(ChatColor.GRAY+"Tier "+tier+" item reward")); it.setItemMeta(m); return it; }
    /**
     * seasonCoins gives fixed sums at tiers 25, 50, 75 and 100, and 5000 × tier at other multiples
     * of 5 (tier 10 gives 50,000), else 0. claimSeason checks the range, the unlock and the claim,
     * then wraps the claim insert, deposit and item grant in one transaction. A rollback only
     * removes the claim row, because the deposit and the items live outside this database.
     * Auto-commit is restored in finally, and the menu reopens at the remembered page.
     */
    private long seasonCoins(int tier){return tier==100?400_000:tier==75?200_000:tier==50?100_000:tier==25?50_000:(tier%5==0?5_000L*tier:0L);}    private void claimSeason(Player p,int tier) throws Exception { if(tier<1||tier>100) return; if(seasonLevel(p)<tier){p.sendMessage(ChatColor.RED+"Reach Season Tier "+tier+" first."); return;} if(seasonClaimed(p,tier)){p.sendMessage(ChatColor.YELLOW+"You already claimed Tier "+tier+"."); return;} db.setAutoCommit(false); try{ try(PreparedStatement ps=db.prepareStatement("INSERT INTO season_claims(uuid,tier) VALUES(?,?)")){ps.setString(1,p.getUniqueId().toString());ps.setInt(2,tier);ps.executeUpdate();} long coins=seasonCoins(tier); if(coins>0) eco.deposit(p,coins); ItemStack reward=seasonReward(tier); java.util.Map<Integer,ItemStack> left=p.getInventory().addItem(reward); left.values().forEach(it->p.getWorld().dropItemNaturally(p.getLocation(),it)); db.commit(); p.sendMessage(ChatColor.GREEN+"Claimed Season Tier "+tier + (coins>0?" + "+coins+" Coins":"") +"!"); } catch(Exception ex){db.rollback();throw ex;}finally{db.setAutoCommit(true);} openSeason(p, seasonPage.getOrDefault(p.getUniqueId(),0)); }
    /**
     * Always starts at the first page.
     */
    private void openSeason(Player p) throws Exception { openSeason(p, 0); }
    /**
     * Clamps the page to 0–5 and records it before building. Each page holds 18 tiers in slots
     * 9–26, so page 5 covers only tiers 91–100. Lore is copied from the reward, then gets the coin
     * line and a status line. Previous appears only when page > 0, and Next only when page < 5.
     */
    private void openSeason(Player p, int page) throws Exception { page=Math.max(0,Math.min(5,page)); seasonPage.put(p.getUniqueId(),page); Inventory inv=Bukkit.createInventory(null,54,SEASON_MENU); int level=seasonLevel(p), xp=get(p,"seasonxp"); inv.setItem(4, menuItem(Material.TOTEM_OF_UNDYING, ChatColor.GOLD+"Season Tier "+level+"/100", ChatColor.LIGHT_PURPLE+"Season XP: "+xp, ChatColor.GRAY+"250 XP per tier", ChatColor.AQUA+"100 claimable rewards")); for(int i=0;i<18;i++){int tier=page*18+i+1; if(tier>100)break; boolean claimed=seasonClaimed(p,tier); boolean unlocked=level>=tier; ItemStack reward=seasonReward(tier); ItemMeta m=reward.getItemMeta(); java.util.List<String> lore = m.hasLore()?new java.util.ArrayList<>(m.getLore()):new java.util.ArrayList<>(); long coins=seasonCoins(tier); if(coins>0) lore.add(ChatColor.GOLD+"+"+coins+" ESN Coins"); lore.add(claimed?ChatColor.GREEN+"CLAIMED": unlocked?ChatColor.YELLOW+"CLICK TO CLAIM":ChatColor.RED+"LOCKED — Tier "+tier+" required"); m.setLore(lore); m.setDisplayName(ChatColor.LIGHT_PURPLE+"Tier "+tier+" • "+ChatColor.stripColor(m.getDisplayName())); reward.setItemMeta(m); inv.setItem(9+i,reward);} if(page>0) inv.setItem(45,menuItem(Material.ARROW,ChatColor.YELLOW+"Previous Page")); inv.setItem(47,menuItem(Material.ENCHANTING_TABLE,ChatColor.AQUA+"Skill Tree")); inv.setItem(49,menuItem(Material.BARRIER,ChatColor.RED+"Close")); if(page<5) inv.setItem(53,menuItem(Material.ARROW,ChatColor.YELLOW+"Next Page")); p.openInventory(inv);}
    /**
     * Every click in either menu is cancelled, including clicks in the player's own inventory
     * below, which have raw slots 54 and up and so match no button.
     */
    @EventHandler public void menuClick(InventoryClickEvent e){ String t=e.getView().getTitle(); if(!t.equals(SKILL_MENU)&&!t.equals(SEASON_MENU)) return; e.setCancelled(true); if(!(e.getWhoClicked() instanceof Player p)) return; int slot=e.getRawSlot();
        // Maps a clicked slot to a tier with page×18 + (slot−9) + 1; for example, page 2 slot 12
        // gives tier 40. Slot 45 in the skill menu falls through to the /menu dispatch, and slot
        // 49 closes either menu. Exceptions become a chat message and are not logged.
        try{ if(t.equals(SKILL_MENU)){ String[] names={"combat","mining","farming","fishing","magic","runes","exploration"}; int[] slots={10,11,12,13,14,15,16}; for(int i=0;i<slots.length;i++) if(slot==slots[i]){spendSkill(p,names[i]); openSkills(p); return;} if(slot==53){openSeason(p); return;} } else { int page=seasonPage.getOrDefault(p.getUniqueId(),0); if(slot>=9&&slot<27){int tier=page*18+(slot-9)+1; if(tier<=100) claimSeason(p,tier); return;} if(slot==45&&page>0){openSeason(p,page-1); return;} if(slot==53&&page<5){openSeason(p,page+1); return;} if(slot==47){openSkills(p); return;} } if(slot==45&&t.equals(SKILL_MENU)){p.closeInventory(); Bukkit.dispatchCommand(p,"menu");} else if(slot==49) p.closeInventory(); } catch(Exception ex){p.sendMessage(ChatColor.RED+"Menu action unavailable.");} }
    /**
     * Lists at most 20 bosses, highest kill count first.
     */
    private void codex(Player p) throws Exception { p.sendMessage(ChatColor.DARK_PURPLE+"BOSS CODEX"); try(PreparedStatement ps=db.prepareStatement("SELECT boss,kills FROM codex WHERE uuid=? ORDER BY kills DESC LIMIT 20")) { ps.setString(1,p.getUniqueId().toString()); try(ResultSet rs=ps.executeQuery()){boolean any=false;while(rs.next()){any=true;p.sendMessage(ChatColor.GRAY+rs.getString(1)+" — "+rs.getInt(2)+" kills");} if(!any)p.sendMessage(ChatColor.GRAY+"Defeat a boss to begin your codex.");}}}
    /**
     * A skill with no row reads as level 0.
     */
    private int skill(Player p, String s) throws Exception { try(PreparedStatement ps=db.prepareStatement("SELECT level FROM skills WHERE uuid=? AND skill=?")){ps.setString(1,p.getUniqueId().toString());ps.setString(2,s);try(ResultSet rs=ps.executeQuery()){return rs.next()?rs.getInt(1):0;}}}
    /**
     * Prints the same levels the skill menu shows, as chat lines.
     */
    private void skills(Player p) throws Exception { p.sendMessage(ChatColor.AQUA+"SKILL TREE — "+get(p,"skillpoints")+" points"); for(String s:new String[]{"combat","mining","farming","fishing","magic","runes","exploration"}) p.sendMessage(ChatColor.GRAY+s.toUpperCase(Locale.ROOT)+": "+skill(p,s)+"/25"); p.sendMessage(ChatColor.YELLOW+"/skilltree spend <skill>"); }
    /**
     * Requires a known skill name, at least one point and a level below 25. The level upsert and
     * the point deduction are separate statements with no transaction, and the message uses the
     * level read before the upsert plus one.
     */
    private void spendSkill(Player p,String s) throws Exception { s=s.toLowerCase(Locale.ROOT); if(!Set.of("combat","mining","farming","fishing","magic","runes","exploration").contains(s)){p.sendMessage(ChatColor.RED+"Unknown skill.");return;} int sp=get(p,"skillpoints"), lvl=skill(p,s); if(sp<1||lvl>=25){p.sendMessage(ChatColor.RED+"No point available or skill is maxed.");return;} try(PreparedStatement ps=db.prepareStatement("INSERT INTO skills(uuid,skill,level) VALUES(?,?,1) ON CONFLICT(uuid,skill) DO UPDATE SET level=level+1")){ps.setString(1,p.getUniqueId().toString());ps.setString(2,s);ps.executeUpdate();} add(p,"skillpoints",-1); p.sendMessage(ChatColor.GREEN+s+" increased to "+(lvl+1)+"/25."); }
    /**
     * The contract completes once boss ≥ 5, dungeon ≥ 3 and treasure ≥ 2 while claimed is 0. It
     * then pays 10,000 coins and 1000 season XP, which is four tiers, and sets claimed to 1.
     * Counters keep rising after that, but the payout branch cannot run again while claimed stays
     * 1.
     */
    private void contracts(Player p) throws Exception { ensure(p); try(PreparedStatement ps=db.prepareStatement("INSERT OR IGNORE INTO contracts(uuid) VALUES(?)")){ps.setString(1,p.getUniqueId().toString());ps.executeUpdate();} try(PreparedStatement s=db.prepareStatement("SELECT boss,dungeon,treasure,claimed FROM contracts WHERE uuid=?")){s.setString(1,p.getUniqueId().toString());try(ResultSet r=s.executeQuery()){r.next();int b=r.getInt(1),d=r.getInt(2),t=r.getInt(3),cl=r.getInt(4); if(b>=5&&d>=3&&t>=2&&cl==0){eco.deposit(p,10_000L);add(p,"contracts",1);add(p,"seasonxp",1000);try(PreparedStatement u=db.prepareStatement("UPDATE contracts SET claimed=1 WHERE uuid=?")){u.setString(1,p.getUniqueId().toString());u.executeUpdate();}p.sendMessage(ChatColor.GREEN+"Weekly contract completed: +10,000 Coins +1,000 Season XP.");} else p.sendMessage(ChatColor.GOLD+"Weekly Contract — Bosses "+b+"/5 | Dungeons "+d+"/3 | Treasures "+t+"/2"+(cl==1?" | CLAIMED":""));}}}
    /**
     * Raises the held item's evolution level by one, up to 10, at no cost. Before the new lore
     * line is added, any existing line whose colour-stripped text starts with "Evolution:" is
     * removed, so repeated upgrades keep a single line.
     */
    private void upgrade(Player p){ ItemStack it=p.getInventory().getItemInMainHand(); if(it==null||it.getType().isAir()){p.sendMessage(ChatColor.RED+"Hold equipment to evolve.");return;} ItemMeta m=it.getItemMeta(); int lvl=m.getPersistentDataContainer().getOrDefault(evolve, PersistentDataType.INTEGER,0); if(lvl>=10){p.sendMessage(ChatColor.GOLD+"Maximum Evolution X.");return;} m.getPersistentDataContainer().set(evolve, PersistentDataType.INTEGER, lvl+1); java.util.List<String> lore=m.hasLore()?new java.util.ArrayList<>(m.getLore()):new java.util.ArrayList<>(); lore.removeIf(x->ChatColor.stripColor(x).startsWith("Evolution:")); lore.add(ChatColor.GOLD+"Evolution: "+(lvl+1)+"/10"); m.setLore(lore); it.setItemMeta(m); p.sendMessage(ChatColor.GREEN+"Gear evolved to "+(lvl+1)+"/10."); }
    /**
     * Consumes one Nether Star and spawns a ravager 6 blocks ahead at one above the surface, with
     * 1000 health. The esnBiomeBoss tag makes hit, death and boss() treat it as a boss. It is
     * removed after 20×60×15 = 18000 ticks, 15 minutes, if still alive.
     */
    private void summon(Player p){ ItemStack hand=p.getInventory().getItemInMainHand(); if(hand.getType()!=Material.NETHER_STAR){p.sendMessage(ChatColor.RED+"Boss summoning requires a Nether Star.");return;} hand.setAmount(hand.getAmount()-1); Location loc=p.getLocation().clone().add(p.getLocation().getDirection().multiply(6)); loc.setY(p.getWorld().getHighestBlockYAt(loc.getBlockX(),loc.getBlockZ())+1); LivingEntity e=(LivingEntity)p.getWorld().spawnEntity(loc,EntityType.RAVAGER); e.setCustomName(ChatColor.DARK_RED+"SUMMONED TITAN"); e.setCustomNameVisible(true); AttributeInstance mh=e.getAttribute(Attribute.MAX_HEALTH); if(mh!=null){mh.setBaseValue(1000);e.setHealth(1000);} e.addScoreboardTag("esnBiomeBoss"); e.addScoreboardTag("esnBiome_SUMMONED"); e.setPersistent(false); if(e instanceof Mob mobBoss) mobBoss.setRemoveWhenFarAway(true); e.setGlowing(true); Bukkit.getScheduler().runTaskLater(plugin,()->{if(e.isValid()&&!e.isDead())e.remove();},20*60*15L); Bukkit.broadcastMessage(ChatColor.RED+p.getName()+" summoned a Titan at "+loc.getBlockX()+", "+loc.getBlockY()+", "+loc.getBlockZ()); }
    /**
     * Counts living entities carrying the boss tags across all loaded worlds. The crate count in
     * the message is fixed text.
     */
    private void diag(Player p){ long worldBosses=Bukkit.getWorlds().stream().flatMap(w->w.getLivingEntities().stream()).filter(e->e.getScoreboardTags().contains("esnWorldBoss")).count(); long regional=Bukkit.getWorlds().stream().flatMap(w->w.getLivingEntities().stream()).filter(e->e.getScoreboardTags().contains("esnBiomeBoss")||e.getScoreboardTags().contains("esnSwampBoss")).count(); p.sendMessage(ChatColor.GREEN+"Boss diagnostics: world="+worldBosses+" regional="+regional+" | Realm crates=100 | DB="+(db!=null)); }

    /**
     * Credits only hits on boss-tagged entities, from a player directly or from a projectile a
     * player shot. Final damage is floored at 0 and summed per player, and it is not capped at the
     * boss's remaining health.
     */
    @EventHandler public void hit(EntityDamageByEntityEvent e){ if(!(e.getEntity() instanceof LivingEntity boss)||!boss(boss))return; Player p=e.getDamager() instanceof Player pp?pp:(e.getDamager() instanceof Projectile pr&&pr.getShooter() instanceof Player shooter?shooter:null); if(p!=null) damage.computeIfAbsent(boss.getUniqueId(),x->new HashMap<>()).merge(p.getUniqueId(),Math.max(0,e.getFinalDamage()),Double::sum); }
    /**
     * Runs at MONITOR priority. A dungeon boss kill counts one dungeon toward the killer's
     * contract; the rest runs only for entities tagged as bosses. The killer gets 2 skill
     * points and 750 season XP, which is three tiers. Only the top 3 damage dealers who each dealt
     * at least 5% of the total get participation XP. For example, with a total of 1000, a player
     * who dealt 40 gets nothing. Math.max(1,total) keeps the percentage from dividing by zero.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void death(EntityDeathEvent e){ LivingEntity b=e.getEntity(); if(b.getScoreboardTags().contains("esnDungeonBoss")&&b.getKiller()!=null)contract(b.getKiller(),"dungeon"); if(!boss(b))return; Player killer=b.getKiller(); if(killer!=null){add(killer,"bosses",1);contract(killer,"boss");add(killer,"skillpoints",2);add(killer,"seasonxp",750); String bn=ChatColor.stripColor(b.getCustomName()==null?b.getType().name():b.getCustomName()); try(PreparedStatement ps=db.prepareStatement("INSERT INTO codex(uuid,boss,kills) VALUES(?,?,1) ON CONFLICT(uuid,boss) DO UPDATE SET kills=kills+1")){ps.setString(1,killer.getUniqueId().toString());ps.setString(2,bn);ps.executeUpdate();}catch(Exception ignored){}} Map<UUID,Double> map=damage.remove(b.getUniqueId()); if(map!=null&&!map.isEmpty()){ double total=map.values().stream().mapToDouble(Double::doubleValue).sum(); map.entrySet().stream().sorted(Map.Entry.<UUID,Double>comparingByValue().reversed()).limit(3).forEach(ent->{Player pl=Bukkit.getPlayer(ent.getKey()); if(pl!=null&&ent.getValue()>=total*.05){pl.giveExp(100);pl.sendMessage(ChatColor.GOLD+"Boss participation: "+Math.round(ent.getValue())+" damage ("+Math.round(ent.getValue()/Math.max(1,total)*100)+"%)");}}); } }
    /**
     * esnDungeonBoss is not among these tags, so a dungeon boss without another tag only advances
     * contracts in death.
     */
    private boolean boss(LivingEntity e){ var tags=e.getScoreboardTags(); return tags.contains("esnWorldBoss")||tags.contains("esnSwampBoss")||tags.contains("esnBiomeBoss"); }
    /**
     * Season magic answers a right-click only.
     * Season magic cooldowns share the cooldown map with evolution cooldowns. Their key has zero
     * high bits and mixes the player's low bits with the item id, so each item recharges
     * separately from the others and from the evolution ability. Each case in the switch must
     * match an id written by magicItem. A duration of -1 is the API's infinite duration. The
     * evolution ability starts at level 3. Its Strength amplifier is lvl/2 capped at 4, so level 3
     * gives amplifier 1 and level 10 gives 4, for 100 ticks (5 seconds).
     */
    @EventHandler public void use(PlayerInteractEvent e){ ItemStack it=e.getItem(); if(it==null||!it.hasItemMeta())return; String magic=it.getItemMeta().getPersistentDataContainer().get(seasonMagic,PersistentDataType.STRING); if(magic!=null){if(!e.getAction().name().contains("RIGHT"))return;Player p=e.getPlayer();long now=System.currentTimeMillis();UUID key=new UUID(0,p.getUniqueId().getLeastSignificantBits()^magic.hashCode());if(cooldown.getOrDefault(key,0L)>now){p.sendActionBar(ChatColor.RED+"Season magic is recharging.");return;} cooldown.put(key,now+15_000L);e.setCancelled(true);switch(magic){case "inferno"->{org.bukkit.entity.Fireball f=p.launchProjectile(org.bukkit.entity.Fireball.class);f.setYield(1.5f);f.setIsIncendiary(true);}case "storm"->{org.bukkit.block.Block t=p.getTargetBlockExact(40);Location at=t==null?p.getLocation().add(p.getLocation().getDirection().multiply(8)):t.getLocation();p.getWorld().strikeLightning(at);}case "tide"->{p.setHealth(Math.min(p.getMaxHealth(),p.getHealth()+8));p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,-1,1,true,false,true));}case "void"->{org.bukkit.block.Block t=p.getTargetBlockExact(18);if(t!=null){Location to=t.getLocation().add(.5,1,.5);if(to.getBlock().isPassable()&&to.clone().add(0,1,0).getBlock().isPassable())p.teleport(to);}}case "celestial"->{p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,-1,2,true,false,true));p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,-1,1,true,false,true));p.getWorld().spawnParticle(org.bukkit.Particle.END_ROD,p.getLocation().add(0,1,0),80,2,2,2,.15);} } return;} int lvl=it.getItemMeta().getPersistentDataContainer().getOrDefault(evolve,PersistentDataType.INTEGER,0);if(lvl<3)return;Player p=e.getPlayer();long now=System.currentTimeMillis();if(cooldown.getOrDefault(p.getUniqueId(),0L)>now)return;cooldown.put(p.getUniqueId(),now+30_000L);p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,100,Math.min(4,lvl/2)));p.getWorld().spawnParticle(org.bukkit.Particle.ENCHANT,p.getLocation().add(0,1,0),40,1,1,1,.1);p.sendActionBar(ChatColor.GOLD+"Evolution ability activated — 30s cooldown"); }
    /**
     * Only actual catches count. The 2% roll means roughly one treasure per 50 catches, each
     * giving a treasure count, a contract tick and a Heart of the Sea, with any overflow dropped
     * on the ground.
     */
    @EventHandler public void fish(PlayerFishEvent e){ if(e.getState()!=PlayerFishEvent.State.CAUGHT_FISH)return; add(e.getPlayer(),"fish",1); if(ThreadLocalRandom.current().nextDouble()<.02){add(e.getPlayer(),"treasures",1);contract(e.getPlayer(),"treasure");e.getPlayer().getInventory().addItem(new ItemStack(Material.HEART_OF_THE_SEA)).values().forEach(it->e.getPlayer().getWorld().dropItemNaturally(e.getPlayer().getLocation(),it));e.getPlayer().sendMessage(ChatColor.AQUA+"You discovered an ancient fishing treasure!");} }

    /**
     * Any non-boss kill by a player gives 15 season XP. Boss kills are skipped here because death
     * already grants 750.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
    public void seasonMob(EntityDeathEvent e){Player p=e.getEntity().getKiller();if(p==null||boss(e.getEntity()))return;add(p,"seasonxp",15);}
    /**
     * Matches by substring, so any material whose name contains ORE (such as DEEPSLATE_IRON_ORE)
     * gives 8 XP, and any containing LOG (such as STRIPPED_OAK_LOG) gives 3. Cancelled breaks give
     * nothing.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
    public void seasonBreak(BlockBreakEvent e){Material m=e.getBlock().getType();if(m.name().contains("ORE"))add(e.getPlayer(),"seasonxp",8);else if(m.name().contains("LOG"))add(e.getPlayer(),"seasonxp",3);}
    /**
     * Ores count for mining, and wheat, carrots, potatoes and beetroots for farming.
     * Each skill level gives a 1% chance of 2 XP. For example, level 25 gives 25%.
     */
    @EventHandler public void block(BlockBreakEvent e){ try{ String s=e.getBlock().getType().name().contains("ORE")?"mining":e.getBlock().getType().name().matches("WHEAT|CARROTS|POTATOES|BEETROOTS")?"farming":null; if(s!=null&&skill(e.getPlayer(),s)>0&&ThreadLocalRandom.current().nextDouble()<skill(e.getPlayer(),s)*.01) e.getPlayer().giveExp(2);}catch(Exception ignored){} }
    /**
     * Any type other than "boss" or "treasure" increments the dungeon column. The column name
     * comes only from these fixed strings, and all errors are ignored without logging.
     */
    private void contract(Player p,String type){ try{ensure(p);try(PreparedStatement ps=db.prepareStatement("INSERT OR IGNORE INTO contracts(uuid) VALUES(?)")){ps.setString(1,p.getUniqueId().toString());ps.executeUpdate();}String col=type.equals("boss")?"boss":type.equals("treasure")?"treasure":"dungeon";try(PreparedStatement ps=db.prepareStatement("UPDATE contracts SET "+col+"="+col+"+1 WHERE uuid=?")){ps.setString(1,p.getUniqueId().toString());ps.executeUpdate();}}catch(Exception ignored){} }
    /**
     * Drops damage tallies for bosses that Bukkit.getEntity cannot find or that are invalid or
     * dead. It also removes offline players from tallies, removes expired cooldowns (including the
     * derived season magic keys), and clears pages of offline players.
     */
    private void cleanupMemory(){long now=System.currentTimeMillis();damage.entrySet().removeIf(e->{var ent=Bukkit.getEntity(e.getKey());return ent==null||!ent.isValid()||ent.isDead();});for(var m:damage.values())m.keySet().removeIf(id->Bukkit.getPlayer(id)==null);cooldown.entrySet().removeIf(e->e.getValue()<=now);seasonPage.keySet().removeIf(id->Bukkit.getPlayer(id)==null);}
    /**
     * Only the player-UUID cooldown is removed here. Season magic keys use a derived UUID and stay
     * until cleanupMemory finds them expired.
     */
    @EventHandler public void quit(org.bukkit.event.player.PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId();seasonPage.remove(id);cooldown.remove(id);for(Map<UUID,Double> m:damage.values())m.remove(id);}

    /**
     * Picks uniformly from six labels, so the same label can be chosen twice in a row.
     */
    private void rotate(){String[] r={"Titan Hunt","Dungeon Delve","Treasure Rush","Fishing Frenzy","Raid Breaker","Relic Forge"};rotation=r[ThreadLocalRandom.current().nextInt(r.length)];Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+"ESN ROTATION: "+rotation+" is now active.");}
    /**
     * Clears the in-memory maps before closing the connection.
     */
    @Override public void close() throws Exception { damage.clear(); cooldown.clear(); seasonPage.clear(); if(db!=null) db.close(); }
}
