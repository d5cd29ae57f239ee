/*
 * Runs end-to-end scenarios against the plug-in, each on a fresh TestServer driven by console
 * lines: players run commands, click, hit and break blocks, and the tests assert on printed chat,
 * inventories, saved files and coin balances. The helpers spawn a mob and read back its #id, and
 * read a player's balance from op Alice's admin center, whose head slots follow join order from
 * 27. XP, quest counts and balances are checked after exact sequences of steps, so adding or
 * reordering a step changes the expected numbers.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The jobs of V18Core (progression, teams, bounties, outlaws, trades, staff) and V19Core (pass, upgrades, trade view, graves). */
class V18V19Test {
    /** Spawns a mob and returns its id. */
    static String spawn(TestServer s, String type) {
        // Spawns at 3 65 3 and takes the #N from the "[spawn] #N TYPE" line; the assert fails the
        // test if the server printed no such line.
        Matcher m = Pattern.compile("\\[spawn\\] (#\\d+) " + type).matcher(s.run("spawn " + type + " 3 65 3"));
        assertTrue(m.find()); return m.group(1);
    }

    /** The balance op Alice reads in the admin center for the player head at SLOT (27 + join order). */
    static long balance(TestServer s, int slot) {
        // Opens the admin center, clicks the head and closes in one run, then reads the first
        // "Balance: N" in that output; with Alice joining first and Bob second, slot 28 is Bob.
        Matcher m = Pattern.compile("Balance: (\\d+)").matcher(s.run("Alice /admin", "Alice click " + slot, "Alice close"));
        assertTrue(m.find()); return Long.parseLong(m.group(1));
    }

    /** Alice (op), Bob and Carol joined before a restart, so none of them has new-player PvP protection. */
    static TestServer veterans() throws Exception {
        // Each name joins both before and after the restart in the same order, so the tests below
        // use slot 27 for Alice, 28 for Bob and 29 for Carol.
        return TestServer.started("join Alice op", "join Bob", "join Carol", "restart", "join Alice op", "join Bob", "join Carol");
    }

    @Test void levelSeasonAndEventShowXpThatMiningAndKillsEarnByTimeOfDay() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "time 1000")) {
            has(s.run("Bob /level"), "[Bob] ESN Level 1 | XP: 0 | Rank: Member");
            has(s.run("Alice /level"), "Rank: Owner");
            has(s.run("Bob /event"), "Current event: Day Rush — +XP from mining");
            s.run("Bob break 1 63 1");
            // During the day event one mined block gives 2 XP, which the season count shows as
            // well.
            has(s.run("Bob /season"), "[Bob] ESN Season 1 | Level 1 | XP 2 |");
            s.run("Bob hit " + spawn(s, "COW") + " 1000");
            // The cow kill adds 5 XP by day: 2 + 5 = 7.
            has(s.run("Bob /level"), "XP: 7 |");
            s.run("time 13000");
            has(s.run("Bob /event"), "Night Hunt — +XP from kills");
            s.run("Bob break 2 63 1", "Bob hit " + spawn(s, "COW") + " 1000");
            // At night a block plus a kill add 11 together: 7 + 11 = 18.
            has(s.run("Bob /level"), "XP: 18 |");
            s.run("time 0");
            // At time 0 each of the 40 blocks gives 2 XP: 18 + 80 = 98, still level 1.
            for (int i = 0; i < 40; i++) s.run("Bob break " + i + " 63 2");
            has(s.run("Bob /level"), "ESN Level 1 | XP: 98 |");
            // The 41st block brings XP to 100, where level 2 begins; the XP shown keeps the
            // running total instead of starting again at the new level.
            s.run("Bob break 40 63 2");
            has(s.run("Bob /level"), "ESN Level 2 | XP: 100 |");
        }
    }

    @Test void dailyQuestsPayOnThe64thBlockAndThe10thKillOnly() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "time 13000")) {
            // Blocks 1 to 63 must not finish the mining quest; each pass breaks a different block
            // at x = i.
            for (int i = 0; i < 63; i++) lacks(s.run("Bob break " + i + " 63 0"), "quest complete");
            has(s.run("Bob break 63 63 0"), "[Bob] Mining quest complete: +300 Coins +100 XP");
            // The 64th block paid once; a 65th pays nothing more.
            lacks(s.run("Bob break 64 63 0"), "quest complete");
            // At night each of the 65 blocks gave 1 XP, plus 100 from the quest: 65 + 100 = 165,
            // which is past the 100 needed for level 2.
            has(s.run("Bob /level"), "ESN Level 2 | XP: 165 |");
            // Nine night kills finish no hunt quest; the tenth pays coins, XP and a key, and an
            // eleventh pays nothing.
            for (int i = 0; i < 9; i++) lacks(s.run("Bob hit " + spawn(s, "COW") + " 1000"), "quest complete");
            has(s.run("Bob hit " + spawn(s, "COW") + " 1000"), "[Bob] Hunt quest complete: +500 Coins +150 XP + Crate Key");
            lacks(s.run("Bob hit " + spawn(s, "COW") + " 1000"), "quest complete");
            has(s.run("inv Bob"), "TRIPWIRE_HOOK \"ESN Crate Key\"");
            // Bob's coins are exactly the two quest rewards: 300 + 500 = 800.
            assertEquals(800, balance(s, 28));
        }
    }

    @Test void aJoinStartsTheLoginStreakOncePerDay() throws Exception {
        try (TestServer s = new TestServer().start()) {
            has(s.run("join Bob"), "[Bob] Login streak: 1 day(s)!");
            // Quitting and rejoining on the same day prints no streak line, and the streak stays
            // at 1.
            lacks(s.run("quit Bob", "join Bob"), "Login streak");
            has(s.run("Bob /streak"), "[Bob] Daily streak: 1 day(s).");
        }
    }

    @Test void teamsAreCreatedJoinedLeftAndShown() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "join Carol")) {
            has(s.run("Bob /team"), "/team <create|join|leave|info>");
            has(s.run("Bob /team create Reds"), "[Bob] Team created.");
            // Team names compare without case, so "reds" clashes with "Reds"; a clashing create
            // gets this general unavailable reply.
            has(s.run("Carol /team create reds"), "[Carol] That ESN system is temporarily unavailable.");
            has(s.run("Carol /team join REDS"), "[Carol] Joined team.");
            has(s.run("Carol /team join blues"), "[Carol] Team not found.");
            has(s.run("Bob /team info reds"), "[Bob] Team reds | Members: 2");
            // Bob leaving keeps the team alive for Carol, so info then shows one member.
            has(s.run("Bob /team leave"), "[Bob] Left team memberships.");
            has(s.run("Carol /team info Reds"), "Members: 1");
            // The last member leaving empties the team, which is then gone.
            s.run("Carol /team leave");
            has(s.run("Carol /team info reds"), "[Carol] Team not found.");
            // Once the team is gone its name can be created again.
            has(s.run("Carol /team create reds"), "[Carol] Team created.");
        }
    }

    @Test void bountiesTakeCoinsAddUpAndPayTheKiller() throws Exception {
        try (TestServer s = veterans()) {
            // Refused before Carol has been given any coins; the same reply covers zero, negative
            // and too-large amounts below.
            has(s.run("Carol /bounty Bob 100"), "[Carol] Invalid amount or insufficient coins.");
            // The first click on 29 opens Carol's page and the next two grant her coins; the later
            // 12,500 left plus 7,500 placed shows she held 20,000, which is why 30,000 is refused.
            s.run("Alice /admin", "Alice click 29", "Alice click 29", "Alice click 29", "Alice close");
            has(s.run("Carol /bounty Bob 0"), "Invalid amount or insufficient coins.");
            has(s.run("Carol /bounty Bob -5"), "Invalid amount or insufficient coins.");
            has(s.run("Carol /bounty Bob 30000"), "Invalid amount or insufficient coins.");
            has(s.run("Carol /bounty Bob 5000"), "[Carol] Bounty placed.");
            // The target name matches without case, so "bob" adds to Bob's bounty: 5000 + 2500 =
            // 7500.
            has(s.run("Carol /bounty bob 2500"), "[Carol] Bounty placed.");
            has(s.run("Carol /bounty"), "[Carol] --- Bounties ---", "[Carol] Bob: 7500 Coins");
            assertEquals(12500, balance(s, 29));
            // Killing Bob pays the whole 7,500 pool to Alice, leaving her balance at exactly
            // 7,500, and clears the bounty.
            has(s.run("Alice hit Bob 100"), "[broadcast] Alice claimed a 7500 Coin bounty on Bob!");
            assertEquals(7500, balance(s, 27));
            lacks(s.run("Carol /bounty"), "Bob:");
        }
    }

    @Test void killingAPlayerMakesAnOutlawWhoseKillerIsPaid() throws Exception {
        try (TestServer s = veterans()) {
            has(s.run("Bob /outlaws"), "[Bob] --- ESN OUTLAWS ---", "[Bob] No active outlaws.");
            // Killing a veteran makes the killer an outlaw carrying a 300,000 Coin reward.
            has(s.run("Alice hit Bob 100"), "[Alice] You are now an OUTLAW for killing Bob.");
            has(s.run("Carol /outlaws"), "[Carol] Alice • 1 unlawful player kill(s) • 300,000 Coin reward");
            // Killing the outlaw pays the killer and clears the outlaw, and this kill makes nobody
            // an outlaw, as the check over all output shows.
            has(s.run("Bob hit Alice 100"), "[broadcast] Bob eliminated outlaw Alice and earned 300,000 ESN Coins!");
            lacks(s.all(), "OUTLAW for killing Alice");
            has(s.run("Carol /outlaws"), "No active outlaws.");
            // Slot 28 is Bob, who now holds exactly the 300,000 reward.
            assertEquals(300000, balance(s, 28));
        }
    }

    @Test void tradeSwapsHeldItemsWhenBothAskAndBothHold() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "Alice give DIAMOND 3", "Bob give EMERALD 5")) {
            // Naming oneself gets the same reply as an unknown player.
            has(s.run("Alice /trade Alice"), "[Alice] Player not found.");
            has(s.run("Alice /trade Bob"), "[Bob] Alice wants to trade held items.", "[Alice] Trade request sent.");
            // The request made back completes the swap at once; each held stack lands in the other
            // player's slot 0.
            has(s.run("Bob /trade Alice"), "[Bob] Trade completed.", "[Alice] Trade completed.");
            has(s.run("inv Alice"), "0: 5 EMERALD");
            has(s.run("inv Bob"), "0: 3 DIAMOND");
            s.run("Carol /trade Bob");
            // Carol holds nothing, so the trade fails and Bob keeps his diamonds.
            has(s.run("Bob /trade Carol"), "[Bob] Both players must hold the item they want to trade.");
            has(s.run("inv Bob"), "0: 3 DIAMOND");
        }
    }

    @Test void staffToolsActAndAreRecordedAndNonStaffIsRefused() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "Bob give DIAMOND 2")) {
            has(s.run("Bob /staff"), "[Bob] No permission.");
            has(s.run("Bob /mute Alice"), "[Bob] No permission.");
            has(s.run("Alice /staff"), "[Alice] Staff: /invsee /ecsee /freeze /warn /mute /history");
            // Carol never joined, so she is not online.
            has(s.run("Alice /freeze Carol"), "[Alice] Player must be online.");
            has(s.run("Alice /invsee Bob"), "[Alice opens] Inventory", "0: 2 DIAMOND");
            has(s.run("Alice close", "Alice /ecsee Bob"), "[Alice opens] Ender Chest");
            // Freezing with a reason blocks Bob's move, so he stays at block x 0; the same command
            // again, without a reason, unfreezes him.
            has(s.run("Alice close", "Alice /freeze Bob spam", "Bob move 20 65 20"), "[Bob] You were frozen by staff.");
            assertEquals(0, Bukkit.getPlayerExact("Bob").getLocation().getBlockX());
            has(s.run("Alice /freeze Bob", "Bob move 20 65 20"), "[Bob] You were unfrozen by staff.");
            assertEquals(20, Bukkit.getPlayerExact("Bob").getLocation().getBlockX());
            has(s.run("Alice /warn Bob stop that"), "[Bob] Staff warning: stop that");
            has(s.run("Bob chat hello"), "<Bob> hello");
            has(s.run("Alice /mute Bob"), "[Bob] You were muted until restart.");
            // Muted chat prints nothing at all, not even on the console.
            lacks(s.run("Bob chat hello again"), "hello again");
            // History keeps one record per action taken on Bob, with its reason or an empty one;
            // the check is only that each is present, not their order.
            has(s.run("Alice /history Bob"), "[Alice] mute: ", "[Alice] warn: stop that", "[Alice] freeze: spam", "[Alice] ecsee: ", "[Alice] invsee: ");
            // Alice has no records, so /history prints no line to her.
            lacks(s.run("Alice /history Alice"), "[Alice] ");
        }
    }

    @Test void quittingWhileCombatTaggedKillsTheQuitter() throws Exception {
        try (TestServer s = veterans()) {
            // Carol was never hit, so quitting neither kills her nor is announced.
            lacks(s.run("quit Carol"), "[Carol dies]", "combat logged");
            // One point of damage from Alice is enough to tag Bob.
            s.run("Alice hit Bob 1");
            has(s.run("quit Bob"), "[Bob dies]", "[broadcast] Bob combat logged!");
        }
    }

    @Test void achievementsAndTutorialShowTheirTexts() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            has(s.run("Bob /achievements"), "[Bob] Achievements: First Blood (1 kill), Miner I (100 blocks), Veteran (Lv10), Rich (25k Coins).");
            has(s.run("Bob /tutorial"), "[Bob] ESN SMP QUICK START", "/pass season pass", "/team teams");
        }
    }

    @Test void seasonPassShowsNineTiersAndCancelsClicks() throws Exception {
        try (TestServer s = TestServer.started("join Bob")) {
            // The nine tiers fill slots 9 to 17, tier 1 to tier 9.
            has(s.run("Bob /pass"), "[Bob opens] ESN Season Pass", "9: 1 TRIPWIRE_HOOK \"Tier 1\" [Season reward track", "17: 1 GOLD_INGOT \"Tier 9\"");
            s.run("Bob click 9", "Bob close");
            // The click on tier 1 is cancelled, so the item never reaches Bob's inventory.
            lacks(s.run("inv Bob"), "Tier 1");
        }
    }

    @Test void upgradeRaisesANamedItemForRisingCostsUpToFive() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob")) {
            has(s.run("Bob /upgrade"), "[Bob] Hold an ESN item to upgrade.");
            // A plain diamond sword is not an ESN item.
            has(s.run("Bob give DIAMOND_SWORD", "Bob /upgrade"), "[Bob] That is not an upgradeable ESN item.");
            // Slot 1 holds the ESN Crate Key that the inventory line below shows; Alice opens
            // Bob's page and clicks 32 before the first cost check.
            s.run("Bob hold 1", "Alice /admin", "Alice click 28", "Alice click 32", "Alice close");
            // Costs rise with level: +1 costs 1000 here and +5 costs 5000 below.
            has(s.run("Bob /upgrade"), "[Bob] You need 1000 ESN Coins.");
            s.run("Alice /admin", "Alice click 28", "Alice click 29", "Alice close");
            for (int lv = 1; lv <= 4; lv++) has(s.run("Bob /upgrade"), "[Bob] Item upgraded to +" + lv + "!");
            has(s.run("Bob /upgrade"), "[Bob] You need 5000 ESN Coins.");
            // The upgrade level is kept in the item's lore as "Upgrade: +N".
            has(s.run("inv Bob"), "1: 1 TRIPWIRE_HOOK \"ESN Crate Key\" [Opens only the ESN Crate | Crate Key | Upgrade: +4]");
            s.run("Alice /admin", "Alice click 28", "Alice click 29", "Alice close");
            has(s.run("Bob /upgrade"), "[Bob] Item upgraded to +5!");
            // +5 is the cap; the final 5000 is what remained after paying for +5.
            has(s.run("Bob /upgrade"), "[Bob] This item is already max level.");
            assertEquals(5000, balance(s, 28));
        }
    }

    @Test void tradeViewSwapsConfirmedItemsAndReturnsThemOnClose() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "Carol move 30 65 0",
                "Alice give DIAMOND 3", "Bob give EMERALD 5")) {
            // Carol stands about 30 blocks away, beyond the 10-block range.
            has(s.run("Alice /tradegui Carol"), "[Alice] You must be within 10 blocks.");
            has(s.run("Alice /tradegui Bob"), "[Alice] Trade request sent.", "[Bob] Alice wants to trade. Use /tradegui Alice");
            has(s.run("Bob /tradegui Alice"), "[Bob opens] ESN Secure Trade", "[Alice opens] ESN Secure Trade");
            // Bob accepted, so he owns the left columns and Alice the right ones.
            s.run("Alice click 54", "Alice click 0", "Alice click 5", "Bob click 54", "Bob click 8", "Bob drag 1 8", "Bob click 0");
            // Each side can place only in its own columns: Alice's click on 0 and Bob's click and
            // drag on 8 left those slots empty.
            has(s.run("view Alice"), "0: 5 EMERALD", "5: 3 DIAMOND");
            lacks(s.run("view Alice"), "\n  1: ", "\n  8: ");
            s.run("Bob click 22");
            // Bob's confirm sets the status item in slot 4, where A is Bob, the player who
            // accepted.
            has(s.run("view Alice"), "4: 1 YELLOW_CONCRETE \"Waiting: A✓ B…\"");
            s.run("Alice click 5", "Alice click 6");
            // Moving an item clears both confirmations.
            has(s.run("view Alice"), "Waiting: A… B…", "6: 3 DIAMOND");
            // Alice's confirm alone does not finish, since Bob's earlier one was cleared.
            lacks(s.run("Alice click 22"), "trade completed");
            has(s.run("Bob click 22"), "[Bob] Secure trade completed.", "[Alice] Secure trade completed.");
            has(s.run("inv Alice"), "5 EMERALD");
            lacks(s.run("inv Alice"), "DIAMOND");
            has(s.run("inv Bob"), "3 DIAMOND");
            // Closing with items still offered gives them back to their owner, and none reach the
            // other side.
            s.run("Alice /tradegui Bob", "Bob /tradegui Alice", "Alice click 54", "Alice click 5", "Alice close");
            has(s.run("inv Alice"), "5 EMERALD");
            lacks(s.run("view Bob"), "EMERALD");
            // 2304 stone is 36 stacks of 64, which fills Alice's inventory so the returned
            // emeralds drop instead.
            s.run("Bob close", "Alice /tradegui Bob", "Bob /tradegui Alice", "Alice click 54", "Alice click 5", "Alice give STONE 2304");
            has(s.run("Alice close"), "[drop] 5 EMERALD");
        }
    }

    @Test void deathMakesAGuardedBarrelGraveThatSurvivesARestart() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Bob give DIAMOND 3", "Bob give IRON_INGOT 2")) {
            // No death yet, so there is neither a grave nor a death location.
            has(s.run("Bob /grave"), "[Bob] No recent grave/death location.");
            s.run("Bob move 5 65 5");
            // Dying with items puts them into a barrel grave at the death spot instead of dropping
            // them.
            String died = s.run("Bob hurt 100");
            has(died, "[Bob] Your protected grave was created for 30 minutes. Use /grave.");
            lacks(died, "[drop]");
            has(s.run("Bob /grave"), "[Bob] Grave: 5 65 5 | disappears in 1");
            has(s.run("Alice use 5 65 5"), "[Alice] That grave belongs to another player.");
            lacks(s.all(), "[Alice opens] Barrel");
            // Another player can neither open the grave nor, even after 40 ticks, remove it by
            // breaking.
            has(s.run("Alice break 5 65 5", "tick 40", "block 5 65 5"), "[block] 5 65 5 BARREL");
            has(s.run("Bob use 5 65 5"), "[Bob opens] Barrel", "0: 3 DIAMOND", "1: 2 IRON_INGOT");
            s.run("Bob close");
            // The grave is saved to graves.yml, which is what lets it survive the restart below.
            assertTrue(Files.readString(s.data("graves.yml")).contains("x: 5"));
            s.run("restart", "join Alice", "join Bob");
            has(s.run("Bob /grave"), "[Bob] Grave: 5 65 5");
            // After the restart the grave still resists Alice breaking it.
            has(s.run("Alice break 5 65 5", "block 5 65 5"), "BARREL");
            // A second death empties the old grave onto the ground.
            s.run("Bob give EMERALD", "Bob move 8 65 8");
            has(s.run("Bob hurt 100"), "[drop] 3 DIAMOND at 5 65 5", "[drop] 2 IRON_INGOT at 5 65 5");
            has(s.run("block 5 65 5", "Bob /grave"), "5 65 5 AIR", "[Bob] Grave: 8 65 8");
            // Breaking his own grave drops its item and removes it from graves.yml, so /grave then
            // shows only the death location.
            has(s.run("Bob break 8 65 8"), "[drop] 1 EMERALD");
            has(s.run("Bob /grave"), "[Bob] Last death: world 8 65 8");
            lacks(Files.readString(s.data("graves.yml")), "x: 8");
        }
    }
}
