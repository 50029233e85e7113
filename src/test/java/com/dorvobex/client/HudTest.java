/*
 * Follows the HUD text of the last rendered frame through one game. In the lobby no text carries
 * the timer glyph; while the arena loads a percentage line appears; once the synced phase is
 * PLAYING, timer, profession, task and a score row appear. The book's Ready and Start clicks begin
 * the game, and the loop collects each frame's texts until the phase changes. A duration change
 * sent mid-game is then checked against the timer.
 */
package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;

/** Job 25: the HUD shows the loading bar while the arena loads, then timer, profession, task and scores. */
class HudTest {
    @Test
    void hudFollowsTheGame() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("hud")) {
            assertFalse(texts(c).stream().anyMatch(t -> t.contains("⏱")));
            c.press('B');
            c.click("Ready");
            c.click("Start");
            List<String> loading = new ArrayList<>();
            // Capped at 400 ticks so a game that never reaches PLAYING fails the assertion below
            // instead of looping forever; texts are gathered on every tick because the bar may
            // show only for a few frames.
            for (int i = 0; i < 400 && !"PLAYING".equals(ClientState.INSTANCE.currentPhase); i++) {
                c.tick(1);
                loading.addAll(texts(c));
            }
            assertTrue(loading.stream().anyMatch(t -> t.matches("\\d+%")), () -> "loading: " + loading);

            c.tick(2);
            List<String> hud = texts(c);
            // The timer string is matched exactly, colour codes included, starting from 120:00.
            assertTrue(hud.contains("§6§l⏱ 120:00"), () -> "HUD: " + hud);
            assertTrue(hud.stream().anyMatch(t -> t.startsWith("None: ")), () -> "HUD: " + hud); // profession
            assertTrue(hud.stream().anyMatch(t -> t.startsWith("Task: ")), () -> "HUD: " + hud);
            assertTrue(hud.stream().anyMatch(t -> t.contains("Player")), () -> "HUD: " + hud);

            // The duration cannot be changed mid-game: after the 3 s freeze the timer counts down from 120 minutes.
            ClientPlayNetworking.send(new NetworkRegistry.GameDurationPayload(30));
            // 100 ticks is five seconds; after the 3 s freeze about two seconds have been counted
            // down, so the minute reads 119, not 30. A remainingSeconds above 1800 shows the
            // payload was not applied.
            c.tick(100);
            assertTrue(texts(c).stream().anyMatch(t -> t.startsWith("§6§l⏱ 119:")), () -> "HUD: " + texts(c));
            assertTrue(ClientState.INSTANCE.remainingSeconds > 30 * 60);
        }
    }

    /**
     * Only the most recent frame's texts; earlier frames are not kept.
     */
    private static List<String> texts(ClientTestSupport c) {
        return c.client.getLastFrame().texts();
    }
}
