/*
 * Switches on the inv_slot_lock challenge for one player during PLAYING and clicks that player's
 * own inventory menu directly through AbstractContainerMenu.clicked, as a left-click pickup. Dirt
 * in inventory slot 9 and stone in slot 0 show the locked and the free case through the carried
 * stack and the slot contents afterwards. menuIndex turns inventory slot numbers into the menu's
 * own slot indices.
 */
package com.dorvobex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8 (AbstractContainerMenuMixin): a click on a locked inventory slot is vetoed, a free slot works. */
class LockedSlotClickMixinTest {
    private static ServerTestSupport sts;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        GameStateManager.getInstance().setCurrentPhase(GamePhase.LOBBY);
        sts.close();
    }

    @Test
    void aClickOnALockedSlotIsRefused() {
        ServerPlayer p = sts.placePlayer("Locked");
        GameStateManager.getInstance().setCurrentPhase(GamePhase.PLAYING);
        ChallengeManager.getInstance().enableChallenge(p.getUUID(), "inv_slot_lock");
        Inventory inv = p.getInventory();
        // Under the challenge slot 9 is expected locked and hotbar slot 0 free.
        inv.setItem(9, new ItemStack(Items.DIRT, 4));
        inv.setItem(0, new ItemStack(Items.STONE, 3));
        AbstractContainerMenu menu = p.inventoryMenu;

        // Button 0 with PICKUP is a left click; a refused click leaves nothing on the cursor and
        // all 4 dirt in the slot.
        menu.clicked(menuIndex(menu, inv, 9), 0, ContainerInput.PICKUP, p);
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(4, inv.getItem(9).getCount());

        // The free slot behaves as in vanilla: the whole stack of 3 moves to the cursor and the
        // slot empties.
        menu.clicked(menuIndex(menu, inv, 0), 0, ContainerInput.PICKUP, p);
        assertEquals(3, menu.getCarried().getCount());
        assertTrue(inv.getItem(0).isEmpty());
    }

    /**
     * Finds the menu slot backed by the player's inventory at the given index, matching the
     * container by identity, and returns its menu index; in the inventory menu the crafting and
     * armour slots come first, so the two numbers differ. Throws when no slot matches.
     */
    private static int menuIndex(AbstractContainerMenu menu, Inventory inv, int inventorySlot) {
        for (Slot s : menu.slots) {
            if (s.container == inv && s.getContainerSlot() == inventorySlot) return s.index;
        }
        throw new IllegalArgumentException("no menu slot for inventory slot " + inventorySlot);
    }
}
