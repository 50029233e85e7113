package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.game.GameStateManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 28: arena waypoint folders of Xaero's minimap go when a game starts and again after it ends; the lobby's stay. */
class XaeroWaypointCleanupTest {
    @Test
    void arenaWaypointsAreSweptLobbyKept() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("xaero")) {
            // Folder names use the dim%namespace$path form the minimap uses.
            Path world = c.runDir.resolve("xaero/minimap/Singleplayer_xaero");
            Path arena = Files.createDirectories(world.resolve("dim%survival-contract$arena"));
            Path lobby = Files.createDirectories(world.resolve("dim%survival-contract$lobby"));

            c.startGame();
            assertFalse(Files.exists(arena));
            assertTrue(Files.exists(lobby));

            // Recreated after the start sweep, with content inside, so the post-game sweep has to
            // delete a non-empty folder.
            Files.createDirectories(arena.resolve("waypoints"));
            // endGame runs on the server thread.
            c.server().execute(() -> GameStateManager.getInstance().endGame(GameStateManager.getInstance().getCurrentFinalGoal()));
            for (int i = 0; i < 200 && !"LOBBY".equals(ClientState.INSTANCE.currentPhase); i++) c.tick(1);
            assertTrue(Files.exists(arena)); // the sweeps after a game wait 5 s first
            // 110 ticks are 5.5 s, enough to cover the 5 s wait after the phase turned LOBBY.
            c.tick(110);
            assertFalse(Files.exists(arena));
            assertTrue(Files.exists(lobby));
        }
    }
}
