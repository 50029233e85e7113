/*
 * Drives the title screen through Create New World twice on one client. The first pass keeps the
 * preset the screen offers and checks its name, a marker file in the world's save folder, the
 * lobby dimension and its fog values. The second pass, started again from the title screen after
 * disconnecting, switches the map type once and checks that none of these appear. Both passes go
 * through openCreateWorld, and marker builds the path the first world must have and the second
 * must lack.
 */
package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Job 27: Create New World defaults to the SC lobby preset and marks the world; the lobby gets its daylight fog. */
class CreateWorldLobbyPresetTest {
    @Test
    void newWorldsDefaultToTheLobby() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.open()) {
            CreateWorldScreen screen = openCreateWorld(c);
            assertEquals("SC Lobby", screen.getUiState().getWorldType().describePreset().getString());
            screen.getUiState().setName("lobby-world");
            c.click("selectWorld.create");
            // Five ticks let the new world load before the dimension and fog are read.
            c.tick(5);
            assertTrue(Files.exists(marker(c, "lobby-world")));
            assertEquals("survival-contract:lobby", c.client.level.dimension().identifier().toString());
            // The plain world below must have a fog end above this same 150.0F, so the one number
            // separates the two cases.
            assertEquals(150.0F, c.client.getFog().environmentalEnd);
            assertEquals(0.68F, c.client.getFog().color.x);

            // Disconnecting must land on the title screen, because openCreateWorld starts from its
            // singleplayer button.
            c.client.disconnectFromWorld(Component.literal("next world"));
            assertInstanceOf(TitleScreen.class, c.client.gui.screen());

            // Switched back to the default type, the world gets no marker and keeps the vanilla overworld and fog.
            screen = openCreateWorld(c);
            // One click on the map type button moves from the lobby preset to the normal
            // generator, which the next assertion confirms.
            c.click("selectWorld.mapType");
            assertEquals("generator.minecraft.normal", screen.getUiState().getWorldType().describePreset().getString());
            screen.getUiState().setName("plain-world");
            c.click("selectWorld.create");
            c.tick(5);
            assertFalse(Files.exists(marker(c, "plain-world")));
            assertEquals("minecraft:overworld", c.client.level.dimension().identifier().toString());
            assertTrue(c.client.getFog().environmentalEnd > 150.0F);
        }
    }

    private static CreateWorldScreen openCreateWorld(ClientTestSupport c) {
        c.click("menu.singleplayer");
        c.click("selectWorld.create");
        return assertInstanceOf(CreateWorldScreen.class, c.client.gui.screen());
    }

    /**
     * The file name stays lobby-world.marker whatever the world is called, so for "plain-world"
     * this checks saves/plain-world/survival-contract/lobby-world.marker.
     */
    private static Path marker(ClientTestSupport c, String world) {
        return c.runDir.resolve("saves").resolve(world).resolve("survival-contract").resolve("lobby-world.marker");
    }
}
