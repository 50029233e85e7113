/*
 * Enables night vision in the lobby, starts a solo game, and checks that O opens the rule preview
 * and sets ClientState.rulePreviewOpen. Key 256 clears that flag again along with the screen. The
 * test then sends a pvp toggle that flips the current value and asks for a fresh sync. It checks
 * the enabled rules are unchanged, so a toggle sent during PLAYING must have no effect.
 */
package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.client.gui.RulePreviewScreen;
import com.dorvobex.network.NetworkRegistry;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;

/** Job 24: O opens the rule preview of the enabled rules during a game. */
class RulePreviewTest {
    @Test
    void oShowsTheRulesInPlay() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("preview")) {
            // Sent before startGame so it arrives while the lobby still accepts rule changes.
            ClientPlayNetworking.send(new NetworkRegistry.ChallengeTogglePayload("rule_night_vision", true));
            c.startGame();

            c.press('O');
            assertInstanceOf(RulePreviewScreen.class, c.client.gui.screen());
            assertTrue(ClientState.INSTANCE.rulePreviewOpen);
            c.press(256);
            assertNull(c.client.gui.screen());
            assertFalse(ClientState.INSTANCE.rulePreviewOpen);

            // A rule switch sent during the game is refused: the synced rules stay as they were.
            boolean pvp = ClientState.INSTANCE.enabledChallengeIds().contains("rule_pvp");
            ClientPlayNetworking.send(new NetworkRegistry.ChallengeTogglePayload("rule_pvp", !pvp));
            // The sync request after the toggle makes ClientState reflect the server's rules once
            // the toggle has been handled.
            ClientPlayNetworking.send(new NetworkRegistry.ChallengeSyncRequestPayload());
            c.tick(3);
            assertTrue(ClientState.INSTANCE.enabledChallengeIds().contains("rule_night_vision"));
            assertEquals(pvp, ClientState.INSTANCE.enabledChallengeIds().contains("rule_pvp"));
        }
    }
}
