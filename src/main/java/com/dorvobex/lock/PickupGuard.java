/*
 * Puts a picked-up stack into the player's 36 main-inventory slots while respecting LockedSlots.
 * pickup checks the lock state of each slot once and passes the stack to Inventory.add when none
 * is locked. Otherwise addUnlocked first merges into matching stacks and then fills the first free
 * unlocked slot.
 */
package com.dorvobex.lock;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * アイテム拾得時のロック判定を一箇所に集約する。
 * ロックされたスロットが無ければ {@link Inventory#add(ItemStack)} に委譲し、
 * あればロックスロットを飛ばして格納する。
 */
public final class PickupGuard {

    private PickupGuard() {}

    public static boolean pickup(Inventory inv, ItemStack stack) {
        // Null or empty input, or an inventory with no player, returns false without changing
        // anything.
        if (inv == null || stack == null || stack.isEmpty()) return false;
        Player player = inv.player;
        if (player == null) return false;

        // メインインベントリ 36 スロットのロック状態を走査
        int size = 36;
        // The array is only allocated when the first locked slot is found, so a null array
        // afterwards means no slot is locked.
        boolean[] locked = null;
        for (int i = 0; i < size; i++) {
            if (LockedSlots.isLocked(player, i)) {
                if (locked == null) locked = new boolean[size];
                locked[i] = true;
            }
        }
        if (locked == null) {
            // ロックが無ければバニラの add に委譲
            return inv.add(stack);
        }
        return addUnlocked(inv, stack, locked);
    }

    /**
     * ロックスロットを飛ばしてスタック結合＋空きスロットに配置する独自実装。
     * 取り込んだ本数だけ stack を消費する。
     * 戻り値は stack が全く消費されなかったら false。
     */
    private static boolean addUnlocked(Inventory inv, ItemStack stack, boolean[] locked) {
        int size = 36;
        // The starting count is how the result is judged. For example, 10 arrows with room for 6
        // end at 4; since 4 < 10 the call returns true even though some arrows are left over.
        int start = stack.getCount();

        // 既存の同種スタックへ結合
        if (stack.isStackable()) {
            for (int i = 0; i < size && !stack.isEmpty(); i++) {
                if (locked[i]) continue;
                ItemStack cur = inv.getItem(i);
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, stack)) {
                    int room = cur.getMaxStackSize() - cur.getCount();
                    if (room > 0) {
                        int move = Math.min(room, stack.getCount());
                        cur.grow(move);
                        cur.setPopTime(5);
                        stack.shrink(move);
                    }
                }
            }
        }

        // 残りを最初の空スロットへ
        if (!stack.isEmpty()) {
            for (int i = 0; i < size; i++) {
                if (locked[i]) continue;
                if (inv.getItem(i).isEmpty()) {
                    // copyAndClear moves the whole remainder into one slot and empties the stack,
                    // so at most one empty slot is used, which is why the loop breaks.
                    inv.setItem(i, stack.copyAndClear());
                    inv.getItem(i).setPopTime(5);
                    break;
                }
            }
        }

        if (stack.getCount() != start) inv.setChanged();
        return stack.getCount() < start;
    }
}
