/*
 * Holds a fixed table of hub services as enum constants; each constant passes its five values to
 * the constructor once, and the accessors only return them, so nothing changes after class
 * loading. Code that lists the hub reads these values constant by constant, for example through
 * values(), which follows declaration order.
 */
package com.welvono.smp.spawn;

import org.bukkit.Material;

/**
 * Services placed around the spawn hub. Each one has a display name, the
 * command it runs, a horizontal offset from the hub center and the block
 * material of its core.
 */
public enum HubService {

    /**
     * Most services come in mirrored pairs that share z and flip the sign of x, such as AUCTION at
     * 40,34 and SHOP at -40,34; WARPS, PROGRESSION, SKILLTREE and EVENTS have no partner.
     */
    AUCTION        ("Auction House",   "ah",         40,   34, Material.GOLD_BLOCK),
    SHOP           ("Server Shop",     "shop",      -40,   34, Material.EMERALD_BLOCK),
    CRATES         ("Crates",          "crates",     20,   54, Material.AMETHYST_BLOCK),
    QUESTS         ("Quests",          "quests",    -20,   54, Material.LAPIS_BLOCK),
    WARPS          ("Warps",           "warps",       0,   58, Material.CRYING_OBSIDIAN),

    LEADERBOARDS   ("Leaderboards",    "leaderboard", 55,   0, Material.DIAMOND_BLOCK),
    INFO           ("Server Guide",    "menu",       -55,   0, Material.QUARTZ_BLOCK),

    BOSSES         ("Bosses",          "boss",        72, -35, Material.NETHERITE_BLOCK),
    DUNGEONS       ("Dungeons",        "dungeon",    -72, -35, Material.REDSTONE_BLOCK),

    ADVENTURE      ("Adventure",       "adventure",   92,  12, Material.ENDER_CHEST),
    JOBS           ("Jobs & Skill XP", "jobs",       -92,  12, Material.IRON_BLOCK),
    SKILLTREE      ("Skill Master",    "skilltree", -112,  12, Material.ENCHANTING_TABLE),
    BLACKSMITH     ("Blacksmith",      "blacksmith",  92,  48, Material.ANVIL),
    FORGE          ("Forge",           "forge",      -92,  48, Material.BLAST_FURNACE),

    /**
     * Core materials repeat, ENCHANTING_TABLE here and for SKILLTREE and GOLD_BLOCK for AUCTION
     * and SEASON, so a material cannot identify one service, while every command string is
     * distinct.
     */
    RUNES          ("Runes",           "runes",      112,  78, Material.ENCHANTING_TABLE),
    RELICS         ("Relics",          "relics",    -112,  78, Material.BEACON),

    SEASON         ("Season Master",   "seasonpass",  72,  90, Material.GOLD_BLOCK),
    CODEX          ("Boss Codex",      "bosscodex",  -72,  90, Material.BOOKSHELF),

    PROGRESSION    ("Progression",     "progression",  0, 105, Material.GLOWSTONE),

    EVENTS         ("Events",          "event",       35, 110, Material.BELL);

    private final String name;
    private final String command;
    private final int x;
    private final int z;
    private final Material mat;

    /**
     * Arguments are stored as given, in the order name, command, x, z, material, and no value is
     * checked.
     */
    HubService(String n, String c, int x, int z, Material m) {
        this.name = n;
        this.command = c;
        this.x = x;
        this.z = z;
        this.mat = m;
    }

    public String displayName()    { return name; }
    public String command()        { return command; }
    public int    offsetX()        { return x; }
    public int    offsetZ()        { return z; }
    /** Block material of this service's core. */
    public Material coreMaterial() { return mat; }
}
