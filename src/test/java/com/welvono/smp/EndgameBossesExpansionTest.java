/*
 * End-to-end tests that drive a scripted TestServer through its text commands and check the text
 * it prints, the entity listing, player state and two SQLite databases. Each test starts its own
 * server, runs joins, biome changes and tick advances, then asserts on exact output lines. The
 * private helpers parse that output: spawned pulls entity ids out of spawn lines, entity and named
 * look rows up in the "entities" listing, hits repeats a command, coins reads a balance, and
 * toHand moves an item into hotbar slot 0. The tests cover staged boss health, boss rewards, biome
 * bosses, skills and jobs, commands, PvP protection, the world boss and dungeon and raid
 * encounters.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.count;
import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static com.welvono.smp.TestServer.sql;
import static com.welvono.smp.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Bosses (EndgameSystems, BiomeBosses), AdventureSystems and ExpansionCore, run as players would. */
class EndgameBossesExpansionTest {
    /**
     * Health multiplier for each rarity tag a boss can carry; the first test multiplies a base of
     * 3000 by it to predict the boss's maximum health.
     */
    private static final Map<String, Double> RARITY = Map.of("NORMAL", 1.0, "ELITE", 1.25, "MYTHIC", 1.55, "NIGHTMARE", 1.9, "CATACLYSM", 2.2);

    /**
     * Collects the "#n" ids from lines of the form "[spawn] #n TYPE ", in output order; type is a
     * regex fragment, so "\\w+" matches any entity type.
     */
    private static List<String> spawned(String out, String type) {
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\\[spawn\\] (#\\d+) " + type + " ").matcher(out);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    /**
     * Returns the "entities" listing row for an id, or "" once the entity is gone, which the world
     * boss test uses to check that the boss escaped.
     */
    private static String entity(TestServer s, String id) {
        for (String l : s.run("entities").split("\n")) if (l.startsWith(id + " ")) return l;
        return "";
    }

    /**
     * Finds the first entity whose quoted custom name equals name and returns its leading id
     * token, or "none" if no row matches.
     */
    private static String named(TestServer s, String name) {
        for (String l : s.run("entities").split("\n")) if (l.contains(" \"" + name + "\" ")) return l.substring(0, l.indexOf(' '));
        return "none";
    }

    /**
     * Runs the same command n times and joins all outputs, so a single has or lacks check covers
     * every repetition.
     */
    private static String hits(TestServer s, String line, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s.run(line));
        return b.toString();
    }

    /**
     * A missing row comes back as null and counts as a zero balance, so players who have never
     * earned coins read as 0.
     */
    private static long coins(TestServer s, String name) throws Exception {
        String v = sql(s, "esn-data.db", "SELECT balance FROM coins WHERE uuid='" + uuid(name) + "'");
        return v == null ? 0 : Long.parseLong(v);
    }

    /** Moves the named item of Bob's into hotbar slot 0 through the ender chest at -18 65 -18. */
    private static void toHand(TestServer s, String name) {
        // The inventory listing prints "  slot: ... \"name\"" rows; scanning stops at the ender
        // chest section, and only slots below 36 count, so armor and offhand rows are skipped.
        int slot = -1;
        for (String l : s.run("inv Bob").split("\n")) {
            if (l.startsWith("[Bob enderchest]")) break;
            Matcher m = Pattern.compile("^  (\\d+): .*\"" + Pattern.quote(name) + "\"").matcher(l);
            if (m.find() && Integer.parseInt(m.group(1)) < 36) { slot = Integer.parseInt(m.group(1)); break; }
        }
        assertTrue(slot >= 0, name + " is not in Bob's inventory");
        // In an open ender chest view the chest takes slots 0-26, player slots 9-35 map to 27-53
        // and hotbar slots 0-8 map to 54-62. Player slot 3 is clicked as 57 and slot 12 as 30;
        // clicking 54 then drops the item into hotbar slot 0. Slot 0 needs no move.
        if (slot > 0) s.run("Bob use -18 65 -18", "Bob click " + (slot < 9 ? 54 + slot : 18 + slot), "Bob click 54", "Bob close");
    }

    @Test void bossGetsRarityAndStagedVirtualHealthAndTakesMoreDamageWithMorePlayersNear() throws Exception {
        // Both players are near the boss when it is first hit.
        try (TestServer s = TestServer.started("join Bob", "join Carol", "biome SWAMP", "tick 41")) {
            // Only the first of the spawned bosses is used.
            String id = spawned(s.run("Bob /boss"), "\\w+").get(0);
            // One tick passes before the rarity tag is read from the entity row.
            s.run("tick 1");
            Matcher r = Pattern.compile("esnRarity_(\\w+)").matcher(entity(s, id));
            assertTrue(r.find());
            // Example: an ELITE boss gets 3000 × 1.25 × 1.08 = 4050 HP, so the first hit below
            // must show 4028/4050.
            double max = 3000 * RARITY.get(r.group(1)) * 1.08;
            // With Carol nearby a 10-point hit shows up as 22.4 HP lost.
            has(s.run("Bob hit " + id + " 10"), "[Bob actionbar] -22.4 HP  " + String.format("%.0f", max - 22.4) + "/" + String.format("%.0f", max));
            s.run("Carol move 200 65 0");
            // With Carol 200 blocks away the same hit costs only 20.0, and the total lost becomes
            // 42.4.
            has(s.run("Bob hit " + id + " 10"), "[Bob actionbar] -20.0 HP  " + String.format("%.0f", max - 42.4));
            // The real entity health has moved off its 1000 base even though the action bar shows
            // the virtual figure.
            assertFalse(entity(s, id).endsWith(" 1000/1000"));
            // Each 100000 hit clears one stage instead of killing, so four hits move the boss from
            // stage 1 to stage 5.
            String stages = hits(s, "Bob hit " + id + " 100000", 4);
            has(stages, "entered Stage 2/5", "entered Stage 3/5", "entered Stage 4/5", "entered Stage 5/5 — health restored");
            lacks(stages, "[death]");
            // Stage 5 restores the listed health to 1000/1000, and only a fifth stage-clearing hit
            // below kills the boss.
            has(entity(s, id), "esnStage_5", " 1000/1000");
            has(s.run("Bob hit " + id + " 100000"), "[death] " + id, "killer=Bob");
        }
    }

    @Test void bossDeathPaysNearParticipantsAndTheKillerButNotThoseFarAway() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol", "join Dave", "biome SWAMP", "tick 41")) {
            List<String> ids = spawned(s.run("Bob /boss"), "\\w+");
            // The fourth of the four bosses spawned by one /boss is used.
            String id = ids.get(3);
            // Carol and Dave both hit the boss, but Dave then moves 200 blocks away before it
            // dies.
            s.run("tick 1", "Carol hit " + id + " 5", "Dave hit " + id + " 5", "Dave move 200 65 0");
            // Five 100000 shots are enough to clear four stages and then kill.
            String out = hits(s, "Bob shoot " + id + " 100000", 5);
            has(out, "killer=Bob", "[Bob] Boss reward: +10,000 ESN Coins", "[Carol] Boss reward: +10,000 ESN Coins", "[Carol actionbar] Boss participation: +75 XP",
                "[Bob] Swamp boss reward: 10,000 Coins", "\"Abyss Crate Key\"", "\"Dragon Crate Key\"", "\"Void Shard\"", "\"Titan Fragment\"", "\"Eternal Crate Key\"");
            // Having hit the boss does not earn a reward once Dave is out of range.
            lacks(out, "[Dave] Boss reward", "[Dave actionbar] Boss participation");
            // A boss that dies with no player killer, as in lava, still pays and gives XP to those who hit it.
            s.run("Carol hit " + ids.get(2) + " 5");
            out = "";
            // Damage applied with no player source, five times over, so the death line reports
            // killer=none.
            for (int i = 0; i < 5; i++) out += s.hurt(ids.get(2), 100000);
            has(out, "[death] " + ids.get(2), "killer=none", "[Carol] Boss reward: +10,000 ESN Coins", "[Carol actionbar] Boss participation: +75 XP");
        }
    }

    @Test void bossKillsDropSetPiecesTreasureMapsAndTheArtifactWhichGiveTheirEffects() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "biome SWAMP", "tick 41")) {
            String[] parts = {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};
            StringBuilder drops = new StringBuilder();
            // Kills bosses in rounds of four, for up to 150 rounds, until the artifact, a treasure
            // map with coordinates and all four set pieces have appeared in the drops.
            for (int round = 0; round < 150; round++) {
                boolean all = drops.indexOf("\"Mythic Boss Artifact\"") >= 0 && drops.indexOf("\"ESN Treasure Map\" [Treasure signal near:") >= 0;
                for (String p : parts) all &= drops.indexOf("\"REALM Boss Set " + p + "\"") >= 0;
                if (all) break;
                // Each round spawns from the origin, then Bob steps to -20 65 -20 before one tick
                // and five killing shots per boss.
                for (String id : spawned(s.run("Bob move 0.5 65 0.5", "Bob /boss", "Bob move -20 65 -20", "tick 1"), "\\w+")) drops.append(hits(s, "Bob shoot " + id + " 100000", 5));
            }
            // Only the map is required here; the artifact and set pieces are needed later by
            // toHand, which fails if one is missing.
            has(drops.toString(), "\"ESN Treasure Map\" [Treasure signal near:");
            Player bob = Bukkit.getPlayerExact("Bob");
            // Empties Bob's inventory and removes every dropped item except set pieces and
            // artifacts, so the pickup gathers only those.
            bob.getInventory().clear();
            for (org.bukkit.entity.Entity e : bob.getWorld().getEntities())
                if (e instanceof org.bukkit.entity.Item i && !i.getItemStack().getItemMeta().getDisplayName().matches(".*(REALM Boss Set|Mythic Boss Artifact).*")) e.remove();
            // The ender chest is placed where toHand expects it.
            s.run("Bob pickup", "Bob place ENDER_CHEST -18 65 -18");
            toHand(s, "Mythic Boss Artifact");
            has(s.run("Bob use"), "[Bob actionbar] Artifact power awakened");
            // Amplifiers are zero-based, so 2 is Strength III and 1 is Resistance II.
            assertEquals(2, bob.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
            assertEquals(1, bob.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
            // A second use right away is refused while the artifact recharges.
            has(s.run("Bob use"), "[Bob actionbar] Artifact recharging");
            // Waits 201 ticks; the one-piece check below expects no Strength or Resistance, so the
            // artifact effects must have ended by then.
            s.run("tick 201");
            // Equips the pieces one at a time: 2 pieces add Speed, 3 add Resistance and 4 add
            // Strength, and each count is checked after 40 ticks.
            for (int worn = 1; worn <= 4; worn++) {
                toHand(s, "REALM Boss Set " + parts[worn - 1]);
                s.run("Bob equip", "tick 40");
                assertEquals(worn >= 2, bob.hasPotionEffect(PotionEffectType.SPEED), worn + " pieces");
                assertEquals(worn >= 3, bob.hasPotionEffect(PotionEffectType.RESISTANCE), worn + " pieces");
                assertEquals(worn >= 4, bob.hasPotionEffect(PotionEffectType.STRENGTH), worn + " pieces");
            }
        }
    }

    @Test void biomeScanSpawnsThemedBossesUnderItsCapsRemovesFarOnesAndDropsRelics() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol", "biome DESERT")) {
            // 2700 ticks of biome scans in the desert fill it to four desert-themed bosses.
            s.run("tick 300", "tick 1200", "tick 1200");
            String ents = s.run("entities");
            assertEquals(4, count(ents, "esnBiome_DESERT"), ents);
            has(ents, "ESN Sand Golem", "ESN Dune King", "ESN Scarab Lord", "ESN Sun Warden");
            // With Carol gone and Bob 600 blocks away, all four bosses are kept.
            s.run("quit Carol", "Bob move 600 65 0", "tick 1200");
            assertEquals(4, count(s.run("entities"), "esnBiomeBoss"));
            // At 2000 blocks away the old bosses are removed and one new boss spawns 12 blocks
            // from Bob on each horizontal axis.
            String out = s.run("Bob move 2000 65 0", "tick 1200");
            List<String> ids = spawned(out, "\\w+");
            has(out, "[spawn] " + ids.get(0) + " ", " 2012 65 12");
            assertEquals(1, count(s.run("entities"), "esnBiomeBoss"));
            // A swamp biome adds no biome boss, and the desert boss already spawned stays.
            s.run("biome SWAMP", "tick 1200");
            assertEquals(1, count(s.run("entities"), "esnBiomeBoss"));
            String kills = hits(s, "Bob hit " + ids.get(0) + " 100000", 5);
            // The relic drops as SAND named after the boss's biome.
            has(kills, "[death] " + ids.get(0), "SAND \"DESERT Boss Relic\"");
            s.run("biome DESERT");
            // Repeats spawn-and-kill cycles, up to 60 more, until a Realm Crate Key drop appears.
            for (int i = 0; i < 60 && !kills.contains("\"✦ Realm "); i++) kills += hits(s, "Bob hit " + spawned(s.run("tick 1200"), "\\w+").get(0) + " 100000", 5);
            has(kills, "\"✦ Realm ", " Crate Key ✦\"");
        }
    }

    @Test void cherryGrovesGetCherryBossesSnowyGrovesFrostOnesAndMangroveSwampsNone() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "biome CHERRY_GROVE", "tick 300")) {
            String cherry = s.run("entities");
            has(cherry, "esnBiome_CHERRY");
            lacks(cherry, "esnBiome_FROST");
            // Each biome change is tested 2000 blocks further on, away from the bosses already
            // spawned.
            s.run("biome GROVE", "Bob move 2000 65 0", "tick 1200");
            has(s.run("entities"), "esnBiome_FROST");
            s.run("biome MANGROVE_SWAMP", "Bob move 4000 65 0", "tick 1200");
            lacks(s.run("entities"), "esnBiomeBoss");
        }
    }

    @Test void fishingCountsForMasteryAndJobsAndPrestigeResetsSkillsAt5000() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /prestige"), "[Bob] You need 5,000 combined skill XP to prestige.");
            // 1000 catches count 1000 for fishing mastery but 5000 for the Fisher job and fishing
            // skill, 5 per catch, which reaches the 5000 prestige threshold.
            has(hits(s, "Bob fish", 1000), "[Bob] Rare fishing treasure!", "[drop] 1 HEART_OF_THE_SEA at");
            has(s.run("Bob /mastery"), "[Bob] Realm Mastery 0 | Fishing 1000");
            has(s.run("Bob /jobs"), "Fisher 5000");
            has(s.run("Bob /prestige"), "[Bob] Prestige increased!");
            // Prestige resets every skill to 0, and the prestige level is stored in the expansion
            // database.
            has(s.run("Bob /skills"), "Mining 0 | Combat 0 | Farming 0 | Fishing 0 | Woodcutting 0");
            has(s.run("Bob /stats"), "Prestige 1");
            assertEquals("1", sql(s, "esnsmp-expansion.db", "SELECT prestige FROM stats WHERE uuid='" + uuid("Bob") + "'"));
        }
    }

    @Test void jobsCountWorkButNotWhileAfkSalvageGivesXpReforgeCostsCoinsAndKothPaysNearPlayers() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol")) {
            // One of each job action: mine a block, place and chop a log, plant and harvest wheat,
            // and fish; a zombie kill is added after.
            String work = "Bob break 5 64 5|Bob place OAK_LOG 6 65 6|Bob break 6 65 6|Bob place WHEAT 7 65 7|Bob break 7 65 7|Bob fish";
            s.run(work.split("\\|"));
            s.run("Bob hit " + spawned(s.run("spawn ZOMBIE 3 65 3"), "ZOMBIE").get(0) + " 100000");
            // One zombie kill counts 2 for Hunter and one catch counts 5 for Fisher.
            has(s.run("Bob /jobs"), "Miner 1 | Hunter 2 | Farmer 1 | Fisher 5 | Lumberjack 1");
            has(s.run("Bob /afk"), "[Bob] AFK enabled");
            // The same work at a fresh block while AFK; the skill totals below still equal the
            // first batch, so nothing was counted.
            s.run(work.replace("5 64 5", "8 64 8").split("\\|"));
            s.run("Bob hit " + spawned(s.run("spawn ZOMBIE 3 65 3"), "ZOMBIE").get(0) + " 100000");
            has(s.run("Bob /skills"), "Mining 1 | Combat 2 | Farming 1 | Fishing 5 | Woodcutting 1");
            has(s.run("Bob /afk"), "[Bob] AFK disabled");
            Player bob = Bukkit.getPlayerExact("Bob");
            // Salvage pays 5 XP per item in the held stack, so a stack of 3 pays 15 XP and empties
            // the hand.
            int xp = bob.getTotalExperience(), held = bob.getInventory().getItemInMainHand().getAmount();
            has(s.run("Bob /salvage"), "[Bob] Salvaged for " + held * 5 + " XP.");
            assertEquals(xp + held * 5, bob.getTotalExperience());
            assertTrue(bob.getInventory().getItemInMainHand().getType().isAir());
            has(s.run("Bob /salvage"), "[Bob] Hold an item to salvage.");
            has(s.run("Bob /reforge"), "[Bob] Hold gear to reforge.");
            // Reforging costs 750 coins, which Bob does not have yet.
            has(s.run("Bob give DIAMOND_SWORD", "Bob /reforge"), "[Bob] You need 750 ESN Coins.");
            long before = coins(s, "Bob");
            // The first /koth call has no logged outcome; the broadcast shows the hill is set near
            // Carol, at 0, 0.
            has(s.run("Bob /koth", "Carol /koth"), "[broadcast] KOTH activated near Carol at 0, 0.");
            // After 1200 ticks Bob, 10 blocks from the hill, wins and Carol, 30 blocks away, does
            // not.
            String won = s.run("Bob move 10 65 0", "Carol move 30 65 0", "tick 1200");
            has(won, "[Bob] KOTH won: +1,000 Coins!");
            lacks(won, "[Carol] KOTH won");
            has(s.run("Bob /reforge"), "[Bob] Reforged with ");
            assertFalse(bob.getInventory().getItemInMainHand().getEnchantments().isEmpty());
            // Bob's balance ends 1000 in and 750 out, a net gain of 250.
            assertEquals(before + 1000 - 750, coins(s, "Bob"));
            assertEquals(0, coins(s, "Carol"));
        }
    }

    @Test void infoCommandsPartyDiagnosticsReportsAndNotesAnswer() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol", "perm Carol esnsmp.admin")) {
            has(s.run("Bob /codex", "Bob /pets", "Bob /treasure", "Bob /progression", "Bob /titles", "Bob /collections", "Bob /bestiary", "Bob /calendar", "Bob /blacksmith"),
                "[Bob] ESN Codex:", "[Bob] Boss pets are", "[Bob] Treasure maps", "[Bob] Progression: Biome Bosses", "[Bob] Titles: [OG]", "[Bob] Collection progress", "[Bob] ESN Calendar:", "[Bob] ESN Blacksmith:");
            // An invite adds Carol to the party at once.
            has(s.run("Bob /party invite Carol"), "[Carol] Joined Bob's party.", "[Bob] Player added to party.");
            has(s.run("Bob /party invite Zed"), "[Bob] Player not found.");
            has(s.run("Carol /party"), "[Carol] Party: active");
            has(s.run("Carol /party leave", "Carol /party"), "[Carol] Left party.", "[Carol] Party: none");
            // Without esnsmp.admin, /diagnostics prints nothing containing the word.
            lacks(s.run("Bob /diagnostics"), "diagnostics");
            s.run("biome SWAMP", "tick 41", "Bob /boss", "Bob /dungeon", "tick 1");
            // Four swamp bosses plus five mobs from the first dungeon wave give these counts.
            has(s.run("Carol /diagnostics"), "[Carol] ESN diagnostics: bosses=4 encounter mobs=5", "[Carol] World spawn: world 0, 65, 0", "[INFO] [ESN Diagnostics] Commands available=");
            // A report without a reason returns only the usage line.
            has(s.run("Bob /report Carol"), "[Bob] /report <player> <reason>");
            has(s.run("Bob /report Carol griefing my base"), "[Bob] Report submitted to ESN staff.");
            // Staff notes need esnsmp.staff, which Bob gets only on the next line.
            lacks(s.run("Bob /note Carol watch her"), "Staff note saved.");
            has(s.run("perm Bob esnsmp.staff", "Bob /note Carol watch her"), "[Bob] Staff note saved.");
            assertEquals("griefing my base", sql(s, "esnsmp-expansion.db", "SELECT reason FROM reports WHERE target='" + uuid("Carol") + "' AND reporter='" + uuid("Bob") + "'"));
            assertEquals("1", sql(s, "esnsmp-expansion.db", "SELECT count(*) FROM notes WHERE note='watch her' AND staff='" + uuid("Bob") + "'"));
        }
    }

    @Test void newPlayersAreWelcomedAndShieldedFromPvpWhileStatsCountKillsAndDeaths() throws Exception {
        try (TestServer s = TestServer.started()) {
            has(s.run("join Bob", "join Carol"), "[Bob] Welcome to ESN SMP!", "[Carol] Welcome to ESN SMP!");
            String hit = s.run("Bob hit Carol 100");
            // The hit is blocked while Carol is still new, and she does not die.
            has(hit, "[Bob] That new player has temporary PvP protection.");
            lacks(hit, "[Carol dies]");
            // After a restart neither player is greeted again, and the next hit kills Carol.
            lacks(s.run("restart", "join Bob", "join Carol"), "Welcome to ESN SMP!");
            has(s.run("Bob hit Carol 100"), "[Carol dies]");
            // Captures the current death count so the self-inflicted death can be checked as
            // exactly one more.
            Matcher d = Pattern.compile("Career: 1 kills \\| (\\d+) deaths").matcher(s.run("Bob /stats"));
            assertTrue(d.find());
            s.run("Bob hurt 100");
            has(s.run("Bob /stats"), "[Bob] Career: 1 kills | " + (Integer.parseInt(d.group(1)) + 1) + " deaths");
        }
    }

    @Test void swampBossesComeByCommandOrScanOnlyInSwamps() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol", "tick 41")) {
            // /boss is refused while the biome is not a swamp.
            has(s.run("Bob /boss"), "[Bob] Regional bosses only exist in swamps.");
            String out = s.run("biome SWAMP", "Bob /boss");
            assertEquals(4, spawned(out, "\\w+").size());
            // One /boss fills the four-boss cap, so another call spawns nothing.
            has(out, "claimed part of the swamp! Boss 4/4.");
            lacks(s.run("Bob /boss"), "[spawn]");
            // A player 600 blocks away gets four scan-spawned bosses of her own, placed at offsets
            // such as +6 and +14 from her position.
            out = s.run("Carol move 600 65 0", "tick 160");
            assertEquals(4, spawned(out, "\\w+").size(), out);
            has(out, " 606 65 6", " 614 65 14");
        }
    }

    @Test void worldBossSpawnsOnceAtSpawnWithPhasesPaysOnDeathAndEscapesAfterTenMinutes() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /boss world"), "[Bob] You need esnsmp.admin to spawn a world boss.");
            String out = s.run("console /boss world");
            String id = spawned(out, "\\w+").get(0);
            // The world boss spawns at the world spawn point, and every player gets the title.
            has(out, "[spawn] " + id + " ", " 0.5 65 0.5", "[Bob title] ⚠ WORLD BOSS AWAKENED ⚠", "[console] World boss spawned successfully");
            s.run("tick 41");
            // A second spawn is refused while one is active.
            has(s.run("console /boss world"), "[console] A world boss is already active at world 0, 65, 0.");
            s.run("Bob move 30 65 0");
            StringBuilder phases = new StringBuilder();
            // Shots of 250 with 10-tick pauses, at most 40 rounds, until the final phase has been
            // announced.
            for (int i = 0; i < 40 && phases.indexOf("FINAL PHASE") < 0; i++) phases.append(s.run("Bob shoot " + id + " 250", "tick 10"));
            has(phases.toString(), "WORLD BOSS PHASE II", "WORLD BOSS PHASE III", "WORLD BOSS FINAL PHASE");
            // Stages stop each huge shot from killing, so 39 shots reach stage 40 and the 40th
            // shot kills.
            String stages = hits(s, "Bob shoot " + id + " 1000000", 39);
            has(stages, "entered Stage 40/40");
            lacks(stages, "[death]");
            out = s.run("Bob shoot " + id + " 1000000");
            has(out, "[death] " + id, "killer=Bob", "Bob defeated the WORLD BOSS: +25,000 Coins", "\"Cosmic Core\"", "\"Celestial Crystal\"", "[drop] 20 TRIPWIRE_HOOK \"ESN Crate Key\"", "[Bob] Boss reward: +25,000 ESN Coins");
            String next = spawned(s.run("console /boss world"), "\\w+").get(0);
            // 12000 ticks is ten minutes at 20 ticks per second; warnings come at five and one
            // minute left, then the boss leaves the entity list.
            out = s.run("tick 12000");
            has(out, "WORLD BOSS: 5 minutes remain", "WORLD BOSS: 1 minute remains", "The World Boss escaped after 10 minutes.");
            assertEquals("", entity(s, next));
        }
    }

    @Test void dungeonAndRaidRunWavesThenABossThatPaysAndOneEncounterAtATime() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol", "tick 41")) {
            // One encounter per player, so /raid is refused during Bob's dungeon.
            has(s.run("Bob /dungeon"), "[Bob title] ✦ ESN DUNGEON ✦ | 3 waves incoming", "DUNGEON started by Bob — 3 waves.");
            has(s.run("Bob /raid"), "[Bob] You already have an encounter running.");
            String out = s.run("tick 560");
            // The dungeon spawns waves of 5, 8 and 11 zombies, 24 in all, and then a warden boss.
            assertEquals(5 + 8 + 11, spawned(out, "ZOMBIE").size());
            has(out, "[Bob title] Wave 3 | 3/3", "[Bob title] BOSS WAVE | Dungeon Warden");
            has(s.run("Bob hit " + named(s, "DUNGEON WARDEN") + " 1000"), "killer=Bob", "Bob cleared an ESN Dungeon!", "TRIPWIRE_HOOK \"ESN Crate Key\"");
            // Clearing the dungeon starts its cooldown.
            has(s.run("Bob /dungeon"), "[Bob] That event is on cooldown.");
            has(s.run("Carol /raid"), "RAID started by Carol — 5 waves.");
            out = s.run("tick 1040");
            // The raid's five waves grow by 4, from 8 to 24, for 80 zombies in all.
            assertEquals(8 + 12 + 16 + 20 + 24, spawned(out, "ZOMBIE").size());
            has(s.run("Carol hit " + named(s, "RAID OVERLORD") + " 1000"), "killer=Carol", "Carol cleared an ESN Raid!");
            long bob = coins(s, "Bob"), carol = coins(s, "Carol");
            // Carol, who cleared the raid, must end with at least 15000 coins and Bob with at
            // least 7500 but under 15000.
            assertTrue(bob >= 7500 && bob < 15000 && carol >= 15000, bob + " / " + carol);
            // After 7200 ticks the raid leaves no raiders behind.
            s.run("tick 7200");
            lacks(s.run("entities"), "ESN Raider");
            // An old raid's end timer leaves a newer encounter alone.
            s.run("quit Bob", "join Bob", "Bob /raid", "tick 2500", "quit Bob", "join Bob", "Bob /dungeon", "tick 4700");
            // The raid started here reaches 2500 + 4700 = 7200 ticks, the same span that cleared
            // raiders above, while the dungeon is only 4700 ticks old and must still be running.
            has(s.run("Bob /dungeon"), "[Bob] You already have an encounter running.");
            has(s.run("entities"), "DUNGEON WARDEN");
        }
    }
}
