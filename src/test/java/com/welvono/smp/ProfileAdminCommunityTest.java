/*
 * Drives the profile, admin and mod menus, player stalls, the marketplace, backpacks, the bunker
 * and the black market through scripted TestServer commands, checking the printed menus, chat and
 * block states. Coins are granted through pay, which uses the admin Manage menu. Admin head slots
 * follow join order: slot 27 is Alice, 28 is Bob and 29 is Carol. Manage button 28 adds 1,000
 * coins and button 29 adds 10,000, which lets each test set exact balances. Some tests write data
 * files before start or read them afterward to check persistence and migration.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.count;
import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The profile, the admin and mod menus, stalls, the marketplace, backpacks, the bunker and the black market. */
class ProfileAdminCommunityTest {
    /** Alice (op) opens the Manage menu of the player whose head is in admin slot HEAD and clicks the coin buttons. */
    private static String pay(TestServer s, int head, String... buttons) {
        // Opening the admin center and the head are sent first, so each button click lands in that
        // player's Manage menu. The outputs are joined so callers can read the Balance line it
        // shows.
        StringBuilder out = new StringBuilder(s.run("Alice /admin", "Alice click " + head));
        for (String b : buttons) out.append(s.run("Alice click " + b));
        return out.toString();
    }

    @Test void profileShowsRankCoinsPlaytimeAndEachButtonRunsItsCommand() throws Exception {
        // 150000 ticks at 20 per second are 7500 seconds, which is 125 minutes and shows as 2h 5m.
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "tick 150000")) {
            pay(s, 28, "29", "29", "29");
            has(s.run("Bob /profile"), "[Bob opens] ESN Player Profile", "\"Bob\" [Rank: VIP | ESN Coins: 30,000 | Playtime: 2h 5m]");
            has(s.run("Alice /menu"), "\"Alice\" [Rank: Owner");
            // Each profile button is pressed from a freshly opened profile. The reply must be
            // addressed to Bob, and the profile must no longer be open.
            for (int slot : new int[] {20, 21, 22, 23, 24, 25, 29, 30, 31, 32, 33}) {
                s.run("Bob /profile");
                String out = s.run("Bob click " + slot);
                lacks(out, "Unknown command", "Profile unavailable");
                assertTrue(out.contains("[Bob] ") || out.contains("[Bob opens] "), "slot " + slot + " gave no answer:\n" + out);
                lacks(s.run("view Bob"), "ESN Player Profile");
            }
            s.run("Bob /profile", "Bob click 49");
            has(s.run("view Bob"), "[Bob view] none");
        }
    }

    @Test void adminCenterNeedsAdminAndEachButtonAnswers() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob")) {
            has(s.run("Bob /admin"), "[Bob] No permission.");
            lacks(s.run("view Bob"), "Admin Control Center");
            String[][] buttons = {{"10", "[Alice opens] ESN Server Shop"}, {"11", "[Alice opens] ESN Crates"}, {"12", "[Alice] ESN diagnostics"},
                {"13", "World boss spawned successfully"}, {"14", "[Alice] Current ESN Event"}, {"15", "[Alice] ESN Calendar"},
                {"16", "[Alice] Staff: /invsee"}, {"17", "[Alice opens] ESN Mod • OWNER"}};
            // The center is reopened before every button because a click can leave it for another
            // menu.
            for (String[] b : buttons) { s.run("Alice /admin"); String out = s.run("Alice click " + b[0]); lacks(out, "Unknown command"); has(out, b[1]); }
            s.run("Alice /admin", "Alice click 49");
            has(s.run("view Alice"), "[Alice view] none");
        }
    }

    @Test void manageMenuActsOnTheSelectedPlayer() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "join Carol", "Bob hurt 5", "Alice /admin")) {
            // Bob was hurt for 5 at startup, so his head opens a Manage menu showing 15/20.
            has(s.run("Alice click 28"), "[Alice opens] Manage • Bob", "Health: 15/20");
            has(s.run("Alice click 19"), "Healed and fed Bob.", "Health: 20/20");
            has(s.run("Alice click 21"), "Set Bob to Creative.", "Mode: CREATIVE");
            has(s.run("Alice click 22"), "Mode: SPECTATOR");
            has(s.run("Alice click 20"), "Mode: SURVIVAL");
            has(s.run("Alice click 23"), "[Bob] Staff warning: Follow ESN SMP rules.", "[Alice] [Admin] Warned Bob.");
            // Button 10 toggles the freeze: the first press freezes Bob, and the press after
            // reopening unfreezes him.
            has(s.run("Alice click 10"), "[Bob] You were frozen by staff.");
            has(s.run("Alice /admin", "Alice click 28", "Alice click 10"), "[Bob] You were unfrozen by staff.");
            s.run("Alice /admin", "Alice click 28", "Alice move 10 65 10", "Bob move 20 65 20");
            has(s.run("Alice click 15"), "[Alice teleports] world 20 65 20", "Teleported to Bob.");
            s.run("Alice move 30 65 30");
            has(s.run("Alice click 16"), "[Bob teleports] world 30 65 30", "Summoned Bob.");
            has(s.run("Bob chat before"), "<Bob> before");
            has(s.run("Alice click 24"), "[Bob] You were muted until restart.");
            lacks(s.run("Bob chat after"), "<Bob> after");
            s.run("Alice /admin", "Alice click 28");
            // Button 25 lists Bob's mute and freeze states.
            has(s.run("Alice click 25"), "[Alice] mute: ", "[Alice] freeze: ");
            s.run("Alice /admin", "Alice click 28");
            has(s.run("Alice click 13"), "[Alice opens] Inventory");
            s.run("Alice /admin", "Alice click 28");
            has(s.run("Alice click 14"), "[Alice opens] Ender Chest");
            // keys that do not fit are dropped at the target's feet
            s.run("Alice /admin", "Alice click 28", "Bob give STONE 2304");
            has(s.run("Alice click 32"), "[drop] 1 TRIPWIRE_HOOK \"ESN Crate Key\"", "Gave Bob an ESN Crate Key.");
            has(s.run("Alice click 33"), "Realm 100 Crate Key ✦\"", "Gave Bob a Realm 100 Crate Key.");
            has(s.run("Alice click 49"), "[Alice opens] ESN Admin Control Center");
            s.run("Alice click 29");
            // Slot 29 selects Carol. Kicking her returns to the admin center, where slot 28 is
            // still Bob.
            has(s.run("Alice click 11"), "[Carol kicked] Kicked by ESN staff.", "ESN Admin Control Center");
            s.run("Alice click 28");
            has(s.run("Alice click 12"), "[Bob kicked] Banned by ESN staff.", "Banned Bob.");
            has(s.run("join Bob"), "[Bob kicked] Banned by ESN staff.");
            // With Bob banned, Carol's rejoined head sits in slot 28. She quits while her menu is
            // open, so the heal finds no player and returns to the center.
            s.run("join Carol", "Alice /admin", "Alice click 28", "quit Carol");
            has(s.run("Alice click 19"), "Player is no longer online.", "[Alice opens] ESN Admin Control Center");
        }
    }

    @Test void modMenuIsForStaffFollowsTheRankAndLimitsTrialMods() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "join Carol", "perm Carol esnsmp.staff", "perm Carol esnsmp.staff.trialmod")) {
            for (String c : new String[] {"/modmenu", "/mod", "/staffhub"}) has(s.run("Bob " + c), "[Bob] No permission.");
            String root = s.run("Carol /mod");
            // A trial mod's root shows player heads from slot 18, Alice first, and has no Staff
            // Ranks entry.
            has(root, "[Carol opens] ESN Mod • TRIAL MOD", "18: 1 PLAYER_HEAD \"Alice\"");
            lacks(root, "Staff Ranks");
            String mod = s.run("Carol click 19");
            has(mod, "[Carol opens] Moderate • Bob", "\"Freeze\"", "\"Kick\"");
            // The Moderate menu for a trial mod omits every action above that rank.
            lacks(mod, "\"Ban\"", "\"Inventory\"", "\"Ender Chest\"", "\"History\"", "Set Helper", "Remove Staff");
            has(s.run("Carol click 14"), "Your staff rank cannot ban players.");
            // Clicks on the hidden slots open nothing and report nothing, and the menu stays open.
            lacks(s.run("Carol click 15", "Carol click 16", "Carol click 22"), "opens", "mute:");
            lacks(s.run("view Carol"), "[Carol view] none");
            has(s.run("Carol click 10"), "[Bob] You were frozen by staff.");
            s.run("perm Carol esnsmp.staff.seniormod");
            has(s.run("Carol /modmenu", "Carol click 19"), "ESN Mod • SENIOR MOD", "\"Ban\"", "\"History\"");
            // Scans the whole log so far, not just one run.
            lacks(s.all(), "Unknown command");
            has(s.run("Alice /staffhub"), "ESN Mod • OWNER", "\"Staff Ranks\"");
            has(s.run("Alice click 19"), "Moderate • Bob", "Set Helper", "Set Moderator", "Set Senior Mod", "Remove Staff");
            has(s.run("Alice click 11"), "[Bob] Staff warning: Follow ESN SMP rules.");
            has(s.run("Alice click 12"), "[Bob] You were muted until restart.");
            s.run("Alice /mod", "Alice click 19");
            // The Moderate menu lays out buttons differently from Manage: 11 warns, 12 mutes, 14
            // bans and 21 shows a profile line.
            has(s.run("Alice click 21"), "Profile: Bob | Health 20 | Level 0 | World world");
            has(s.run("Alice click 15"), "[Alice opens] Inventory");
            s.run("Alice /mod", "Alice click 19");
            has(s.run("Alice click 31"), "[Alice opens] ESN Mod • OWNER");
            s.run("Alice click 19");
            has(s.run("Alice click 14"), "[Bob kicked] Banned by ESN staff.", "ESN Mod • OWNER");
            has(s.run("join Bob"), "[Bob kicked] Banned by ESN staff.");
            s.run("Alice /mod", "Alice click 19", "quit Carol");
            has(s.run("Alice click 13"), "Player is no longer online.", "[Alice opens] ESN Mod • OWNER");
        }
    }

    @Test void stallRentsListsAtTheChosenPriceAndCloses() throws Exception {
        try (TestServer s = TestServer.started()) {
            s.run("join Alice op", "join Bob", "Bob /stall");
            // Renting costs 500, and Bob has nothing yet.
            has(s.run("Bob click 13"), "[Bob] Renting a stall costs 500 ESN Coins.");
            // Button 28 adds 1,000; after the 500 rent, Bob's balance shows 500.
            pay(s, 28, "28");
            s.run("Bob /stall");
            has(s.run("Bob click 13"), "You rented physical stall #1.", "Your Stall #1");
            // Renting stall #1 turns its blocks at these spots to white wool.
            has(s.run("block -178 71 82", "block -184 71 77", "block -172 71 87"), "-178 71 82 WHITE_WOOL", "-184 71 77 WHITE_WOOL", "-172 71 87 WHITE_WOOL");
            has(pay(s, 28), "Balance: 500");
            s.run("Bob /stall");
            has(s.run("Bob click 14"), "Selected price: 500 coins");
            // Left adds 100, right takes 100, shift adds 1000 and shift-right takes 1000: 500,
            // 600, 500, 1500, 500, then clamped to the minimum of 1.
            has(s.run("Bob click 22"), "Current: 600 coins");
            has(s.run("Bob click 22 right"), "Current: 500 coins");
            has(s.run("Bob click 22 shift"), "Current: 1500 coins");
            has(s.run("Bob click 22 shiftright"), "Current: 500 coins");
            has(s.run("Bob click 22 shiftright"), "Current: 1 coins");
            for (String bad : new String[] {"0", "1000000001", "abc"}) has(s.run("Bob /stall setprice " + bad), "Price must be between 1 and 1,000,000,000.");
            // Commas are stripped before parsing, so 1,234 is stored as 1234.
            has(s.run("Bob /stall setprice 1,234"), "Stall price set to 1234 coins.");
            // the stored price, shown after a rejoin, is the one listed
            s.run("quit Bob", "join Bob", "Bob give DIAMOND 5");
            // The price set by command survives a rejoin and is the one the diamonds are listed
            // at.
            has(s.run("Bob /stall"), "Selected price: 1234 coins");
            has(s.run("Bob click 11"), "Listed 5x DIAMOND for 1234 coins.", "31: 5 DIAMOND [Currently listed: 1234 coins]");
            lacks(s.run("inv Bob"), "DIAMOND");
            s.run("Bob give EMERALD");
            has(s.run("Bob click 11"), "Your stall already has an item listed.");
            has(s.run("Bob click 24"), "Stall closed. Unsold stock was returned.");
            has(s.run("inv Bob"), "5 DIAMOND");
            has(s.run("Bob /stall"), "Rent a Physical Stall");
        }
    }

    @Test void lowestFreeStallIsRentedColoursUnlockAndAFullRowRefuses() throws Exception {
        StringBuilder slots = new StringBuilder("stallSlots:\n");
        // Pre-fills stall slots 0 to 15 except 1, with slot 3 given an owner that is not a UUID.
        // Slot index i is stall #i+1, so #2 is the lowest free stall and #4 is treated as free.
        for (int i = 0; i < 16; i++) if (i != 1) slots.append("  '").append(i).append("': ").append(i == 3 ? "not-a-uuid" : UUID.randomUUID().toString()).append('\n');
        try (TestServer s = new TestServer().file("community-systems.yml", slots.toString()).start()) {
            s.run("join Alice op", "join Bob", "join Carol");
            // Bob gets 10,000. After the 500 rent he cannot afford the 10000 colour, while CYAN's
            // unlock brings him to 4,500.
            pay(s, 28, "29");
            s.run("Bob /stall");
            has(s.run("Bob click 13"), "You rented physical stall #2.");
            has(s.run("block -146 71 82"), "WHITE_WOOL");
            s.run("Bob click 20");
            has(s.run("Bob click 21"), "[Bob] You need 10000 ESN Coins.");
            has(s.run("Bob click 19"), "Unlocked CYAN stall color.", "19: 1 CYAN_WOOL \"CYAN\" [Unlocked - click to use]");
            has(s.run("block -146 71 82"), "CYAN_WOOL");
            // Switching to white and back to CYAN costs nothing once CYAN is unlocked, so no
            // unlock message appears.
            s.run("Bob click 10");
            has(s.run("block -146 71 82"), "WHITE_WOOL");
            lacks(s.run("Bob click 19"), "Unlocked CYAN");
            has(s.run("block -146 71 82"), "CYAN_WOOL");
            has(pay(s, 28), "Balance: 4500");
            has(s.run("Bob /stall"), "Color: CYAN");
            // stall 4 holds no valid owner and goes next; then all 16 are rented
            pay(s, 29, "28");
            s.run("Carol /stall");
            has(s.run("Carol click 13"), "You rented physical stall #4.");
            s.run("join Dave", "Dave /stall");
            has(s.run("Dave click 13"), "[Dave] All 16 physical stalls are currently rented.");
        }
    }

    @Test void marketplaceSellsToOthersAndPaysOnlineAndOfflineSellers() throws Exception {
        try (TestServer s = TestServer.started()) {
            // Before any stall is rented, using the stall-1 block opens the manager instead of the
            // marketplace.
            s.run("join Alice op", "join Bob", "join Carol", "Carol use -178 64 82");
            has(s.all(), "[Carol opens] ESN Stall Manager");
            pay(s, 28, "28");
            s.run("Bob /stall", "Bob click 13", "Bob give DIAMOND 5", "Bob click 11");
            // A listing made without setting a price is offered at 100 coins.
            has(s.run("Bob /ah"), "[Bob opens] ESN Marketplace", "0: 5 DIAMOND [Price: 100 coins | Seller: Bob | Click to buy]");
            has(s.run("Bob click 0"), "You cannot buy your own listing.");
            has(s.run("Bob use -175 64 80"), "[Bob opens] ESN Stall Manager");
            has(s.run("Carol use -178 64 82"), "[Carol opens] ESN Marketplace");
            has(s.run("Carol use -146 64 82"), "[Carol opens] ESN Stall Manager");
            // This spot belongs to no stall, so using it opens nothing.
            lacks(s.run("Carol use -160 64 82"), "opens");
            s.run("Carol /stall browse");
            has(s.run("Carol click 0"), "[Carol] Not enough coins.");
            pay(s, 29, "28");
            // Alice opens the same listing before Carol buys it, so Alice's later click finds it
            // already sold.
            s.run("Carol /stall browse", "Alice /ah");
            has(s.run("Carol click 0"), "[Bob] Your stall sold an item for 100 ESN Coins.", "[Carol] Marketplace purchase complete.");
            has(s.run("inv Carol"), "5 DIAMOND");
            has(s.run("Alice click 0"), "That listing is no longer available.");
            // Bob has 1,000 minus the 500 rent plus the 100 sale, which is 600. Carol has 1,000
            // minus 100, which is 900.
            has(pay(s, 28), "Balance: 600");
            has(pay(s, 29), "Balance: 900");
            // Bob lists while online and then quits, so this sale is paid out as offline earnings
            // when he rejoins.
            s.run("Bob give EMERALD 3", "Bob /stall", "Bob click 11", "quit Bob", "Carol /ah");
            has(s.run("Carol click 0"), "Marketplace purchase complete.");
            has(s.run("join Bob"), "[Bob] Your stalls earned 100 ESN Coins while you were away.");
            has(pay(s, 28), "Balance: 800");
        }
    }

    @Test void backpackKeepsTenPagesOnDiskAndRefusesTheControlRow() throws Exception {
        try (TestServer s = TestServer.started("join Bob", "Bob give DIAMOND 10", "Bob /backpack", "tick")) {
            // Raw slot 81 is the first hotbar slot below a 54-slot view. Clicking it and then
            // backpack slot 0 moves the diamonds in.
            s.run("Bob click 81", "Bob click 0");
            has(s.run("Bob click 53", "tick"), "[Bob opens] ESN Backpack 2/10");
            Path file;
            try (Stream<Path> f = Files.list(s.data("backpacks"))) { file = f.findFirst().orElseThrow(); }
            // Turning the page saves page 1; the diamond entry must be written exactly once.
            assertEquals(1, count(Files.readString(file), "type: DIAMOND"), "page 1 saved once:\n" + Files.readString(file));
            // The emeralds are offered to the control-row slot 49 by click and by drag. Both are
            // refused, so slot 49 keeps its bundle and no emerald shows.
            s.run("Bob give EMERALD 3", "Bob click 81", "Bob click 49", "Bob drag 50 1");
            String view = s.run("view Bob");
            has(view, "49: 1 BUNDLE");
            lacks(view, "EMERALD");
            has(s.run("Bob click 82 shift"), "Place items into backpack slots normally.");
            // The emeralds go into page 2 slot 1. Quitting, rejoining and a full restart all have
            // to keep both pages.
            s.run("Bob click 1", "Bob close", "tick", "quit Bob", "join Bob", "Bob /backpack", "tick", "restart", "join Bob");
            has(s.run("Bob /backpack", "tick"), "0: 10 DIAMOND");
            has(s.run("Bob click 53", "tick"), "1: 3 EMERALD");
            // From page 2, eight clicks reach page 10 and the ninth finds no Next Page button. The
            // view therefore settles on the last page.
            for (int i = 0; i < 9; i++) s.run("Bob click 53", "tick");
            String last = s.run("view Bob");
            has(last, "ESN Backpack 10/10", "Previous Page");
            lacks(last, "Next Page");
            lacks(s.all(), "SEVERE");
        }
    }

    @Test void legacyBackpacksMoveToPerPlayerFiles() throws Exception {
        String bob = "player-" + TestServer.uuid("Bob");
        // A null entry in the legacy list keeps its position, so the emeralds land in slot 2. The
        // unrelated keep key must survive the migration.
        String legacy = "backpacks:\n  " + bob + ":\n  - ==: org.bukkit.inventory.ItemStack\n    type: DIAMOND\n    amount: 3\n  - null\n  - ==: org.bukkit.inventory.ItemStack\n    type: EMERALD\n    amount: 2\nkeep: 1\n";
        try (TestServer s = new TestServer().file("community-systems.yml", legacy).start()) {
            has(s.all(), "Migrated legacy backpacks");
            String yml = Files.readString(s.data("community-systems.yml"));
            lacks(yml, "backpacks");
            has(yml, "keep: 1");
            assertTrue(Files.isRegularFile(s.data("backpacks/" + bob + ".yml")));
            has(s.run("join Bob", "Bob /backpack"), "0: 3 DIAMOND", "2: 2 EMERALD");
        }
    }

    @Test void bunkerIsBuiltBeneathAnAdminWithThreeGuards() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob")) {
            has(s.run("Bob /bunker"), "[Bob] Admin only.");
            lacks(s.run("entities"), "Bunker Guard");
            has(s.run("Alice /bunker"), "Secret bunker generated beneath you at Y 57.");
            assertEquals(3, count(s.run("entities"), "ZOMBIE \"Bunker Guard\""));
            // Checks the brick shell at floor, ceiling and wall, the hollow inside, the door and a
            // lamp around the spot beneath Alice.
            has(s.run("block 0 57 0", "block 0 63 0", "block 7 60 0", "block 0 60 0", "block 0 58 9", "block -5 58 -8"),
                "0 57 0 DEEPSLATE_BRICKS", "0 63 0 DEEPSLATE_BRICKS", "7 60 0 DEEPSLATE_BRICKS", "0 60 0 AIR", "0 58 9 IRON_DOOR", "-5 58 -8 REDSTONE_LAMP");
        }
    }

    @Test void blackMarketSellsEachItemForItsPriceAndRefusesWithoutCoins() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "Alice /blackmarket")) {
            has(s.run("Alice click 11"), "[Alice] Not enough coins.");
            // Alice has 30,000. The items in slots 11 and 13 together cost 10,000, leaving too
            // little for slot 15.
            pay(s, 27, "29", "29", "29");
            s.run("Alice /blackmarket");
            has(s.run("Alice click 11"), "Black Market purchase complete.");
            has(s.run("Alice click 13"), "Black Market purchase complete.");
            has(s.run("Alice click 15"), "[Alice] Not enough coins.");
            // Five 1,000 grants give 25,000, exactly the price of slot 15, so buying it leaves 0.
            pay(s, 27, "28", "28", "28", "28", "28");
            has(pay(s, 27), "Balance: 25000");
            s.run("Alice /blackmarket");
            has(s.run("Alice click 15"), "Black Market purchase complete.");
            has(s.run("inv Alice"), "8 ENDER_PEARL", "1 TRIAL_KEY", "1 NETHERITE_UPGRADE_SMITHING_TEMPLATE");
            has(pay(s, 27), "Balance: 0");
        }
    }
}
