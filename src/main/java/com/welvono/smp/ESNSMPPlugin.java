/*
 * Boots the plug-in in a fixed order: the coin database first, then the spawn hub, then each
 * gameplay part through start. start builds a part, hands it its commands, registers it as a
 * listener and remembers it for shutdown when it can be closed. Later parts receive earlier ones
 * through their constructors: SMPGameplay goes to AdminControlCenter, V18Core to V19Core and
 * ESNWorldProgression, and ESN20Expansion to ESNWorldProgression. A part whose start failed comes
 * back as null, and that null is what its dependants are given. Shutdown closes the remembered
 * parts newest first and the database last.
 */
package com.welvono.smp;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import com.welvono.smp.data.ESNDataStore;
import com.welvono.smp.gameplay.AdminControlCenter;
import com.welvono.smp.gameplay.AdventureSystems;
import com.welvono.smp.gameplay.BiomeBosses;
import com.welvono.smp.gameplay.Claims;
import com.welvono.smp.gameplay.CommunitySystems;
import com.welvono.smp.gameplay.ESN20Core;
import com.welvono.smp.gameplay.ESN20Expansion;
import com.welvono.smp.gameplay.ESNAdventureEngine;
import com.welvono.smp.gameplay.ESNWorldProgression;
import com.welvono.smp.gameplay.EndgameSystems;
import com.welvono.smp.gameplay.ExpansionCore;
import com.welvono.smp.gameplay.ExtendedCrates;
import com.welvono.smp.gameplay.Fun20Core;
import com.welvono.smp.gameplay.HomesWarps;
import com.welvono.smp.gameplay.MegaCrates;
import com.welvono.smp.gameplay.MythicCrates;
import com.welvono.smp.gameplay.ProfileCommand;
import com.welvono.smp.gameplay.RPGOverhaul;
import com.welvono.smp.gameplay.SMPGameplay;
import com.welvono.smp.gameplay.ServerChampionship;
import com.welvono.smp.gameplay.StaffJail;
import com.welvono.smp.gameplay.Teleports;
import com.welvono.smp.gameplay.V18Core;
import com.welvono.smp.gameplay.V19Core;
import com.welvono.smp.spawn.SpawnManager;

/**
 * The plug-in's start: opens the coin store, starts every gameplay part, gives each command of
 * plugin.yml to the part that serves it and registers every listener. A part that fails to start
 * is logged and skipped; the rest still run.
 */
public final class ESNSMPPlugin extends JavaPlugin {
    /**
     * Lets a constructor that throws a checked exception be passed as a lambda or constructor
     * reference; start calls create once.
     */
    private interface Part<T> { T create() throws Exception; }

    private ESNDataStore dataStore;
    private SpawnManager spawnManager;
    /**
     * Holds the parts that implement AutoCloseable, in the order they started; onDisable walks it
     * backwards.
     */
    private final List<AutoCloseable> closeables = new ArrayList<>();

    public ESNDataStore getDataStore() { return dataStore; }
    public SpawnManager getSpawnManager() { return spawnManager; }

    @Override public void onEnable() {
        // The folder must exist before config.yml is copied into it and before the SQLite file is
        // opened inside it.
        getDataFolder().mkdirs();
        // Writes the bundled config.yml only when none exists yet, so an edited spawn section is
        // kept.
        saveDefaultConfig();
        // Without the coin store nothing else starts: the plug-in disables itself and returns
        // before any part or command is wired.
        try { dataStore = new ESNDataStore(getDataFolder()); }
        catch (Exception e) { getLogger().severe("ESN data store failed, plug-in disabled: " + e.getMessage()); getServer().getPluginManager().disablePlugin(this); return; }
        // Built before any part because StaffJail looks the hub up through getSpawnManager;
        // placeHub reads the spawn section of config.yml, which is why saveDefaultConfig comes
        // first.
        spawnManager = new SpawnManager(this);
        getServer().getPluginManager().registerEvents(spawnManager, this);
        spawnManager.placeHub();
        // The returned instance is kept for AdminControlCenter and is null if SMPGameplay failed.
        SMPGameplay gameplay = start("SMPGameplay", () -> new SMPGameplay(this, dataStore), "shop", "crates");
        start("AdminControlCenter", () -> new AdminControlCenter(this, gameplay, dataStore), "admin", "modmenu");
        start("ProfileCommand", () -> new ProfileCommand(dataStore), "profile");
        start("Teleports", () -> new Teleports(this), "tpa", "tpahere", "tpaccept", "tpdeny", "back", "tpmenu", "tptoggle");
        start("HomesWarps", () -> new HomesWarps(this), "sethome", "home", "delhome", "homes", "setwarp", "delwarp", "warp", "warps", "rtp");
        start("Claims", () -> new Claims(this), "claim");
        start("CommunitySystems", () -> new CommunitySystems(this, dataStore), "stall", "backpack", "bunker", "blackmarket");
        // levels is shared with V19Core and ESNWorldProgression, so V18Core must start before
        // both.
        V18Core levels = start("V18Core", () -> new V18Core(this, dataStore), "level", "achievements", "streak", "team", "bounty", "outlaws", "trade", "season", "event", "staff", "invsee", "ecsee", "freeze", "warn", "mute", "history");
        start("V19Core", () -> new V19Core(this, dataStore, levels), "pass", "upgrade", "tradegui", "grave", "tutorial");
        start("ESN20Core", () -> new ESN20Core(this, dataStore), "forge", "bossdrops", "contracts", "relics", "challenges", "rewards");
        ESN20Expansion expansion = start("ESN20Expansion", () -> new ESN20Expansion(this, dataStore), "season2", "milestones", "bestiary2", "achievements2", "title", "party2", "events2", "guide", "leaderboards2", "claimflags");
        start("ESNWorldProgression", () -> new ESNWorldProgression(this, levels, expansion), "realm", "story", "discoveries", "guildhq", "titlemenu");
        start("ESNAdventureEngine", () -> new ESNAdventureEngine(this, dataStore), "adventure", "class", "ultimate", "rift", "bossrush", "records", "guild", "trophies", "bountyboard", "hunt", "artifactfusion", "adventureachievements", "revive");
        start("AdventureSystems", () -> new AdventureSystems(this), "mastery", "codex", "pets", "treasure", "progression", "diagnostics");
        start("ExpansionCore", () -> new ExpansionCore(this, dataStore), "jobs", "skills", "prestige", "titles", "collections", "bestiary", "stats", "afk", "calendar", "blacksmith", "salvage", "reforge", "party", "boss", "dungeon", "raid", "koth", "report", "note");
        start("Fun20Core", () -> new Fun20Core(this, dataStore), "chaos", "artifacts", "runes", "ascend", "community", "supplydrop", "merchant", "endless", "fishingevent", "runeforge", "setbonus");
        start("RPGOverhaul", () -> new RPGOverhaul(this, dataStore), "bosscodex", "skilltree", "contracts2", "gearupgrade", "seasonpass", "rpgprofile", "rotation", "bossdiag", "bosssummon");
        start("ServerChampionship", () -> new ServerChampionship(this), "championship");
        start("MegaCrates", MegaCrates::new, "megacratekey");
        // This part and the three after it get no commands, so start only registers them as
        // listeners or closeables if their types allow.
        start("MythicCrates", () -> new MythicCrates(this));
        start("ExtendedCrates", ExtendedCrates::new);
        start("EndgameSystems", () -> new EndgameSystems(this));
        start("BiomeBosses", () -> new BiomeBosses(this));
        start("StaffJail", () -> new StaffJail(this), "jail", "staffrank");
        getLogger().info("ESN SMP enabled.");
    }

    /**
     * Builds and wires one part, returning it, or null when create threw. Any Throwable, linkage
     * Errors included, is caught so one broken part cannot stop the others.
     */
    private <T> T start(String name, Part<T> part, String... commands) {
        T o;
        try { o = part.create(); } catch (Throwable e) { getLogger().severe(name + " failed to start and is skipped: " + e); return null; }
        // getCommand gives null for a name not declared in plugin.yml, which is logged instead of
        // failing. The cast sits outside the try, so a part given commands must implement
        // CommandExecutor.
        for (String c : commands) { PluginCommand pc = getCommand(c); if (pc == null) getLogger().warning(name + ": /" + c + " is missing from plugin.yml"); else pc.setExecutor((CommandExecutor) o); }
        if (o instanceof Listener l) getServer().getPluginManager().registerEvents(l, this);
        if (o instanceof AutoCloseable c) closeables.add(c);
        return o;
    }

    @Override public void onDisable() {
        // Reverse order closes dependants before the parts they were built from. A failing close
        // is logged and the loop goes on.
        for (int i = closeables.size() - 1; i >= 0; i--) try { closeables.get(i).close(); } catch (Exception e) { getLogger().warning("Close failed: " + e.getMessage()); }
        closeables.clear();
        // Closed after every part, so parts can still reach the database while closing; dataStore
        // is null when onEnable stopped at the store.
        if (dataStore != null) try { dataStore.close(); } catch (Exception e) { getLogger().warning("Data store close failed: " + e.getMessage()); }
    }
}
