/*
 * Drives a real client through the challenge book: it opens the book, picks the team mode, readies
 * up, and then works through the profession, duration, double-ban and terrain screens. After each
 * click it checks both the client's synced state and the server's managers. The terrain preset is
 * first sent without the Civilization style, where it is refused, and then chosen through its
 * screen once the book has been rebuilt with that style.
 */
package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dorvobex.client.gui.ChallengeBookScreen;
import com.dorvobex.client.gui.DoubleBanScreen;
import com.dorvobex.client.gui.ProfessionSelectScreen;
import com.dorvobex.client.gui.TerrainPresetScreen;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Job 22: the challenge book and its profession, double-ban and terrain screens send their payloads and show the synced state. */
class ChallengeBookScreensTest {
    @Test
    void bookScreensSendTheirSettings() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("book")) {
            c.press('B');
            c.click("Teams");
            c.click("Ready");
            // Once Ready is clicked, the book moves on to lobby stage 1, where the profession and
            // duration buttons used below are shown.
            assertEquals(1, ClientState.INSTANCE.lobbyStage);

            c.click("Profession");
            assertInstanceOf(ProfessionSelectScreen.class, c.client.gui.screen());
            // Choosing a profession sets it on the server and brings the client back to the book,
            // whose button then shows the new label.
            c.click("Chef");
            assertEquals(ProfessionManager.Profession.CHEF,
                    ProfessionManager.getInstance().getPlayerProfession(c.client.player.getUUID()));
            assertInstanceOf(ChallengeBookScreen.class, c.client.gui.screen());
            c.widget("Profession: Chef");

            // Duration: 120 -> unlimited -> 30, then round to 120 again.
            c.click("Duration: 120 min");
            c.click("Duration: unlimited");
            // Clicking unlimited moves the duration on to 30 minutes; three more clicks then step
            // it through 60 and 90 and back to 120.
            assertEquals(30, GameStateManager.getInstance().getGameDurationMinutes());
            for (String m : new String[]{"30", "60", "90"}) c.click("Duration: " + m + " min");
            c.widget("Duration: 120 min");

            c.click("Double Ban");
            assertInstanceOf(DoubleBanScreen.class, c.client.gui.screen());
            c.client.click(Minecraft.GUI_WIDTH / 2, 97); // the first rule's row
            c.tick(3);
            // The ban expected is the first entry in the synced list that is not a rule_ toggle.
            String banned = ClientState.INSTANCE.challengeEntries.stream()
                    .filter(e -> !e.challengeId().startsWith("rule_")).findFirst().orElseThrow().challengeId();
            assertEquals(banned, ClientState.INSTANCE.myTeamBan);
            // Both the client's view and the server's record hold the ban under RED.
            assertEquals(banned, GameStateManager.getInstance().getTeamBans().get(GameStateManager.Team.RED));
            // 256 is the GLFW key code for Escape, which closes the screen.
            c.press(256);

            // The terrain preset is refused outside the Civilization style.
            ClientPlayNetworking.send(new NetworkRegistry.SetTerrainPresetPayload("SNOW"));
            c.tick(3);
            assertEquals(GameStateManager.TerrainPreset.OVERWORLD, GameStateManager.getInstance().getTerrainPreset());

            c.press('B');
            c.click("Back");
            // The same book, rebuilt back to setup: its buttons take the clicks, no hidden card does.
            c.click("Civilization");
            c.click("Ready");
            c.click("Custom Terrain");
            assertInstanceOf(TerrainPresetScreen.class, c.client.gui.screen());
            c.click("Snow");
            assertEquals(GameStateManager.TerrainPreset.SNOW, GameStateManager.getInstance().getTerrainPreset());
            assertEquals("SNOW", ClientState.INSTANCE.terrainPreset);
            // Picking a preset closes the terrain screen.
            assertFalse(c.client.gui.screen() instanceof TerrainPresetScreen);
        }
    }
}
