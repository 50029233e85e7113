/*
 * Routes slot-lock queries to one of two replaceable predicates, choosing clientChecker or
 * serverChecker by whether the player's level is client-side. Both default to reporting every slot
 * as unlocked.
 */
package com.dorvobex.lock;

import java.util.function.BiPredicate;

import net.minecraft.world.entity.player.Player;

/**
 * スロットロック判定のホルダ。
 * サーバ側とクライアント側でそれぞれ差し替え可能な Predicate を保持する。
 */
public final class LockedSlots {

    /** サーバ判定用: (player, slotIndex) → locked */
    public static BiPredicate<Player, Integer> serverChecker = (p, i) -> false;

    /** クライアント判定用: (player, slotIndex) → locked */
    public static BiPredicate<Player, Integer> clientChecker = (p, i) -> false;

    public static boolean isLocked(Player player, Integer slotIndex) {
        return player.level().isClientSide()
                ? clientChecker.test(player, slotIndex)
                : serverChecker.test(player, slotIndex);
    }

    private LockedSlots() {}
}
