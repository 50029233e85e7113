package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.client.gui.ChallengeBookScreen;

import org.junit.jupiter.api.Test;

/** Job 21: the client start joins a world; B opens the book, the S2C sync fills ClientState, the HUD is drawn. */
class ClientStartTest {
    @Test
    void keysSyncAndHudWorkAfterJoining() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("start")) {
            // join quick-plays a new world with the lobby preset, so the player starts in the
            // mod's lobby dimension.
            assertEquals("survival-contract:lobby", c.client.level.dimension().identifier().toString());
            assertEquals("LOBBY", ClientState.INSTANCE.currentPhase);
            // These entries come from the sync request that join sends.
            assertFalse(ClientState.INSTANCE.challengeEntries.isEmpty());

            // O (rule preview) is refused outside a game.
            c.press('O');
            assertNull(c.client.gui.screen());

            c.press('B');
            assertInstanceOf(ChallengeBookScreen.class, c.client.gui.screen());
            c.click("Teams");
            assertEquals("teams", ClientState.INSTANCE.gameModeKey);
            // This key closes the open screen, as the next assert checks.
            c.press(256);
            assertNull(c.client.gui.screen());

            // The scoreboard HUD element lists the synced score rows.
            c.tick(1);
            assertTrue(c.client.getLastFrame().texts().stream().anyMatch(t -> t.contains("Player")),
                    () -> "HUD: " + c.client.getLastFrame().texts());
        }
    }
}
