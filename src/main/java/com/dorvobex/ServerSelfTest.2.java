package com.dorvobex;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.TeamChestManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.team.TeamManager;
import java.lang.reflect.Field;
import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * 服务端自测：用真实 ServerPlayer 模拟多人联机行为，并断言服务端状态。
 */
public class ServerSelfTest {

    /**
     * Holder for the running server, read through server.get() in the tests that need a
     * MinecraftServer.
     */
    private static MinecraftServerRef server;
    /**
     * Tick counter for the test run, copied into midGameJoinTick when the late player is spawned.
     */
    private static int tick = 0;
    private static ServerPlayer red1;
    private static ServerPlayer red2;
    private static ServerPlayer blue1;
    /**
     * Value of tick when FakeLate was queued, so later steps can measure how many ticks the join
     * has taken.
     */
    private static int midGameJoinTick = 0;
    private static ServerPlayer fakeLate = null;

    // =================== A. 新增规则 + 团队容器接入点（端到端） ===================
    private static void testNewRulesAndTeamChest() {
        ChallengeManager cm = ChallengeManager.getInstance();
        GameStateManager gsm = GameStateManager.getInstance();

        // 五条新禁令已注册且冲突键就绪
        String[][] newRules = {
                {"no_lapis", "青金石"}, {"no_kill_iron_golem", "铁傀儡"},
                {"no_villager_trade", "村民交易"}, {"no_fishing_rod", "钓鱼竿"},
                {"no_boat", "任意船"}
        };
        for (String[] r : newRules) {
            // getChallenge returns null for an unregistered id, and the detail text then shows the
            // id with the word for missing.
            Challenge c = cm.getChallenge(r[0]);
            check(c != null, "新规则注册: " + r[1], r[0] + " = " + (c == null ? "缺失" : c.getDisplayName()));
        }
        Challenge lapis = cm.getChallenge("no_lapis");
        // Guard on null first so a missing no_lapis fails this check instead of throwing and
        // ending the whole test.
        check(lapis != null && lapis.getConflictKeys().contains("item:minecraft:lapis_lazuli"),
                "no_lapis 冲突键", String.valueOf(lapis == null ? null : lapis.getConflictKeys()));

        // 队伍容器：同队互通 / 异队独立 / 运行期存取穿透
        TeamChestManager tcm = TeamChestManager.getInstance();
        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        // Assumes the baseline of two red players; redMate must be a different member of the same
        // team.
        ServerPlayer redMate = teammateOf(redMember);
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);

        SimpleContainer redChest = tcm.getContainerFor(redMember);
        // Reference equality is intended: one shared container per team, not two equal copies.
        check(redChest == tcm.getContainerFor(redMate), "团队箱同队互通", "红队两人共享同一容器");
        check(redChest != tcm.getContainerFor(blueMember), "团队箱异队独立", "红蓝队容器不同");

        // Slot 0 is written here and read back after the NBT round trip below, so both steps rely
        // on the same slot.
        redChest.setItem(0, new ItemStack(Items.DIAMOND));
        check(tcm.getContainerFor(redMate).getItem(0).is(Items.DIAMOND),
                "团队箱物品互通", "红1 放钻石 → 红2 可见");

        // NBT 存档往返：保存→清空→恢复后物品仍在
        CompoundTag saved = tcm.saveToNbt();
        tcm.clearAll();
        check(tcm.getContainerFor(redMember).isEmpty(), "团队箱开局清空", "clearAll 后为空");
        tcm.loadFromNbt(saved);
        check(tcm.getContainerFor(redMember).getItem(0).is(Items.DIAMOND),
                "团队箱 NBT 恢复", "save→clear→load 后钻石还在原槽位");

        // 个人队伍箱与团队箱隔离；SOLO 下逐人独立
        gsm.setGameMode(GameStateManager.GameMode.SOLO);
        SimpleContainer soloA = tcm.getContainerFor(redMember);
        SimpleContainer soloB = tcm.getContainerFor(blueMember);
        check(soloA != soloB && soloA != redChest, "个人团队箱独立",
                "SOLO 下两人容器不同且不与队箱混用");
        // Restore TEAMS and empty the chests so the following tests start from the team baseline.
        gsm.setGameMode(GameStateManager.GameMode.TEAMS);
        tcm.clearAll();
    }

    // =================== 新三条规则 + 事件接线 ===================
    private static void testRound4Rules() {
        ChallengeManager cm = ChallengeManager.getInstance();

        // 贫瘠铁矿：正向规则，数值固定不可编辑
        Challenge iron = cm.getChallenge("iron_ore_risk");
        check(iron != null, "规则注册: 贫瘠铁矿",
                "iron_ore_risk = " + (iron == null ? "缺失" : iron.getDisplayName()));
        if (iron != null) {
            check(!iron.isCustomizable(), "贫瘠铁矿数值固定", "customizable=" + iron.isCustomizable());
            check(iron.getBaseScore() > 0, "贫瘠铁矿为正向规则", "baseScore=" + iron.getBaseScore());
            check(iron.getPenaltyScore() == 0, "贫瘠铁矿无违规扣分", "penaltyScore=" + iron.getPenaltyScore());
        }

        // 恶魂庇佑：红字扣分，选则真扣分、取消则恢复（数值对称）
        Challenge ghast = cm.getChallenge("ghast_replacement");
        check(ghast != null, "规则注册: 恶魂庇佑",
                "ghast_replacement = " + (ghast == null ? "缺失" : ghast.getDisplayName()));
        if (ghast != null) {
            check(ghast.getBaseScore() < 0, "恶魂庇佑为红字扣分规则",
                    "baseScore=" + ghast.getBaseScore());
            check(ghast.getCategory() == Challenge.Category.RED_TEXT,
                    "恶魂庇佑分类 RED_TEXT", String.valueOf(ghast.getCategory()));
        }
        if (red1 != null && ghast != null) {
            cm.enableChallenge(red1.getUUID(), "ghast_replacement");
            // Enable, score, disable, score on the same player, so the difference is the rule's
            // own weight. Example: with=14, without=20 gives diff 6.
            int with = cm.calculateInitialScore(red1.getUUID());
            cm.disableChallenge(red1.getUUID(), "ghast_replacement");
            int without = cm.calculateInitialScore(red1.getUUID());
            check(without - with == 6, "恶魂庇佑选择扣6分/取消恢复",
                    "with=" + with + " without=" + without + " diff=" + (without - with));
        }

        // 猩红入侵事件：S 级 15 分已注册
        try {
            RandomEventManager.EventType ev =
                    RandomEventManager.EventType.valueOf("CRIMSON_INVASION");
            check(ev.tier == RandomEventManager.EventTier.S && ev.score == 15,
                    "猩红入侵事件注册", "tier=" + ev.tier + " score=" + ev.score);
        } catch (IllegalArgumentException e) {
            check(false, "猩红入侵事件注册", "CRIMSON_INVASION 枚举缺失");
        }
    }

    // =================== B. 团队内规则同步（红蓝队模式） ===================
    private static void testTeamRuleSync() {
        GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer redMate = teammateOf(redMember);

        // 同队一人 → applyChallengeToggle → 队友同步切同一规则
        NetworkRegistry.applyChallengeToggle(redMember, "no_chest", true);
        check(cm.getPlayerChallenges(redMate.getUUID()).contains("no_chest"),
                "团队规则互通", "红队一人点亮 → 队友同步点亮");

        // 异队不受影响
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);
        NetworkRegistry.applyChallengeToggle(blueMember, "no_furnace", true);
        check(!cm.getPlayerChallenges(redMember.getUUID()).contains("no_furnace")
                && cm.getPlayerChallenges(blueMember.getUUID()).contains("no_furnace"),
                "团队规则隔离", "蓝队点亮不影响红队");
    }

    // =================== C. 双禁（红蓝队模式） ===================
    private static void testDoubleBan() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);

        // 红队双禁 no_beacon → 登记 + 强制蓝队成员启用
        NetworkRegistry.applyDoubleBan(redMember, "no_beacon");
        // getTeamBans maps the banning team to the rule it forced on the other team, so RED holds
        // no_beacon here.
        check(gsm.getTeamBans().getOrDefault(GameStateManager.Team.RED, "").equals("no_beacon"),
                "双禁记录", "红队 → 禁入蓝队 no_beacon");
        check(cm.getPlayerChallenges(blueMember.getUUID()).contains("no_beacon"),
                "双禁强制启用", "蓝队成员被强制点亮 no_beacon");

        // 蓝队试图关闭 → 被锁定（仍被迫遵守）
        NetworkRegistry.applyChallengeToggle(blueMember, "no_beacon", false);
        check(cm.getPlayerChallenges(blueMember.getUUID()).contains("no_beacon"),
                "双禁锁定", "蓝队尝试关闭 no_beacon → 被拒绝");

        // 重复双禁被拒（no_beacon 已被红队选中）
        NetworkRegistry.applyDoubleBan(blueMember, "no_beacon");
        check(!gsm.getTeamBans().containsKey(GameStateManager.Team.BLUE),
                "重复双禁拒绝", "no_beacon 已被红队选中 → 蓝队不能再选");

        // 双禁规则不加分：初始分数 = 全部规则分 - 该禁项分值 + 无职业 10
        int noBeaconScore = cm.getChallenge("no_beacon").getBaseScore();
        check(gsm.calculateInitialScoreExcludingBans(blueMember.getUUID())
                        == cm.calculateInitialScore(blueMember.getUUID()) - noBeaconScore + 10,
                "双禁规则不加分",
                "蓝队初始分数排除被禁入的 no_beacon（含无职业 +10）");

        // ===== 事件双禁 =====
        gsm.getTeamBans().remove(GameStateManager.Team.RED);
        String evBan = "event:LIGHTNING";
        NetworkRegistry.applyDoubleBan(redMember, evBan);
        check(gsm.getTeamBans().getOrDefault(GameStateManager.Team.RED, "").equals(evBan),
                "事件双禁记录", "红队 → 禁入蓝队 event:LIGHTNING");
        check(gsm.getEventBanTeam("LIGHTNING") == GameStateManager.Team.BLUE,
                "事件定向队伍", "LIGHTNING 定向触发给蓝队");
        // An event ban targets only the other team and must stay out of the global enabled set, or
        // red would be hit too.
        check(!gsm.isEventEnabled("LIGHTNING"),
                "事件双禁不进全局", "LIGHTNING 不在全局 enabledEvents（避免误伤红队）");

        // 蓝队试图手动开启 → 锁定
        NetworkRegistry.applyEventToggle(blueMember, "LIGHTNING", true);
        check(!gsm.isEventEnabled("LIGHTNING"),
                "双禁事件锁定", "双禁事件无法手动开启");

        // 重复双禁被拒：已被红队选中
        NetworkRegistry.applyDoubleBan(blueMember, evBan);
        check(!gsm.getTeamBans().containsKey(GameStateManager.Team.BLUE),
                "事件重复双禁拒绝", "event:LIGHTNING 已被红队选中 → 蓝队不能再选");

        // ===== 全局规则开关（rule_pvp）=====
        NetworkRegistry.applyChallengeToggle(redMember, "rule_pvp", true);
        check(gsm.isRuleActive("rule_pvp"),
                "全局规则开启", "红队成员开启 PVP → 服务端全局 activeRules 生效");
        // rule_pvp is global: a toggle by any player on either team sets it for everyone.
        NetworkRegistry.applyChallengeToggle(blueMember, "rule_pvp", false);
        check(!gsm.isRuleActive("rule_pvp"),
                "全局规则关闭", "蓝队成员关闭 PVP → 全局同步关闭（等同模式/目标的全局语义）");

        // ===== 游戏总时长设置 =====
        gsm.setGameDurationMinutes(90);
        check(gsm.getGameDurationMinutes() == 90, "时长全局设置",
                "90 分钟写入 GameStateManager 并随 sync 全员下发");
        // Put back 120 minutes so later tests see the default duration.
        gsm.setGameDurationMinutes(120); // 还原为 120 分钟
    }

    // =================== D. 观战模式（准备阶段 /sc spectate） ===================
    private static void testSpectatorMode() {
        MinecraftServer s = server.get();
        GameStateManager gsm = GameStateManager.getInstance();
        Commands commands = s.getCommands();

        // blue1 先积 5 分，验证进入观战后被清零且队伍被移除
        gsm.setScore(blue1.getUUID(), 5);
        commands.performPrefixedCommand(blue1.createCommandSourceStack(), "sc spectate");
        check(gsm.isLobbySpectator(blue1.getUUID()), "观战开启", "blue1 进入观战集合");
        check(gsm.getScore(blue1.getUUID()) == 0, "观战分数清零", "blue1 5 分 → 0");
        check(gsm.getPlayerTeam(blue1.getUUID()) == GameStateManager.Team.NONE, "观战移出队伍", "blue1 队别归 NONE");
        // The name must match the profile name used when blue1 was spawned.
        check(s.getScoreboard().getPlayersTeam("FakeBlue1") == null,
                "观战计分板染色移除", "FakeBlue1 已脱离原版计分板队伍");
        check(blue1.gameMode.getGameModeForPlayer() == GameType.SPECTATOR,
                "观战进入旁观者模式", "blue1 gamemode = SPECTATOR");

        // 观战者不参与分队：仅 2 名参战者平分，观战者不进入队伍
        TeamManager.getInstance().randomizeTeams(s);
        check(gsm.getPlayerTeam(blue1.getUUID()) == GameStateManager.Team.NONE
                        && gsm.getTeamMembers(GameStateManager.Team.RED).size() == 1
                        && gsm.getTeamMembers(GameStateManager.Team.BLUE).size() == 1,
                "观战者不参与分队", "blue1 仍 NONE，red1/red2 平分 1v1");

        // 投票需求人数排除观战者：3 人在线 - 1 观战 = 2 参战 → 需 2 票
        int needAll = gsm.lobbyVoteNeeded(s);
        // red1/red2 也执行 spectate 后再算一次需求票数
        commands.performPrefixedCommand(red1.createCommandSourceStack(), "sc spectate");
        commands.performPrefixedCommand(red2.createCommandSourceStack(), "sc spectate");
        int needOnlyBlue = gsm.lobbyVoteNeeded(s);
        check(needAll == 2 && needOnlyBlue == 1,
                "投票需求人数排除观战者",
                "3 人参战需 " + needAll + " 票 → 仅剩 blue1 参战需 " + needOnlyBlue + " 票");

        // 解除：三人再次 spectate 切换回来，移出观战集合并恢复冒险模式
        commands.performPrefixedCommand(blue1.createCommandSourceStack(), "sc spectate");
        commands.performPrefixedCommand(red1.createCommandSourceStack(), "sc spectate");
        commands.performPrefixedCommand(red2.createCommandSourceStack(), "sc spectate");
        check(!gsm.isLobbySpectator(blue1.getUUID())
                        && !gsm.isLobbySpectator(red1.getUUID())
                        && !gsm.isLobbySpectator(red2.getUUID()),
                "观战解除", "3 名假人全部移出观战集合");
        check(blue1.gameMode.getGameModeForPlayer() == GameType.ADVENTURE,
                "解除恢复冒险模式", "blue1 gamemode = ADVENTURE");

        // 解除后全体重新归队；总 3 人，两队人数差不超过 1
        int redN = gsm.getTeamMembers(GameStateManager.Team.RED).size();
        int blueN = gsm.getTeamMembers(GameStateManager.Team.BLUE).size();
        check(gsm.getPlayerTeam(blue1.getUUID()) != GameStateManager.Team.NONE && redN + blueN == 3
                        && Math.abs(redN - blueN) <= 1,
                "解除后重新分队", "全员归队 红 " + redN + " 蓝 " + blueN);

        // 复原基线：再洗一次牌，恢复红 2 蓝 1
        TeamManager.getInstance().randomizeTeams(s);
        check(gsm.getTeamMembers(GameStateManager.Team.RED).size() == 2
                        && gsm.getTeamMembers(GameStateManager.Team.BLUE).size() == 1,
                "观战测试后恢复基线", "3 人 → 红 2 蓝 1");
    }

    // =================== E. 中途加入（PLAYING 阶段）转旁观 ===================
    @SuppressWarnings("unchecked")
    private static void spawnMidGameSpectator() {
        MinecraftServer s = server.get();
        fakeLate = spawnFake(s, s.overworld(), "FakeLate");
        midGameJoinTick = tick;
        // 通过反射把假人放进 MainEventListener 的私有待旁观队列
        try {
            // The field is private, so it is reached by reflection; renaming it makes this throw
            // and fail the check below.
            Field f = MainEventListener.class.getDeclaredField("PENDING_SPECTATOR_JOIN");
            f.setAccessible(true);
            // The queue is the live list, so add puts the player straight into the listener's
            // pending spectator joins.
            List<ServerPlayer> q = (List<ServerPlayer>) f.get(null);
            q.add(fakeLate);
        } catch (Exception e) {
            check(false, "中途观战队列注入", "反射失败: " + e);
        }
        check(fakeLate != null, "中途加入假人生成",
                "FakeLate 已注入旁观队列（PLAYING 阶段）");
    }

}
