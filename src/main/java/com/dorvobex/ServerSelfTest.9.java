package com.dorvobex;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;

public class ServerSelfTest {

    private static MinecraftServerRef server;        // 服务器引用记录
    private static ServerPlayer red1, red2, blue1;    // 红队 2 人、蓝队 1 人

    // =========================================================================================
    // 六十九批特性：文明永昼（关时间推进+回收计分）/ 基地商人（附魔之瓶 30 分+无附魔书）
    // =========================================================================================

    private static void testBatch69Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();

        // 保存原状态
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerLevel level = srv.overworld();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 }) gsm.setScore(p.getUUID(), 0);
            // setup is expected to turn off ADVANCE_TIME, which check A asserts. reset later must
            // restore it to true.
            cv.setup(srv);   // 暂停世界时钟

            // === A. 文明永昼：启用后 overworld 的 ADVANCE_TIME 被关闭（时间停在白天不推进）===
            check(!level.getGameRules().get(GameRules.ADVANCE_TIME),
                "文明永昼：关闭昼夜推进",
                "ADVANCE_TIME=false（时间停在白天不推进）");

            // === B. 回收计分：红队提交者全额得分，其余玩家不变 ===
            SimpleContainer box = cv.recycleBoxForTest(GameStateManager.Team.RED);
            // The box is emptied first so that only the 9 cobblestone added below produce score.
            box.clearContent();                                    // 确保回收箱干净（防上批内容残留）
            int before1 = gsm.getScore(red1.getUUID());
            HashMap<java.util.UUID, Integer> beforeOthers = new HashMap<>();
            for (ServerPlayer p : new ServerPlayer[] { red2, blue1 })
                beforeOthers.put(p.getUUID(), gsm.getScore(p.getUUID()));
            // The opener is set before adding items, so the score goes in full to red1. Red1
            // should gain 9, while splitting across the team would leave about 2 to 3 each.
            cv.setRecycleOpenerForTest(GameStateManager.Team.RED, red1.getUUID());
            box.addItem(new ItemStack(Items.COBBLESTONE, 9));       // 丢 9 圆石 → 应得 9 分
            boolean othersUnchanged = true;
            for (Map.Entry<java.util.UUID, Integer> e : beforeOthers.entrySet())
                if (gsm.getScore(e.getKey()) != e.getValue()) othersUnchanged = false;
            check(gsm.getScore(red1.getUUID()) == before1 + 9 && othersUnchanged,
                "回收计分：提交者全额得分",
                "9 圆石 → 提交者 +" + (gsm.getScore(red1.getUUID()) - before1)
                    + " 分（应 9，原全队平分会摊薄为 2~3 分），其余玩家分数不变");

            // === C. 基地商人：红队商品含附魔之瓶（cost=30），无附魔书条目 ===
            boolean hasBottle = false, hasBook = false;
            // hasBottle reflects the last experience-bottle offer seen. It is true only if that
            // offer costs 30 for a count of 1.
            for (CivilizationManager.MerchantOffer o : cv.merchantOffersForTest(GameStateManager.Team.RED)) {
                if (o.product().is(Items.EXPERIENCE_BOTTLE)) hasBottle = (o.cost() == 30
                    && o.product().getCount() == 1);
                if (o.product().is(Items.ENCHANTED_BOOK)) hasBook = true;
            }
            check(hasBottle && !hasBook,
                "基地商人：附魔之瓶 30 分（无附魔书）",
                "默认商品 1 附魔之瓶 cost=30"
                    + "（固定价不涨价）"
                    + (hasBook ? "，但仍售附魔书！" : "，不再售卖附魔书"));

            // reset runs inside try, before finally, so the ADVANCE_TIME restore can be checked
            // here.
            cv.reset();
            check(level.getGameRules().get(GameRules.ADVANCE_TIME),
                "文明永昼：cleanup 恢复昼夜推进",
                "reset 后 ADVANCE_TIME 恢复为进入前状态（true）");
        } finally {
            // The saved play style and phase are restored even if a check throws, so later tests
            // start from the prior state.
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
        }
    }

    // =========================================================================================
    // 七十批特性：神的谎言（降罪/指认权上限消耗重置+终局）
    // =========================================================================================

    private static void testBatch70Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            gsm.setEnvoyCount(1);
            gsm.setupGodsLiesEnvoys(server.get());
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);

            // 各玩家初始分数 100（避免平民扣分触发底线淘汰）
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 })
                gsm.setScore(p.getUUID(), 100);

            // 找到使者和平民
            ServerPlayer env = null, civA = null;
            // With one envoy, env is the single envoy and civA is the first non-envoy found among
            // the three players.
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 }) {
                if (gsm.isGodEnvoy(p.getUUID())) env = p;
                else if (civA == null) civA = p;
            }
            check(env != null && civA != null, "局准备：1 使者 + 2 平民",
                env != null && civA != null ? "任命完成" : "任命失败");

            // === A. 降罪权上限 1：连续获得不累积 ===
            gsm.grantGodsLiesTaskReward(env);
            gsm.grantGodsLiesTaskReward(env);
            check(gsm.getDeductCharges(env.getUUID()) == 1,
                "降罪权上限 1：不累积",
                "连续两次任务奖励 → 降罪权 " + gsm.getDeductCharges(env.getUUID()) + "（应 1）");

            // === B. 降罪权消耗：指定平民扣分 ===
            gsm.envoyDeduct(env.getUUID(), civA.getUUID());
            check(gsm.getDeductCharges(env.getUUID()) == 0
                    && gsm.getScore(civA.getUUID()) == 45
                    && !gsm.isEliminated(civA.getUUID()),
                "降罪权消耗",
                "指定平民扣 55 分（100 → 45 不淘汰），降罪权归 0");

            // 再赚一次补满
            gsm.grantGodsLiesTaskReward(env);
            check(gsm.getDeductCharges(env.getUUID()) == 1,
                "降罪权：用掉后可再次获得",
                "消耗后完成任务 → 降罪权恢复 1");

            // === C. 指认权上限 1：不累积 + 消耗 + 终局 ===
            // 给平民两次奖励 → 指认权上限 1
            gsm.grantGodsLiesTaskReward(civA);
            gsm.grantGodsLiesTaskReward(civA);
            check(gsm.getAccuseCharges(civA.getUUID()) == 1,
                "指认权上限 1：不累积",
                "连续两次任务奖励 → 指认权 " + gsm.getAccuseCharges(civA.getUUID()) + "（应 1）");

            // 指认命中 → 消耗指认权 + 终局
            GameStateManager.AccuseResult res = gsm.resolveAccusation(civA.getUUID(), env.getUUID());
            check(res == GameStateManager.AccuseResult.HIT
                    && gsm.getAccuseCharges(civA.getUUID()) == 0
                    && gsm.isEliminated(env.getUUID()) && gsm.getScore(env.getUUID()) == 0
                    && "envoys_eliminated".equals(gsm.godsLiesEndReason())
                    && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED,
                "指认权消耗与结算",
                "指认使者命中 → 对方 -200 淘汰（显示 0 分），指认权归 0 → 平民获胜");
        } finally {
            gsm.setPlayStyle(savedStyle);
            // resetGodsLies runs after the play style is restored, so envoy state does not leak
            // into later tests. Each player's challenges are cleared for the same reason.
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            ChallengeManager cmCleanup = ChallengeManager.getInstance();
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 })
                cmCleanup.clearPlayerChallenges(p.getUUID());
        }
    }

    // =========================================================================================
    // 九十批特性：走私（受贿结算 + 达标胜利个人/团队）
    // =========================================================================================

    private static void testBatch90Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        GameStateManager.GameMode savedMode = gsm.getGameMode();
        long savedStart = gsm.getGameStartTime();
        // The previous team map is captured here and replayed in finally after resetPlayerTeams.
        // This restores the assignments the test overwrote.
        java.util.Map<java.util.UUID, GameStateManager.Team> savedTeams = gsm.getAllTeams();
        net.minecraft.world.item.Item DIAMOND = net.minecraft.world.item.Items.DIAMOND;
        net.minecraft.world.item.Item GOLD = net.minecraft.world.item.Items.GOLD_INGOT;
        net.minecraft.world.item.Item EMERALD = net.minecraft.world.item.Items.EMERALD;
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setGameMode(GameStateManager.GameMode.SOLO);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 }) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
            sm.setup(srv);

            // === A. 受贿结算不漏计：内嵌物品 + 光标物品全部计入并清空 ===
            red1.getInventory().clearContent();
            net.minecraft.world.SimpleContainer bribe90 = sm.bribeBagFor(red1.getUUID());
            bribe90.clearContent();
            bribe90.setItem(0, new net.minecraft.world.item.ItemStack(DIAMOND, 2));   // 袋内钻石计 16 分
            sm.openBag(red1, true);
            // 模拟最后一批物品以光标悬空（服务端视角 carried 已置但未入 Slot）
            if (red1.containerMenu instanceof net.minecraft.world.inventory.ChestMenu cm90)
                cm90.setCarried(new net.minecraft.world.item.ItemStack(GOLD, 2));     // 光标金锭计 8 分
            // 内嵌绿宝石：同名收纳袋（bundle）里塞入的物品也要计入
            net.minecraft.world.item.ItemStack stuffed90 =
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BUNDLE);
            // The custom name is set on purpose so the bundle is picked up as the bribe bundle by
            // its name. The emerald inside it must count toward settlement and then be removed
            // from the inventory.
            stuffed90.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("§c贿赂收纳袋"));
            net.minecraft.world.item.component.BundleContents.Mutable mut90 =
                McCompat.newMutableBundle(net.minecraft.world.item.component.BundleContents.EMPTY);
            mut90.tryInsert(new net.minecraft.world.item.ItemStack(EMERALD, 1));  // 内嵌绿宝石计 8 分
            stuffed90.set(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS,
                mut90.toImmutable());
            red1.getInventory().add(stuffed90);

            // Prosecution limits are cleared so that earlier runs cannot block initiate. If they
            // were not cleared, initiated90 could be false.
            sm.clearProsecuteLimitsForTest();
            boolean initiated90 = sm.initiate(red1, red2);     // red1 → 检察官 red2
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 0); // 当庭结案
            check(initiated90 && gsm.getScore(red2.getUUID()) == 32
                    && bribe90.isEmpty() && !(red1.containerMenu instanceof net.minecraft.world.inventory.ChestMenu)
                    && countItem(red1, GOLD) == 0 && countItem(red1, EMERALD) == 0,
                "受贿结算不漏计：内嵌物品 + 光标物品全部计入并清空",
                "检察官 +32（袋内钻石16 + 内嵌绿宝石8 + 光标金锭8），贿赂袋清空、界面关闭、光标物品收走");

            // === B. 达标胜利（个人）：3 人参赛 = 900 分，达标即停 ===
            gsm.setForcedWinners(java.util.List.of());
            // resetScores and the explicit zeroing ensure the 32 points from part A do not count
            // toward the 900 target.
            gsm.resetScores();
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 }) gsm.setScore(p.getUUID(), 0);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // The threshold is 900 for three entrants, which is 300 per player. The score is
            // raised to 899 and then to 900 to prove the game ends exactly at the threshold and
            // not one point before.
            gsm.addScore(red1.getUUID(), 899);
            boolean soloNotYet = gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING;
            gsm.addScore(red1.getUUID(), 1);
            check(soloNotYet && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED
                    && gsm.getWinnersByScore().equals(java.util.List.of(red1.getUUID())),
                "达标胜利（个人）：3 人参赛 = 900 分",
                "899 分仍在进行；900 分立即结束，唯一胜者 = red1");

            // === C. 达标胜利（团队）：队伍合计 900 分即赢 ===
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            gsm.setForcedWinners(java.util.List.of());
            gsm.setGameMode(GameStateManager.GameMode.TEAMS);
            // Team assignments are cleared before reassigning, so leftover teams cannot change the
            // team sum. The original teams are restored in finally.
            gsm.resetPlayerTeams();
            gsm.setPlayerTeam(red1.getUUID(), GameStateManager.Team.RED);
            gsm.setPlayerTeam(red2.getUUID(), GameStateManager.Team.RED);
            gsm.setPlayerTeam(blue1.getUUID(), GameStateManager.Team.BLUE);
            gsm.resetScores();
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 }) gsm.setScore(p.getUUID(), 0);
            gsm.addScore(red1.getUUID(), 500);
            gsm.addScore(red2.getUUID(), 399);          // 红队合计 899
            boolean teamNotYet = gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING;
            // red2 alone has 400, below 900, but red1 500 plus red2 400 makes the red team 900.
            // The game must finish on the team sum.
            gsm.addScore(red2.getUUID(), 1);            // red2 = 400，但红队合计 900
            java.util.List<java.util.UUID> teamWinners = gsm.getWinnersByScore();
            check(teamNotYet && gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED
                    && teamWinners.size() == 2
                    && teamWinners.contains(red1.getUUID()) && teamWinners.contains(red2.getUUID()),
                "达标胜利（团队）：红队合计 900 分",
                "899 分仍在进行；900 分立即结束，红队两人同时获胜（蓝队不出现在胜者列表）");
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            gsm.setGameMode(savedMode);
            gsm.setGameStartTime(savedStart);
            gsm.resetPlayerTeams();
            savedTeams.forEach(gsm::setPlayerTeam);
            // Forced winners are cleared again here so a later test's winner lookup is not
            // affected.
            gsm.setForcedWinners(java.util.List.of());
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[] { red1, red2, blue1 }) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }
}
