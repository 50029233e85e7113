package com.dorvobex.mixin;

import com.dorvobex.lock.PickupGuard;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mixin: ItemEntity.playerTouch
 *
 * Routes a ground pickup through PickupGuard, so that the stack lands past the locked inventory
 * slots.
 */
@Mixin(ItemEntity.class)
public class ItemEntityPickupMixin {

    /**
     * Only the Inventory.add call inside playerTouch is replaced. playerTouch goes on with
     * whatever boolean PickupGuard returns, in place of the one Inventory.add would have returned.
     */
    @Redirect(
        method = "playerTouch",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z")
    )
    private boolean dorvobex$pickupPastLockedSlots(Inventory inventory, ItemStack stack) {
        return PickupGuard.pickup(inventory, stack);
    }
}
