package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.client.gui.AccuseBookScreen;
import com.dorvobex.client.gui.ProsecuteScreen;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.smuggle.SmuggleManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 23: the accuse book (Gods' Lies) and the prosecute book (Stowaway) open their screens by right-click. */
class GodsLiesStowawayScreensTest {
    @Test
    void accuseBookListsThePlayers() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("gods")) {
            ServerPlayer bob = c.placePlayer("Bob");
            // Bob is placed before the start so that he votes along and is listed in the accuse
            // book.
            c.startGame("Solo", "Gods' Lies", bob);
            c.client.useItem(); // the accuse book, handed out at the start
            c.tick(3);
            assertInstanceOf(AccuseBookScreen.class, c.client.gui.screen());
            // The name is read from the last drawn frame, not from the widgets.
            assertTrue(c.client.getLastFrame().texts().stream().anyMatch(t -> t.contains("Bob")));
            c.press(256);

            // The Stowaway prosecution panel is refused in a Gods' Lies game.
            ClientPlayNetworking.send(new NetworkRegistry.OpenProsecutePayload());
            c.tick(3);
            assertNull(c.client.gui.screen());
        }
    }

    @Test
    void prosecuteBookStartsAnInspection() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("stowaway")) {
            ServerPlayer bob = c.placePlayer("Bob");
            // Smugglers is the style that hands out the Stowaway prosecute book.
            c.startGame("Solo", "Smugglers", bob);
            c.client.useItem(); // the prosecute book
            c.tick(3);
            assertInstanceOf(ProsecuteScreen.class, c.client.gui.screen());
            c.client.click(Minecraft.GUI_WIDTH / 2, 60 + 24 + 8); // Bob's row, under the player's own
            c.click("Start inspection");
            // This is checked on the server's manager with Bob's UUID.
            assertTrue(SmuggleManager.getInstance().isProsecutorOfPending(bob.getUUID()));
        }
    }
}
