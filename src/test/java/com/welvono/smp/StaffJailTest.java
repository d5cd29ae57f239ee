/*
 * Drives the mod menu, /jail and /staffrank on a TestServer through slot clicks and chat commands,
 * then matches the returned output. A jailed player is pulled back to the cell point on straying
 * or rejoining, and release sends them to 0 65 0. Ranks are written to staff.yml, survive a
 * restart and show in the mod menu title. The last test walks the refusal replies for missing
 * permission, wrong rank, offline or unknown targets and owners.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The mod menu's jail and staff-rank buttons, served by StaffJail. */
class StaffJailTest {
    @Test void jailHoldsThePlayerInTheChosenCellUntilReleased() throws Exception {
        try (TestServer s = TestServer.started()) {
            s.run("join Alice op", "join Bob", "Alice /modmenu", "Alice click 19");
            has(s.run("Alice click 19"), "[Alice opens] Prison Cells • Bob");
            // Slot 12 picks cell 3, whose point 162.5 65 -119.5 is a block centre.
            has(s.run("Alice click 12"), "[Bob teleports] world 162.5 65 -119.5", "[Bob] You have been jailed by Alice.", "[Alice] Jailed Bob in cell 3.");
            // The spot 163 65 -119 is about 0.7 blocks from the cell point and is tolerated, while
            // 10 65 10 is not.
            lacks(s.run("Bob move 163 65 -119"), "You are jailed.");
            has(s.run("Bob move 10 65 10"), "[Bob] You are jailed.", "[Bob teleports] world 162.5 65 -119.5");
            // The jail outlasts a quit and a rejoin.
            has(s.run("quit Bob", "join Bob"), "[Bob teleports] world 162.5 65 -119.5");
            s.run("Alice /modmenu", "Alice click 19");
            has(s.run("Alice click 20"), "[Bob teleports] world 0 65 0", "[Bob] You have been released from jail.");
            lacks(s.run("Bob move 10 65 10"), "jailed");
        }
    }

    @Test void rankIsGivenReplacedRemovedAndKeptOverARestart() throws Exception {
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "Alice /modmenu", "Alice click 19")) {
            has(s.run("Alice click 25"), "[Alice] Set Bob to moderator.");
            has(s.run("Bob /modmenu"), "[Bob opens] ESN Mod • MODERATOR");
            // Bob's clicks on slot 18 and then slot 10 freeze Alice, so the moderator rank reaches
            // that tool.
            has(s.run("Bob click 18", "Bob click 10"), "[Alice] You were frozen by staff.");
            s.run("Bob close", "Alice /staffrank set Bob trialmod");
            has(s.run("Bob /modmenu", "Bob click 18"), "[Bob opens] ESN Mod • TRIAL MOD");
            has(Files.readString(s.data("staff.yml")), "trialmod");
            has(s.run("restart", "join Bob", "Bob /modmenu"), "[Bob opens] ESN Mod • TRIAL MOD");
            // Alice must rejoin after the restart before she can click.
            s.run("Bob close", "join Alice op", "Alice /modmenu", "Alice click 18");
            has(s.run("Alice click 27"), "[Alice] Removed Bob's staff rank.");
            has(s.run("Bob /modmenu"), "[Bob] No permission.");
        }
    }

    @Test void refusals() throws Exception {
        // Carol holds esnsmp.staff, so her /jail calls pass the permission check and reach the
        // target checks; Bob holds no permission.
        try (TestServer s = TestServer.started("join Alice op", "join Bob", "join Carol", "perm Carol esnsmp.staff")) {
            has(s.run("Bob /jail Alice"), "[Bob] No permission.");
            has(s.run("Bob /staffrank set Carol moderator"), "[Bob] Only ESN Owners can change staff ranks.");
            has(s.run("Alice /staffrank set Bob king"), "[Alice] Unknown rank.");
            has(s.run("Alice /staffrank set Dave moderator"), "[Alice] Player must be online.");
            has(s.run("Carol /jail Dave"), "[Carol] Player not found.");
            has(s.run("Carol /jail Bob release"), "[Carol] Bob is not jailed.");
            // A target with esnsmp.owner cannot lose the rank, even to an op.
            has(s.run("perm Bob esnsmp.owner", "Alice /staffrank set Bob none"), "[Alice] Owner Protected");
        }
    }
}
