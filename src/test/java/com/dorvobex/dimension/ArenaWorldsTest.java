package com.dorvobex.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.mixin.MinecraftServerAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 6: the arena's three levels are made for a game, kept with their saves across a restart, and torn down with them. */
class ArenaWorldsTest {
    private final GameStateManager gsm = GameStateManager.getInstance();

    @Test
    void arenaWorldsAreMadeRestoredAndTornDown() throws Exception {
        Path dir = Files.createTempDirectory("sc-arena-test");
        try {
            // first is only stopped, not closed, and the same folder is started again below to
            // test the restart.
            ServerTestSupport first = ServerTestSupport.start(dir, true);
            first.tick(5);
            first.startGame(first.placePlayer("Builder"));
            assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
            for (ResourceKey<Level> key : List.of(ArenaWorldManager.ARENA, ArenaWorldManager.ARENA_NETHER, ArenaWorldManager.ARENA_END)) {
                assertNotNull(first.server.getLevel(key));
            }
            long seed = ArenaWorldManager.currentSeed();
            // A zero seed means there is no arena; after the teardown below it must be 0 again.
            assertNotEquals(0L, seed);
            // A region file written into the nether level's folder acts as its saves.
            Path region = chunkFile(first.server, ArenaWorldManager.ARENA_NETHER);
            first.server.stopServer();

            // A restart mid-game rebuilds the arena from the saved seed and keeps its saves.
            try (ServerTestSupport second = ServerTestSupport.start(dir, true)) {
                second.tick(2);
                assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
                assertNotNull(ArenaWorldManager.getArenaOverworld(second.server));
                assertNotNull(ArenaWorldManager.getArenaEnd(second.server));
                assertEquals(seed, ArenaWorldManager.currentSeed());
                // The nether save written before the stop is still there after the restart.
                assertTrue(Files.exists(region));

                // The end of the game tears the levels down and deletes their saves.
                gsm.endGame(null);
                // The teardown happens after endGame, so 110 ticks pass before the checks.
                second.tick(110);
                assertEquals(GamePhase.LOBBY, gsm.getCurrentPhase());
                assertNull(ArenaWorldManager.getArenaOverworld(second.server));
                assertNull(ArenaWorldManager.getArenaNether(second.server));
                // The whole region folder is removed, not only the file.
                assertFalse(Files.exists(region.getParent()));
                assertEquals(0L, ArenaWorldManager.currentSeed());
            }
        } finally {
            // The manager is shared by all tests, so the phase is reset even when an assert fails.
            gsm.setCurrentPhase(GamePhase.LOBBY);
        }
    }

    @Test
    void everyNewArenaIsFresh() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            assertTrue(ArenaWorldManager.createArenaWorlds(sts.server));
            ServerLevel old = ArenaWorldManager.getArenaOverworld(sts.server);
            long oldSeed = ArenaWorldManager.currentSeed();
            Path region = chunkFile(sts.server, ArenaWorldManager.ARENA);

            // A second arena replaces the first: new levels, a new seed, the old saves gone.
            assertTrue(ArenaWorldManager.createArenaWorlds(sts.server));
            assertNotSame(old, ArenaWorldManager.getArenaOverworld(sts.server));
            assertNotEquals(oldSeed, ArenaWorldManager.currentSeed());
            assertFalse(Files.exists(region));

            // Restoring with no saved seed builds a fresh arena instead.
            assertTrue(ArenaWorldManager.restoreArenaWorlds(sts.server, 0L));
            assertNotEquals(0L, ArenaWorldManager.currentSeed());
            assertNotNull(ArenaWorldManager.getArenaEnd(sts.server));
            ArenaWorldManager.teardownArenaWorlds(sts.server);
            assertNull(ArenaWorldManager.getArenaEnd(sts.server));
        }
    }

    /** A region file in the level's folder, as the level's chunk storage would write it. */
    private static Path chunkFile(MinecraftServer server, ResourceKey<Level> key) throws Exception {
        // The accessor exposes the server's storage source, which gives the level's dimension
        // folder.
        Path folder = ((MinecraftServerAccessor) server).sc$getStorageSource().getDimensionPath(key).resolve("region");
        Files.createDirectories(folder);
        // Only the file's presence is checked, so three bytes are enough.
        return Files.write(folder.resolve("r.0.0.mca"), new byte[] {1, 2, 3});
    }
}
