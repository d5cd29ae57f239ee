/*
 * Exercises the boss forge, relics, the 2.0 expansion features and the Server Championship by
 * scripting players on a test server and reading its output, inventories, database rows and live
 * Bukkit player state. The helpers parse command output: all and one pull regex groups, count sums
 * item stacks, and balance reads the shop header. Boss materials come only from participation
 * rewards, gathered by swampKills, worldKill and gather, so forge tests must earn every ingredient
 * through kills. Timed features move forward only through tick commands, and championship checks
 * follow its fixed teleport spots.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static com.welvono.smp.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The boss forge, the 2.0 expansion and the Server Championship, run as players would. */
class ESN20ChampionshipTest {
    /**
     * Returns group 1 of every match in order, or an empty list when none match.
     */
    static List<String> all(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out); List<String> l = new ArrayList<>();
        while (m.find()) l.add(m.group(1));
        return l;
    }

    /**
     * Takes the last match, so with repeated output the newest value wins, and fails with the full
     * output when there is none.
     */
    static String one(String out, String regex) { List<String> l = all(out, regex); assertFalse(l.isEmpty(), regex + " not in:\n" + out); return l.get(l.size() - 1); }

    /**
     * Sums the stack sizes of every slot holding an item with exactly this display name, so split
     * stacks count together.
     */
    static int count(TestServer s, String who, String item) { int n = 0; for (String a : all(s.run("inv " + who), "\\d+: (\\d+) \\w+ \"" + item + "\"")) n += Integer.parseInt(a); return n; }

    /**
     * Takes an id without "#" and returns that entity's whole listing line, whose text changes
     * when its health does.
     */
    static String entity(TestServer s, String id) { return one(s.run("entities"), "(#" + id + " .*)"); }

    /**
     * Reads the balance from the /shop header and drops thousands commas, so "8,500" becomes 8500.
     */
    static long balance(TestServer s, String who) { return Long.parseLong(one(s.run(who + " /shop"), "Balance: ([\\d,]+) ESN Coins").replace(",", "")); }

    /** who kills n swamp bosses before a tick gives them staged health, so who is the killer. */
    static String swampKills(TestServer s, String who, int n) {
        // Sets the biome to SWAMP first so that /boss spawns the swamp boss.
        StringBuilder out = new StringBuilder();
        s.run("biome SWAMP");
        while (n > 0) {
            // Takes only spawns followed by a "has claimed" broadcast, so other spawns from /boss
            // are not hit.
            List<String> ids = all(s.run(who + " /boss"), "\\[spawn\\] #(\\d+) .*\\n\\[broadcast\\] A .* has claimed");
            assertFalse(ids.isEmpty(), "no swamp boss spawned");
            // n counts down past zero on extra bosses, so any bosses beyond the n kills are left
            // alive and the outer loop ends.
            for (String id : ids) if (n-- > 0) out.append(s.run(who + " hit #" + id + " 1000"));
        }
        return out.toString();
    }

    /**
     * /boss world spawns its boss at 0.5 65 0.5; that spawn's id is hit for 1000.
     */
    static String worldKill(TestServer s, String who) { return s.run(who + " hit #" + one(s.run(who + " /boss world"), "\\[spawn\\] #(\\d+) \\w+ 0.5 65 0.5") + " 1000"); }

    /** Bob (esnsmp.admin, not op) earns boss materials from participation rewards alone; no drop is picked up. */
    static int gather(TestServer s, boolean world) {
        // The targets are the four recipes combined: 4+2 Void Shards, 2+6 Titan Fragments, 1+3
        // Celestial Crystals and 1+2 Cosmic Cores, that is 6, 8, 4 and 3.
        int kills = 0;
        // Each swamp kill must print the 2,000-coin participation reward; at most 300 kills are
        // tried.
        for (; kills < 300 && (count(s, "Bob", "Void Shard") < 6 || count(s, "Bob", "Titan Fragment") < 8); kills++) has(swampKills(s, "Bob", 1), "[Bob] Participation reward: 2,000 Coins + boss material!");
        // kills keeps counting from the swamp phase, so the world phase stops at 600 in total;
        // each kill pays 5,000.
        for (; world && kills < 600 && (count(s, "Bob", "Cosmic Core") < 3 || count(s, "Bob", "Celestial Crystal") < 4); kills++) has(worldKill(s, "Bob"), "[Bob] Participation reward: 5,000 Coins + boss material!");
        // The returned count is checked against the boss-kill totals in /bossdrops and /contracts.
        return kills;
    }

    // ---- ESN20Core -------------------------------------------------------------------------------

    @Test void forgeChecksEveryIngredientTakesThemAndGivesTheRelic() throws Exception {
        try (TestServer s = new TestServer().start()) {
            s.run("join Bob", "perm Bob esnsmp.admin");
            has(s.run("Bob /forge"), "[Bob] /forge voidheart 4 Void Shards + 2 Titan Fragments", "/forge cache 2 Void Shards + 1 Celestial Crystal");
            has(s.run("Bob /forge list"), "/forge celestial 3 Celestial Crystals + 1 Cosmic Core", "/forge worldbreaker 6 Titan Fragments + 2 Cosmic Cores");
            has(s.run("Bob /forge voidheart"), "[Bob] Missing 4x Void Shard.");
            has(s.run("Bob /forge bogus"), "[Bob] Unknown recipe. Use /forge list.");
            // Swamp kills alone give shards and fragments but no crystal, so the cache recipe must
            // be refused.
            int kills = gather(s, false);
            int shards = count(s, "Bob", "Void Shard");
            has(s.run("Bob /forge cache"), "[Bob] Missing 1x Celestial Crystal.");
            // A refused recipe must leave every ingredient in place.
            assertEquals(shards, count(s, "Bob", "Void Shard"), "a refused recipe took an ingredient");
            kills += gather(s, true);
            String[] mats = {"Void Shard", "Titan Fragment", "Celestial Crystal", "Cosmic Core"};
            // used holds the same totals gather aims for, so each count must drop by exactly that
            // amount after the four forges.
            int[] used = {6, 8, 4, 3}, before = new int[4];
            for (int i = 0; i < 4; i++) before[i] = count(s, "Bob", mats[i]);
            has(s.run("Bob /forge voidheart"), "[Bob] Forged Abyssal Chestplate!");
            has(s.run("Bob /forge celestial"), "[Bob] Forged Cosmic Blade!");
            has(s.run("Bob /forge worldbreaker"), "[Bob] Forged Dragon Blade!");
            has(s.run("Bob /forge cache"), "[Bob] Forged Abyss Crate Key!");
            for (int i = 0; i < 4; i++) assertEquals(before[i] - used[i], count(s, "Bob", mats[i]), mats[i]);
            has(s.run("inv Bob"), "1 NETHERITE_CHESTPLATE \"Abyssal Chestplate\" [Forged from boss materials | Forged Boss Relic]",
                    "\"Cosmic Blade\" [Forged from boss materials | Forged Boss Relic]", "\"Dragon Blade\" [Forged from boss materials | Forged Boss Relic]", "2 TRIAL_KEY \"Abyss Crate Key\"");
            // The boss-kill count equals every kill gather made, and all four forges count as
            // crafts.
            has(s.run("Bob /bossdrops"), "[Bob] Use /forge list for recipes. Boss kills: " + kills + " | Crafts: 4");
            // Contract progress goes past its goal, showing kills/5 and 4/3.
            has(s.run("Bob /contracts"), "Boss Hunter: " + kills + "/5 boss kills", "Relic Smith: 4/3 forged relics");
        }
    }

    @Test void aBossDeathRewardsEveryoneWithAtLeastFivePercentOfItsDamage() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "biome SWAMP")) {
            // With three players online, the first spawn line from /boss is the swamp boss.
            String id = all(s.run("Alice /boss"), "\\[spawn\\] #(\\d+) ").get(0);
            // The two ticks give the boss its staged health, so Bob's 50,000 and Carol's 5,000
            // land without killing it.
            s.run("tick 2", "Bob hit #" + id + " 50000", "Carol hit #" + id + " 5000");
            String out = "";
            // Alice hits for 100,000 up to 12 times, until the boss's death line shows.
            for (int i = 0; i < 12 && !out.contains("[death] #" + id + " "); i++) out += s.run("Alice hit #" + id + " 100000");
            has(out, "[death] #" + id + " ", "[Alice] Participation reward: 2,000 Coins + boss material!", "[Bob] Participation reward: 2,000 Coins + boss material!");
            // Carol's 5,000 falls under the 5% share and earns nothing, while Bob's share pays.
            lacks(out, "[Carol] Participation reward");
            // A participation reward gives exactly one material, a shard or a fragment.
            assertEquals(1, count(s, "Bob", "Void Shard") + count(s, "Bob", "Titan Fragment"));
            has(s.run("Bob /bossdrops"), "Boss kills: 1 | Crafts: 0");
            has(s.run("Bob /contracts"), "[Bob] Boss Hunter: 1/5 boss kills", "[Bob] Relic Smith: 0/3 forged relics");
            has(s.run("Bob /challenges"), "[Bob] ESN Challenges: Boss kills 1 | Relics forged 0");
            has(s.run("Bob /rewards"), "[Bob] Reward Road: 1 boss kills. Milestones: 5 / 15 / 30 / 50.");
            has(s.run("Carol /challenges"), "[Carol] ESN Challenges: Boss kills 0 | Relics forged 0");
            has(s.run("Carol /relics"), "[Carol] Relics are endgame items forged from boss drops. Use /forge list.");
        }
    }

    @Test void relicsGiveTheirPowersWhenUsedOrHeld() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "perm Bob esnsmp.admin")) {
            gather(s, true);
            s.run("Bob /forge voidheart", "Bob /forge celestial", "Bob /forge worldbreaker");
            String inv = s.run("inv Bob");
            Player bob = Bukkit.getPlayer("Bob");
            s.run("Bob hold " + one(inv, "\\s(\\d): 1 NETHERITE_CHESTPLATE \"Abyssal"), "tick 100");
            assertEquals(0, bob.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier(), "a held voidheart keeps Resistance I on");
            has(s.run("Bob use"), "[Bob actionbar] Relic power activated");
            // Using it raises Resistance to amplifier 1, that is level II.
            assertEquals(1, bob.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
            s.run("Bob hold " + one(inv, "\\s(\\d): 1 NETHERITE_SWORD \"Cosmic"), "Bob use");
            // The Cosmic Blade gives Speed III and Strength II, amplifiers 2 and 1.
            assertEquals(2, bob.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
            assertEquals(1, bob.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
            // Bob stands at 0.5 65 0.5; the zombie at 3,3 is within 5 blocks, the zombie at 20,3
            // is not, and the cow is close but not a monster.
            String sp = s.run("Bob move 0.5 65 0.5", "spawn ZOMBIE 3 65 3", "spawn ZOMBIE 20 65 3", "spawn COW 2 65 2");
            String near = one(sp, "#(\\d+) ZOMBIE 3 65"), far = one(sp, "#(\\d+) ZOMBIE 20 65"), cow = one(sp, "#(\\d+) COW");
            String[] before = {entity(s, near), entity(s, far), entity(s, cow)};
            s.run("Bob hold " + one(inv, "\\s(\\d): 1 NETHERITE_SWORD \"Dragon"), "Bob use");
            // The Dragon Blade blast changes only the near zombie's listing line; the far zombie
            // and the cow stay exactly as they were.
            assertNotEquals(before[0], entity(s, near), "the worldbreaker hurts a monster within 5 blocks");
            assertEquals(before[1], entity(s, far));
            assertEquals(before[2], entity(s, cow));
        }
    }

    // ---- ESN20Expansion --------------------------------------------------------------------------

    @Test void seasonXpAndAchievementsComeFromMiningKillsBossesDungeonsAndRaids() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            s.run("Alice break 5 64 5");
            // One mined block gives 1 season XP.
            has(s.run("Alice /season2"), "[Alice] ESN SEASON 2 XP 1 | Tier 1");
            s.run("Alice hit #" + one(s.run("spawn ZOMBIE 3 65 3"), "#(\\d+) ZOMBIE") + " 100000");
            // A zombie kill adds 3, from 1 to 4.
            has(s.run("Alice /season2"), "XP 4 | Tier 1");
            has(swampKills(s, "Alice", 1), "[Alice] Achievement unlocked: First Boss");
            // The first swamp boss adds 253, from 4 to 257, and unlocks First Boss.
            has(s.run("Alice /season2"), "XP 257 | Tier 1");
            s.run("biome PLAINS", "Alice /dungeon", "Bob /raid");
            // After 1100 ticks both runs reach their boss wave; each boss is found by its spawn
            // line followed by that player's BOSS WAVE title.
            String out = s.run("tick 1100");
            has(s.run("Alice hit #" + one(out, "\\[spawn\\] #(\\d+) WITHER_SKELETON .*\\n\\[Alice title\\] BOSS WAVE") + " 5000"), "[Alice] Achievement unlocked: Dungeon Delver");
            has(s.run("Bob hit #" + one(out, "\\[spawn\\] #(\\d+) RAVAGER .*\\n\\[Bob title\\] BOSS WAVE") + " 5000"), "[Bob] Achievement unlocked: Raid Breaker");
            // The dungeon boss moves Alice from 257 to 410 XP without counting as a boss kill,
            // which stays at 1.
            has(s.run("Alice /leaderboards2"), "[Alice] 2.0 Career: Season XP 410 | Bosses 1 | Dungeons 1 | Raids 0");
            has(s.run("Bob /season2"), "XP 303 | Tier 1");
            swampKills(s, "Bob", 1);
            // Bob's swamp kill adds 253 again, from 303 to 556, which crosses into tier 2.
            has(s.run("Bob /season2"), "XP 556 | Tier 2");
            long coins = balance(s, "Alice");
            // The menu shows each achievement's coins, exclusive key and claim state; slot 12 is
            // still locked.
            has(s.run("Alice /achievements2"), "10: 1 NETHER_STAR \"Titan's First Scar\" [Defeat your first ESN boss. | 2500 ESN Coins | Exclusive: ✦ Realm 010 Crate Key ✦ | CLICK TO CLAIM]", "Realm 030 Crate Key ✦ | LOCKED]");
            has(s.run("Alice click 10"), "[Alice] Achievement reward claimed: Titan's First Scar", "Realm 010 Crate Key ✦ | CLAIMED]");
            has(s.run("Alice click 10"), "[Alice] That achievement reward is already claimed.");
            has(s.run("Alice click 12"), "[Alice] That achievement is locked.");
            has(s.run("Alice click 11"), "[Alice] Achievement reward claimed: Depthwalker");
            // Titan's First Scar pays 2,500, so Depthwalker's 6,000 - 2,500 = 3,500 makes up the
            // rest.
            assertEquals(coins + 6000, balance(s, "Alice"));
            has(s.run("inv Alice"), "\"✦ Realm 010 Crate Key ✦\"", "\"✦ Realm 020 Crate Key ✦\"");
        }
    }

    @Test void milestonesPayEachReachedGoalOnceWithADragonKeyFromTheThird() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /milestones claim"), "[Bob] Next milestone requires 5 boss kills.");
            // Thirty swamp kills pass the 5, 15 and 30 goals, but each claim pays only the next
            // unclaimed one.
            swampKills(s, "Bob", 30);
            has(s.run("Bob /milestones"), "[Bob] Boss Reward Road: 30 kills | Next: 5 | /milestones claim");
            long coins = balance(s, "Bob");
            int keys = count(s, "Bob", "ESN Crate Key");
            has(s.run("Bob /milestones claim"), "[Bob] Milestone claimed: 5000 Coins + key!");
            has(s.run("Bob /milestones claim"), "[Bob] Milestone claimed: 10000 Coins + key!");
            lacks(s.run("inv Bob"), "Dragon Crate Key");
            has(s.run("Bob /milestones claim"), "[Bob] Milestone claimed: 15000 Coins + key!");
            has(s.run("Bob /milestones claim"), "[Bob] Next milestone requires 50 boss kills.");
            // The three claims pay 5,000 + 10,000 + 15,000 = 30,000.
            assertEquals(coins + 30000, balance(s, "Bob"));
            // The first two claims give ESN Crate Keys and the third gives a Dragon Crate Key
            // instead.
            assertEquals(keys + 2, count(s, "Bob", "ESN Crate Key"));
            assertEquals(1, count(s, "Bob", "Dragon Crate Key"));
        }
    }

    @Test void streakAndMilestoneKeysDropFromAFullInventory() throws Exception {
        // 2304 stone fills 36 slots of 64, the whole main inventory, so any key given must drop on
        // the ground.
        try (TestServer s = TestServer.started("join Bob", "Bob give STONE 2304", "quit Bob")) {
            // With streak 6 and the last join 30 hours earlier, the next join counts as day 7;
            // bosskills 5 makes the first milestone claimable.
            sql(s, "esn20-expansion.db", "UPDATE progress SET streak=6, bosskills=5, lastjoin=" + (System.currentTimeMillis() - 30 * 3600_000L));
            has(s.run("join Bob"), "[drop] 1 TRIPWIRE_HOOK \"ESN Crate Key\"", "[Bob] 7-day streak reward: 1,500 Coins + key!");
            has(s.run("Bob /milestones claim"), "[drop] 1 TRIPWIRE_HOOK \"ESN Crate Key\"", "[Bob] Milestone claimed: 5000 Coins + key!");
        }
    }

    @Test void bestiaryListsTheMostKilledMobTypesFirst() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            for (String t : new String[] {"SKELETON", "ZOMBIE", "ZOMBIE"}) s.run("Bob hit #" + one(s.run("spawn " + t + " 3 65 3"), "#(\\d+) " + t) + " 500");
            // Zombies, killed twice, are listed above skeletons, killed once, even though the
            // skeleton died first.
            has(s.run("Bob /bestiary2"), "[Bob] BESTIARY\n[Bob] ZOMBIE: 2\n[Bob] SKELETON: 1");
        }
    }

    @Test void titlesReachedByBossKillsShowInTheTabListAndTeamPrefix() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol")) {
            swampKills(s, "Bob", 5);
            // Five boss kills unlock Hunter but not Slayer, which needs 15.
            has(s.run("Bob /title Slayer"), "[Bob] Title locked — defeat 15 bosses.");
            has(s.run("Bob /title bogus"), "[Bob] Unknown title.");
            has(s.run("Bob /title hunter"), "[Bob] Hunter title equipped.");
            Player bob = Bukkit.getPlayer("Bob");
            // The title sits between the rank and the name in the tab list.
            assertEquals("[MEMBER] [Hunter] Bob", ChatColor.stripColor(bob.getPlayerListName()));
            // Other players see the same title through Bob's team prefix on their own scoreboard.
            assertEquals("[MEMBER] [Hunter] ", ChatColor.stripColor(Bukkit.getPlayer("Carol").getScoreboard().getEntryTeam("Bob").getPrefix()));
            has(s.run("Bob /title none"), "[Bob] Player title unequipped.");
            assertEquals("[MEMBER] Bob", ChatColor.stripColor(bob.getPlayerListName()));
            has(s.run("Bob /title"), "[Bob opens] ESN Player Titles", "10: 1 IRON_SWORD \"Hunter\" [Requirement: 5 boss kills | Click to equip]", "12: 1 DIAMOND_SWORD \"Slayer\" [Requirement: 15 boss kills | LOCKED]");
            has(s.run("Bob click 12"), "[Bob] That title is still locked.");
            has(s.run("Bob click 10"), "[Bob] Hunter title equipped.", "\"Hunter\" [Requirement: 5 boss kills | EQUIPPED]");
            // A staff permission changes the rank part within 160 ticks and keeps the title.
            s.run("perm Bob esnsmp.staff.helper", "tick 160");
            assertEquals("[HELPER] [Hunter] Bob", ChatColor.stripColor(bob.getPlayerListName()));
        }
    }

    @Test void partyInvitesAreAcceptedOnceAndLeft() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            has(s.run("Alice /party2"), "[Alice] /party2 invite <player> | accept | leave");
            has(s.run("Alice /party2 invite Zed"), "[Alice] Player not found.");
            // The invite finds Bob from "bob", ignoring case.
            has(s.run("Alice /party2 invite bob"), "[Bob] Alice invited you. /party2 accept");
            has(s.run("Bob /party2 accept"), "[Bob] Party joined.");
            // An invite can be accepted only once.
            has(s.run("Bob /party2 accept"), "[Bob] No invite.");
            has(s.run("Bob /party2 leave"), "[Bob] Left party.");
        }
    }

    @Test void theHourlyEventRollStartsAnEventWhoseBonusApplies() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /events2"), "[Bob] Current ESN Event: NONE — waiting for next rotation");
            // The hourly roll first fires on tick 72000, and not before.
            lacks(s.run("tick 71999"), "ESN EVENT:");
            String ev = "";
            // Rolls every 72000 ticks, up to 25 times, until an event whose bonus this test can
            // trigger comes up.
            for (int i = 0; i < 25 && !ev.equals("MINING FRENZY") && !ev.equals("BLOOD HUNT"); i++)
                ev = one(s.run(i == 0 ? "tick 1" : "tick 72000"), "\\[broadcast\\] ESN EVENT: ([A-Z ]+) — active for 15 minutes!");
            has(s.run("Bob /events2"), "[Bob] Current ESN Event: " + ev + " — 1", "m remaining");
            int xp = Integer.parseInt(one(s.run("Bob /season2"), "XP (\\d+) "));
            // During Mining Frenzy a mined block gives 5 XP, against the 1 seen earlier.
            if (ev.equals("MINING FRENZY")) { s.run("Bob break 9 64 9"); xp += 5; }
            else { s.run("Bob hit #" + one(s.run("spawn COW 9 65 9"), "#(\\d+) COW") + " 100"); xp += 9; }
            has(s.run("Bob /season2"), "XP " + xp + " ");
        }
    }

    @Test void guideAndClaimFlagsAnswer() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /guide"), "[Bob] 2.0 PATH: Claim land → choose jobs");
            has(s.run("Bob /claimflags"), "[Bob] Claim 2.0: explosion protection, trusted access and overlap protection are active. Use /claim.");
        }
    }

    @Test void quittingWithinFifteenSecondsOfAPvpHitKillsThePlayer() throws Exception {
        try (TestServer s = V18V19Test.veterans()) {
            // One PvP hit tags both players, so the victim and later the attacker die on quitting.
            s.run("Alice hit Bob 1");
            has(s.run("quit Bob"), "[Bob dies]", "[broadcast] Bob combat logged.");
            // A hit from a mob tags nobody, so Carol quits unharmed.
            s.run("#" + one(s.run("spawn ZOMBIE 3 65 3"), "#(\\d+) ZOMBIE") + " attack Carol 1");
            lacks(s.run("quit Carol"), "Carol dies", "combat logged");
            has(s.run("quit Alice"), "[Alice dies]", "[broadcast] Alice combat logged.");
        }
    }

    @Test void aRefusedPvpHitTagsNobody() throws Exception {
        try (TestServer s = TestServer.started("join Dave", "join Eve")) {
            // A hit refused by new-player protection tags neither Dave nor Eve.
            has(s.run("Dave hit Eve 1"), "[Dave] That new player has temporary PvP protection.");
            lacks(s.run("quit Eve", "quit Dave"), "dies]", "combat logged");
        }
    }

    // ---- ServerChampionship ----------------------------------------------------------------------

    @Test void championshipRunsMatchesUntilTheLastOneWinsAndKeepsTheTag() throws Exception {
        try (TestServer s = TestServer.started()) {
            s.run("join Alice op", "join Bob", "join Carol");
            // Waits up to 200 × 20 ticks until the output log reports the arena ready.
            for (int i = 0; i < 200 && !s.all().contains("arena ready"); i++) s.run("tick 20");
            // The arena floor at 400 66 0 is polished deepslate, with a torch on it.
            has(s.run("block 400 66 0", "block 400 67 0"), "400 66 0 POLISHED_DEEPSLATE", "400 67 0 TORCH");
            String out = s.run("Alice /championship start");
            // The first match puts its pair at x 375.5 and 425.5, while the waiting competitor
            // goes to the spectator spot at 330.5 75 -69.5.
            has(out, "[broadcast] 🏆 ESN SERVER CHAMPIONSHIP STARTED!", "[Alice teleports] world 375.5 67 0.5", "[Bob teleports] world 425.5 67 0.5",
                    "[Carol teleports] world 330.5 75 -69.5", "[broadcast] 🏆 Championship match: Alice vs Bob");
            // A waiting competitor who moves off the spectator spot is pulled back.
            has(s.run("Carol move 340 75 -60"), "[Carol teleports] world 330.5 75 -69.5");
            has(s.run("Alice /championship status"), "[Alice] Championship: ACTIVE | Remaining competitors: 3");
            s.run("Alice hurt 100");
            // Two ticks after the loser's death, the winner and the next competitor take the two
            // arena spots.
            has(s.run("tick 2"), "[Bob teleports] world 375.5 67 0.5", "[Carol teleports] world 425.5 67 0.5", "Championship match: Bob vs Carol");
            // A competitor in a match may move inside the arena.
            lacks(s.run("Carol move 420 67 0"), "Carol teleports");
            s.run("Carol hurt 100");
            // The last competitor left wins, gets the permanent tag and is sent to 0 65 0.
            has(s.run("tick 2"), "[broadcast] 🏆 Bob wins the ESN Server Championship!", "[Bob] 🏆 Permanent CHAMPION player tag unlocked!", "[Bob teleports] world 0 65 0");
            String uuid = Bukkit.getPlayer("Bob").getUniqueId().toString();
            // The champion's uuid must be written to player-titles.yml.
            assertTrue(Files.readString(s.data("player-titles.yml")).contains(uuid), "the champion is saved");
            s.run("tick 160");
            // The tab list shows the CHAMPION tag within 160 ticks.
            assertEquals("[MEMBER] [CHAMPION] Bob", ChatColor.stripColor(Bukkit.getPlayer("Bob").getPlayerListName()));
            s.run("restart", "join Bob", "join Carol", "tick 200");
            has(s.run("Bob /title"), "\"CHAMPION\" [Permanent Championship winner tag | UNLOCKED — automatically displayed]");
            has(s.run("Carol /title"), "\"CHAMPION\" [Permanent Championship winner tag | Win the Server Championship to unlock]");
            // The arena-ready message never reports a base at y 67 or 68, so a restart does not
            // build the arena again higher up.
            lacks(s.all(), "arena ready at 400, 67", "arena ready at 400, 68");
        }
    }

    @Test void aLoneEntrantWinsAtOnce() throws Exception {
        try (TestServer s = TestServer.started("join Alice op")) {
            String out = s.run("Alice /championship start");
            has(out, "[broadcast] 🏆 Alice wins the ESN Server Championship automatically as the only competitor!", "[Alice title] CHAMPION | Automatic victory!");
            // A single entrant wins outright, and no match is announced.
            lacks(out, "Championship match");
        }
    }

    @Test void forfeitStatusCancelStaffOnlyAndNoMobsInTheArena() throws Exception {
        try (TestServer s = TestServer.started()) {
            s.run("join Alice op", "join Bob", "join Carol", "join Dave", "join Eve");
            // Starting, and below cancelling, need staff rights, which the op Alice has.
            has(s.run("Bob /championship start"), "[Bob] Only ESN staff can control Championships.");
            has(s.run("Bob /championship forfeit"), "[Bob] You are not competing in an active Championship.");
            s.run("Alice /championship start");
            has(s.run("Bob /championship cancel"), "[Bob] Only ESN staff can control Championships.");
            String out = s.run("Bob /championship forfeit");
            has(out, "[Bob] You forfeited the ESN Server Championship.", "[broadcast] Bob forfeited the Championship.", "[Bob teleports] world 0 65 0", "Championship match: Alice vs Carol");
            // Eve quits without being in a match, so no new match starts and Alice is not moved.
            lacks(s.run("quit Eve", "tick 1"), "Championship match", "[Alice teleports]");
            has(s.run("Dave /championship forfeit"), "[broadcast] Dave forfeited the Championship.");
            // Of five entrants, Bob and Dave forfeited and Eve quit, leaving Alice and Carol.
            has(s.run("Alice /championship status"), "Remaining competitors: 2");
            // Mobs cannot spawn inside the arena area at 410 67 60, but they can at 490 65 0.
            lacks(s.run("spawn ZOMBIE 410 67 60"), "[spawn]");
            has(s.run("spawn ZOMBIE 490 65 0"), "[spawn]");
            has(s.run("Alice /championship cancel"), "[broadcast] The ESN Server Championship was cancelled.");
            has(s.run("Alice /championship status"), "Championship: inactive | Remaining competitors: 0");
            // After a cancel, a death in the arena declares no winner.
            lacks(s.run("Alice hurt 100", "tick 2"), "wins the ESN Server Championship");
        }
    }
}
