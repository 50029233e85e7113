/*
 * Runs at the start of every container-menu click and cancels vanilla handling in four cases.
 * These are when the merchant GUI handler consumes the click, when a bribe or bag-key deposit is
 * refused, or when the clicked slot belongs to the clicking player's own inventory and is locked.
 */
package com.dorvobex.mixin;

import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.lock.LockedSlots;
import com.dorvobex.smuggle.SmuggleManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public class AbstractContainerMenuMixin {

    /**
     * スロットクリック処理の先頭で、商人GUI・密輸関連の投入制限と
     * プレイヤーインベントリのロック済みスロットへの操作を阻止する。
     */
    @Inject(method = "doClick(IILnet/minecraft/world/inventory/ContainerInput;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At("HEAD"), cancellable = true)
    private void sc$blockLockedSlots(int slotIndex, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // 商人GUIのクリックを処理した場合はバニラ処理をキャンセル
        if (CivilizationManager.handleMerchantGuiClick((AbstractContainerMenu)(Object)this, player, slotIndex)) { ci.cancel(); return; }
        // 賄賂アイテムの投入を拒否
        if (SmuggleManager.blockBribeDeposit((AbstractContainerMenu)(Object)this, player, slotIndex, button, input)) { ci.cancel(); return; }
        // 密輸バッグの鍵の投入を拒否
        if (SmuggleManager.blockBagKeyDeposit((AbstractContainerMenu)(Object)this, player, slotIndex, button, input)) { ci.cancel(); return; }
        // The merchant and smuggling checks above run before this guard, so they still see
        // negative indices and null players; only the lock check is skipped for them.
        if (slotIndex < 0 || player == null) return;
        AbstractContainerMenu self = (AbstractContainerMenu)(Object)this;
        Slot slot;
        // getSlot may throw for an index outside the menu; such clicks go on to vanilla handling
        // unchanged.
        try { slot = self.getSlot(slotIndex); } catch (Exception e) { return; }
        if (slot == null) return;
        // Only slots backed by the clicking player's own inventory are lock-checked; slots of
        // chests or other containers always pass.
        if (slot.container != player.getInventory()) return;
        // The lookup uses the inventory index rather than the menu index, so the same inventory
        // slot stays locked in every menu layout.
        if (LockedSlots.isLocked(player, slot.getContainerSlot())) ci.cancel();
    }
}
