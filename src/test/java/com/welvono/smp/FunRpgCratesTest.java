/*
 * Exercises the fun events, RPG progression and crate features end to end by sending scripted
 * command lines to a TestServer and checking the text it prints with has, lacks and find. Some
 * checks read live Bukkit state such as health, potion effects and world entities. The static
 * helpers turn printed output into entity ids or balances and repeat spawns or kills in bulk.
 * Random outcomes are handled by loops that repeat until the awaited event shows up, each with a
 * fixed cap. Every test starts its own server in try-with-resources, so no state carries from one
 * test to the next.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.count;
import static com.welvono.smp.TestServer.find;
import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static com.welvono.smp.TestServer.lost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.*;
import java.util.regex.*;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.welvono.smp.gameplay.EternalGear;

/** The jobs of Fun20Core, RPGOverhaul and the crate classes, run as players would. */
class FunRpgCratesTest {

    /** Ids of the living entities in an `entities` listing that carry the tag. */
    static List<String> tagged(String entities, String tag) {
        List<String> out = new ArrayList<>();
        // Matches listing lines shaped like #7 ZOMBIE "Name" [esnElite, other] and captures the
        // number. The tag must appear as a whole word inside the first bracket after the name. The
        // tag is placed into the pattern unescaped, so it is read as regex; the tags passed here
        // are plain words.
        Matcher m = Pattern.compile("#(\\d+) \\w+ \"[^\"]*\" \\[[^\\]]*\\b" + tag + "\\b").matcher(entities);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    static String titanKill(TestServer s, String holder, String killer) {
        // The summon output carries a spawn line for the RAVAGER, and its id is taken from there.
        // The holder must own a Nether Star or the summon is refused, as bossSummon shows. A
        // 100000 hit is far above the 1000/1000 health the titan is listed with. The kill output
        // is returned so callers can inspect its drops.
        String id = find(s.run(holder + " /bosssummon"), "\\[spawn\\] #(\\d+) RAVAGER");
        return s.run(killer + " hit #" + id + " 100000");
    }

    /**
     * Opens and closes the shop only to read the balance line. The result keeps its thousands
     * commas, so callers strip them before parsing.
     */
    static String balance(TestServer s, String who) { return find(s.run(who + " /shop", who + " close"), "Balance: ([0-9,]+) ESN Coins"); }

    static String killAll(TestServer s, String type, int n) {
        // All n spawns go out in one batch. The id of each spawn line is then turned into an Alice
        // hit, so Alice must have joined. The size check fails early if any spawn line is missing,
        // before the kills run as one batch whose combined output is returned.
        Matcher m = Pattern.compile("\\[spawn\\] #(\\d+) " + type).matcher(s.run(times(n, "spawn " + type + " 3 65 3")));
        List<String> hits = new ArrayList<>();
        while (m.find()) hits.add("Alice hit #" + m.group(1) + " 100000");
        assertEquals(n, hits.size());
        return s.run(hits.toArray(String[]::new));
    }

    static Player player(String name) { return Bukkit.getPlayer(name); }

    /**
     * Builds n copies of one command so a single varargs run sends it n times.
     */
    static String[] times(int n, String line) { String[] a = new String[n]; Arrays.fill(a, line); return a; }

    /** Spawns zombies until a new one carries TAG. */
    static String spawnTagged(TestServer s, String tag, Set<String> seen) {
        // Runs up to 40 rounds of 50 spawns and scans the full listing after each round. seen.add
        // is false for ids handed out before, so repeated calls that share one set always return a
        // fresh mob. Untagged zombies are left standing and accumulate.
        for (int round = 0; round < 40; round++) {
            s.run(times(50, "spawn ZOMBIE 3 65 3"));
            for (String id : tagged(s.run("entities"), tag)) if (seen.add(id)) return id;
        }
        throw new AssertionError("no " + tag + " in 2000 spawns");
    }

    @Test void funCommandsAndChaosEvents() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /chaos", "Alice /artifacts", "Alice /runes", "Alice /fishingevent"), "[Alice] Chaos: CALM",
                "Artifacts: rare", "Runes drop from elites", "Fishing Frenzy:");
            // Both mobs are killed, but the hunt counter reads 1, so only the zombie counts as a
            // hostile kill.
            s.run("spawn ZOMBIE 3 65 3", "spawn COW 4 65 4", "Alice hit #2 1000", "Alice hit #3 1000");
            has(s.run("Alice /community"), "Community Hunt: 1/5000 hostile kills");
            boolean rush = false, fortune = false;
            // Each pass advances one full day of 24000 ticks. The loop stops once both events have
            // been seen, or after 200 days.
            for (int i = 0; i < 200 && !(rush && fortune); i++) {
                String out = s.run("tick 24000");
                if (out.contains("ESN CHAOS: TREASURE RUSH")) { rush = true; has(out, "[broadcast] Supply Drop landed near"); }
                // The fishing check runs only on the first Fortune Hour. With 120 casts, an Elite
                // Rune is expected in that window.
                if (out.contains("ESN CHAOS: FORTUNE HOUR") && !fortune) {
                    fortune = true;
                    has(s.run("Alice /chaos"), "Chaos: FORTUNE HOUR active");
                    s.run(times(120, "Alice fish"));
                    has(s.run("inv Alice"), "PRISMARINE_CRYSTALS \"Elite Rune\"");
                }
            }
            assertTrue(rush && fortune, "both events rolled");
        }
    }

    @Test void supplyDrop() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            String out = s.run("Alice /supplydrop");
            // Captures the three coordinates where the crate key dropped. The next check requires
            // a boss material at exactly that spot, with the coordinates quoted so dots and minus
            // signs match literally.
            String at = find(out, "\"ESN Crate Key\" .* at (\\S+ \\S+ \\S+)");
            assertTrue(Pattern.compile("(Void Shard|Titan Fragment)\" .* at " + Pattern.quote(at)).matcher(out).find(), out);
            // Only x and z, at indexes 0 and 2, are bounded to within 81 blocks of the origin; y
            // is not checked.
            for (int i : new int[] {0, 2}) assertTrue(Math.abs(Double.parseDouble(at.split(" ")[i])) <= 81, at);
            has(out, "[broadcast] Supply Drop landed near X");
        }
    }

    @Test void merchantSellsRefundsAndRefuses() throws Exception {
        try (TestServer s = TestServer.started("join Admin op", "join Alice", "join Bob", "Alice /merchant")) {
            // Alice starts with no coins, so the first purchase is refused.
            has(s.run("Alice click 2"), "[Alice] Not enough Coins.");
            // Admin head slot 28 is Alice, the second player to join, and Manage button 29 adds
            // 10,000 coins. Three purchases then leave her with 1,000.
            s.run("Admin /admin", "Admin click 28", "Admin click 29", "Admin close", "Alice /merchant");
            has(s.run("Alice click 2", "Alice click 4", "Alice click 6"), "Merchant purchase complete.");
            String inv = s.run("inv Alice");
            has(inv, "\"ESN Crate Key\"", "\"Void Shard\" [Boss material]", "\"Celestial Crystal\"");
            lacks(inv, "Price:");
            assertEquals("1,000", balance(s, "Alice"));
            // Slot 29 first selects Bob's head, then adds his 10,000. 2304 stone fill all 36
            // storage slots with 64 each, so the purchase has nowhere to go and is refunded; the
            // balance stays at 10,000.
            s.run("Admin /admin", "Admin click 29", "Admin click 29", "Admin close", "Bob give STONE 2304", "Bob /merchant");
            has(s.run("Bob click 2"), "[Bob] Inventory full; refunded.");
            assertEquals("10,000", balance(s, "Bob"));
        }
    }

    @Test void endlessTrial() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /endless"), "ENDLESS TRIAL: 10 escalating waves");
            has(s.run("Alice /endless"), "[Alice] You already have a trial running.");
            has(s.run("tick 3000"), "[Alice] Trial wave 1/10", "[Alice] Trial wave 10/10");
            List<String> trial = tagged(s.run("entities"), "esnTrial");
            // Ten waves growing by 2 from 6 to 24 sum to (6+24)*10/2 = 150 mobs.
            assertEquals(150, trial.size()); // 6, 8, ... 24 a wave
            for (String id : trial) s.run("Alice hit #" + id + " 100000");
            // The balance and key count are taken before completion so the reward can be checked
            // as a change of +5,000 coins and +1 key.
            long before = Long.parseLong(balance(s, "Alice").replace(",", ""));
            int keys = ESN20ChampionshipTest.count(s, "Alice", "ESN Crate Key");
            has(s.run("tick 300"), "[Alice] Trial completed: 5,000 Coins + key!");
            assertEquals(keys + 1, ESN20ChampionshipTest.count(s, "Alice", "ESN Crate Key"));
            assertEquals(before + 5000, Long.parseLong(balance(s, "Alice").replace(",", "")));
            // Waves left standing earn nothing.
            has(s.run("Alice /endless"), "ENDLESS TRIAL");
            // No mobs are killed in this run, so the trial times out as failed and pays nothing.
            String out = s.run("tick 3300");
            has(out, "[Alice] Trial failed: clear every wave to complete it.");
            lacks(out, "Trial completed");
        }
    }

    @Test void elitesAndBossArtifact() throws Exception {
        try (TestServer s = TestServer.started("join Admin op", "join Alice")) {
            Set<String> seen = new HashSet<>();
            s.run("Alice hit #" + spawnTagged(s, "esnElite", seen) + " 100000");
            // The balance starts at 0, so 250 is the reward for a single elite kill.
            assertEquals("250", balance(s, "Alice"));
            // Kills up to 60 fresh elites until a rune reaches the inventory, picking up right
            // after any kill whose output names it.
            for (int i = 0; i < 60 && !s.run("inv Alice").contains("Elite Rune"); i++) {
                String out = s.run("Alice hit #" + spawnTagged(s, "esnElite", seen) + " 100000");
                if (out.contains("Elite Rune")) s.run("Alice pickup");
            }
            s.run("Alice pickup");
            has(s.run("inv Alice"), "\"Elite Rune\" [Dropped by Elite mobs");
            boolean artifact = false;
            for (int i = 0; i < 160 && !artifact; i++) {
                // Up to 160 world bosses are summoned, and each is killed with one huge hit. When
                // the artifact appears the loop ends before pickup, so the artifact is still on
                // the ground.
                s.run("Admin /boss world");
                String id = tagged(s.run("entities"), "esnWorldBoss").get(0);
                artifact = s.run("Alice hit #" + id + " 1000000000").contains("\"Mythic Boss Artifact\"");
                player("Alice").getInventory().clear(); // only this boss's drops are picked up below
                if (!artifact) s.run("Alice pickup");
            }
            assertTrue(artifact, "a world boss dropped the artifact");
            // Slot 8 is selected before pickup, and the artifact's slot is then read from the
            // hotbar listing (0-8). That keeps the effect check below tied to the explicit hold.
            s.run("Alice hold 8", "Alice pickup");
            int slot = Integer.parseInt(find(s.run("inv Alice"), "\\n  ([0-8]): 1 NETHER_STAR \"Mythic Boss Artifact\""));
            assertFalse(player("Alice").hasPotionEffect(PotionEffectType.STRENGTH));
            // The tick after selecting the artifact slot is what applies Strength; before that the
            // player has none.
            s.run("Alice hold " + slot, "tick");
            assertTrue(player("Alice").hasPotionEffect(PotionEffectType.STRENGTH));
        }
    }

    @Test void runeforgeAscendSetBonusAndEternalAbility() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "Alice give DIAMOND_SWORD")) {
            Set<String> seen = new HashSet<>();
            // Farms elites until the inventory shows 6 or more runes; the pattern accepts one
            // digit from 6 to 9 or any two-digit count. Three of them go into sockets, and the
            // rest are kept for ascension.
            for (int i = 0; i < 200 && !Pattern.compile("\\b([6-9]|\\d\\d) PRISMARINE_CRYSTALS").matcher(s.run("inv Alice")).find(); i++)
                s.run("Alice hit #" + spawnTagged(s, "esnElite", seen) + " 100000", "Alice pickup");
            String out = s.run("Alice /runeforge", "Alice /runeforge", "Alice /runeforge");
            has(out, "Rune socketed. 1/3", "Rune socketed. 3/3");
            has(s.run("Alice /runeforge"), "[Alice] That item already has 3 runes.");
            has(s.run("inv Alice"), "DIAMOND_SWORD [Rune Socket 1: Empowered | Rune Socket 2: Empowered | Rune Socket 3");
            has(s.run("Alice /ascend"), "[Alice] Hold Eternal equipment.");
            int runes = Integer.parseInt(find(s.run("inv Alice"), "(\\d+) PRISMARINE_CRYSTALS"));
            // A crate key counts as Eternal gear by origin but not as equipment. Both ascension
            // and the ability are refused while it is held.
            player("Alice").getInventory().setItemInMainHand(EternalGear.key());
            has(s.run("Alice /ascend"), "[Alice] Hold Eternal equipment.");
            lacks(s.run("Alice use"), "Eternal ability activated");
            player("Alice").getInventory().setItemInMainHand(EternalGear.sword());
            has(s.run("Alice /ascend"), "[Alice] Ascended to Eternal I!");
            // The refusal is asserted only when runes minus 2 falls below 3. With more spare
            // runes, the second ascend is sent but its result is not checked.
            if (runes - 2 < 3) has(s.run("Alice /ascend"), "[Alice] You need 3 Elite Runes.");
            has(s.run("inv Alice"), "\"Eternal Dominion\" [ETERNAL Rarity | ESN 2.0 endgame equipment | Ascension: Eternal I");
            String zombie = find(s.run("spawn ZOMBIE 2 65 2"), "#(\\d+) ZOMBIE");
            has(s.run("Alice use"), "[Alice actionbar] Eternal ability activated");
            // The ability's burst is exact: the fresh zombie loses 18 health.
            assertEquals(18, lost(s, "#" + zombie), 1e-9);
            lacks(s.run("Alice use"), "Eternal ability activated");
            has(s.run("Alice /setbonus"), "Eternal Set: 0/4");
            player("Alice").getInventory().setArmorContents(new ItemStack[] {EternalGear.boots(), EternalGear.legs(), EternalGear.chest(), EternalGear.helmet()});
            has(s.run("Alice /setbonus"), "Eternal Set: 4/4");
            s.run("Alice hurt 10");
            // A 10 damage hit against 20 health leaves 11.5, so 8.5 got through with the full
            // Eternal set worn.
            assertEquals(11.5, player("Alice").getHealth(), 1e-9);
            assertTrue(player("Alice").hasPotionEffect(PotionEffectType.SPEED) && player("Alice").hasPotionEffect(PotionEffectType.STRENGTH));
        }
    }

    @Test void skillTree() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /skilltree"), "[Alice opens] ESN Skill Tree", "\"Available Skill Points: 0\"", "10: 1 NETHERITE_SWORD \"COMBAT\" [Level: 0/25");
            has(s.run("Alice /skilltree spend combat"), "[Alice] No point available or skill is maxed.");
            has(s.run("Alice /skilltree spend cooking"), "[Alice] Unknown skill.");
            // Thirteen stars pay for thirteen titan kills. At 2 points per kill, as the profile
            // test shows, that is 26 points. One is spent on mining, leaving 25.
            s.run("Alice give NETHER_STAR 13");
            for (int i = 0; i < 13; i++) titanKill(s, "Alice", "Alice");
            s.run("Alice /skilltree");
            has(s.run("Alice click 11"), "[Alice] mining increased to 1/25.", "11: 1 DIAMOND_PICKAXE \"MINING\" [Level: 1/25", "\"Available Skill Points: 25\"");
            // The 25 combat spends use every remaining point and stop exactly at the 25/25 cap, so
            // the next spend is refused on both counts.
            has(s.run(times(25, "Alice /skilltree spend COMBAT")), "combat increased to 24/25.", "combat increased to 25/25.");
            has(s.run("Alice /skilltree spend combat"), "No point available or skill is maxed.");
            has(s.run("Alice /rpgprofile"), "Skill Points 0");
        }
    }

    @Test void farmingSkillGivesXpFromCrops() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            // Writes a farming level of 25 straight into the skills table of the RPG database, so
            // crop XP can be tested without leveling first. The 60 place-and-break cycles give
            // repeated chances for XP.
            TestServer.sql(s, "rpg-overhaul.db", "INSERT INTO skills VALUES('" + TestServer.uuid("Alice") + "','farming',25)");
            for (int i = 0; i < 60; i++) s.run("Alice place WHEAT 5 65 5", "Alice break 5 65 5");
            assertTrue(player("Alice").getTotalExperience() > 0);
        }
    }

    @Test void profileRotationCodexDiag() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "Alice give NETHER_STAR")) {
            has(s.run("Alice /bosscodex", "Alice /rotation", "Alice /rpgprofile"), "Defeat a boss to begin your codex.", "Current weekly focus: Titan Hunt", "Alice | Bosses 0 | Skill Points 0");
            String id = find(s.run("Alice /bosssummon"), "\\[spawn\\] #(\\d+) RAVAGER");
            // Summoning one titan counts as regional=1 with no world boss active.
            has(s.run("Alice /bossdiag"), "Boss diagnostics: world=0 regional=1 | Realm crates=100 | DB=true");
            s.run("Alice hit #" + id + " 100000");
            has(s.run("Alice /bosscodex", "Alice /rpgprofile"), "[Alice] SUMMONED TITAN — 1 kills", "Alice | Bosses 1 | Skill Points 2");
            // 1200 ticks are enough for the rotation to change. The announced focus is captured
            // and must match what /rotation reports.
            String focus = find(s.run("tick 1200"), "ESN ROTATION: (.+) is now active");
            has(s.run("Alice /rotation"), "Current weekly focus: " + focus);
        }
    }

    @Test void weeklyContract() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "Alice give NETHER_STAR 5")) {
            for (int i = 0; i < 5; i++) titanKill(s, "Alice", "Alice");
            for (String who : new String[] {"Alice", "Bob", "Carol"}) {
                s.run(who + " /dungeon");
                // Each player starts a dungeon. 2000 ticks let its boss spawn, and Alice kills the
                // first tagged one each time, so her contract counts all three clears.
                String boss = tagged(s.run("tick 2000", "entities"), "esnDungeonBoss").get(0);
                has(s.run("Alice hit #" + boss + " 1000000000"), "Alice cleared an ESN Dungeon!");
            }
            has(s.run("Alice /contracts2"), "Weekly Contract — Bosses 5/5 | Dungeons 3/3 | Treasures 0/2");
            int found = 0;
            // Counts treasure messages per batch of 100 casts. Split with limit -1 keeps trailing
            // pieces, so occurrences are pieces minus 1. It stops at two or after 30 batches.
            for (int i = 0; i < 30 && found < 2; i++) found += s.run(times(100, "Alice fish")).split("ancient fishing treasure!", -1).length - 1;
            assertTrue(found >= 2, found + " treasures");
            String before = balance(s, "Alice");
            has(s.run("Alice /contracts2"), "[Alice] Weekly contract completed: +10,000 Coins +1,000 Season XP.");
            // The contract pays exactly 10,000 coins, measured as the difference from the balance
            // read just before the claim.
            assertEquals(Long.parseLong(before.replace(",", "")) + 10_000, Long.parseLong(balance(s, "Alice").replace(",", "")));
            has(s.run("Alice /contracts2"), "Bosses 5/5 | Dungeons 3/3", "| CLAIMED");
        }
    }

    @Test void seasonPass() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /seasonpass"), "\"Season Tier 1/100\" [Season XP: 0", "9: 1 ELYTRA \"Tier 1 • ✦ ANGEL WINGS ✦\"", "CLICK TO CLAIM]", "LOCKED — Tier 5 required]");
            // Slot 53 pages forward to the page showing tier 19, and slot 45 goes back to the
            // first page.
            has(s.run("Alice click 53"), "\"Tier 19 • Season Reward 19\"", "45: 1 ARROW \"Previous Page\"");
            has(s.run("Alice click 45"), "9: 1 ELYTRA \"Tier 1");
            has(s.run("Alice click 9"), "[Alice] Claimed Season Tier 1!", "CLAIMED]");
            has(s.run("Alice click 9"), "[Alice] You already claimed Tier 1.");
            has(s.run("Alice click 13"), "[Alice] Reach Season Tier 5 first.");
            has(s.run("inv Alice"), "ELYTRA \"✦ ANGEL WINGS ✦\"");
            // One zombie kill, one ore break and one log break add up to 26 Season XP.
            s.run("Alice close", "Alice hit #" + find(s.run("spawn ZOMBIE 3 65 3"), "#(\\d+)") + " 1000");
            s.run("Alice place COAL_ORE 5 65 5", "Alice break 5 65 5", "Alice place OAK_LOG 6 65 6", "Alice break 6 65 6");
            has(s.run("Alice /seasonpass"), "Season XP: 26");
        }
    }

    @Test void ownerSeasonPass() throws Exception {
        try (TestServer s = TestServer.started("join Owner op", "join Bob")) {
            // The player named Owner gets the full pass automatically within 10 ticks of joining,
            // including the tier 100 key. Rejoining does not repeat it, and the balance stays at
            // 4,750,000.
            has(s.run("tick 10"), "[Owner] OWNER Season Pass unlocked: Tier 100 + all 100 unclaimed rewards delivered.", "\"✦ Realm 100 Crate Key ✦\"");
            assertEquals("4,750,000", balance(s, "Owner"));
            has(s.run("Owner /seasonpass"), "\"Season Tier 100/100\"", "CLAIMED]");
            lacks(s.run("quit Owner", "join Owner op", "tick 10"), "OWNER Season Pass");
            assertEquals("4,750,000", balance(s, "Owner"));
            // Recovery re-delivers the item rewards only, and the second check shows a non-owner
            // is refused.
            has(s.run("Owner /seasonpass recover"), "[Owner] Recovered all 100 Season Pass item rewards.", "\"Celestial Star\"");
            has(s.run("Bob /seasonpass recover"), "[Bob] Owner only.");
        }
    }

    @Test void gearUpgradeAndSeasonMagic() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /gearupgrade"), "[Alice] Hold equipment to evolve.");
            s.run("Alice give DIAMOND_SWORD");
            // Two upgrades bring a fresh sword to 2/10, and eight more reach the 10/10 cap. Only
            // at the cap does use trigger the ability.
            has(s.run("Alice /gearupgrade", "Alice /gearupgrade"), "[Alice] Gear evolved to 2/10.");
            lacks(s.run("Alice use"), "Evolution ability");
            has(s.run(times(8, "Alice /gearupgrade")), "Gear evolved to 10/10.");
            has(s.run("Alice /gearupgrade"), "[Alice] Maximum Evolution X.");
            has(s.run("inv Alice"), "DIAMOND_SWORD [Evolution: 10/10]");
            has(s.run("Alice use"), "[Alice actionbar] Evolution ability activated — 30s cooldown");
            // Amplifier 4 is Strength V, since amplifiers count from 0.
            assertEquals(4, player("Alice").getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
            lacks(s.run("Alice use"), "Evolution ability");
            // 8 boss kills are 6,000 Season XP: tier 25 gives the Inferno Scepter.
            s.run("Alice give NETHER_STAR 8", "Alice hold 1");
            for (int i = 0; i < 8; i++) titanKill(s, "Alice", "Alice");
            // The first page, then slot 53 for the next page, then slot 15 on that page claims the
            // tier 25 reward.
            s.run("Alice /seasonpass", "Alice click 53", "Alice click 15", "Alice close");
            int scepter = Integer.parseInt(find(s.run("inv Alice"), "\\n  ([0-8]): 1 BLAZE_ROD \"Inferno Scepter\""));
            s.run("Alice hold " + scepter, "Alice use");
            // Firing the scepter is checked through a live fireball entity in the world, not
            // through chat output.
            assertTrue(Bukkit.getWorld("world").getEntities().stream().anyMatch(e -> e.getType() == org.bukkit.entity.EntityType.FIREBALL));
            has(s.run("Alice use"), "[Alice actionbar] Season magic is recharging.");
        }
    }

    @Test void bossSummon() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            has(s.run("Alice /bosssummon"), "[Alice] Boss summoning requires a Nether Star.");
            has(s.run("Alice give NETHER_STAR", "Alice /bosssummon"), "[broadcast] Alice summoned a Titan at", "RAVAGER");
            has(s.run("entities"), "RAVAGER \"SUMMONED TITAN\" [", "esnBiomeBoss, esnBiome_SUMMONED] 1000/1000");
            lacks(s.run("inv Alice"), "NETHER_STAR");
        }
    }

    @Test void fishingAndBossParticipation() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "Bob give NETHER_STAR")) {
            s.run("Alice fish", "Alice fish", "Alice fish");
            has(s.run("Alice /rpgprofile"), "Fishing 3");
            String id = find(s.run("Bob /bosssummon"), "\\[spawn\\] #(\\d+) RAVAGER");
            // The titan has 1000 health, and Alice 200, Carol 10 and Bob 950 together exceed it.
            // Alice's and Bob's shares earn a participation message; Carol's 10 does not.
            String out = s.run("Alice hit #" + id + " 100", "Alice shoot #" + id + " 100", "Carol hit #" + id + " 10", "Bob hit #" + id + " 950");
            has(out, "[Alice] Boss participation:", "[Bob] Boss participation:");
            lacks(out, "[Carol] Boss participation");
        }
    }

    @Test void megaCrateKey() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob")) {
            has(s.run("Alice /megacratekey 1", "Alice /megacratekey 100"), "[Alice] Given Realm 001 Crate Key.", "[Alice] Given Realm 100 Crate Key.");
            has(s.run("inv Alice"), "\"✦ Realm 001 Crate Key ✦\"", "Realm Tier: 100 / 100");
            // Out-of-range numbers and non-numbers all get the same range message.
            for (String bad : new String[] {"0", "101", "ten"}) has(s.run("Alice /megacratekey " + bad), "[Alice] Realm must be 1-100.");
            has(s.run("Alice /megacratekey"), "[Alice] /megacratekey <1-100>");
            has(s.run("Bob /megacratekey 5"), "[Bob] You need esnsmp.admin.");
            has(s.run("console /megacratekey 5"), "Run this command as a player.");
            lacks(s.run("inv Bob"), "Crate Key");
        }
    }

    @Test void mobKeyDropsAndApex() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
            String monsters = killAll(s, "ZOMBIE", 250), animals = killAll(s, "COW", 600);
            has(monsters, "Realm Progression Key", "Ascendant Key", "[Starter crate key | Crate Key V]");
            has(animals, "Realm Progression Key", "Ascendant Key");
            int hostile = count(monsters, "\"Eternal Crate Key\""), passive = count(animals, "\"Eternal Crate Key\"");
            // The bounds are wide on purpose so random drops pass: about 24% to 56% of 250
            // zombies, and about 16% to 34% of 600 cows.
            assertTrue(hostile > 60 && hostile < 140 && passive > 95 && passive < 205, hostile + " of 250 zombies, " + passive + " of 600 cows");
            lacks(animals, "Starter crate key", "Tier 4 Ascendant");
            Set<String> seen = new HashSet<>();
            boolean high = false;
            for (int i = 0; i < 30 && !high; i++) {
                String apex = spawnTagged(s, "esnApex", seen);
                has(s.run("entities"), "#" + apex + " ZOMBIE \"APEX ZOMBIE\"");
                // Apex zombies are killed until one drops the high key, with at most 30 tries.
                high = s.run("Alice hit #" + apex + " 100000").contains("[Post-Omega crate key | Crate Key V]");
            }
            assertTrue(high, "an apex dropped a high key");
            s.run("join Bob", "Bob give NETHER_STAR 10");
            String bosses = "";
            // Bob summons and Alice kills, so these kill outputs must hold no crate keys at all.
            for (int i = 0; i < 10; i++) bosses += titanKill(s, "Bob", "Alice");
            lacks(bosses, "Ascendant Key", "crate key");
        }
    }

    @Test void realmItems() throws Exception {
        // Two page turns reach the Realm 100 crate, and slot 40 opens it with the key given at
        // startup.
        try (TestServer s = TestServer.started("join Alice op", "Alice /megacratekey 100", "Alice /crates", "Alice click 53", "Alice click 53")) {
            has(s.run("Alice click 40", "Alice close"), "You opened the Realm 100 Crate and won Realm 100");
            String zombie = find(s.run("spawn ZOMBIE 3 65 3"), "#(\\d+)");
            s.run("Alice hold 5", "Alice hit #" + zombie + " 5", "Alice hold 0", "Alice hit #" + zombie + " 5");
            // The same 5 damage is dealt once with slot 5 and once with the realm item in slot 0:
            // 5 + 5*(1 + 225/255) ≈ 14.41 lost.
            assertEquals(5 + 5 * (1 + 225 / 255.0), lost(s, "#" + zombie), 0.01); // Realm 100 deals x1.88
            List<String> breaks = new ArrayList<>();
            // Breaks a 30 by 25 area at y 63, 750 blocks in one batch, and then expects stone to
            // have been collected.
            for (int x = 0; x < 30; x++) for (int z = 0; z < 25; z++) breaks.add("Alice break " + (x + 10) + " 63 " + (z + 10));
            s.run(breaks.toArray(String[]::new));
            has(s.run("inv Alice"), " STONE\n");
            // The realm lore is captured so it can be compared after upgrading, switching slots
            // and rejoining.
            String realmLore = find(s.run("inv Alice"), "\"Realm 100 \\w+\" (\\[MEGA CRATE TIER 100 [^\\]]*\\])");
            has(s.run("Alice /gearupgrade", "inv Alice"), "Unbreaking: 225 | Evolution: 1/10]");
            s.run("Alice hold 3", "Alice hold 0");
            has(s.run("inv Alice"), realmLore);
            // After a second upgrade and a rejoin, the realm lore is still shown and no Evolution
            // line remains.
            s.run("Alice /gearupgrade", "quit Alice", "join Alice op");
            has(s.run("inv Alice"), realmLore);
            lacks(s.run("inv Alice"), "Evolution:");
        }
    }
}
