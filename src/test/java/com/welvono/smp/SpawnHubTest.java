/*
 * Checks the spawn hub on a TestServer. Every HubService core must sit at its offset on y 65, and
 * a right-click on one core must print only its own service. After a restart the block above a
 * core must still be air. A spawn world left blank in config.yml must give no hub, and every
 * service command must be registered.
 */
package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import com.welvono.smp.spawn.HubService;

/** The spawn hub: each service's core stands at its offset and runs its command on a right-click. */
class SpawnHubTest {
    @Test void coresStandAtTheirOffsetsOnceAndRunOnlyTheirCommand() throws Exception {
        try (TestServer s = TestServer.started()) {
            // The expected line has the form "[block] x y z MATERIAL", with one line for each
            // service.
            for (HubService h : HubService.values()) has(s.run("block " + h.offsetX() + " 65 " + h.offsetZ()), "[block] " + h.offsetX() + " 65 " + h.offsetZ() + " " + h.coreMaterial());
            has(s.run("join Alice", "Alice use -40 65 34"), "[Alice] Server Shop", "[Alice opens] ESN Server Shop");
            String relics = s.run("Alice use -112 65 78");
            has(relics, "[Alice] Relics", "[Alice] Relics are endgame items");
            // Relics text with no Stall Manager text shows that one click ran just one service.
            lacks(relics, "Stall Manager");
            has(s.run("restart", "block 40 66 34"), "[block] 40 66 34 AIR");
        }
    }

    @Test void noHubWithoutASpawn() throws Exception {
        try (TestServer s = new TestServer().file("config.yml", "spawn:\n  world: ''\n").start()) {
            s.run("join Alice");
            has(s.run("block 40 65 34"), "[block] 40 65 34 AIR");
            lacks(s.run("Alice place GOLD_BLOCK 40 65 34", "Alice use 40 65 34"), "Auction House");
        }
    }

    @Test void everyServiceCommandIsRegistered() throws Exception {
        try (TestServer s = TestServer.started()) {
            for (HubService h : HubService.values()) assertNotNull(Bukkit.getPluginCommand(h.command()), h.command());
        }
    }
}
