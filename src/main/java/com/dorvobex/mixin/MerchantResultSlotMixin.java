/*
 * After a player takes a trade result, gives a FOOL-profession server player a copy of the taken
 * stack and sends a chat message. The copy goes into the inventory through Inventory.add, and if
 * add does not take all of it, the rest of the copy is dropped through McCompat.drop.
 */
package com.dorvobex.mixin;

import com.dorvobex.McCompat;
import com.dorvobex.profession.ProfessionManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FOOL 職業：取引結果を受け取ったとき同じ結果をもう一つ付与する。
 */
@Mixin(MerchantResultSlot.class)
public class MerchantResultSlotMixin {

    @Inject(
        method = "onTake",
        at = @At("TAIL")
    )
    private void sc$foolDoubleTrade(Player player, ItemStack stack, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer sp)) return;
        // An empty taken stack means nothing was traded, so no copy is made and no message is
        // sent.
        if (stack.isEmpty()) return;
        if (ProfessionManager.getInstance().getPlayerProfession(sp.getUUID()) != ProfessionManager.Profession.FOOL) return;

        // 同じアイテムをもう一つ付与し、入り切らなければドロップする
        ItemStack dup = stack.copy();
        if (!sp.getInventory().add(dup)) {
            McCompat.drop(sp, dup, false);
        }
        // The message is sent whether the copy went into the inventory or was dropped.
        sp.sendSystemMessage(Component.translatable("survival-contract.msg.trader_double_reward"));
    }
}
