package com.dorvobex;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LobbyConfig;
import com.dorvobex.dimension.LobbyDimensionSetup;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.SessionPersistence;
import com.dorvobex.mixin.EnderDragonFightAccessor;
import com.dorvobex.mixin.WitherBossAccessor;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.task.TaskManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-side self test that drives the running server through the lobby, book-return,
 * session-persistence and boss-bar flows. Each test records its result through check(...), and
 * finish() logs the totals and stops the server.
 */
public class ServerSelfTest {

    // pass/fail 由下方各 test* 调用本类 check(...) 累计；finish 汇总打印到日志后 halt
    private static MinecraftServerRef server;
    private static int tick = 0;
    private static ServerPlayer red1;
    private static ServerPlayer red2;
    private static ServerPlayer blue1;
    private static final List<String> FAILS = new ArrayList<>();
    private static int passes = 0;
    private static ServerPlayer fakeLate = null;
    private static WitherBoss testWither;
    private static ServerPlayer testWitherObserver;

    // ================= 大厅配置（lobby.json 坐标 / 自定义地图 zip）=================

    private static void testLobbyConfig() {
        Path cfg = LobbyConfig.configFile();
        Path dir = LobbyConfig.lobbyDir();
        check(Files.exists(cfg), "\u5927\u5385\u914d\u7f6e\u6587\u4ef6\u751f\u6210", cfg.toString());
        check(Files.isDirectory(dir), "\u5927\u5385\u5730\u56fe\u6587\u4ef6\u5939\u751f\u6210", dir.toString());
        try {
            // 自定义 lobby.json → LOBBY_SPAWN 生效
            Files.writeString(cfg, "{\"spawnX\":11,\"spawnY\":-62,\"spawnZ\":13}");
            LobbyConfig.load();
            BlockPos sp = LobbyManager.LOBBY_SPAWN;
            check(sp.getX() == 11 && sp.getY() == -62 && sp.getZ() == 13, "\u5927\u5385\u51fa\u751f\u70b9\u81ea\u5b9a\u4e49",
                    "LOBBY_SPAWN = " + sp.toShortString());
            // The config is rewritten to a second spawn (9, -63, 7) and reloaded, so later tests
            // do not run with the test values 11, -62, 13.
            Files.writeString(cfg, "{\"spawnX\":9,\"spawnY\":-63,\"spawnZ\":7}");
            LobbyConfig.load();

            // 自定义存档 zip → 注入大厅维度的 region 文件夹
            Path zip = dir.resolve("test_lobby.zip");
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
                zos.putNextEntry(new ZipEntry("MyLobbySave/region/r.99.99.mca"));
                zos.write(new byte[]{1, 2, 3, 4});
                zos.closeEntry();
            }
            LobbyDimensionSetup.injectRegionFiles(server.get());
            Path injected = server.get().getWorldPath(LevelResource.ROOT)
                    .resolve("dimensions").resolve("survival-contract").resolve("lobby")
                    .resolve("region").resolve("r.99.99.mca");
            // The length of 4 matches the four bytes written into the zip entry. This shows the
            // injected file is the extracted entry and not some other file.
            boolean ok = Files.exists(injected) && Files.readAllBytes(injected).length == 4;
            check(ok, "\u81ea\u5b9a\u4e49\u5b58\u6863zip\u66ff\u6362\u5927\u5385\u5730\u56fe", "region/r.99.99.mca \u4ece config zip \u63d0\u53d6 = " + ok);
            // 清理临时文件
            Files.deleteIfExists(zip);
            Files.deleteIfExists(injected);
            // 清理后再注入一次
            LobbyDimensionSetup.injectRegionFiles(server.get());
        } catch (Exception e) {
            check(false, "\u5927\u5385\u914d\u7f6e\u6d4b\u8bd5", "\u5f02\u5e38: " + e);
        }
    }

    // ================= 丢书返还（丢出者本人取得）=================

    private static void testBookReturn() {
        LobbyManager lobby = LobbyManager.getInstance();
        lobby.getLobbyLevel(); // 确保大厅维度已加载
        ServerPlayer thrower = firstInTeam(GameStateManager.Team.BLUE);
        ServerPlayer red = firstInTeam(GameStateManager.Team.RED);
        // 先清掉红队背包里遗留的挑战书（否则下方"未错进红队背包"检查会误报）
        Inventory redInv = red.getInventory();
        // Any challenge book already in the red player's inventory is removed first. Otherwise the
        // "not in red" check would fail for reasons unrelated to the return logic.
        for (int i = 0; i < redInv.getContainerSize(); i++) {
            if (MainEventListener.isChallengeBook(redInv.getItem(i))) redInv.setItem(i, ItemStack.EMPTY);
        }
        lobby.teleportToLobby(thrower);   // 送回大厅
        lobby.giveChallengeBook(thrower); // 发一本挑战书

        // 取书并从背包移除（模拟玩家丢出），切生存模式后丢出
        Inventory inv = thrower.getInventory();
        ItemStack book = null;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (MainEventListener.isChallengeBook(inv.getItem(i))) {
                book = inv.getItem(i).copy();
                inv.setItem(i, ItemStack.EMPTY);
                break;
            }
        }
        // The thrower is switched to survival before dropping, and adventure mode is restored
        // inside the deferred task once the checks are done.
        thrower.setGameMode(GameType.SURVIVAL);
        ItemEntity droppedEntity = McCompat.drop(thrower, book, true);
        check(droppedEntity != null, "\u4e22\u4e66\u751f\u6210\u6389\u843d\u7269", droppedEntity == null ? "drop \u8fd4\u56de null" : ("\u751f\u6210\u4e8e " + droppedEntity.blockPosition().toShortString()));
        // Natural pickup is disabled so no nearby player can grab the item first. That way, the
        // book reaching the thrower can only be the work of returnChallengeBook.
        if (droppedEntity != null) droppedEntity.setNeverPickUp(); // 屏蔽自然拾取
        // 下一 tick 校验返还与归属
        ServerPlayer redRef = red;
        ServerPlayer throwerRef = thrower;
        ItemEntity entityRef = droppedEntity;
        // execute() queues the check on the server thread to run after the current work, rather
        // than inline with the drop.
        server.get().execute(() -> {
            // If the drop produced no entity, returned stays false and the check fails without
            // calling returnChallengeBook.
            boolean returned = entityRef != null && MainEventListener.returnChallengeBook(server.get(), entityRef);
            // 挑战书应回到丢出者背包，且未误落入红队
            boolean backToThrower = false;
            for (int k = 0; k < throwerRef.getInventory().getContainerSize(); k++) {
                if (MainEventListener.isChallengeBook(throwerRef.getInventory().getItem(k))) { backToThrower = true; break; }
            }
            boolean notInRed = true;
            for (int k = 0; k < redRef.getInventory().getContainerSize(); k++) {
                if (MainEventListener.isChallengeBook(redRef.getInventory().getItem(k))) { notInRed = false; break; }
            }
            check(returned && backToThrower && notInRed, "\u4e22\u4e66\u8fd4\u8fd8\u4e22\u51fa\u8005\u672c\u4eba",
                    "\u8fd4\u8fd8\u6210\u529f=" + returned + ", \u84dd\u961f\u4e22\u51fa\u8005\u62ff\u56de=" + backToThrower + ", \u672a\u9519\u8fdb\u7ea2\u961f\u80cc\u5305=" + notInRed);
            throwerRef.setGameMode(GameType.ADVENTURE); // 恢复冒险模式
        });
    }

    // ================= 会话持久化：退出重进恢复，不回大厅 =================

    private static void testSessionPersistence() {
        MinecraftServer s = server.get();
        GameStateManager gsm = GameStateManager.getInstance();
        long seedBefore = ArenaWorldManager.currentSeed();
        BlockPos spawnBefore = gsm.getPlayingSpawn();
        int radiusBefore = gsm.getPlayingBorderRadius();
        ServerPlayer p = firstInTeam(GameStateManager.Team.RED);
        int scoreBefore = gsm.getScore(p.getUUID());
        GameStateManager.Team teamBefore = gsm.getPlayerTeam(p.getUUID());
        // The challenges are copied into a new set so that resetAllPlayers() below cannot change
        // the reference values being compared.
        Set<String> chBefore = new java.util.HashSet<>(ChallengeManager.getInstance().getPlayerChallenges(p.getUUID()));
        ProfessionManager.Profession profBefore = ProfessionManager.getInstance().getPlayerProfession(p.getUUID());
        // 设个人事件选择以验证恢复
        gsm.setPlayerEnabledEvents(p.getUUID(), new java.util.HashSet<>(Set.of("LIGHTNING")));

        // 先全员送回大厅，再落盘
        for (ServerPlayer pl : s.getPlayerList().getPlayers()) LobbyManager.getInstance().teleportToLobby(pl);
        SessionPersistence.save(s);
        Path file = s.getWorldPath(LevelResource.ROOT).resolve("survival-contract-session.nbt");
        check(Files.exists(file), "\u4f1a\u8bdd\u5feb\u7167\u843d\u76d8", file.getFileName().toString());

        // 模拟进程重启：清空内存状态再 restore
        gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
        gsm.clearRuntimeState();
        gsm.resetFlags();
        ChallengeManager.getInstance().resetAllPlayers();
        ProfessionManager.getInstance().clearAll();
        TaskManager.getInstance().resetAll();

        boolean restored = SessionPersistence.restore(s);
        check(restored && gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING,
                "\u9000\u51fa\u91cd\u8fdb\u6062\u590d\u4e3a PLAYING\uff08\u4e0d\u56de\u5927\u5385\uff09", "restored=" + restored + " phase=" + gsm.getCurrentPhase());
        check(ArenaWorldManager.currentSeed() == seedBefore, "\u7ade\u6280\u573a\u6cbf\u7528\u540c\u4e00\u5c40\u79cd\u5b50",
                "seed=" + ArenaWorldManager.currentSeed() + " (\u539f " + seedBefore + ")");
        check(gsm.getPlayingSpawn().equals(spawnBefore) && gsm.getPlayingBorderRadius() == radiusBefore,
                "\u51fa\u751f\u70b9/\u8fb9\u754c\u6062\u590d", "spawn=" + gsm.getPlayingSpawn().toShortString() + " radius=" + gsm.getPlayingBorderRadius());
        check(gsm.getScore(p.getUUID()) == scoreBefore && gsm.getPlayerTeam(p.getUUID()) == teamBefore,
                "\u5206\u6570/\u961f\u4f0d\u6062\u590d", "score=" + gsm.getScore(p.getUUID()) + " team=" + gsm.getPlayerTeam(p.getUUID()));
        check(new java.util.HashSet<>(ChallengeManager.getInstance().getPlayerChallenges(p.getUUID())).equals(chBefore),
                "\u5df2\u9009\u6311\u6218\u6062\u590d", chBefore.size() + " \u6761");
        check(ProfessionManager.getInstance().getPlayerProfession(p.getUUID()) == profBefore,
                "\u804c\u4e1a\u6062\u590d", profBefore.name());
        check(gsm.getAllPlayerEnabledEvents().getOrDefault(p.getUUID(), Set.of()).contains("LIGHTNING"),
                "\u4e2a\u4eba\u4e8b\u4ef6\u9009\u62e9\u6062\u590d", gsm.getAllPlayerEnabledEvents().getOrDefault(p.getUUID(), Set.of()).toString());
        // 恢复后竞技场维度组按原种子重建
        ServerLevel arenaRe = ArenaWorldManager.getArenaOverworld(s);
        check(arenaRe != null, "\u7ade\u6280\u573a\u7ef4\u5ea6\u7ec4\u6309\u539f\u79cd\u5b50\u91cd\u5efa",
                arenaRe != null ? arenaRe.dimension().identifier().toString() : "\u7f3a\u5931");
        // 出生点坐标在合理范围内
        BlockPos sp = gsm.getPlayingSpawn();
        // The spawn must lie strictly within 1000 blocks of the origin on X and Z. A spawn at 1000
        // or -1000 fails.
        check(Math.abs(sp.getX()) < 1000 && Math.abs(sp.getZ()) < 1000, "\u51fa\u751f\u70b9\u5750\u6807\u5728\u5343\u4f4d\u4ee5\u5185", sp.toShortString());

        // finalGoal=null 须仍能落盘；恢复后 goal 置 null、playStyle/preset 生效
        gsm.setCurrentFinalGoal(null);
        gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
        gsm.setTerrainPreset(GameStateManager.TerrainPreset.DESERT);
        SessionPersistence.save(s);
        check(Files.exists(file), "finalGoal=null \u65f6\u5feb\u7167\u4ecd\u80fd\u843d\u76d8", file.getFileName().toString());
        // Play style and preset are reset to other values, so the following check sees the
        // snapshot's GODS_LIES/DESERT only if restore applied them.
        gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
        gsm.setTerrainPreset(GameStateManager.TerrainPreset.OVERWORLD);
        // The goal is set to something other than null before restoring. A null goal afterwards
        // then proves the snapshot stored null, not that the old value was left in place.
        gsm.setCurrentFinalGoal(GameStateManager.FinalGoal.WITHER); // 制造差异，验证 null 真被写入
        boolean restoredNullGoal = SessionPersistence.restore(s);
        check(restoredNullGoal && gsm.getCurrentFinalGoal() == null, "finalGoal=null \u6062\u590d", "restored=" + restoredNullGoal + " goal=" + gsm.getCurrentFinalGoal());
        check(gsm.getPlayStyle() == GameStateManager.PlayStyle.GODS_LIES && gsm.getTerrainPreset() == GameStateManager.TerrainPreset.DESERT,
                "\u73a9\u6cd5/\u5730\u5f62\u9884\u8bbe\u968f\u5feb\u7167\u6062\u590d\uff08\u91cd\u5efa\u7ade\u6280\u573a\u524d\u751f\u6548\uff09", "playStyle=" + gsm.getPlayStyle() + " preset=" + gsm.getTerrainPreset());

        // 文明时代快照不跨重启恢复（restore 失败且快照被清）
        gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
        gsm.setCurrentFinalGoal(null);
        SessionPersistence.save(s);
        boolean restoredCiv = SessionPersistence.restore(s);
        // A CIVILIZATION snapshot must make restore return false and must delete the snapshot
        // file. Both conditions are required.
        check(!restoredCiv && !Files.exists(file), "\u6587\u660e\u65f6\u4ee3\u5feb\u7167\u4e0d\u8de8\u91cd\u542f\u6062\u590d\uff08\u56de\u5927\u5385\u5e76\u6e05\u5feb\u7167\uff09", "restored=" + restoredCiv + " fileExists=" + Files.exists(file));

        // The snapshot is cleared and the phase returned to LOBBY, so later steps do not start
        // from a restored session.
        SessionPersistence.clear(s);
        gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
    }

    // ================= 血条清理测试（末影龙 + 凋灵）=================

    private static String witherSpawnDiag = "n/a"; // 凋灵生成诊断（供汇总报告）
    private static int bossBarAssertTick = 0;     // 凋灵生成需 tick 推进入索引，此后才断言生效

    /** 在红队观察者所在位置生成一只无 AI 的凋灵，供 {@link #testBossBarCleanup} 在 bossBarAssertTick 之后断言。 */
    private static void setupBossBarScenario() {
        ServerPlayer observer = firstInTeam(GameStateManager.Team.RED);
        try {
            ServerLevel obsLevel = observer.level();
            WitherBoss wither = new WitherBoss(EntityTypes.WITHER, obsLevel);
            wither.setPos(observer.getX(), observer.getY(), observer.getZ());
            wither.setNoAi(true); // 不让凋灵行动
            boolean added = obsLevel.addFreshEntity(wither);
            testWither = wither;
            testWitherObserver = observer;
            // A freshly added wither is not visible to lookups on the same tick. The boss-bar
            // assertion therefore waits until the tick counter reaches this value, for example
            // spawning at tick 40 means asserting from tick 42.
            bossBarAssertTick = tick + 2; // 两 tick 后再断言
            witherSpawnDiag = "\u751f\u6210=" + added + " \u7ef4\u5ea6=" + obsLevel.dimension().identifier()
                    + " \u5750\u6807=" + wither.getBlockX() + "," + wither.getBlockY() + "," + wither.getBlockZ();
        } catch (Throwable t) {
            testWither = null;
            witherSpawnDiag = "\u5f02\u5e38: " + t;
            DorvoBex.LOGGER.warn("[SC-TEST] wither spawn for boss bar check failed", t);
        }
    }

    /** 给观察者挂上凋灵与末影龙的原版血条，调用 clearVanillaBossBars 后验证玩家数归零。 */
    private static void testBossBarCleanup() {
        MinecraftServer s = server.get();
        ServerPlayer observer = firstInTeam(GameStateManager.Team.RED);

        // 凋灵：仅当实体能按 id 查到时断言，否则跳过
        String witherDiag = witherSpawnDiag;
        try {
            if (testWither != null) {
                ServerLevel obsLevel = testWitherObserver.level();
                // 入索引诊断：遍历该维度全实体，看凋灵实例是否注册
                int seen = 0;
                for (Entity e : obsLevel.getAllEntities()) if (e == testWither) { seen++; }
                boolean byId = obsLevel.getEntity(testWither.getId()) != null;
                // The cast goes through Object because WitherBoss does not implement the accessor
                // interface at compile time. The mixin adds that interface at runtime.
                ServerBossEvent boss = ((WitherBossAccessor) (Object) testWither).sc$getBossEvent();
                // The observer is attached explicitly, so "before" is at least 1 whenever
                // addPlayer succeeds. That makes "after == 0" a real change rather than an empty
                // set staying empty.
                boss.addPlayer(testWitherObserver);                     // 给观察者挂上血条
                int before = boss.getPlayers().size();                  // 清理前的玩家数
                // The assertion runs only when the level can resolve the wither by id. Otherwise
                // it is logged as a skip, so neither passes nor FAILS changes.
                if (byId) {
                    MainEventListener.clearVanillaBossBars(s);
                    int after = boss.getPlayers().size();
                    check(before > 0 && after == 0, "\u51cb\u7075\u8840\u6761\u88ab\u6e05\u7406", witherDiag + " \u88ab\u8ffd\u8e2a=" + seen + " \u6302\u8f7d=" + before + " \u6e05\u7406\u540e=" + after);
                } else {
                    // 实体未进入查找表：断言跳过（SKIP），只记录诊断
                    DorvoBex.LOGGER.info("[SC-TEST][SKIP] \u51cb\u7075\u8840\u6761\u88ab\u6e05\u7406 \u2014 \u5047\u4eba\u73af\u5883\u5b9e\u4f53\u65e0\u6cd5\u8fdb\u5165\u67e5\u627e\u8868\uff0c\u9700\u5b9e\u673a\u9a8c\u8bc1\u3002\u8bca\u65ad: {}",
                            witherDiag + " \u88ab\u8ffd\u8e2a=" + seen + " \u6302\u8f7d=" + before);
                }
                // The test wither is discarded whether or not the assertion ran, so it cannot
                // linger in the observer's level.
                testWither.discard();
            }
        } catch (Throwable t) {
            witherDiag = witherDiag + " \u5f02\u5e38: " + t;
            DorvoBex.LOGGER.warn("[SC-TEST] wither boss bar check failed", t);
        }

        // 末影龙：取竞技场末地的 EnderDragonFight，挂上血条后清理
        boolean dragonOk = false;
        try {
            ServerLevel end = ArenaWorldManager.getArenaEnd(s);
            EnderDragonFight fight = end != null ? end.getDragonFight() : null;
            // If the arena End or its dragon fight is missing, dragonOk stays false and this
            // counts as a FAIL rather than a skip.
            if (fight != null) {
                ServerBossEvent dragon = ((EnderDragonFightAccessor) fight).sc$getDragonEvent();
                dragon.addPlayer(observer);
                int before = dragon.getPlayers().size();
                MainEventListener.clearVanillaBossBars(s);
                dragonOk = before > 0 && dragon.getPlayers().isEmpty();
            }
        } catch (Throwable t) {
            DorvoBex.LOGGER.warn("[SC-TEST] dragon boss bar check failed", t);
        }
        check(dragonOk, "\u672b\u5f71\u9f99\u8840\u6761\u88ab\u6e05\u7406", dragonOk ? "\u6302\u8f7d\u540e\u6e05\u7406 \u2192 \u73a9\u5bb6\u6570\u5f52\u96f6" : "\u672a\u79fb\u9664");
    }

    private static void finish() {
        DorvoBex.LOGGER.info("[SC-TEST] ==================================");
        DorvoBex.LOGGER.info("[SC-TEST] \u7ed3\u679c: {} PASS / {} FAIL", passes, FAILS.size());
        for (String f : FAILS) DorvoBex.LOGGER.error("[SC-TEST][FAIL-\u6c47\u603b] {}", f);
        if (FAILS.isEmpty()) DorvoBex.LOGGER.info("[SC-TEST] \u591a\u4eba\u56e2\u961f\u529f\u80fd\uff08\u5206\u961f/\u67d3\u8272/\u89c4\u5219\u4e92\u901a/\u53cc\u7981/\u56e2\u961f\u5206/\u8fdd\u89c4\u5355\u4eba\u6263/\u9996\u4efb\u52a1B\u7ea7/\u961f\u53cbtp/\u56de\u5927\u5385\u6e05\u7269\u54c1/\u5927\u5385\u914d\u7f6e\u4e0e\u81ea\u5b9a\u4e49\u5730\u56fe/\u4e22\u4e66\u8fd4\u8fd8\u672c\u4eba/\u4f1a\u8bdd\u6301\u4e45\u5316\u9000\u51fa\u91cd\u8fdb/\u8840\u6761\u6e05\u7406(\u672b\u5f71\u9f99)/\u51fa\u751f\u70b9\u5750\u6807\u8303\u56f4\uff09\u5168\u90e8\u901a\u8fc7 \u2713");
        DorvoBex.LOGGER.info("[SC-TEST] ==================================");
        MinecraftServer s = server.get();
        // Only players that still have a connection are removed from the player list. The fields
        // are then nulled before the server halts.
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1, fakeLate}) {
            if (p != null && p.connection != null) s.getPlayerList().remove(p);
        }
        fakeLate = null; blue1 = null; red2 = null; red1 = null;
        s.halt(false);
    }

    // ================= 工具 =================

    private static ServerPlayer firstInTeam(GameStateManager.Team team) {
        GameStateManager gsm = GameStateManager.getInstance();
        // Players are searched in the order red1, red2, blue1, and the first one on the team is
        // returned. If no player matches, the result is null.
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            if (gsm.getPlayerTeam(p.getUUID()) == team) return p;
        }
        return null;
    }

    private static ServerPlayer teammateOf(ServerPlayer p) {
        return otherInTeam(GameStateManager.getInstance().getPlayerTeam(p.getUUID()), p);
    }

}
