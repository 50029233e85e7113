/*
 * Checks that items go only into slots that LockedSlots reports as free, both through
 * PickupGuard.pickup called directly and through an item entity touched on a live server. The
 * first test swaps LockedSlots.serverChecker, a static predicate of player and slot index, and the
 * @AfterEach hook restores a checker that locks nothing. The second test relies on the
 * inv_slot_lock challenge instead and asks LockedSlots.isLocked which slots that challenge closed.
 */
package com.dorvobex.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PickupGuardTest {
    private final Item stone = Items.STONE;

    @AfterEach
    void unlock() {
        // serverChecker is static and shared, so leaving the lock-below-35 lambda in place would
        // make pickups in later tests skip those slots.
        LockedSlots.serverChecker = (p, i) -> false;
    }

    @Test
    void pickupSkipsLockedSlotsAndLeavesWhatDoesNotFit() {
        // No server runs here; the guard works on a player built in memory.
        Player player = new Player(new Level(false), new GameProfile(UUID.randomUUID(), "Tester"));
        Inventory inv = player.getInventory();
        // Slots 0..34 locked, 35 free: the stack lands in 35.
        LockedSlots.serverChecker = (p, i) -> i < 35;
        assertTrue(PickupGuard.pickup(inv, new ItemStack(stone, 10)));
        assertTrue(inv.getItem(0).isEmpty());
        assertEquals(10, inv.getItem(35).getCount());

        // 54 more fill slot 35 to 64; the other 6 stay with the caller.
        ItemStack more = new ItemStack(stone, 60);
        assertTrue(PickupGuard.pickup(inv, more));
        assertEquals(64, inv.getItem(35).getCount());
        assertEquals(6, more.getCount());
        // more now holds 6 and every slot is either locked or full at 64, so this pickup reports
        // false.
        assertFalse(PickupGuard.pickup(inv, more));
    }

    @Test
    void anItemWalkedOverLandsPastTheLockedSlots() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerPlayer p = sts.placePlayer("Walker");
            GameStateManager.getInstance().setCurrentPhase(GamePhase.PLAYING);
            ChallengeManager.getInstance().enableChallenge(p.getUUID(), "inv_slot_lock");
            Inventory inv = p.getInventory();
            // Full dirt stacks in slots 0 to 8 keep the stone out of the hotbar, so it has to go
            // to the first unlocked slot from 9 on.
            for (int i = 0; i < 9; i++) inv.setItem(i, new ItemStack(Items.DIRT, 64));
            ItemEntity item = new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), new ItemStack(stone, 5));
            item.playerTouch(p);
            // The scan starts at 9 and stops at the first unlocked slot; the asserts need that
            // slot to lie past 9, which means slot 9 itself is locked.
            int free = 9;
            while (LockedSlots.isLocked(p, free)) free++;
            // The phase goes back to LOBBY before the asserts, so a failing assert does not leave
            // the shared game state in PLAYING.
            GameStateManager.getInstance().setCurrentPhase(GamePhase.LOBBY);

            assertTrue(item.isRemoved());
            assertTrue(free > 9 && inv.getItem(9).isEmpty());
            assertEquals(5, inv.getItem(free).getCount());
        }
    }
}
