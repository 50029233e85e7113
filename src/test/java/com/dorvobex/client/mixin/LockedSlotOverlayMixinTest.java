package com.dorvobex.client.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.client.ClientTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 26 (AbstractContainerScreenMixin): empty locked inventory slots show the lock sprite while playing. */
class LockedSlotOverlayMixinTest {
    private static final Identifier LOCK = Identifier.fromNamespaceAndPath("survival-contract", "lock_barrier");

    @Test
    void lockedSlotsAreMarkedInTheInventoryScreen() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("Locks")) {
            c.startGame();
            c.client.setScreenAndShow(new InventoryScreen(c.client.player));
            c.tick(2);
            assertFalse(c.client.getLastFrame().sprites().contains(LOCK));

            ServerPlayer sp = c.serverPlayer();
            ChallengeManager.getInstance().enableChallenge(sp.getUUID(), "inv_slot_lock");
            NetworkRegistry.sendSync(sp);
            c.tick(3);
            assertTrue(c.client.getLastFrame().sprites().contains(LOCK));
        } finally {
            GameStateManager.getInstance().setCurrentPhase(GamePhase.LOBBY);
        }
    }
}
