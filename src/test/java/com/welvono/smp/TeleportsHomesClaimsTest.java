/*
 * Drives players on a TestServer through teleport requests with their warmup, cooldown and /back,
 * the teleport menu, homes, warps, random teleport and claims. Each step sends text commands and
 * matches lines of the returned output with has and lacks. The tick command advances server time,
 * and restart shows which state comes back afterwards. The data files are read directly to check
 * what was saved, and Alice's entries are keyed by ALICE_ID.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Teleport requests, homes and warps, random teleport and claims, run as players would. */
class TeleportsHomesClaimsTest {
    /**
     * This is the key expected for Alice's entries in teleports.yml, locations.yml and claims.yml.
     */
    private static final String ALICE_ID = "10920508-d5d8-3eed-93d2-92f193afe7d7"; // UUID of the offline-mode name Alice

    // ---- Teleports ----------------------------------------------------------------------------

    @Test void tpaWarmsUpThenMovesTheSenderWithCooldownAndBack() throws Exception {
        // Alice stays at the spawn point 0.5 65 0.5, which /back later returns to; Bob stands at
        // 10 65 10.
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Bob move 10 65 10")) {
            has(s.run("Alice /tpa bob"), "[Bob] Alice wants to teleport to you.", "[Alice] Teleport request sent.");
            has(s.run("Bob /tpaccept"), "[Alice] Teleporting in 3 seconds.", "[Bob] Teleport request accepted.");
            // The warmup is 60 ticks, which is 3 seconds at 20 ticks per second, so nothing
            // happens at tick 59 and the move comes on tick 60.
            lacks(s.run("tick 59"), "[Alice teleports]");
            has(s.run("tick 1"), "[Alice teleports] world 10 65 10", "[Alice] Teleported to Bob.");
            s.run("Alice /tpa Bob");
            // A second request right after the teleport is accepted, but the warmup is refused
            // because the sender is on cooldown.
            String again = s.run("Bob /tpaccept", "tick 60");
            has(again, "[Alice] Teleport is on cooldown.");
            lacks(again, "[Alice teleports]", "Teleporting in 3 seconds");
            // /back swaps places: the first call returns to where the teleport started, and the
            // second to the spot that /back left, so /back stores the place it leaves too.
            has(s.run("Alice /back"), "[Alice teleports] world 0.5 65 0.5");
            has(s.run("Alice /back"), "[Alice teleports] world 10 65 10");
            // Bob only walked by move, which records no /back point.
            has(s.run("Bob /back"), "[Bob] No previous location.");
        }
    }

    @Test void tpahereMovesTheAcceptingPlayer() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Bob move 10 65 10")) {
            has(s.run("Bob /tpahere Alice"), "[Alice] Bob wants you to teleport to them.");
            has(s.run("Alice /tpaccept"), "[Alice] Teleporting in 3 seconds.");
            String out = s.run("tick 60");
            has(out, "[Alice teleports] world 10 65 10", "[Alice] Teleported to Bob.");
            // With /tpahere the accepting player travels and the requester stays put.
            lacks(out, "[Bob teleports]");
        }
    }

    @Test void tpdenyDropsTheRequestAndTellsItsSender() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Alice /tpa Bob")) {
            has(s.run("Bob /tpdeny"), "[Bob] Request denied.", "[Alice] Bob denied your teleport request.");
            has(s.run("Bob /tpaccept"), "[Bob] No active request.");
            has(s.run("Bob /tpdeny"), "[Bob] No active request.");
            lacks(s.run("tick 60"), "teleports]");
        }
    }

    @Test void tptoggleRefusesRequestsAndSurvivesARestart() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            has(s.run("Alice /tptoggle"), "[Alice] Teleport requests are now OFF.");
            String out = s.run("Bob /tpa Alice", "Bob /tpahere Alice");
            // Both /tpa and /tpahere are refused while requests are off.
            has(out, "[Bob] That player has teleport requests disabled.");
            lacks(out, "[Alice] Bob wants");
            // The toggle is saved as "<uuid>: true" under Alice's id.
            has(Files.readString(s.data("teleports.yml")), ALICE_ID + ": true");
            s.run("restart", "join Alice", "join Bob");
            has(s.run("Bob /tpa Alice"), "[Bob] That player has teleport requests disabled.");
            has(s.run("Alice /tptoggle"), "[Alice] Teleport requests are now ON.");
            has(s.run("Bob /tpa Alice"), "[Alice] Bob wants to teleport to you.");
        }
    }

    @Test void movingFurtherThanAFifthOfABlockOrTakingDamageCancelsTheWarmup() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Bob move 10 65 10", "Alice /tpa Bob", "Bob /tpaccept")) {
            // Measured from the spawn point 0.5 65 0.5, the move to 0.6 65 0.6 is about 0.14
            // blocks and keeps the warmup, while 0.8 65 0.5 is 0.3 blocks and cancels it.
            lacks(s.run("Alice move 0.6 65 0.6"), "Teleport cancelled.");
            has(s.run("Alice move 0.8 65 0.5"), "[Alice] Teleport cancelled.");
            lacks(s.run("tick 60"), "[Alice teleports]");
            s.run("Alice /tpa Bob", "Bob /tpaccept");
            has(s.run("Alice hurt 1"), "[Alice] Teleport cancelled.");
            lacks(s.run("tick 60"), "[Alice teleports]");
            s.run("Alice /tpa Bob", "Bob /tpaccept");
            // Damage to the target or movement by the target does not cancel, and the destination
            // is taken when the warmup ends: Alice lands at 12 65 12, not 10 65 10.
            lacks(s.run("Bob hurt 1", "Bob move 12 65 12"), "Teleport cancelled.");
            has(s.run("tick 60"), "[Alice teleports] world 12 65 12");
            // A second accepted request replaces the pending warmup, and moving cancels that one.
            s.run("join Carol", "Carol move 20 65 20", "Bob /tpa Alice", "Alice /tpaccept", "Bob /tpa Carol", "Carol /tpaccept");
            String out = s.run("tick 60");
            // Bob's first accepted warmup, toward Alice at 12 65 12, was dropped when his request
            // to Carol was accepted.
            has(out, "[Bob teleports] world 20 65 20");
            lacks(out, "world 12 65 12");
            s.run("Carol /tpa Alice", "Alice /tpaccept", "Carol /tpa Bob", "Bob /tpaccept");
            // Moving cancels the replacing warmup as well, and no teleport follows.
            has(s.run("Carol move 25 65 20"), "[Carol] Teleport cancelled.");
            lacks(s.run("tick 60"), "[Carol teleports]");
        }
    }

    @Test void requestRulesNewestWinsQuittersDropOutSelfAndUnknownAreRefused() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "Bob move 10 65 10")) {
            has(s.run("Alice /tpa Alice"), "[Alice] Player not found.");
            has(s.run("Alice /tpa Zed"), "[Alice] Player not found.");
            // Carol's request replaces Alice's pending one at Bob, so only Carol travels.
            s.run("Alice /tpa Bob", "Carol /tpa Bob", "Bob /tpaccept");
            String out = s.run("tick 60");
            has(out, "[Carol teleports] world 10 65 10");
            lacks(out, "[Alice teleports]");
            // A sender who quits takes the pending request away with them.
            s.run("Alice /tpa Bob", "quit Alice");
            has(s.run("Bob /tpaccept"), "[Bob] No active request.");
            // Bob quitting during Alice's warmup stops the teleport.
            s.run("join Alice", "Alice /tpa Bob", "Bob /tpaccept", "quit Bob");
            lacks(s.run("tick 60"), "[Alice teleports]");
            s.run("join Bob", "Bob move 10 65 10", "quit Carol", "join Carol");
            // Carol's /back point from her earlier teleport is gone after the rejoin.
            has(s.run("Carol /back"), "[Carol] No previous location.");
            has(s.run("Carol /tpa Bob", "Bob /tpaccept"), "[Carol] Teleporting in 3 seconds.");
            has(s.run("tick 60"), "[Carol teleports] world 10 65 10");
        }
    }

    @Test void teleportMenusAndEveryButton() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Bob move 10 65 10")) {
            // These are the main menu slots used below: 10 is the TPA player list, 12 the TPAHere
            // list, 14 the pending status and accept, 16 deny, 22 the request toggle and 31 /back.
            // The output lists each slot as slot: count MATERIAL "name", with lore in brackets.
            has(s.run("Alice /tpmenu"), "[Alice opens] ESN Teleports", "14: 1 GRAY_DYE \"No Pending Request\"", "22: 1 EMERALD_BLOCK \"TPA Requests: ON\"", "31: 1 ENDER_CHEST \"/back\"");
            String list = s.run("Alice click 10");
            // Alice is not listed among her own targets.
            has(list, "[Alice opens] Choose TPA Player", "0: 1 PLAYER_HEAD \"Bob\" [Click to send request]");
            lacks(list, "\"Alice\"");
            has(s.run("Alice click 0"), "[Bob] Alice wants to teleport to you.");
            has(s.run("Bob /tpa"), "[Bob opens] Choose TPA Player");
            has(s.run("Bob /tpmenu"), "14: 1 LIME_DYE \"Pending Request\"");
            // Denying from the menu refreshes it, so slot 14 turns back to the gray dye.
            has(s.run("Bob click 16"), "[Bob] Request denied.", "14: 1 GRAY_DYE \"No Pending Request\"");
            has(s.run("Bob click 14"), "[Bob] No active request.");
            s.run("Alice /tpmenu");
            has(s.run("Alice click 12"), "[Alice opens] Choose TPAHere Player");
            has(s.run("Alice click 0"), "[Bob] Alice wants you to teleport to them.");
            has(s.run("Bob /tpmenu", "Bob click 14"), "[Bob] Teleporting in 3 seconds.", "[Bob] Teleport request accepted.");
            // Bob accepted a /tpahere, so he goes to Alice at the spawn point.
            has(s.run("tick 60"), "[Bob teleports] world 0.5 65 0.5");
            has(s.run("Bob /tpmenu", "Bob click 31"), "[Bob teleports] world 10 65 10");
            has(s.run("Bob click 22"), "22: 1 REDSTONE_BLOCK \"TPA Requests: OFF\"");
            // A target with requests off is still listed but tagged, and clicking that target is
            // refused.
            has(s.run("Alice /tpa"), "0: 1 PLAYER_HEAD \"Bob\" [TPA disabled]");
            has(s.run("Alice click 0"), "[Alice] That player has teleport requests disabled.");
            has(Files.readString(s.data("teleports.yml")), ": true");
        }
    }

    // ---- Homes, warps, rtp --------------------------------------------------------------------

    @Test void homesIgnoreCaseStayPerPlayerAndSurviveARestart() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob", "Alice move 10 65 20")) {
            // Home names are lower-cased: Base is kept and listed as base, and any casing finds
            // it.
            has(s.run("Alice /sethome Base"), "[Alice] Home 'Base' set.");
            s.run("Alice move 30 70 40");
            has(s.run("Alice /sethome"), "[Alice] Home 'home' set.");
            has(s.run("Alice /homes"), "[Alice] Homes: base, home");
            has(s.run("Alice /home BASE"), "[Alice teleports] world 10 65 20");
            has(s.run("Alice /home"), "[Alice teleports] world 30 70 40");
            has(s.run("Alice /home nope"), "[Alice] Home not found.");
            // Homes are kept per player, so Bob cannot reach Alice's base.
            has(s.run("Bob /home base"), "[Bob] Home not found.");
            has(s.run("Bob /homes"), "[Bob] Homes: none");
            has(s.run("Alice /delhome bAsE"), "[Alice] Home removed.");
            has(s.run("Alice /home base"), "[Alice] Home not found.");
            // After base is deleted, the file still holds Alice's remaining home at x 30.
            has(Files.readString(s.data("locations.yml")), ALICE_ID, "x: 30.0");
            s.run("restart", "join Alice");
            has(s.run("Alice /homes"), "[Alice] Homes: home");
            has(s.run("Alice /home"), "[Alice teleports] world 30 70 40");
        }
    }

    @Test void warpsAreSharedShowUsageWithoutANameAndSurviveARestart() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            // Each command given no name answers with its own usage line.
            has(s.run("Alice /setwarp", "Alice /warp", "Alice /delwarp"), "[Alice] /setwarp <name>", "[Alice] /warp <name>", "[Alice] /delwarp <name>");
            has(s.run("Alice /warps"), "[Alice] Warps: none");
            has(s.run("Alice move 5 66 7", "Alice /setwarp Shop"), "[Alice] Warp set.");
            // Warps are shared, so Bob sees and uses the warp Alice set, in any casing.
            has(s.run("Bob /warps"), "[Bob] Warps: shop");
            has(s.run("Bob /warp SHOP"), "[Bob teleports] world 5 66 7");
            s.run("restart", "join Alice", "join Bob");
            has(s.run("Bob /warp shop"), "[Bob teleports] world 5 66 7");
            has(s.run("Alice /delwarp sHoP"), "[Alice] Warp removed.");
            has(s.run("Bob /warp shop"), "[Bob] Warp not found.");
        }
    }

    @Test void rtpLandsOnTopOfSolidGroundWithin5000Blocks() throws Exception {
        Pattern at = Pattern.compile("\\[Alice teleports\\] world (\\S+) (\\S+) (\\S+)");
        try (TestServer s = TestServer.started("join Alice")) {
            // Twenty tries sample several random destinations.
            for (int i = 0; i < 20; i++) {
                String out = s.run("Alice /rtp");
                has(out, "[Alice] Randomly teleported.");
                Matcher m = at.matcher(out);
                assertTrue(m.find(), out);
                double x = Double.parseDouble(m.group(1)), z = Double.parseDouble(m.group(3));
                // The landing y must be 65, one above the grass layer at y 64 that is checked
                // below.
                assertEquals("65", m.group(2), out);
                // The bound 5000.5 leaves room for the half-block centre offset at the 5000 edge.
                assertTrue(Math.abs(x) <= 5000.5 && Math.abs(z) <= 5000.5, out);
                // Math.floor maps negative coordinates to the right block: x = -3.5 floors to -4,
                // where a bare (int) cast would give -3.
                has(s.run("block " + (int) Math.floor(x) + " 64 " + (int) Math.floor(z)), "GRASS_BLOCK");
            }
        }
    }

    // ---- Claims -------------------------------------------------------------------------------

    @Test void claimIsCreatedSavedKeptOverARestartAndRemoved() throws Exception {
        try (TestServer s = TestServer.started("join Alice", "join Bob")) {
            has(s.run("Alice /claim"), "[Alice] /claim <pos1|pos2|create|remove|trust|untrust|info>");
            has(s.run("Alice /claim create"), "[Alice] Set both corners in the same world.");
            // Corner 1 comes from Alice's spot at spawn, block 0 0, which with maxX 99 gives the
            // 100-wide claim below.
            has(s.run("Alice /claim pos1"), "[Alice] Claim corner 1 set.");
            // Corners 0 0 and 99 100 span 100 by 101, or 10,100 blocks, which is over the limit;
            // 99 99 gives exactly 10,000 and is allowed, so the limit is inclusive.
            has(s.run("Alice move 99 65 100", "Alice /claim pos2", "Alice /claim create"), "[Alice] Claim is too large (max 10,000 blocks).");
            has(s.run("Alice move 99 65 99", "Alice /claim pos2", "Alice /claim create"), "[Alice] Base protected and saved.");
            has(Files.readString(s.data("claims.yml")), ALICE_ID, "maxX: 99", "maxZ: 99");
            has(s.run("Alice /claim info"), "[Alice] Claim owner: Alice | Size: 100x100 | Trusted: 0");
            has(s.run("Bob move 99 65 99", "Bob /claim pos1", "Bob move 120 65 120", "Bob /claim pos2", "Bob /claim create"), "[Bob] That overlaps another claim.");
            // Moving only corner 1 to 100 100 keeps corner 2 at 120 120, which gives a 21 by 21
            // claim just outside Alice's.
            has(s.run("Bob move 100 65 100", "Bob /claim pos1", "Bob /claim create"), "[Bob] Base protected and saved.");
            has(s.run("Bob /claim foo"), "[Bob] Unknown claim command.");
            s.run("restart", "join Alice", "join Bob");
            // After the restart, Bob's position still reads as inside Alice's claim, so the claims
            // came back.
            has(s.run("Bob /claim info"), "[Bob] Claim owner: Alice | Size: 100x100");
            // The block stays GRASS_BLOCK, so the refusal also stopped the break.
            has(s.run("Bob break 50 64 50", "block 50 64 50"), "[Bob] This base is protected.", "GRASS_BLOCK");
            has(s.run("Alice /claim remove"), "[Alice] Your claim was removed.");
            has(s.run("Alice /claim remove"), "[Alice] You do not have a claim.");
            // Removing Alice's claim deletes her entry, while Bob's claim starting at 100 stays in
            // the file.
            String saved = Files.readString(s.data("claims.yml"));
            lacks(saved, ALICE_ID);
            has(saved, "minX: 100");
            has(s.run("Bob /claim info"), "[Bob] You are not inside a claim.");
            // With the claim gone, Bob's break now turns the block to AIR.
            has(s.run("Bob break 50 64 50", "block 50 64 50"), "AIR");
        }
    }

    @Test void othersCannotBreakPlaceOrUseButOwnerTrustedAndBypassCan() throws Exception {
        // The setup claims 0 0 to 20 20 for Alice and puts a barrel at 6 65 6 for the use checks.
        try (TestServer s = TestServer.started("join Alice", "join Bob", "join Carol", "Alice /claim pos1", "Alice move 20 65 20", "Alice /claim pos2", "Alice /claim create", "Alice place BARREL 6 65 6")) {
            has(s.run("Bob break 5 64 5", "block 5 64 5"), "[Bob] This base is protected.", "GRASS_BLOCK");
            has(s.run("Bob place STONE 5 65 5", "block 5 65 5"), "[Bob] This base is protected.", "AIR");
            String use = s.run("Bob use 6 65 6");
            has(use, "[Bob] This base is protected.");
            // A refused use must not open the barrel.
            lacks(use, "[Bob opens]");
            has(s.run("Bob break 30 64 30", "block 30 64 30"), "AIR");
            has(s.run("Alice break 7 64 7", "Alice place STONE 7 65 7", "block 7 64 7", "block 7 65 7"), "7 64 7 AIR", "7 65 7 STONE");
            has(s.run("Alice /claim trust Dave"), "[Alice] Player must be online.");
            has(s.run("Alice /claim trust"), "[Alice] Use /claim trust <player>");
            // Bob owns no claim, so he gets the same usage reply instead of a trust.
            has(s.run("Bob /claim trust Carol"), "[Bob] Use /claim trust <player>");
            has(s.run("Alice /claim trust Bob"), "[Alice] Claim access updated for Bob.");
            // Trust is checked after a restart, so it is saved with the claim.
            s.run("restart", "join Alice", "join Bob", "join Carol");
            String trusted = s.run("Bob break 5 64 5", "Bob place STONE 8 65 8", "Bob use 6 65 6", "block 5 64 5", "block 8 65 8");
            lacks(trusted, "This base is protected.");
            has(trusted, "[Bob opens] Barrel", "5 64 5 AIR", "8 65 8 STONE");
            has(s.run("Alice /claim untrust Bob", "Alice /claim info"), "Trusted: 0");
            has(s.run("Bob break 9 64 9", "block 9 64 9"), "[Bob] This base is protected.", "GRASS_BLOCK");
            // Carol was never trusted and is refused until she gets esnsmp.claim.bypass.
            has(s.run("Carol break 9 64 9"), "[Carol] This base is protected.");
            s.run("perm Carol esnsmp.claim.bypass");
            has(s.run("Carol break 9 64 9", "block 9 64 9"), "AIR");
        }
    }

    @Test void explosionSparesClaimedBlocksAndRemovesTheRest() throws Exception {
        // The claim covers x and z from 0 to 20, so x 20 is its inclusive edge.
        try (TestServer s = TestServer.started("join Alice", "Alice /claim pos1", "Alice move 20 65 20", "Alice /claim pos2", "Alice /claim create")) {
            String out = s.run("explode 20 64 5 2", "block 19 64 5", "block 20 64 5", "block 20 63 5", "block 21 64 5", "block 22 64 5");
            // A radius 2 explosion at 20 64 5 leaves the claimed blocks at x 19 and 20, including
            // the stone below, and clears x 21 and 22 outside the claim.
            has(out, "19 64 5 GRASS_BLOCK", "20 64 5 GRASS_BLOCK", "20 63 5 STONE", "21 64 5 AIR", "22 64 5 AIR");
        }
    }
}
