package com.dorvobex;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.task.TaskManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Self-test driven against a live server using three fixed players; every scenario assumes exactly
 * red1, red2 and blue1 exist and are online, since envoy selection and the civilian roles are
 * drawn from those three.
 */
public class ServerSelfTest {

    private static MinecraftServerRef server;
    private static ServerPlayer red1;
    private static ServerPlayer red2;
    private static ServerPlayer blue1;

    /** GODS_LIES relic paper: granting, envoy link, civilian immunity, death keep, refresh token, accusation outcomes */
    private static void testGodsLiesRelic() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        // Phase and per-player challenge sets are captured before any mutation so the finally
        // block can put them back even if a check throws midway.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        Map<UUID, Set<String>> savedChallenges = new HashMap<>();
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            // A copy is stored rather than the live set, because clearPlayerChallenges in cleanup
            // would otherwise empty the very set we mean to restore from.
            savedChallenges.put(p.getUUID(), new HashSet<>(cm.getPlayerChallenges(p.getUUID())));
        }

        try {
            // ---- 设置 GODS_LIES：2 名使者 ----
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            gsm.setEnvoyCount(2);
            // setupGodsLiesEnvoys picks envoys itself, so which of the three players becomes an
            // envoy is not fixed; the loop below discovers the roles instead of assuming them.
            gsm.setupGodsLiesEnvoys(server.get());
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);

            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                // Every scenario starts each player at 100 so the later score assertions (100
                // unchanged, 100 to 45, 100 to 0) have a known baseline.
                gsm.setScore(p.getUUID(), 100);
            }

            // 找出 2 名使者和 1 名平民
            ServerPlayer env1 = null;
            ServerPlayer env2 = null;
            ServerPlayer civ = null;
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                if (gsm.isGodEnvoy(p.getUUID())) {
                    if (env1 == null) {
                        env1 = p;
                    } else {
                        env2 = p;
                    }
                } else {
                    civ = p;
                }
            }
            // With envoy count 2 among 3 players, exactly one civilian must remain; if any role is
            // null the later calls would dereference null, so this check guards the rest of the
            // round.
            check(env1 != null && env2 != null && civ != null, "\u5c401 \u4f7f\u8005\u4efb\u547d",
                    "3 \u4eba\u4efb\u547d 2 \u540d\u4f7f\u8005 + 1 \u540d\u5e73\u6c11");

            // ---- 纸符发放：B 级不发放 ----
            gsm.grantGodsLiesRelic(env1, false);
            // The boolean argument is the A/S-tier flag; false must grant nothing and must not
            // mark the relic as obtained, otherwise the next grant would be wrongly blocked.
            check(!gsm.hasRelicObtained(env1.getUUID()) && countItem(env1, Items.PAPER) == 0,
                    "\u7eb8\u7b26\u53d1\u653e\uff1aB \u7ea7\u4e0d\u53d1\u653e",
                    "\u5b8c\u6210 B \u7ea7\u4e13\u5c5e\u4efb\u52a1\u4e0d\u83b7\u5f97\u795e\u8c15\u7eb8\u7b26");

            // ---- 纸符发放：A/S 级首次获得 ----
            gsm.grantGodsLiesRelic(env1, true);
            check(gsm.hasRelicObtained(env1.getUUID()) && countItem(env1, Items.PAPER) == 1,
                    "\u7eb8\u7b26\u53d1\u653e\uff1aA/S \u7ea7\u9996\u6b21\u83b7\u5f97",
                    "\u80cc\u5305\u83b7\u5f97 1 \u5f20\u795e\u8c15\u7eb8\u7b26\uff08\u6750\u8d28\u4e3a\u7eb8\uff09");

            // ---- 纸符发放：每人每局最多一次 ----
            gsm.grantGodsLiesRelic(env1, true);
            // Second grant with the flag set still yields one paper: the per-round obtained
            // marker, not the inventory, limits granting.
            check(countItem(env1, Items.PAPER) == 1,
                    "\u7eb8\u7b26\u53d1\u653e\uff1a\u6bcf\u4eba\u6bcf\u5c40\u6700\u591a\u4e00\u6b21",
                    "\u91cd\u590d\u5b8c\u6210 A/S \u7ea7\u4e0d\u91cd\u590d\u53d1\u653e");

            // ---- 使者链接：消耗与记录、一次性 ----
            check(gsm.confirmRelicLink(env1, civ.getUUID()), "\u4f7f\u8005\u94fe\u63a5",
                    "\u53f3\u952e\u4f7f\u7528\u7eb8\u7b26 \u2192 \u4e0e\u5e73\u6c11\u5efa\u7acb\u94fe\u63a5\uff08\u6d88\u8017\u7eb8\u7b26\uff09");
            // Linking both records the partner and consumes the paper, so the inventory count
            // drops from 1 to 0.
            check(gsm.getLinkedPlayer(env1.getUUID()).equals(civ.getUUID()) && gsm.isRelicUsed(env1.getUUID())
                            && countItem(env1, Items.PAPER) == 0,
                    "\u4f7f\u8005\u94fe\u63a5\uff1a\u6d88\u8017\u4e0e\u8bb0\u5f55",
                    "\u94fe\u63a5\u5df2\u8bb0\u5f55\u4e14\u80cc\u5305\u7eb8\u7b26\u5df2\u6d88\u8017");
            // A used relic must refuse a second link even to a different target.
            check(!gsm.confirmRelicLink(env1, env2.getUUID()), "\u4f7f\u8005\u94fe\u63a5\uff1a\u4e00\u6b21\u6027",
                    "\u5df2\u4f7f\u7528\u8fc7 \u2192 \u518d\u6b21\u94fe\u63a5\u5931\u8d25");

            // ---- 平民武装神罚免疫、一次性 ----
            gsm.grantGodsLiesRelic(civ, true);
            // Civilian use arms a single immunity charge and consumes the paper, mirroring the
            // envoy link path.
            check(gsm.useRelicCivilian(civ) && gsm.hasRelicImmunity(civ.getUUID()) && gsm.isRelicUsed(civ.getUUID())
                            && countItem(civ, Items.PAPER) == 0, "\u5e73\u6c11\u6b66\u88c5\u795e\u7f5a\u514d\u75ab",
                    "\u53f3\u952e\u4f7f\u7528\u7eb8\u7b26 \u2192 \u6b66\u88c5 1 \u6b21\u795e\u7f5a\u514d\u75ab\uff08\u4e0d\u6321\u6307\u8ba4\u5931\u8d25\uff09");
            check(!gsm.useRelicCivilian(civ), "\u5e73\u6c11\u4f7f\u7528\uff1a\u4e00\u6b21\u6027",
                    "\u5df2\u4f7f\u7528\u8fc7 \u2192 \u518d\u6b21\u4f7f\u7528\u5931\u8d25");

            // ---- 双使者：平民指认链接使者 → 使者与链接者一同出局 ----
            gsm.grantGodsLiesTaskReward(civ);
            GameStateManager.AccuseResult res1 = gsm.resolveAccusation(civ.getUUID(), env1.getUUID());
            // The linked civilian is removed despite armed immunity and neither score changes; the
            // link is cleared afterwards. With both out and no civilians left, the round must end
            // in the envoys' favour.
            check(res1 == GameStateManager.AccuseResult.BOTH_OUT
                    && gsm.isEliminated(env1.getUUID()) && gsm.isEliminated(civ.getUUID())
                    && gsm.getScore(env1.getUUID()) == 100
                    && gsm.getScore(civ.getUUID()) == 100
                    && gsm.getLinkedPlayer(env1.getUUID()) == null,
                    "\u53cc\u4f7f\u8005\uff1a\u4f7f\u8005\u4e0e\u94fe\u63a5\u8005\u4e00\u540c\u51fa\u5c40",
                    "\u5951\u7ea6\u89e6\u53d1 \u2192 \u4f7f\u8005\u4e0e\u5df2\u6b66\u88c5\u7eb8\u7b26\u7684\u94fe\u63a5\u8005\u5f3a\u5236\u51fa\u5c40\uff08\u5206\u6570\u4e0d\u53d8\u3001\u7eb8\u7b26\u514d\u75ab\u4e0d\u80fd\u6321\uff09");
            check("envoys_victory".equals(gsm.godsLiesEndReason()) && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED,
                    "\u53cc\u4f7f\u8005\u4e00\u540c\u51fa\u5c40\uff1a\u4f7f\u8005\u83b7\u80dc\u5224\u5b9a",
                    "\u5b58\u6d3b\u5e73\u6c11 0 \u2192 \u4f59\u4e0b\u4f7f\u8005\u83b7\u80dc");

            // ---- 1 名使者：链接已武装平民 ----
            gsm.resetGodsLies();
            gsm.setEnvoyCount(1);
            gsm.setupGodsLiesEnvoys(server.get());
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 100);
            }
            ServerPlayer envB = null;
            ServerPlayer civA = null;
            ServerPlayer civB = null;
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                if (gsm.isGodEnvoy(p.getUUID())) {
                    envB = p;
                } else if (civA == null) {
                    civA = p;
                } else {
                    civB = p;
                }
            }
            gsm.grantGodsLiesRelic(envB, true);
            gsm.confirmRelicLink(envB, civA.getUUID());
            gsm.grantGodsLiesRelic(civA, true);
            gsm.useRelicCivilian(civA);
            gsm.grantGodsLiesRelic(civB, true);
            // Both civilians arm immunity so the deduction and accusation scenarios below can show
            // immunity being spent.
            gsm.useRelicCivilian(civB);

            // ---- 纸符免疫挡降罪 ----
            gsm.grantGodsLiesTaskReward(envB);
            // envoyDeduct on an armed civilian is absorbed by immunity: the score stays 100 and
            // the charge is used up.
            gsm.envoyDeduct(envB.getUUID(), civB.getUUID());
            check(gsm.getScore(civB.getUUID()) == 100 && !gsm.hasRelicImmunity(civB.getUUID())
                            && !gsm.isEliminated(civB.getUUID()), "\u7eb8\u7b26\u514d\u75ab\u6321\u964d\u7f6a",
                    "\u5df2\u6b66\u88c5\u5e73\u6c11\u88ab\u964d\u7f6a \u2192 \u795e\u7f5a\u88ab\u6321\uff08\u514d\u75ab\u6d88\u8017\uff0c\u5206\u6570\u4e0d\u53d8\uff09");

            // ---- 纸符死亡保留：拦截暂存 + 重生返还 ----
            ItemStack relicPaper = new ItemStack(Items.PAPER, 1);
            // The relic is recognised by its custom name; the plain paper in the next check has
            // none and therefore must not be kept on death.
            relicPaper.set(DataComponents.CUSTOM_NAME, Component.literal("\u00a76\u795e\u8c15\u7eb8\u7b26"));
            float savedHp2 = civB.getHealth();
            // Health is forced to 0 so the death-drop handler sees a dead player; it is restored
            // to at least 1 afterwards so the respawn return runs on a living player.
            civB.setHealth(0.0f);
            check(gsm.handleModeBookDeathDrop(civB, relicPaper),
                    "\u7eb8\u7b26\u6b7b\u4ea1\u4fdd\u7559\uff1a\u62e6\u622a\u6682\u5b58",
                    "handleModeBookDeathDrop=true\uff08\u795e\u8c15\u7eb8\u7b26\u6682\u5b58\uff09");
            check(!gsm.handleModeBookDeathDrop(civB, new ItemStack(Items.PAPER, 1)),
                    "\u7eb8\u7b26\u6b7b\u4ea1\u4fdd\u7559\uff1a\u666e\u901a\u7eb8\u7167\u5e38\u6389\u843d",
                    "\u65e0\u81ea\u5b9a\u4e49\u540d\u7684\u7eb8\u4e0d\u53d7\u4fdd\u62a4");
            civB.setHealth(Math.max(1.0f, savedHp2));
            gsm.returnKeptBooksOnRespawn(civB, false);
            check(countItem(civB, Items.PAPER) == 1,
                    "\u7eb8\u7b26\u91cd\u751f\u8fd4\u8fd8", "\u80cc\u5305\u8fd4\u8fd8 1 \u5f20\u795e\u8c15\u7eb8\u7b26");

            // ---- 任务刷新券：材质与名称 + 消耗 + 一次性 ----
            ItemStack refreshToken = GameStateManager.createTaskRefreshToken();
            Component tokenName = refreshToken.get(DataComponents.CUSTOM_NAME);
            check(refreshToken.is(Items.CLOCK) && tokenName != null
                            && tokenName.getString().contains("\u4efb\u52a1\u5237\u65b0\u5238"),
                    "\u4efb\u52a1\u5237\u65b0\u5238\u6750\u8d28\u4e0e\u540d\u79f0",
                    "\u65f6\u949f + \u81ea\u5b9a\u4e49\u540d\u300c\u4efb\u52a1\u5237\u65b0\u5238\u300d");

            TaskManager tmRefresh = TaskManager.getInstance();
            // resetAll clears active tasks so the before/after comparison is not affected by
            // earlier state.
            tmRefresh.resetAll();
            tmRefresh.issueNewTask(civB);
            TaskManager.PlayerTask taskBeforeRefresh = tmRefresh.getActiveTask(civB.getUUID());
            check(taskBeforeRefresh != null, "\u5237\u65b0\u5238\u4f7f\u7528\u524d\u6709\u4efb\u52a1",
                    "issueNewTask \u5df2\u7ed9 civB \u53d1\u653e\u4efb\u52a1");

            civB.getInventory().add(refreshToken);
            check(gsm.consumeTaskRefreshToken(civB) && countItem(civB, Items.CLOCK) == 0,
                    "\u4efb\u52a1\u5237\u65b0\u5238\u6d88\u8017",
                    "consumeTaskRefreshToken=true\uff0c\u80cc\u5305\u65f6\u949f\u6e05\u96f6");
            check(!gsm.consumeTaskRefreshToken(civB),
                    "\u4efb\u52a1\u5237\u65b0\u5238\u4e00\u6b21\u6027",
                    "\u5238\u5df2\u6d88\u8017 \u2192 \u518d\u6b21\u6d88\u8017\u5931\u8d25");

            boolean refreshed = tmRefresh.refreshTaskNow(civB);
            TaskManager.PlayerTask taskAfterRefresh = tmRefresh.getActiveTask(civB.getUUID());
            // Refresh must produce a different task id, not just a non-null task.
            check(refreshed && taskAfterRefresh != null
                            && !taskAfterRefresh.id.equals(taskBeforeRefresh.id),
                    "\u4efb\u52a1\u5237\u65b0\u5238\u7acb\u5373\u5237\u65b0\u4efb\u52a1",
                    "\u65e7\u4efb\u52a1 " + taskBeforeRefresh.id + " \u2192 \u65b0\u4efb\u52a1 "
                            + (taskAfterRefresh == null ? "\u65e0" : taskAfterRefresh.id));

            tmRefresh.resetAll();
            // With no active task, refreshTaskNow returns false rather than issuing one.
            check(!tmRefresh.refreshTaskNow(civB),
                    "\u65e0\u4efb\u52a1\u4e0d\u53ef\u5237\u65b0",
                    "activeTasks \u4e3a\u7a7a \u2192 refreshTaskNow=false");

            // ---- 刷新券死亡保留：拦截暂存 + 重生返还 ----
            ItemStack token2 = GameStateManager.createTaskRefreshToken();
            float savedHpToken = civB.getHealth();
            civB.setHealth(0.0f);
            check(gsm.handleModeBookDeathDrop(civB, token2),
                    "\u5237\u65b0\u5238\u6b7b\u4ea1\u4fdd\u7559\uff1a\u62e6\u622a\u6682\u5b58",
                    "handleModeBookDeathDrop=true\uff08\u4efb\u52a1\u5237\u65b0\u5238\u6682\u5b58\uff09");
            check(!gsm.handleModeBookDeathDrop(civB, new ItemStack(Items.CLOCK, 1)),
                    "\u5237\u65b0\u5238\u6b7b\u4ea1\u4fdd\u7559\uff1a\u666e\u901a\u65f6\u949f\u7167\u5e38\u6389\u843d",
                    "\u65e0\u81ea\u5b9a\u4e49\u540d\u7684\u65f6\u949f\u4e0d\u53d7\u4fdd\u62a4");
            civB.setHealth(Math.max(1.0f, savedHpToken));
            gsm.returnKeptBooksOnRespawn(civB, false);
            check(countItem(civB, Items.CLOCK) == 1,
                    "\u5237\u65b0\u5238\u91cd\u751f\u8fd4\u8fd8",
                    "\u80cc\u5305\u8fd4\u8fd8 1 \u4e2a\u4efb\u52a1\u5237\u65b0\u5238");
            // The returned token is consumed and tasks reset so the accusation scenarios start
            // without leftover clocks or tasks.
            gsm.consumeTaskRefreshToken(civB);
            tmRefresh.resetAll();

            // ---- 最后使者的纸符：抵挡一次指认，链接者神罚被免疫挡下 ----
            gsm.grantGodsLiesTaskReward(civB);
            GameStateManager.AccuseResult res2 = gsm.resolveAccusation(civB.getUUID(), envB.getUUID());
            // The last envoy's link acts as a one-time shield: the accusation is nullified, the
            // armed linked civilian's punishment is absorbed by immunity (charge spent, score
            // 100), the link is cleared, and play continues.
            check(res2 == GameStateManager.AccuseResult.NULLIFIED && !gsm.isEliminated(envB.getUUID())
                            && gsm.getScore(envB.getUUID()) == 100 && !gsm.isEliminated(civA.getUUID())
                            && gsm.getScore(civA.getUUID()) == 100 && !gsm.hasRelicImmunity(civA.getUUID())
                            && gsm.getLinkedPlayer(envB.getUUID()) == null && gsm.godsLiesEndReason() == null
                            && gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING,
                    "\u6700\u540e\u4f7f\u8005\u7eb8\u7b26\uff1a\u62b5\u6321\u4e00\u6b21\u6307\u8ba4\u51fa\u5c40",
                    "\u4f7f\u8005 100 \u5206\u4e0d\u53d8\u3001\u672a\u6dd8\u6c70\uff1b\u94fe\u63a5\u8005\u795e\u7f5a\u88ab\u7eb8\u7b26\u514d\u75ab\u6321\u4e0b\uff08\u514d\u75ab\u6d88\u8017\uff09\uff1b\u5bf9\u5c40\u7ee7\u7eed");

            // ---- 第二次指认无契约 → 使者淘汰 ----
            gsm.grantGodsLiesTaskReward(civB);
            GameStateManager.AccuseResult res2b = gsm.resolveAccusation(civB.getUUID(), envB.getUUID());
            // With the link gone the same accusation hits: the envoy drops from 100 to 0 and is
            // eliminated (the expected text cites a 200 penalty), and the round ends as envoys
            // eliminated.
            check(res2b == GameStateManager.AccuseResult.HIT && gsm.isEliminated(envB.getUUID())
                            && gsm.getScore(envB.getUUID()) == 0 && "envoys_eliminated".equals(gsm.godsLiesEndReason())
                            && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED,
                    "\u6700\u540e\u4f7f\u8005\u7eb8\u7b26\uff1a\u4ec5\u62b5\u6321\u4e00\u6b21",
                    "\u7b2c\u4e8c\u6b21\u6307\u8ba4\u65e0\u5951\u7ea6 \u2192 -200 \u6dd8\u6c70 \u2192 \u5e73\u6c11\u83b7\u80dc");

            // ---- 1 名使者：链接未武装平民 ----
            gsm.resetGodsLies();
            gsm.setEnvoyCount(1);
            gsm.setupGodsLiesEnvoys(server.get());
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 100);
            }
            ServerPlayer envC = null;
            ServerPlayer civC = null;
            ServerPlayer civD = null;
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                if (gsm.isGodEnvoy(p.getUUID())) {
                    envC = p;
                } else if (civC == null) {
                    civC = p;
                } else {
                    civD = p;
                }
            }
            gsm.grantGodsLiesRelic(envC, true);
            gsm.confirmRelicLink(envC, civC.getUUID());
            gsm.grantGodsLiesTaskReward(civD);
            GameStateManager.AccuseResult res3 = gsm.resolveAccusation(civD.getUUID(), envC.getUUID());
            // Linking an unarmed civilian still nullifies the accusation, but the linked civilian
            // takes the punishment: 100 becomes 45, i.e. a 55-point loss.
            check(res3 == GameStateManager.AccuseResult.NULLIFIED && !gsm.isEliminated(envC.getUUID())
                            && gsm.getScore(envC.getUUID()) == 100 && gsm.getScore(civC.getUUID()) == 45
                            && !gsm.isEliminated(civC.getUUID()) && gsm.getLinkedPlayer(envC.getUUID()) == null
                            && gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING,
                    "\u6700\u540e\u4f7f\u8005\u94fe\u63a5\u672a\u6b66\u88c5\u5e73\u6c11 \u2192 \u62b5\u6321\u51fa\u5c40 + \u94fe\u63a5\u8005\u795e\u7f5a",
                    "\u4f7f\u8005 100 \u5206\u4e0d\u53d8\u672a\u6dd8\u6c70\uff1b\u94fe\u63a5\u8005 100 \u2192 45\uff1b\u5951\u7ea6\u4e00\u6b21\u6027\u6e05\u9664");
            gsm.grantGodsLiesTaskReward(civD);
            GameStateManager.AccuseResult res3b = gsm.resolveAccusation(civD.getUUID(), envC.getUUID());
            check(res3b == GameStateManager.AccuseResult.HIT && gsm.isEliminated(envC.getUUID())
                            && gsm.getScore(envC.getUUID()) == 0 && "envoys_eliminated".equals(gsm.godsLiesEndReason())
                            && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED,
                    "\u6700\u540e\u4f7f\u8005\uff1a\u7b2c\u4e8c\u6b21\u6307\u8ba4\u6b63\u5e38\u6dd8\u6c70",
                    "\u65e0\u5951\u7ea6 \u2192 -200 \u6dd8\u6c70 \u2192 \u5e73\u6c11\u83b7\u80dc");

            // ---- 平民纸符不挡指认失败扣分 ----
            gsm.resetGodsLies();
            gsm.setEnvoyCount(1);
            gsm.setupGodsLiesEnvoys(server.get());
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 100);
            }
            ServerPlayer civE = null;
            ServerPlayer civF = null;
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                if (!gsm.isGodEnvoy(p.getUUID())) {
                    if (civE == null) {
                        civE = p;
                    } else {
                        civF = p;
                    }
                }
            }
            gsm.grantGodsLiesRelic(civF, true);
            gsm.useRelicCivilian(civF);
            gsm.grantGodsLiesTaskReward(civF);
            GameStateManager.AccuseResult res4 = gsm.resolveAccusation(civF.getUUID(), civE.getUUID());
            // A wrong accusation costs the accuser, which at 100 points ends in 0 and elimination;
            // the civilian's immunity must remain unspent because it does not cover failed
            // accusations.
            check(civE != null && res4 == GameStateManager.AccuseResult.MISS && gsm.getScore(civF.getUUID()) == 0
                            && gsm.isEliminated(civF.getUUID()) && gsm.hasRelicImmunity(civF.getUUID()),
                    "\u5e73\u6c11\u7eb8\u7b26\uff1a\u4e0d\u6321\u6307\u8ba4\u5931\u8d25\u6263\u5206",
                    "\u6307\u8ba4\u5e73\u6c11\u5931\u8d25 \u2192 \u81ea\u5df1 -200\uff08100 \u5206 \u2192 \u6dd8\u6c70\uff09\uff0c\u7eb8\u7b26\u795e\u7f5a\u514d\u75ab\u672a\u88ab\u6d88\u8017");

        } finally {
            // ---- 清理 ----
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.setGameMode(GameType.SURVIVAL);
                // 清纸符
                Inventory inv = p.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    // Removes every paper stack, not only relics, since relic and plain paper
                    // share the item type.
                    if (inv.getItem(i).is(Items.PAPER)) inv.setItem(i, ItemStack.EMPTY);
                }
                // Challenges are cleared and then re-enabled from the snapshot so each player ends
                // with exactly the set held before the test.
                cm.clearPlayerChallenges(p.getUUID());
                for (String id : savedChallenges.get(p.getUUID())) {
                    cm.enableChallenge(p.getUUID(), id);
                }
            }
        }
    }

}
