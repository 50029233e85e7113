package com.dorvobex.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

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
        LockedSlots.serverChecker = (p, i) -> false;
    }

    @Test
    void pickupSkipsLockedSlotsAndLeavesWhatDoesNotFit() {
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
        assertFalse(PickupGuard.pickup(inv, more));
    }
}
