/*
 * Drives a scripted test server through text commands, playing players who use the adventure and
 * world-progression commands, and checks the printed output, the entity listing and the SQLite
 * tables behind them. Each test starts a fresh server with its setup commands inside
 * try-with-resources, so the server is closed even when an assertion fails. The helpers at the top
 * turn command output into entity ids, kill a hunt boss in one hit and walk a player through
 * biomes. Time moves only through "tick N" commands, so every timer, wave and event check depends
 * on exact tick counts. State must survive "restart", and several tests check this by rejoining.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.find;
import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static com.welvono.smp.TestServer.lost;
import static com.welvono.smp.TestServer.sql;
import static com.welvono.smp.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The jobs of ESNAdventureEngine and ESNWorldProgression, run as players would. */
class AdventureWorldProgressionTest {
    /**
     * Collects the ids of every "entities" line containing text, taking everything before the
     * first space, so "#12 ZOMBIE ..." yields "#12"; an empty list means no match, and callers use
     * the size as a count.
     */
    static List<String> ids(TestServer s, String text) {
        List<String> l = new ArrayList<>();
        for (String line : s.run("entities").split("\n")) if (line.contains(text)) l.add(line.substring(0, line.indexOf(' ')));
        return l;
    }

    /**
     * Returns the "#digits" that follows "[spawn] " in the output; the id keeps its "#", so it can
     * be passed straight to a "hit" command.
     */
    static String spawned(String out) { return find(out, "\\[spawn\\] (#\\d+)"); }

    /**
     * Spawns a hunt boss with /hunt and hits it for 1000, its full 1000/1000 health in the hunt
     * test, so it dies in one hit; the returned hit output carries the drop, reward and discovery
     * messages.
     */
    static String killHunt(TestServer s, String who) { return s.run(who + " hit " + spawned(s.run(who + " /hunt")) + " 1000"); }

    /**
     * For each biome, sets the server biome and then moves the player to an x derived from the
     * name, so each step is a real position change: "PLAINS" gives 10 + 6*3 + 'P'(80) = 108 and
     * "SWAMP" gives 10 + 15 + 83 = 108 too.
     */
    static void walk(TestServer s, String who, String... biomes) { for (String b : biomes) s.run("biome " + b, who + " move " + (10 + b.length() * 3 + b.charAt(0)) + " 65 0"); }

    /**
     * The default class is BERSERKER, an unknown name is refused, and a lowercase name is
     * accepted; the choice must survive a restart and rejoin, and it must sit in the profile
     * table.
     */
    @Test void classesAreListedEquippedAndKept() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /adventure"), "[Alice] ESN Adventure Engine | Event CALM | Class BERSERKER | Ultimate 0%");
            has(s.run("Alice /class"), "Classes: BERSERKER, ASSASSIN, PALADIN, MAGE, RANGER, NECROMANCER, TITAN | /class <name>");
            has(s.run("Alice /class wizard"), "[Alice] Unknown class.");
            has(s.run("Alice /class necromancer"), "[Alice] Class equipped: NECROMANCER");
            // After a restart the player has to rejoin before any command can answer for them.
            s.run("restart", "join Alice");
            has(s.run("Alice /adventure"), "Class NECROMANCER");
            assertEquals("NECROMANCER", sql(s, "adventure-engine.db", "SELECT class FROM profile"));
        }
    }

    @Test void hitsFillTheMeterAndAFullMeterFiresTheClassUltimate() throws Exception {
        // The ultimate meter fills from damage dealt: 1 damage shows 1%, and 1 + 297 = 298 damage
        // shows 100%.
        try (TestServer s = TestServer.started("join Alice", "Alice /class mage", "tick 40")) {
            String z = spawned(s.run("spawn zombie 3 65 3"));
            s.run("Alice hit " + z + " 1");
            has(s.run("Alice /adventure"), "Ultimate 1%");
            has(s.run("Alice /ultimate"), "[Alice] Ultimate meter is not full.");
            s.run("Alice hit " + z + " 297");
            // One zombie is spawned close and one far before the ultimate fires, so the mage blast
            // must hit the near zombie for 18 and leave the far one untouched.
            String near = spawned(s.run("spawn zombie 5 65 5")), far = spawned(s.run("spawn zombie 40 65 5"));
            has(s.run("Alice /adventure"), "Ultimate 100%");
            has(s.run("Alice /ultimate"), "[broadcast] Alice unleashed MAGE ULTIMATE!");
            assertEquals(18, lost(s, near));
            assertEquals(0, lost(s, far));
            // Firing empties the meter, so a second /ultimate straight away is refused.
            has(s.run("Alice /ultimate"), "Ultimate meter is not full.");
            // The meter refills under the new class; the necromancer ultimate summons four tagged
            // Soul Hounds, and the profile has now counted two ultimates.
            s.run("Alice /class necromancer", "Alice hit " + spawned(s.run("spawn zombie 3 65 3")) + " 300");
            has(s.run("Alice /ultimate"), "NECROMANCER ULTIMATE!");
            assertEquals(4, ids(s, "\"Soul Hound\" [esnSoulHound]").size());
            assertEquals("2", sql(s, "adventure-engine.db", "SELECT ultimates FROM profile"));
            // The hounds live exactly 6000 ticks: all four remain after 5999 ticks, and one more
            // tick removes them.
            s.run("tick 5999");
            assertEquals(4, ids(s, "Soul Hound").size());
            s.run("tick");
            assertEquals(0, ids(s, "Soul Hound").size());
        }
    }

    @Test void startupRemovesLeftoverHoundsAndStopRemovesBosses() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "Alice /class necromancer")) {
            // Fills the meter, summons hounds and spawns a hunt boss before restarting, so startup
            // must deal with both kinds of leftover entity.
            s.run("Alice hit " + spawned(s.run("spawn zombie 3 65 3")) + " 300", "Alice /ultimate", "Alice /hunt", "restart");
            // Right after the restart the hounds are still listed but the boss is already gone;
            // the hound cleanup takes effect only within the first 40 ticks.
            assertEquals(4, ids(s, "Soul Hound").size());
            assertEquals(0, ids(s, "esnAdventureBoss").size());
            s.run("tick 40");
            assertEquals(0, ids(s, "Soul Hound").size());
        }
    }

    @Test void riftSendsThreeWavesThenItsGuardianWhoseKillCounts() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /rift"), "[broadcast] A RIFT opened near Alice! Survive three waves.");
            // Wave one is in place 239 ticks after the rift opens; the next tick adds wave two (5
            // to 13 Riftborn), and 240 ticks later wave three brings the count to 24.
            String out = s.run("tick 239");
            assertEquals(5, ids(s, "Riftborn").size());
            out += s.run("tick");
            assertEquals(13, ids(s, "Riftborn").size());
            out += s.run("tick 240");
            assertEquals(24, ids(s, "Riftborn").size());
            // Every zombie or skeleton spawned at y 66 in the three waves must lie within 7 blocks
            // of 8.5 on both x and z.
            for (Matcher m = Pattern.compile(" (?:ZOMBIE|SKELETON) (\\S+) 66 (\\S+)").matcher(out); m.find(); )
                assertTrue(Math.abs(Double.parseDouble(m.group(1)) - 8.5) <= 7 && Math.abs(Double.parseDouble(m.group(2)) - 8.5) <= 7, m.group());
            // The guardian comes on the 280th tick after wave three, about 760 ticks after the
            // rift opened, as an Enderman at 8.5 65 8.5.
            lacks(s.run("tick 279"), "ENDERMAN");
            String g = spawned(find(s.run("tick"), "(\\[spawn\\] #\\d+ ENDERMAN 8.5 65 8.5)"));
            // The guardian carries the boss, modifier and rift tags at 1000 health, so one 1000
            // hit kills it and counts as both a boss trophy and a rift trophy.
            has(s.run("entities"), "\"RIFT GUARDIAN\" [", "esnAdventureBoss, esnMod_", "esnRiftBoss] 1000/1000");
            s.run("Alice hit " + g + " 1000");
            has(s.run("Alice /trophies"), "[Alice] boss: 1", "[Alice] rift: 1");
            has(s.run("Alice /adventureachievements"), "✓ Riftwalker");
            assertEquals("1", sql(s, "adventure-engine.db", "SELECT rifts FROM profile"));
        }
    }

    @Test void bossRushRunsFiveStagesPaysTheOwnerAndEndsOnQuit() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            // Only one rush per player may run at a time, so the second start is refused.
            has(s.run("Alice /bossrush"), "[broadcast] Alice started BOSS RUSH: five bosses, one at a time!");
            has(s.run("Alice /bossrush"), "[Alice] You already have an active Boss Rush.");
            // The coin query is filtered by Alice's uuid, so rewards paid to Bob for stage 2 are
            // not counted toward Alice's payout.
            String out = "", coins = "SELECT balance FROM coins WHERE uuid='" + uuid("Alice") + "'", before = "0";
            for (int stage = 1; stage <= 5; stage++) {
                // The balance is read just before the last stage, so the difference afterward
                // covers only the final kill and the rush payout.
                if (stage == 5) before = sql(s, "esn-data.db", coins);
                // Odd stages spawn a RAVAGER and even stages a WITHER_SKELETON, each named "RUSH
                // n", and exactly one may exist at a time.
                List<String> boss = ids(s, (stage % 2 == 1 ? "RAVAGER" : "WITHER_SKELETON") + " \"RUSH " + stage + "\"");
                assertEquals(1, boss.size(), "stage " + stage);
                // Stage 2 falls to Bob and stage 3 to no player, as in lava; the rush goes on.
                if (stage == 3) s.hurt(boss.get(0), 100000);
                else out = s.run((stage == 2 ? "Bob" : "Alice") + " hit " + boss.get(0) + " 1000");
                // A killed stage leaves no RUSH entity for 79 ticks, and the next stage appears on
                // the 80th tick; out keeps the stage-5 kill plus these ticks, which is where the
                // completion message lands.
                out += s.run("tick 79");
                assertEquals(0, ids(s, "RUSH").size());
                s.run("tick");
            }
            has(out, "[Alice] BOSS RUSH COMPLETE! +10,000 Coins.");
            // A missing coins row reads as null and is taken as 0; only a lower bound of 10,000 is
            // checked, so other payouts from the same kill do not fail the test.
            assertTrue(Integer.parseInt(sql(s, "esn-data.db", coins)) - Integer.parseInt(before == null ? "0" : before) >= 10000);
            has(s.run("Alice /adventureachievements"), "Boss Rush Champion");
            s.run("Alice /bossrush");
            // The owner quits after stage 1, and no stage 2 may appear even after the full 80
            // ticks.
            s.run("Alice hit " + ids(s, "RUSH 1").get(0) + " 1000", "quit Alice", "tick 80");
            assertEquals(0, ids(s, "RUSH").size());
            // Quitting during a fresh rush removes its current boss at once, and the next join may
            // start a new rush.
            s.run("join Alice", "Alice /bossrush", "quit Alice");
            assertEquals(0, ids(s, "RUSH").size());
            s.run("join Alice");
            has(s.run("Alice /bossrush"), "Alice started BOSS RUSH");
        }
    }

    @Test void huntCluesItsBossWhoseKillsShowInRecordsTrophiesAndAchievements() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            has(s.run("Alice /adventureachievements"), "[Alice] No adventure achievements yet.");
            String out = s.run("Alice /hunt");
            // The hunt boss's x and z are truncated to ints, must each fall in 80..180, and must
            // match the numbers printed in the clue.
            int dx = (int) Double.parseDouble(find(out, "RAVAGER (\\S+) 65 ")), dz = (int) Double.parseDouble(find(out, "RAVAGER \\S+ 65 (\\S+)"));
            assertTrue(dx >= 80 && dx <= 180 && dz >= 80 && dz <= 180, out);
            has(out, "[Alice] HUNT CLUE: the target is roughly " + dx + " blocks east/west and " + dz + " north/south.");
            has(s.run("entities"), "RAVAGER \"MYTHIC HUNT: ", "esnHunt] 1000/1000");
            s.run("Alice hit " + spawned(out) + " 1000");
            // Alice's first boss kill sets the boss_streak record to 1.
            has(s.run("Alice /records"), "[Alice] boss_streak: 1 — Alice");
            killHunt(s, "Bob");
            // A tie does not take the record, so Bob's first kill leaves Alice listed.
            has(s.run("Bob /leaderboard"), "[Bob] boss_streak: 1 — Alice");
            killHunt(s, "Bob");
            has(s.run("Alice /records"), "boss_streak: 2 — Bob");
            // Death resets Bob's streak, so his next kill counts 1 and the record stays at 2,
            // while the trophy room keeps all three boss kills.
            s.run("Bob hurt 100");
            killHunt(s, "Bob");
            has(s.run("Alice /records"), "boss_streak: 2 — Bob");
            has(s.run("Bob /trophies"), "[Bob] TROPHY ROOM", "[Bob] boss: 3");
        }
    }

    @Test void adventureGuildJoinKeepsCleanNames() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /guild"), "[Bob] No guild. /guild join <name>");
            // The "!" is stripped from the guild name; a name of only "!" characters leaves
            // nothing, is refused, and the old guild stays.
            has(s.run("Bob /guild join Iron!Wolves"), "[Bob] Guild set to IronWolves.");
            lacks(s.run("Bob /guild join !!!"), "Guild set");
            has(s.run("Bob /guild"), "[Bob] Guild IronWolves | XP 0");
        }
    }

    @Test void bountyCountsMonsterKillsPaysAndResetsOnDeath() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            // The bounty target is read from the board as a single digit n, the kill count needed
            // for 2,500 Coins and 15 reputation.
            int n = Integer.parseInt(find(s.run("Bob /bountyboard"), "hostile mobs 0/(\\d)\\. Reward: 2,500 Coins \\+15 reputation\\."));
            // Neither the hunt boss nor a cow advances the bounty, but a zombie does.
            killHunt(s, "Bob");
            s.run("Bob hit " + spawned(s.run("spawn cow 2 65 2")) + " 9999");
            has(s.run("Bob /bountyboard"), "hostile mobs 0/" + n + ".");
            has(s.run("Bob hit " + spawned(s.run("spawn zombie 2 65 2")) + " 9999"), "[Bob actionbar] Bounty 1/" + n);
            // Death resets bounty progress to 0.
            s.run("Bob hurt 100");
            has(s.run("Bob /bountyboard"), "hostile mobs 0/" + n + ".");
            String out = "";
            // After the reset, n - 1 zombie kills must not complete the bounty, and the nth one
            // must.
            for (int i = 1; i < n; i++) lacks(s.run("Bob hit " + spawned(s.run("spawn zombie 2 65 2")) + " 9999"), "Bounty complete");
            String before = sql(s, "esn-data.db", "SELECT balance FROM coins");
            String last = spawned(s.run("spawn zombie 2 65 2"));
            // The spawned zombie's own entities line is checked for the esnElite tag, because an
            // elite kill pays 250 extra.
            boolean elite = find(s.run("entities"), "(?m)^(" + last + " .*)$").contains("esnElite");
            out = s.run("Bob hit " + last + " 9999");
            has(out, "[Bob] Bounty complete! +2,500 Coins +15 reputation.");
            int paid = Integer.parseInt(sql(s, "esn-data.db", "SELECT balance FROM coins")) - (before == null ? 0 : Integer.parseInt(before));
            // The payout is the 2,500 bounty, plus 500 when the same kill also finishes the hunt
            // quest, plus 250 for an elite; for example an elite kill that also finishes the quest
            // pays 3,250.
            assertEquals((out.contains("Hunt quest complete: +500") ? 3000 : 2500) + (elite ? 250 : 0), paid);
            assertEquals("20", sql(s, "adventure-engine.db", "SELECT reputation FROM profile"));
            has(s.run("Bob /adventureachievements"), "Bounty Hunter");
            Set<Integer> targets = new TreeSet<>();
            // Each quit and join rolls a new target; across 200 rolls the values seen must be
            // exactly 3 through 8.
            for (int i = 0; i < 200; i++) targets.add(Integer.parseInt(find(s.run("quit Bob", "join Bob", "Bob /bountyboard"), "hostile mobs 0/(\\d+)")));
            assertEquals(Set.of(3, 4, 5, 6, 7, 8), targets);
        }
    }

    @Test void lethalHitsDuringARiftDownAndReviveOrDeathFollows() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            // With no rift active, a lethal hit kills outright.
            has(s.run("Bob hurt 100"), "[Bob dies]");
            s.run("Alice /rift", "tick");
            // With a rift running, a lethal hit leaves the player downed instead.
            has(s.run("Bob hurt 100"), "[Bob] DOWNED! A teammate has 10 seconds to use /revive near you.");
            s.run("Alice move 20 65 0");
            // Revive reaches only 8 blocks: Alice is refused from x 20 and succeeds from x 6.
            has(s.run("Alice /revive"), "[Alice] No downed teammate within 8 blocks.");
            s.run("Alice move 6 65 0");
            has(s.run("Alice /revive"), "[Alice] Teammate revived! +10 reputation.", "[Bob] Alice revived you!");
            lacks(s.run("tick 200"), "[Bob dies]");
            has(s.run("Bob hurt 100"), "DOWNED!");
            // An unrevived downed player dies exactly 200 ticks after going down, the 10 seconds
            // in the message.
            lacks(s.run("tick 199"), "[Bob dies]");
            has(s.run("tick"), "[Bob dies]");
            has(s.run("Bob hurt 100"), "DOWNED!");
            // A lethal hit on a player who is already downed kills at once.
            has(s.run("Bob hurt 100"), "[Bob dies]");
            has(s.run("Bob hurt 100"), "DOWNED!");
            lacks(s.run("Alice /revive", "tick 200"), "[Bob dies]");
            // Two revives at 10 reputation each leave Alice at 20.
            assertEquals("20", sql(s, "adventure-engine.db", "SELECT reputation FROM profile WHERE uuid='" + uuid("Alice") + "'"));
        }
    }

    @Test void mythicItemsUseAbilitiesOnASharedCooldownAndFuseUpward() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            // Captures the rarity, the first word of a generated drop's name, when the drop was
            // made for Alice and has an ability.
            Pattern drop = Pattern.compile("\\[drop\\] 1 \\w+ \"([A-Z]+) [A-Z ]+\" \\[Generated for Alice \\| Ability: ");
            Set<String> joined = new HashSet<>();
            String pair = null, who = "";
            // Kills hunt bosses until two drops of one rarity are picked up by the same player.
            // Each rarity gets its own joined player, named after the rarity; drops with no match,
            // and FORBIDDEN drops, go to a "Sink" player who changes every 20 kills. FORBIDDEN is
            // skipped because fusion needs a next rarity and FORBIDDEN is the last one in the
            // list.
            for (int kill = 0; pair == null && kill < 600; kill++) {
                Matcher m = drop.matcher(killHunt(s, "Alice"));
                String r = m.find() && !m.group(1).equals("FORBIDDEN") ? m.group(1) : null;
                who = r != null ? r : "Sink" + kill / 20;
                // A failed add on a rarity name means that player already holds one item of that
                // rarity, so this second pickup makes the pair; a repeated Sink name adds nothing,
                // because r is null.
                if (!joined.add(who)) pair = r;
                else s.run("join " + who);
                s.run(who + " pickup");
            }
            String inv = s.run("inv " + who);
            // Matches single-digit slots that hold items of the paired rarity, capturing the slot
            // and the ability name.
            Matcher m = Pattern.compile("  (\\d): 1 \\w+ \"" + pair + " [A-Z ]+\" \\[Generated for Alice \\| Ability: (\\w+)").matcher(inv);
            assertTrue(m.find(), inv);
            // The first match goes to the off hand and the second stays in the main hand, so the
            // use and the fusion below see both items.
            s.run(who + " hold " + m.group(1), who + " offhand");
            assertTrue(m.find(), inv);
            s.run(who + " hold " + m.group(1));
            String z = spawned(s.run("spawn zombie 2 65 0")), out = s.run(who + " use");
            // The main-hand ability sets the outcome: VOID_DASH teleports to 0.5 65 8.5,
            // CHAIN_LIGHTNING deals 12 to the zombie, SOUL_STEAL 10, and any other ability 16.
            switch (m.group(2)) {
                case "VOID_DASH" -> has(out, "[" + who + " teleports] world 0.5 65 8.5");
                case "CHAIN_LIGHTNING" -> assertEquals(12, lost(s, z));
                case "SOUL_STEAL" -> assertEquals(10, lost(s, z));
                default -> assertEquals(16, lost(s, z));
            }
            // Swapping hands and using the other item hits the cooldown that the first use
            // started.
            has(s.run(who + " offhand", who + " use"), "[" + who + " actionbar] Ability cooling down");
            List<String> rs = List.of("RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE", "FORBIDDEN");
            // The fused result is one step up the list, so a RARE pair fuses to EPIC.
            String next = rs.get(rs.indexOf(pair) + 1);
            has(s.run(who + " /artifactfusion"), "Fusion succeeded: " + next + ".");
            inv = s.run("inv " + who);
            has(inv, "\"" + next + " FUSED ");
            // Fusion uses up both hands, so slot 40, the off-hand slot of a Bukkit player
            // inventory, must be empty.
            lacks(inv, "40: ");
            has(s.run(who + " /artifactfusion"), "Hold generated artifacts in both hands.");
        }
    }

    @Test void worldEventRollStartsAnEventWithItsEffects() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            // The first world event is announced on tick 2400, and not before.
            lacks(s.run("tick 2399"), "ESN WORLD EVENT");
            String out = s.run("tick");
            // Spaces in the announced name become underscores to match the "Event X" field of
            // /adventure.
            String ev = find(out, "ESN WORLD EVENT: ([A-Z ]+) is active for 15 minutes!").replace(' ', '_');
            has(s.run("Alice /adventure"), "Event " + ev + " |");
            switch (ev) {
                case "VOID_INVASION" -> assertEquals(10, ids(s, "esnVoidInvasion").size());
                // A split with limit -1 gives one more piece than there are matches, so "> 3"
                // means at least three crate keys, or three shards in the meteor case below.
                case "TREASURE_RUSH" -> assertTrue(out.split("TRIPWIRE_HOOK \"ESN Crate Key\"", -1).length > 3, out);
                case "METEOR_SHOWER" -> assertTrue(out.split(" AMETHYST_SHARD at ", -1).length > 3, out);
                // Hits the biome boss for 3000 up to 20 times until a death line appears, then
                // expects the doubled-reward bonus in that final output.
                case "DOUBLE_BOSS_REWARDS" -> { String b = ids(s, "esnBiomeBoss").get(0), k = ""; for (int i = 0; i < 20 && !k.contains("[death]"); i++) k = s.run("Alice hit " + b + " 3000"); has(k, "Double Boss Rewards event bonus: +5,000 Coins"); }
                // During a blood moon one zombie kill must show XP 10 on /level.
                case "BLOOD_MOON" -> { s.run("Alice hit " + spawned(s.run("spawn zombie 3 65 3")) + " 9999"); has(s.run("Alice /level"), "XP: 10"); }
                default -> { }
            }
            // The next announcement comes exactly 24000 ticks after the previous one.
            lacks(s.run("tick 23999"), "ESN WORLD EVENT");
            has(s.run("tick"), "ESN WORLD EVENT: ");
        }
    }

    @Test void realmMenuPagesAndClaimsOnlyUnlockedRewardsOnce() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            String out = s.run("Bob /realm");
            // Page one shows the current realm in slot 4, realms 1 to 18 in slots 9 to 26 with
            // their claim state, and a next arrow in slot 53.
            has(out, "[Bob opens] Realm Rewards", "4: 1 NETHER_STAR \"Realm 1/100\"", "9: 1 NETHERITE_SWORD \"✦ Realm 1 Realmblade ✦\"", "Realm 1. | CLICK TO CLAIM]",
                "26: 1 HEART_OF_THE_SEA \"✦ Realm 18 Realm Heart ✦\"", "Realm 2. | LOCKED]", "53: 1 ARROW \"Next Page\"");
            // Page one has no previous arrow in slot 45.
            lacks(out, "  45: ");
            has(s.run("Bob click 10"), "[Bob] Realm 2 is still locked.");
            has(s.run("Bob click 9"), "[Bob] Claimed Realm 1 exclusive: ✦ Realm 1 Realmblade ✦", "Realm 1. | CLAIMED]");
            has(s.run("Bob click 9"), "[Bob] Realm 1 exclusive already claimed.");
            // Splitting on the sword name gives 2 pieces, so the repeated claim gave no second
            // copy.
            assertEquals(2, s.run("inv Bob").split("NETHERITE_SWORD \"✦ Realm 1 Realmblade ✦\"", -1).length);
            // Each page holds 18 realms starting at slot 9, so page two starts with realm 19.
            has(s.run("Bob click 53"), "9: 1 NETHER_STAR \"✦ Realm 19 Realm Star ✦\"", "45: 1 ARROW \"Previous Page\"");
            // Four more next clicks reach page six, which starts at 18*5 + 1 = 91, ends at 100 in
            // slot 18, and has no next arrow.
            out = s.run("Bob click 53", "Bob click 53", "Bob click 53", "Bob click 53");
            out = out.substring(out.lastIndexOf("[Bob opens]"));
            has(out, "9: 1 TRIDENT \"✦ Realm 91 Realm Trident ✦\"", "18: 1 ECHO_SHARD \"✦ Realm 100 Realm Echo ✦\"");
            lacks(out, "  19: ", "  53: ");
            has(s.run("Bob click 9"), "Realm 91 is still locked.");
            // Going back one page lands on page five, which starts at realm 73.
            has(s.run("Bob click 45"), "9: 1 SHIELD \"✦ Realm 73 Realmguard ✦\"");
            // Slot 49 closes the menu.
            has(s.run("Bob click 49", "view Bob"), "[Bob view] none");
        }
    }

    @Test void realmAdvanceNeedsLevelAndDiscoveriesAndEveryTenthATrial() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /realm advance"), "[Bob] Realm 2 requires ESN Level 2 and 1 discoveries.");
            // Level alone is not enough; realm 2 also needs one discovery, which the PLAINS walk
            // below provides.
            sql(s, "esnsmp-v18.db", "UPDATE progression SET xp=8100, level=10");
            has(s.run("Bob /realm advance"), "Realm 2 requires ESN Level 2 and 1 discoveries.");
            walk(s, "Bob", "PLAINS");
            has(s.run("Bob /realm advance"), "[Bob] ✦ REALM 2 UNLOCKED ✦", "\"Realm 2/100\"");
            // Realm 9 is written straight into the table, and four more biomes bring the
            // discoveries to five, so the next advance reaches realm 10.
            sql(s, "world-progression.db", "UPDATE player SET realm=9");
            walk(s, "Bob", "DESERT", "JUNGLE", "TAIGA", "SWAMP");
            // The advance opens the realm menu, so the menu left open by the previous advance is
            // closed first.
            String out = s.run("Bob close", "Bob /realm advance");
            // Every tenth realm is a trial: the player is moved to the cave at 260.5 36 260.5 and
            // must defeat 15 zombies, with no unlock message.
            has(out, "[Bob teleports] world 260.5 36 260.5", "✦ REALM 10 ASCENSION TRIAL ✦ Defeat 15 zombies.");
            lacks(out, "UNLOCKED");
            // The cave wall at x 269 is deepslate bricks, while the centre is air.
            has(s.run("block 269 36 260", "block 260 36 260"), "269 36 260 DEEPSLATE_BRICKS", "260 36 260 AIR");
            List<String> zombies = ids(s, "esn_realm_trial");
            assertEquals(15, zombies.size());
            // Spawning inside the trial area is blocked, but a zombie at 290 still spawns; killing
            // it later must not count toward the trial.
            lacks(s.run("spawn zombie 262 36 262"), "[spawn]");
            String outside = spawned(s.run("spawn zombie 290 36 290"));
            // Quitting ends the trial, removes its zombies and returns Bob to where he stood
            // before it, x 108 from the SWAMP walk.
            has(s.run("quit Bob"), "[Bob teleports] world 108 65 0");
            assertEquals(0, ids(s, "esn_realm_trial").size());
            // After rejoining there is no pull back to the cave, so a fresh advance must restart
            // the trial.
            lacks(s.run("join Bob", "Bob move 5 65 5"), "teleports");
            has(s.run("Bob /realm advance"), "Defeat 15 zombies.");
            zombies = ids(s, "esn_realm_trial");
            assertEquals(15, zombies.size());
            has(s.run("Bob /realm advance"), "[Bob] Finish your current Realm trial first.");
            // Walking toward the cave edge at x 275 pulls the player back to the centre.
            has(s.run("Bob move 275 36 260"), "[Bob teleports] world 260.5 36 260.5");
            s.run("Bob hit " + outside + " 9999");
            for (int i = 0; i < 14; i++) s.run("Bob hit " + zombies.get(i) + " 9999");
            has(s.run("Bob /realm advance"), "Finish your current Realm trial first.");
            // The 15th trial kill completes the trial and returns Bob to 5 65 5, where he stood
            // before this second attempt; the unlock then needs one more advance.
            has(s.run("Bob hit " + zombies.get(14) + " 9999"), "[Bob actionbar] Realm Trial: 15/15 zombies", "[Bob teleports] world 5 65 5", "[Bob] ✦ Realm 10 Ascension Trial complete!");
            has(s.run("Bob /realm advance"), "✦ REALM 10 UNLOCKED ✦");
            // Realm 11 asks for level 11 against Bob's 10, and five discoveries.
            has(s.run("Bob close", "Bob /realm advance"), "Realm 11 requires ESN Level 11 and 5 discoveries.");
        }
    }

    @Test void realmFiftyTrialZombiesAllStandInsideTheCave() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "Bob /realm", "Bob close")) {
            // Level 50, realm 49 and 25 inserted discoveries make the next advance realm 50.
            sql(s, "esnsmp-v18.db", "UPDATE progression SET xp=250000, level=50");
            sql(s, "world-progression.db", "UPDATE player SET realm=49");
            for (int i = 0; i < 25; i++) sql(s, "world-progression.db", "INSERT INTO discoveries VALUES('" + uuid("Bob") + "','x" + i + "')");
            String out = s.run("Bob /realm advance");
            has(out, "✦ REALM 50 ASCENSION TRIAL ✦ Defeat 35 zombies.");
            Matcher m = Pattern.compile("\\[spawn\\] #\\d+ ZOMBIE ([\\d.]+) 36 ([\\d.]+)").matcher(out);
            int n = 0;
            // Counts every zombie spawn line at y 36 and checks that each lies within 8 blocks of
            // the cave centre 260.5 on x and z; exactly 35 must appear.
            for (; m.find(); n++) assertTrue(Math.abs(Double.parseDouble(m.group(1)) - 260.5) <= 8 && Math.abs(Double.parseDouble(m.group(2)) - 260.5) <= 8, m.group());
            assertEquals(35, n);
        }
    }

    @Test void biomesAndBossKillsAddDiscoveriesOnce() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /discoveries"), "[Bob] Journal discoveries: 0");
            // The first move in a biome records it as a discovery.
            has(s.run("Bob move 3 65 0"), "[Bob] ✦ Journal Discovery: Biome — PLAINS");
            // Moves within the same biome record nothing, and neither does a move that changes
            // only y, even after the biome changed; the next x change records DESERT.
            lacks(s.run("Bob move 4 65 0", "biome desert", "Bob move 4 70 0"), "Journal Discovery");
            has(s.run("Bob move 5 65 0"), "Journal Discovery: Biome — DESERT");
            lacks(s.run("Bob hit " + spawned(s.run("spawn zombie 2 65 2")) + " 9999"), "Journal Discovery");
            // Only the first kill of a boss type adds a discovery, and ordinary mobs add none,
            // giving a total of three.
            has(killHunt(s, "Bob"), "[Bob] ✦ Journal Discovery: Boss — RAVAGER");
            lacks(killHunt(s, "Bob"), "Journal Discovery");
            has(s.run("Bob /discoveries"), "Journal discoveries: 3");
        }
    }

    @Test void storyStagesAwardTheirRealmKeys() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /story"), "[Bob] NPC STORY: The First Footsteps", "[Bob] Discover 3 biomes.");
            // Viewing a stage whose condition is unmet completes nothing.
            lacks(s.run("Bob /story"), "Story stage complete");
            walk(s, "Bob", "PLAINS", "DESERT", "FOREST");
            // Discovering the third biome completes stage one, and the completion is reported by
            // /quests.
            has(s.run("Bob /quests"), "Story stage complete! A Realm crate key was awarded.");
            has(s.run("Bob /story"), "NPC STORY: Whispers Beyond Spawn", "Reach Realm 5.");
            sql(s, "world-progression.db", "UPDATE player SET realm=5");
            has(s.run("Bob /story"), "Story stage complete!");
            has(s.run("Bob /story"), "Hunter's Oath");
            killHunt(s, "Bob");
            has(s.run("Bob /story"), "Story stage complete!");
            for (int i = 0; i < 11; i++) sql(s, "world-progression.db", "INSERT INTO discoveries VALUES('" + uuid("Bob") + "','x" + i + "')");
            // A stage whose condition is already met is shown and completed in the same /story
            // call.
            has(s.run("Bob /story"), "The Broken Seal", "Story stage complete!");
            // The final stage, Realmwalker, has no completing condition.
            String last = s.run("Bob /story", "Bob /story");
            has(last, "NPC STORY: Realmwalker", "Continue mastering the Realms.");
            lacks(last, "Story stage complete");
            // The four completed stages each award one key: realms 020, 040, 060 and 080.
            has(s.run("inv Bob"), "\"✦ Realm 020 Crate Key ✦\"", "\"✦ Realm 040 Crate Key ✦\"", "\"✦ Realm 060 Crate Key ✦\"", "\"✦ Realm 080 Crate Key ✦\"");
        }
    }

    @Test void guildHqIsFoundedOnceAndDiscoveriesLevelItAndTitleMenuOpens() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Carol")) {
            has(s.run("Alice /guildhq"), "[Alice] /guildhq create <name>");
            has(s.run("Alice /guildhq create Star Forge"), "[Alice] Guild HQ founded: Star Forge");
            has(s.run("Alice /guildhq"), "[Alice] Guild HQ Star Forge | Level 1 | XP 0 | Bank 0");
            // A member of a guild cannot found another one.
            has(s.run("Alice /guildhq create Other"), "[Alice] You already belong to a guild.");
            // A second HQ under a taken name is refused, and Carol stays without a guild.
            has(s.run("Carol /guildhq create Star Forge"), "[Carol] Progression system unavailable.");
            has(s.run("Carol /guildhq"), "[Carol] /guildhq create <name>");
            sql(s, "world-progression.db", "UPDATE guilds SET xp=90");
            walk(s, "Alice", "PLAINS");
            // A new biome discovery adds 5 guild XP: 90 becomes 95.
            has(s.run("Alice /guildhq"), "Level 1 | XP 95");
            walk(s, "Alice", "PLAINS", "DESERT");
            // PLAINS, already discovered, adds nothing and DESERT adds 5, reaching 100 XP, which
            // gives level 2.
            has(s.run("Alice /guildhq"), "Level 2 | XP 100");
            has(s.run("Alice /titlemenu"), "[Alice opens] ESN Player Titles");
        }
    }
}
