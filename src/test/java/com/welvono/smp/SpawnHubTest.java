package com.welvono.smp;

import static com.welvono.smp.TestServer.has;
import static com.welvono.smp.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import com.welvono.smp.spawn.HubService;

/** The spawn hub: each service's core stands at its offset and runs its command on a right-click. */
class SpawnHubTest {
    @Test void coresStandAtTheirOffsetsOnceAndRunTheirCommand() throws Exception {
        try (TestServer s = new TestServer().file("config.yml", TestServer.SPAWN).start()) {
            has(s.run("block 40 65 34", "block -72 65 -35"), "[block] 40 65 34 GOLD_BLOCK", "[block] -72 65 -35 REDSTONE_BLOCK");
            String out = s.run("join Alice", "Alice use -40 65 34");
            has(out, "[Alice] Server Shop", "[Alice opens] ESN Server Shop");
            has(s.run("restart", "block 40 66 34"), "[block] 40 66 34 AIR");
        }
    }

    @Test void noHubWithoutASpawn() throws Exception {
        try (TestServer s = TestServer.started("join Alice")) {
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
