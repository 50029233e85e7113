/*
 * Runs at the start of ServerPlayer.drop and decides whether a stack becomes a ground item. For a
 * dead player, civilization mode's handler or the mode book handler may take the stack. For a
 * living player in stowaway mode who is in inspection during play, the stack goes back into the
 * inventory. Setting the return value to null cancels the vanilla drop, so no ItemEntity spawns.
 */
package com.dorvobex.mixin;

import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 拦截 ServerPlayer.drop(stack, throwRandomly, includeThrower)。
 *
 * 死亡掉落：交给文明模式或 modeBook 处理，处理成功则不生成掉落物。
 * 存活时：偷渡模式下处于检查室内的玩家无法丢弃物品，物品直接放回背包。
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerDropMixin {

    @Inject(method = "drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("HEAD"), cancellable = true)
    private void sc$blockInspectionDrop(ItemStack stack, boolean throwRandomly, boolean includeThrower,
                                         CallbackInfoReturnable<ItemEntity> cir) {
        if (stack.isEmpty()) return;

        // The double cast is the usual mixin way to reach the target ServerPlayer from inside the
        // mixin class.
        ServerPlayer self = (ServerPlayer) (Object) this;

        if (!self.isAlive()) {
            // 死亡掉落物：
            //   1. 文明模式下由 CivilizationManager 处理，处理成功则吞掉
            //   2. 否则交给 modeBook 处理，处理成功则吞掉
            //   3. 其余情况正常生成 ItemEntity
            GameStateManager gsm = GameStateManager.getInstance();
            // Civilization handling is tried only in the PLAYING phase; if it declines, the mode
            // book handler gets the stack in any phase.
            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING
                    && gsm.isCivilization()
                    && CivilizationManager.getInstance().handleDeathDrop(self, stack)) {
                cir.setReturnValue(null);
            } else if (gsm.handleModeBookDeathDrop(self, stack)) {
                cir.setReturnValue(null); // 已由 modeBook 处理，不在地面生成
            }
            return;
        }

        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
        if (!gsm.isStowaway()) return;
        if (!SmuggleManager.getInstance().isInInspection(self.getUUID())) return;

        // 检查室内丢弃：物品直接归还背包，不生成地面掉落物
        self.getInventory().add(stack);
        // Whatever did not fit in the inventory is left to the original drop.
        if (!stack.isEmpty()) return;
        // Reaching here means add stored the whole stack and left it empty.
        cir.setReturnValue(null);
        self.sendSystemMessage(Component.literal("§c检查室内无法丢弃物品！"));
    }
}
