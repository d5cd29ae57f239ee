/*
 * Checks the core jobs by scripting an op admin and ordinary players through the admin center,
 * shop and crates, asserting on chat and inventory output. Coins and keys reach Bob only through
 * admin menu clicks, so the slot numbers in these tests are part of what they check.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;

import org.junit.jupiter.api.Test;

/** The core jobs: coins, the shop, the crates and player names, run as players would. */
class CoreJobsTest {
    @Test void coinsMoveThroughTheAdminCenterAndAShortBalanceRefuses() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "Alice /admin")) {
            // Slot 28 on the admin page opens Bob's manage menu; inside that menu, 28 adds 1,000
            // and 30 removes 1,000.
            has(s.run("Alice click 28"), "[Alice opens] Manage • Bob");
            // Removing more coins than Bob holds is refused and his balance is unchanged.
            has(s.run("Alice click 30"), "Bob has less than 1,000 Coins.");
            has(s.run("Alice click 28"), "Added 1,000 Coins to Bob.", "Balance: 1000");
            String out = s.run("Alice click 30");
            has(out, "Removed 1,000 Coins from Bob.", "Balance: 0");
        }
    }

    @Test void shopSellsForCoinsAndRefusesWithout() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "Bob /shop")) {
            has(s.run("Bob click 10"), "[Bob] You need 1,500 ESN Coins.");
            lacks(s.run("inv Bob"), "ESN Crate Key");
            // Here click 28 opens the manage menu and click 29 funds Bob; 8,500 left after a 1,500
            // buy means it added 10,000.
            s.run("Alice /admin", "Alice click 28", "Alice click 29", "Bob /shop");
            has(s.run("Bob click 10"), "[Bob] Bought ESN Crate Key for 1,500 ESN Coins.");
            has(s.run("inv Bob"), "TRIPWIRE_HOOK \"ESN Crate Key\"");
            has(s.run("Bob /shop"), "Balance: 8,500 ESN Coins");
        }
    }

    @Test void cratesTakeOneMatchingKeyAndRefuseWithout() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "Bob /crates")) {
            has(s.run("Bob click 0"), "[Bob] You need a ESN Crate Key to open this crate.");
            // Slot 32 of the manage menu gives Bob the ESN Crate Key that the crate then consumes.
            s.run("Alice /admin", "Alice click 28", "Alice click 32", "Bob /crates");
            has(s.run("Bob click 0"), "[Bob] You opened the ESN Crate and won");
            lacks(s.run("inv Bob"), "ESN Crate Key");
            s.run("Alice /megacratekey 1", "Alice /crates");
            has(s.run("Alice click 31"), "[Alice] You opened the Realm 001 Crate and won");
            // Opening the crate takes the single Realm 001 key, so a second open is refused.
            has(s.run("Alice click 31"), "You need a Realm 001 Crate Key");
        }
    }

    @Test void playerNamesResolveInAnyCase() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Alice give DIAMOND", "Bob give EMERALD")) {
            // "bOB" still reaches Bob, so lookups ignore case, while an absent name is refused.
            has(s.run("Alice /trade bOB"), "[Alice] Trade request sent.", "[Bob] Alice wants to trade held items.");
            has(s.run("Alice /trade Carol"), "[Alice] Player not found.");
        }
    }
}
