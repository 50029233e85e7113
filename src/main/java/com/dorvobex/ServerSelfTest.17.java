package com.dorvobex;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivilizationProductionConfig;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.task.TaskManager;
import com.dorvobex.team.TeamManager;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ServerSelfTest {

    private static MinecraftServerRef server;
    private static int tick = 0;
    private static int step = 0;

    private static int startTick = 0;

    // ---------- 尘肺职业免疫（内部状态机，复用开始游戏序列）----------
    // 0=未启动 1=负层+MINER(等结算) 2=NONE(等结算)；启动时记下原职业，结束时复原。
    private static int dustImmPhase = 0;
    private static int dustImmStartTick = -1;
    private static ServerPlayer dustImmP;
    private static double dustImmX, dustImmY, dustImmZ;
    private static ProfessionManager.Profession dustImmSavedProf;

    /** 跨整秒 tick 的尘肺负层检测：MINER 在 Y<0 逗留经历真实整秒后仍无中毒；NONE 逗留同样时间后中毒。 */
    private static void dustLungImmunityStep() {
        try {
            if (dustImmPhase == 0) {
                dustImmP = firstInTeam(GameStateManager.Team.RED);
                if (dustImmP == null) {
                    check(false, "尘肺职业免疫跨tick环境", "红队假人缺失");
                    startGame(); step = 5; return;
                }
                ProfessionManager pm = ProfessionManager.getInstance();
                ChallengeManager cm = ChallengeManager.getInstance();
                GameStateManager gsm = GameStateManager.getInstance();
                UUID u = dustImmP.getUUID();
                dustImmSavedProf = pm.getPlayerProfession(u);
                Vec3 pos = dustImmP.position();
                dustImmX = pos.x; dustImmY = pos.y; dustImmZ = pos.z;
                // Forced to PLAYING because the dust lung check is expected to run only in that
                // phase; this is why the end of the case must return to LOBBY first, since
                // startGame() checks for LOBBY.
                gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING); // 用例结束时复位为 LOBBY 并重新 startGame()
                cm.clearPlayerChallenges(u);
                cm.enableChallenge(u, "dust_lung");
                ServerLevel dustLevel = ensureTestArena(); // 竞技场缺失时重建
                if (dustLevel != null) {
                    // Y is fixed at -10 so the player is below Y=0 whatever the arena surface
                    // height is; only X and Z are kept from the saved position.
                    dustImmP.teleportTo(dustLevel, dustImmX, -10.0D, dustImmZ, Set.of(), dustImmP.getYRot(), dustImmP.getXRot(), false);
                } else {
                    // Fallback when no arena exists: moves the player within the current level so
                    // the below-zero condition still holds.
                    dustImmP.snapTo(dustImmX, -10.0D, dustImmZ);
                }
                dustImmP.removeEffect(MobEffects.POISON);
                pm.setPlayerProfession(u, ProfessionManager.Profession.MINER);
                // Seeded at 59 so that the first whole-second settlement adds one and reaches 60,
                // the trigger point; a pass therefore proves MINER immunity rather than a counter
                // that never reached the threshold.
                dustLungTickMapForTest().put(u, 59); // 设 59：首次整秒结算 +1 即达 60 触发
                dustImmStartTick = tick;
                dustImmPhase = 1;
            } else if (dustImmPhase == 1 && tick - dustImmStartTick >= 21) {
                // MINER 在 Y<0 经历真实整秒后仍无中毒
                check(dustImmP.getY() < 0, "尘肺跨tick位置在负层", "getY=" + dustImmP.getY());
                check(!dustImmP.hasEffect(MobEffects.POISON), "矿工负层不患尘肺病（跨整秒tick）",
                    "MINER 在 Y<0 经历真实整秒 tick 后仍无中毒；dustLungTicks=" + dustLungTickMapForTest().get(dustImmP.getUUID()));
                // 同一玩家换为 NONE，重置计数后再监测
                ProfessionManager.getInstance().setPlayerProfession(dustImmP.getUUID(), ProfessionManager.Profession.NONE);
                dustImmP.removeEffect(MobEffects.POISON);
                // The counter is reset to 59 for the control run, so NONE faces exactly the same
                // one-settlement margin that MINER just survived.
                dustLungTickMapForTest().put(dustImmP.getUUID(), 59);
                dustImmStartTick = tick;
                dustImmPhase = 2;
            } else if (dustImmPhase == 2 && tick - dustImmStartTick >= 21) {
                // 无职业负层逗留经历真实整秒后获得中毒（对照组）
                check(dustImmP.hasEffect(MobEffects.POISON), "无职业负层患尘肺病（对照，跨整秒tick）",
                    "NONE 在 Y<0 经历真实整秒 tick 后获得中毒；dustLungTicks=" + dustLungTickMapForTest().get(dustImmP.getUUID()));
                UUID u = dustImmP.getUUID();
                dustImmP.removeEffect(MobEffects.POISON);
                dustLungTickMapForTest().remove(u);
                // Restores the exact position saved in phase 0, including the original Y, before
                // the profession is restored.
                dustImmP.snapTo(dustImmX, dustImmY, dustImmZ);
                // Restores the profession saved at startup, even if it was NONE, so later cases
                // see the player's original state.
                ProfessionManager.getInstance().setPlayerProfession(u, dustImmSavedProf);
                ChallengeManager.getInstance().clearPlayerChallenges(u); // 清理 dust_lung 挑战
                dustImmPhase = 0;
                GameStateManager.getInstance().setCurrentPhase(GameStateManager.GamePhase.LOBBY);
                startGame(); step = 5;
            }
        } catch (Throwable t) {
            // Any failure, such as a player that logged out between ticks, is recorded as a failed
            // check and not rethrown, so the self-test keeps advancing.
            check(false, "尘肺职业免疫跨tick", "异常：" + t);
            dustImmPhase = 0;
            GameStateManager.getInstance().setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            startGame(); step = 5;
        }
    }

    /**
     * Strips the 10-character "minecraft:" namespace so block ids can be compared in either form,
     * for example "minecraft:stone" becomes "stone". A null zone or null list gives an empty
     * immutable list.
     */
    private static List<String> reqNorm53(CivilizationProductionConfig.ZoneCfg z) {
        if (z == null || z.requireBlocks == null) return List.of();
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (String s : z.requireBlocks) out.add(s.startsWith("minecraft:") ? s.substring(10) : s);
        return out;
    }

    /**
     * Sums stack counts over every container slot, not only the main grid; for example, 16 bread
     * in one slot plus 4 in another gives 20.
     */
    private static int countItem(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Removes and returns the whole first matching stack, not a single item. If nothing matches,
     * it returns ItemStack.EMPTY and never null.
     */
    private static net.minecraft.world.item.ItemStack takeFirstItem(ServerPlayer p, net.minecraft.world.item.Item item) {
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (s.is(item)) return inv.removeItemNoUpdate(i);
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Creates the arena worlds only when the arena overworld is missing; it can still return null
     * if creation fails.
     */
    private static ServerLevel ensureTestArena() {
        MinecraftServer srv = server.get();
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(srv);
        if (arena == null) {
            ArenaWorldManager.createArenaWorlds(srv);
            arena = ArenaWorldManager.getArenaOverworld(srv);
            DorvoBex.LOGGER.info("[SC-TEST] civ test arena created: {}", arena != null);
        }
        return arena;
    }

    // ================================================================
    // 开始游戏 → 倒计时 → PLAYING
    // 同时测：重生点 + 竞技场维度
    // ================================================================
    private static void startGame() {
        GameStateManager gsm = GameStateManager.getInstance();
        // LobbyManager.startGame is expected to move the phase from LOBBY to PLAYING; checking
        // LOBBY first makes a skipped reset show up here.
        check(gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY, "开始前阶段", "LOBBY");
        // 走完整开局序列
        LobbyManager.getInstance().startGame(server.get());
        check(gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING, "开始后阶段", "PLAYING");
        // 开局冻结应为 3 秒倒计时
        int freeze = gsm.getFreezeSecondsRemaining();
        // Accepts 1 to 3 because some of the 3-second countdown may already have ticked away by
        // the time it is read.
        check(freeze >= 1 && freeze <= 3, "3 秒倒计时冻结", "freezeSeconds=" + freeze);
        // Records the PLAYING start tick so later steps can measure elapsed time from the start of
        // the game.
        startTick = tick;

        testRespawnPoints(gsm);
        testArenaWorlds();
    }

    private static long firstGameSeed = 0L; // 首局竞技场种子，供重开局校验种子不同（0 = 尚未记录）
    private static WitherBoss testWither; // 凋零测试对象
    private static ServerPlayer testWitherObserver;

    // ================================================================
    // 竞技场维度组：三个维度均已创建，且竞技场是独立于原版主世界的实例。
    // ================================================================
    private static void testArenaWorlds() {
        MinecraftServer s = server.get();
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(s);
        ServerLevel nether = ArenaWorldManager.getArenaNether(s);
        ServerLevel end = ArenaWorldManager.getArenaEnd(s);
        check(arena != null && nether != null && end != null, "竞技场维度组创建",
            "arena/arena_nether/arena_end " + ((arena != null && nether != null && end != null) ? "3/3" : "缺失"));
        if (arena == null) return;
        check(arena != s.overworld(), "竞技场独立于原版主世界", "Arena 实例 != vanilla overworld");
        // 随机种子：首把校验 seed 生效且与原版不同；重开局的不同种子在 testRestartScenario 校验
        if (firstGameSeed == 0L) firstGameSeed = ArenaWorldManager.currentSeed();
        check(arena.getSeed() == ArenaWorldManager.currentSeed() && arena.getSeed() != s.overworld().getSeed(),
            "竞技场随机种子拦截生效", "arenaSeed=" + ArenaWorldManager.currentSeed());
        // 玩家进入竞技场主世界 + 重生配置指向它
        ServerPlayer p = firstInTeam(GameStateManager.Team.RED);
        check(p.level().dimension() == ArenaWorldManager.ARENA, "玩家进入竞技场主世界",
            "dimension=" + p.level().dimension().identifier());
        net.minecraft.server.level.ServerPlayer.RespawnConfig rc = p.getRespawnConfig();
        check(rc != null && rc.respawnData().dimension() == ArenaWorldManager.ARENA, "重生配置指向竞技场",
            rc != null ? "respawnData.dimension=" + rc.respawnData().dimension().identifier() : "null");
    }

    // ================================================================
    // 重生点：同队共享 + 红蓝两队重生点间隔约 15 区块
    // ================================================================
    private static void testRespawnPoints(GameStateManager gsm) {
        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        // Assumes the red team has at least two members; teammateOf's result is dereferenced
        // without a null check.
        ServerPlayer redMate = teammateOf(redMember);
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);

        BlockPos r1 = gsm.getRespawnPoint(redMember.getUUID());
        BlockPos r2 = gsm.getRespawnPoint(redMate.getUUID());
        BlockPos rb = gsm.getRespawnPoint(blueMember.getUUID());

        // 同队共享重生点：两个红队成员的重生点应相同
        check(r1.equals(r2), "同队共享重生点", "红队两人同一点");

        double d = Math.sqrt(r1.distSqr(rb));
        // The lower bound 232 allows slack below the 240-block minimum noted in the message; 15
        // chunks is 240 blocks, and 600 caps the spread.
        check(d >= 232 && d <= 600, "红蓝重生点间隔15区块", String.format("%.0f 格 (蓝队点保底间距 >= 240)", d));

        // 重生点已固定设置
        check(redMember.getRespawnConfig() != null, "固定重生点已设置", "RespawnConfig(forced=true) 非空");
    }

    // ================================================================
    // 重开局：队伍重置后直接重开，校验两队重生点仍间隔 15 区块，
    // 以及竞技场随机种子不同、维度组已重建。
    // ================================================================
    private static void testRestartScenario() {
        GameStateManager gsm = GameStateManager.getInstance();
        // 模拟重开局前队伍重置
        TeamManager.getInstance().clearTeamColors(server.get());
        // Team colours and assignments are cleared before the restart so startGame has to reassign
        // teams and respawn points from scratch.
        gsm.resetPlayerTeams();
        // 重新开始游戏
        LobbyManager.getInstance().startGame(server.get());
        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);
        BlockPos rp = gsm.getRespawnPoint(redMember.getUUID());
        BlockPos bp = gsm.getRespawnPoint(blueMember.getUUID());
        double d = Math.sqrt(rp.distSqr(bp));
        // Only the lower bound is checked here; the restart case guards against points falling
        // closer than about 15 chunks after a reset.
        check(d >= 232, "重开局队点仍间隔15区块", String.format("%.0f 格（队伍重置后直接重开，红=%s 蓝=%s）", d, rp.toShortString(), bp.toShortString()));
        // 重开局应使用新的随机种子并重建竞技场维度组
        long seed2 = ArenaWorldManager.currentSeed();
        check(seed2 != firstGameSeed, "第二局竞技场随机种子不同", "seed1=" + firstGameSeed + " seed2=" + seed2);
        ServerLevel arena2 = ArenaWorldManager.getArenaOverworld(server.get());
        check(arena2 != null, "第二局竞技场维度组已重建", arena2 != null ? "dimension=" + arena2.dimension().identifier() : "缺失");
    }

    // ================================================================
    // 分数：同队初始分 + 队伍总分 + 个人扣分；任务：首任务=B
    // ================================================================
    private static void testScoresAndTask() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager.getInstance();

        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer redMate = teammateOf(redMember);
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);

        // 同队初始分相同 + 队伍总分 = 两人之和
        int perRed = gsm.calculateInitialScoreExcludingBans(redMember.getUUID()) + gsm.getEventScoreBonus(redMember.getUUID());
        // The expected per-player score is the initial score excluding bans plus the event bonus,
        // so both red players should match it exactly.
        check(gsm.getScore(redMember.getUUID()) == perRed && gsm.getScore(redMate.getUUID()) == perRed, "同队初始分一致", "每人 " + perRed + " 分");
        check(gsm.getTeamScore(GameStateManager.Team.RED) == perRed * 2, "团队总分累加", "红队 " + gsm.getTeamScore(GameStateManager.Team.RED) + " = 初始分×2 (" + perRed * 2 + ")");

        // 个人扣分只扣当事人（不扣同队），队伍总分随之减少（团队总分 = 个人分之和）
        gsm.deductScore(redMember.getUUID(), 1);
        check(gsm.getScore(redMember.getUUID()) == perRed - 1 && gsm.getScore(redMate.getUUID()) == perRed, "违规仅扣当事人", redMember.getName().getString() + " -1，队友不变");
        // The team total is the sum of the individual scores, so deducting one point from one
        // member lowers the team total by exactly 1.
        check(gsm.getTeamScore(GameStateManager.Team.RED) == perRed * 2 - 1, "团队总分随个人扣分", "红队总分 " + gsm.getTeamScore(GameStateManager.Team.RED) + " = " + (perRed * 2 - 1));

        // 开局两队首任务均为 B 级
        TaskManager tm = TaskManager.getInstance();
        TaskManager.PlayerTask t1 = tm.getActiveTask(redMember.getUUID());
        TaskManager.PlayerTask t2 = tm.getActiveTask(blueMember.getUUID());
        check(t1 != null && t1.tier == TaskManager.TaskTier.B, "首任务 B 级(红)", t1 != null ? "[" + t1.tier + "] " + t1.displayName : "无任务");
        check(t2 != null && t2.tier == TaskManager.TaskTier.B, "首任务 B 级(蓝)", t2 != null ? "[" + t2.tier + "] " + t2.displayName : "无任务");
        // 再发一条任务 → 仍为 B 级
        tm.issueNewTask(redMember);
        TaskManager.PlayerTask t1b = tm.getActiveTask(redMember.getUUID());
        check(t1b != null && t1b.tier == TaskManager.TaskTier.B, "第 2 个任务仍 B 级", t1b != null ? "[" + t1b.tier + "] " + t1b.displayName : "无任务");
    }

    // ================================================================
    // 队伍传送：同队允许 / 跨队被拒
    // ================================================================
    private static void testTeammateTp() {
        GameStateManager.getInstance();
        ServerPlayer redMember = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer redMate = teammateOf(redMember);
        ServerPlayer blueMember = firstInTeam(GameStateManager.Team.BLUE);

        // 让 redMate 离 redMember 远一点再传，验证传送确实生效（距离从远 → 近）
        ServerLevel overworld = redMate.level();
        // Moves the teammate about 212 blocks away diagonally (150 on each axis), raised by 1, so
        // a successful /sc tp shows as a clear drop in distance.
        redMate.teleportTo(overworld, redMate.getX() + 150, redMate.getY() + 1, redMate.getZ() + 150, Set.of(), 0f, 0f, false);
        double before = redMember.distanceTo(redMate);
        // 以 redMember 为命令源执行 /sc tp
        server.get().getCommands().performPrefixedCommand(redMember.createCommandSourceStack(), "sc tp " + redMate.getName().getString());
        double after = redMember.distanceTo(redMate);
        // A distance under 3 blocks counts as arriving at the teammate.
        check(after < 3.0, "同队 /sc tp", "传送前 " + String.format("%.0f", before) + " 格 → 传送后 " + String.format("%.1f", after) + " 格");

        // 跨队：蓝队成员试图传到红队成员 → 被拒，位置不变
        double bx = blueMember.getX(), bz = blueMember.getZ();
        server.get().getCommands().performPrefixedCommand(blueMember.createCommandSourceStack(), "sc tp " + redMember.getName().getString());
        // The blue player's X and Z are compared within 0.5 blocks; Y is ignored. Unchanged
        // coordinates mean the cross-team teleport was refused.
        check(Math.abs(blueMember.getX() - bx) < 0.5 && Math.abs(blueMember.getZ() - bz) < 0.5,
            "跨队 /sc tp 被拒", "蓝队传送红队成员 → 位置未变化");
    }

    // ================================================================
    // 回大厅清空物品/经验槽
    // ================================================================
    private static void testLobbyInventoryClear() {
        LobbyManager dm = LobbyManager.getInstance();
        ServerPlayer p = firstInTeam(GameStateManager.Team.RED);
        // 塞些物品
        dm.giveChallengeBook(p);
        p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD));
        p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD, 16));
        p.experienceLevel = 12;
        p.experienceProgress = 0.5f;
        p.totalExperience = 350;
        // 传到大厅（触发清空）
        dm.teleportToLobby(p);
        // 物品栏应仅剩挑战书 1 件
        int nonEmpty = 0; boolean bookFound = false;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) { nonEmpty++; if (MainEventListener.isChallengeBook(s)) bookFound = true; }
        }
        // Exactly one non-empty slot, and it must be the challenge book: teleportToLobby is
        // expected to clear the inventory and then give the book back.
        check(nonEmpty == 1 && bookFound, "回大厅清空物品",
            "物品栏仅剩挑战书 (非空 " + nonEmpty + " 件, 书=" + bookFound + ")");
        // 经验槽清零
        check(p.experienceLevel == 0 && p.experienceProgress == 0 && p.totalExperience == 0,
            "回大厅清空经验槽", "等级 12→" + p.experienceLevel + " 进度 0.50→" + p.experienceProgress + " 总经验 350→" + p.totalExperience);
    }

}
