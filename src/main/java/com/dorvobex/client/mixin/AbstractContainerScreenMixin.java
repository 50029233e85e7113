/*
 * Draws a lock-barrier sprite over empty slots of the local player's own inventory that
 * LockedSlots reports as locked, after the screen has finished extracting each slot.
 */
package com.dorvobex.client.mixin;

import com.dorvobex.lock.LockedSlots;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public class AbstractContainerScreenMixin {

    /**
     * Sprite in the survival-contract namespace, drawn at the slot's own x and y over the standard
     * 16 by 16 item area.
     */
    private static final Identifier LOCK_BARRIER_SPRITE =
        Identifier.fromNamespaceAndPath("survival-contract", "lock_barrier");

    @Inject(
        method = "extractSlot",
        at = @At("TAIL")
    )
    private void sc$drawLockOverlay(GuiGraphicsExtractor graphics, Slot slot,
            int mouseX, int mouseY, CallbackInfo ci) {

        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        // Compares by identity, so only slots backed by the player's inventory get the overlay,
        // not chest slots with the same index.
        if (slot.container != player.getInventory()) return;
        if (!LockedSlots.isLocked(player, slot.getContainerSlot())) return;
        // The overlay is drawn only on empty slots, so an item held in a locked slot still renders
        // normally.
        if (!slot.getItem().isEmpty()) return;

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
            LOCK_BARRIER_SPRITE, slot.x, slot.y, 16, 16);
    }
}
