/*
 * Turns the slot lock challenge on in the lobby and checks that an inventory screen draws no lock
 * sprite there. It then starts a solo game and checks that, during play, the number of lock
 * sprites drawn equals the number of locked slots that are empty. The expected count comes from
 * LockedSlots.isLocked on the client player, so the frame and that query must agree.
 */
package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.lock.LockedSlots;
import com.dorvobex.network.NetworkRegistry;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Job 26: with the slot lock on, the client greys the empty locked slots of the inventory screen during a game. */
class LockedSlotGreyingTest {
    /**
     * Compared against getLastFrame().sprites(); each greyed slot adds one entry.
     */
    private static final Identifier LOCK = Identifier.fromNamespaceAndPath("survival-contract", "lock_barrier");

    @Test
    void lockedSlotsAreGreyedInPlay() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("lock")) {
            ClientPlayNetworking.send(new NetworkRegistry.ChallengeTogglePayload("inv_slot_lock", true));
            c.tick(3);
            c.client.setScreenAndShow(new InventoryScreen(c.client.player));
            c.tick(1);
            assertFalse(c.client.getLastFrame().sprites().contains(LOCK)); // not in the lobby
            // Key 256 closes the screen, as the other tests assert, so startGame can open the
            // book.
            c.press(256);

            c.startGame();
            // Turning the lock off is refused once the game runs.
            ClientPlayNetworking.send(new NetworkRegistry.ChallengeTogglePayload("inv_slot_lock", false));
            c.tick(3);
            // The lock is still in place after the refused toggle: slot 9 is locked and slot 8 is
            // not.
            assertTrue(LockedSlots.isLocked(c.client.player, 9));
            assertFalse(LockedSlots.isLocked(c.client.player, 8));

            c.client.setScreenAndShow(new InventoryScreen(c.client.player));
            c.tick(1);
            long emptyLocked = 0;
            // Only slots 9 through 35 are counted, and an occupied locked slot is left out because
            // only empty ones are greyed.
            for (int slot = 9; slot < 36; slot++) {
                if (LockedSlots.isLocked(c.client.player, slot) && c.client.player.getInventory().getItem(slot).isEmpty()) emptyLocked++;
            }
            assertTrue(emptyLocked > 0);
            // emptyLocked is a long so it compares directly with the long from count().
            assertEquals(emptyLocked, c.client.getLastFrame().sprites().stream().filter(LOCK::equals).count());
        }
    }
}
