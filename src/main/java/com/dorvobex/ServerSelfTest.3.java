package com.dorvobex;

import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * In-server self-test that drives real players through game phases and reads private
 * MainEventListener state by reflection, checking outcomes with check().
 */
public class ServerSelfTest {
    private static MinecraftServerRef server;
    private static int tick = 0;

    private static ServerPlayer red1, red2, blue1;
    private static int selfHealTick = 0;
    private static ServerPlayer fakeLate = null;

    private static void testMidGameSpectatorJoin() {
        MinecraftServer s = server.get();
        GameStateManager gsm = GameStateManager.getInstance();
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(s);
        check(fakeLate != null && !gsm.hasPlayerState(fakeLate.getUUID()),
                "中途加入无参战状态", "FakeLate 不在分数表（非参战者）");
        check(fakeLate.isSpectator(), "中途加入自动观战", "FakeLate 已切换旁观者模式");
        check(arena != null && fakeLate.level() == arena, "中途加入传送竞技场",
                "FakeLate 位于竞技场维度观战");
        check(isMidGameTracked(fakeLate.getUUID()), "中途加入观战追踪",
                "MID_GAME_SPECTATORS 已登记（结束时随全员回大厅）");
        // Records the tick of the teleport below so testSpectatorSelfHeal can run after the
        // spectator-keeping loop has had time to pull the player back.
        selfHealTick = tick;
        // Move the spectator out of the arena so the self-heal check can verify it is pulled back
        fakeLate.teleportTo(s.overworld(), 0.5, 100, 0.5, Set.of(), 0, 0, false);
    }

    private static void testSpectatorSelfHeal() {
        MinecraftServer s = server.get();
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(s);
        check(arena != null && fakeLate.level() == arena && fakeLate.isSpectator(),
                "观战者位置自愈", "被移出竞技场后自动拉回观战（旁观者保持循环兜底）");
        // The player is removed from the server but stays in MID_GAME_SPECTATORS, which
        // testLobbyResetClearsAllSpectators relies on to cover the offline case.
        s.getPlayerList().remove(fakeLate);
    }

    private static void testLobbyResetClearsAllSpectators() {
        MinecraftServer s = server.get();
        GameStateManager gsm = GameStateManager.getInstance();
        gsm.addLobbySpectator(blue1.getUUID());
        check(isMidGameTracked(fakeLate.getUUID()),
                "离线中途观战者标记保留", "移出服务器不影响观战追踪（等待回大厅统一解除）");
        // performResetForLobby is private and static, so it is called by reflection with a null
        // receiver; on failure the remaining lobby checks are skipped.
        try {
            Method m = MainEventListener.class.getDeclaredMethod(
                    "performResetForLobby", MinecraftServer.class, GameStateManager.class);
            m.setAccessible(true);
            m.invoke(null, s, gsm);
        } catch (Exception e) { check(false, "回大厅重置调用", "反射失败: " + e); return; }
        check(gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY, "回大厅阶段", "LOBBY");
        check(!gsm.isLobbySpectator(blue1.getUUID()), "大厅观战者自动解除",
                "blue1 观战标记已清除");
        check(!isMidGameTracked(fakeLate.getUUID()), "中途观战者自动解除（含离线）",
                "MID_GAME_SPECTATORS 已清空，离线观战者下一局恢复正常身份");
        boolean allAdventure = s.getPlayerList().getPlayers().stream()
                .allMatch(p -> p.gameMode.getGameModeForPlayer() == GameType.ADVENTURE);
        check(allAdventure, "回大厅全员冒险模式",
                "无残留旁观者（下一局想观战需重新 /sc spectate）");
    }

    /**
     * Returns false on any reflection failure, so a renamed or retyped field makes tracked-state
     * checks fail rather than throw.
     */
    @SuppressWarnings("unchecked")
    private static boolean isMidGameTracked(UUID id) {
        try {
            Field f = MainEventListener.class
                    .getDeclaredField("MID_GAME_SPECTATORS");
            f.setAccessible(true);
            return ((Set<UUID>) f.get(null)).contains(id);
        } catch (Exception e) { return false; }
    }

    private static void testGodsLies() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        // Phase and each player's rule set are saved first so the finally block can restore them
        // even if a check or call throws midway.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        Map<UUID, Set<String>> savedChallenges = new HashMap<>();
        ServerPlayer[] trio = {red1, red2, blue1};
        for (ServerPlayer p : trio) {
            savedChallenges.put(p.getUUID(), new HashSet<>(cm.getPlayerChallenges(p.getUUID())));
        }
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            // Fixed seed keeps the ten rule draws the same on every run, so a sum mismatch is
            // reproducible.
            Random rnd = new Random(42);
            boolean allExact = true;
            for (int i = 0; i < 10 && allExact; i++) {
                int sum = 0;
                for (String id : cm.randomRuleSetForScore(100, rnd)) {
                    Challenge c = cm.getChallenge(id);
                    // Customizable rules with a positive custom value scale by value/50, e.g. base
                    // 20 at value 75 gives round(30.0) = 30; otherwise the base score counts as
                    // is.
                    sum += (c.isCustomizable() && c.getCustomValue() > 0)
                            ? Math.round(c.getBaseScore() * c.getCustomValue() / 50.0f)
                            : c.getBaseScore();
                }
                if (sum != 100) allExact = false;
            }
            check(allExact, "神的谎言随机规则总分", "10 次随机分配全部恰好 100 分");
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : trio) gsm.setScore(p.getUUID(), 100);
            gsm.setEnvoyCount(1);
            gsm.setupGodsLiesEnvoys(server.get());
            ServerPlayer envoy = null;
            for (ServerPlayer p : trio) if (gsm.isGodEnvoy(p.getUUID())) envoy = p;
            check(envoy != null && gsm.getGodEnvoysCount() == 1, "使者任命",
                    "3 人任命 1 名使者");
            check(envoy != null && cm.getPlayerChallenges(envoy.getUUID()).isEmpty(),
                    "使者免疫所有规则", "使者规则集已清空（违规/没收/死限判定全部跳过）");
            // The envoy needs a task reward before it can deduct, so this comes before
            // envoyDeduct.
            gsm.grantGodsLiesTaskReward(envoy);
            ServerPlayer victim = null;
            for (ServerPlayer p : trio) if (!gsm.isGodEnvoy(p.getUUID())) { victim = p; break; }
            gsm.envoyDeduct(envoy.getUUID(), victim.getUUID());
            // The expected 45 assumes the deduction takes 55 off a score of 100.
            check(gsm.getScore(victim.getUUID()) == 45 && !gsm.isEliminated(victim.getUUID()),
                    "使者降罪扣分", victim.getName().getString() + " 100 → 45（未淘汰）");
            Inventory invAb = victim.getInventory();
            // Existing books are removed first so the return count below reflects only the kept
            // book.
            for (int i = 0; i < invAb.getContainerSize(); i++) {
                if (invAb.getItem(i).is(Items.BOOK)) invAb.setItem(i, ItemStack.EMPTY);
            }
            ItemStack accuseBook = new ItemStack(Items.BOOK, 1);
            accuseBook.set(DataComponents.CUSTOM_NAME, Component.literal("§5指认书"));
            float savedHpAb = victim.getHealth();
            // Health is set to zero so the drop handler sees a dead player; it is restored to at
            // least 1 before respawn handling.
            victim.setHealth(0);
            check(gsm.handleModeBookDeathDrop(victim, accuseBook),
                    "指认书死亡不掉落：拦截暂存", "handleModeBookDeathDrop=true（1 本暂存）");
            check(!gsm.handleModeBookDeathDrop(victim, new ItemStack(Items.BREAD, 1)),
                    "指认书死亡不掉落：普通物品照常掉落", "面包不受保护");
            victim.setHealth(Math.max(1.0f, savedHpAb));
            gsm.returnKeptBooksOnRespawn(victim, false);
            check(countItem(victim, Items.BOOK) == 1, "指认书重生返还", "背包返还 1 本");
            // A second return must add nothing; a count of 1 proves the kept stash was emptied by
            // the first return.
            gsm.returnKeptBooksOnRespawn(victim, false);
            check(countItem(victim, Items.BOOK) == 1, "指认书暂存清零（无复制）",
                    "重复返还不叠加");
            Inventory invAb2 = victim.getInventory();
            for (int i = 0; i < invAb2.getContainerSize(); i++) {
                ItemStack st = invAb2.getItem(i);
                // Clocks are cleared too because the task refresh token counts as a clock in the
                // check below.
                if (st.is(Items.BOOK) || st.is(Items.PAPER) || st.is(Items.CLOCK))
                    invAb2.setItem(i, ItemStack.EMPTY);
            }
            ItemStack accuse2 = new ItemStack(Items.BOOK, 1);
            accuse2.set(DataComponents.CUSTOM_NAME, Component.literal("§5指认书"));
            ItemStack relic2 = new ItemStack(Items.PAPER, 1);
            relic2.set(DataComponents.CUSTOM_NAME, Component.literal("§6神谕纸符"));
            ItemStack token3 = GameStateManager.createTaskRefreshToken();
            float savedHpMulti = victim.getHealth();
            victim.setHealth(0);
            check(gsm.handleModeBookDeathDrop(victim, accuse2)
                            && gsm.handleModeBookDeathDrop(victim, relic2)
                            && gsm.handleModeBookDeathDrop(victim, token3),
                    "多道具死亡暂存：三类模式道具同时暂存",
                    "指认书 + 神谕纸符 + 任务刷新券");
            victim.setHealth(Math.max(1.0f, savedHpMulti));
            gsm.returnKeptBooksOnRespawn(victim, false);
            // Each of the three mode items must come back separately; one kept entry overwriting
            // another would leave one count at 0.
            check(countItem(victim, Items.BOOK) == 1 && countItem(victim, Items.PAPER) == 1
                            && countItem(victim, Items.CLOCK) == 1,
                    "多道具重生全部返还（无合并丢失）",
                    "指认书/纸符/刷新券各返还 1 件——修复多种道具被压成一种的根因");
            for (int i = 0; i < invAb2.getContainerSize(); i++) {
                ItemStack st2 = invAb2.getItem(i);
                if (st2.is(Items.BOOK) || st2.is(Items.PAPER) || st2.is(Items.CLOCK))
                    invAb2.setItem(i, ItemStack.EMPTY);
            }
            ServerPlayer otherCiv = null;
            for (ServerPlayer p : trio) {
                if (!gsm.isGodEnvoy(p.getUUID()) && p != victim) { otherCiv = p; break; }
            }
            // The victim needs a task reward before it can accuse, like the envoy above.
            gsm.grantGodsLiesTaskReward(victim);
            gsm.resolveAccusation(victim.getUUID(), otherCiv.getUUID());
            // The accusation costs 200, driving the score from 45 to below zero; getScore is
            // expected to report it as 0.
            check(gsm.isEliminated(victim.getUUID())
                            && gsm.getScore(victim.getUUID()) == 0,
                    "指认失败淘汰", victim.getName().getString() + " 指认平民 → 自己 -200 分淘汰（分数 ≤0 显示为 0）");
            // After the elimination one civilian and one envoy remain, which must end the game
            // with an envoy win and a single winner.
            check("envoys_victory".equals(gsm.godsLiesEndReason())
                            && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED
                            && gsm.getWinnersByScore().size() == 1,
                    "使者胜利判定", "剩余平民 1 = 剩余使者 1 → 使者获胜并结束游戏");
        } finally {
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            for (ServerPlayer p : trio) {
                // Every player is set back to survival because the deaths and accusation above may
                // have changed modes.
                p.setGameMode(GameType.SURVIVAL);
                // Rules are cleared and the saved set enabled again, since the envoy's rules were
                // emptied and the ones drawn above may differ.
                cm.clearPlayerChallenges(p.getUUID());
                for (String id : savedChallenges.get(p.getUUID())) cm.enableChallenge(p.getUUID(), id);
            }
        }
    }
}
