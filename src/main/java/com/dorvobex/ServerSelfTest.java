package com.dorvobex;

import com.mojang.authlib.GameProfile;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.SessionPersistence;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.team.TeamManager;

import io.netty.channel.ChannelFutureListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.scores.Scoreboard;

public class ServerSelfTest {

    /**
     * Tick at which step 8 runs the boss bar assertion. It is checked against the shared tick
     * counter, so whatever sets it must add a delay to the current tick value.
     */
    private static int bossBarAssertTick = 0;

    /** Connection stub for fake players: always connected, drops every outgoing packet. */
    static class FakeConnection extends Connection {
        FakeConnection() {
            super(PacketFlow.SERVERBOUND);
        }

        public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T packetListener) {}

        public void setupOutboundProtocol(ProtocolInfo<?> protocol) {}

        public boolean isConnected() {
            return true;
        }

        public void send(Packet<?> packet) {}

        public void send(Packet<?> packet, ChannelFutureListener listener) {}

        public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}

        public void flushChannel() {}

        public void disconnect(Component reason) {}

        public void disconnect(DisconnectionDetails details) {}
    }

    /**
     * Holds the running server. It stays null until SERVER_STARTED fires, and tick() uses that
     * null as its "not ready" guard.
     */
    private record MinecraftServerRef(MinecraftServer get) {}

    private static MinecraftServerRef server;
    private static int tick = 0;
    private static int step = 0;

    private static ServerPlayer red1, red2, blue1;
    private static final List<String> FAILS = new ArrayList<>();
    private static int passes = 0;

    /**
     * Only the exact value "1" enables the test. Any other value, or an unset variable, leaves the
     * server untouched.
     */
    public static boolean isEnabled() {
        return "1".equals(System.getenv("SC_SERVERTEST"));
    }

    /**
     * Both hooks are registered only when enabled. The tick hook runs every server tick but does
     * nothing until the started hook has stored the server.
     */
    public static void maybeRegister() {
        if (!isEnabled()) return;
        ServerLifecycleEvents.SERVER_STARTED.register(s0 -> {
            server = new MinecraftServerRef(s0);
            DorvoBex.LOGGER.info("[SC-TEST] Server started, fake-player team test scheduled.");
        });
        ServerTickEvents.END_SERVER_TICK.register(s0 -> tick());
    }

    /**
     * A one-step-per-tick state machine. tick counts server ticks since startup at 20 per second,
     * so 100 is about 5 s and 240 about 12 s. Steps 2, 3, 4, 6, 7 and 9 each take a single tick.
     * Steps 0, 1, 5, 8, 55 and 56 wait on a tick threshold. Step 99 matches no case, so once
     * reached the run stays stopped.
     */
    private static void tick() {
        if (server == null) return;
        tick++;
        try {
        switch (step) {
            case 0: // t=5s :: spawn fakes
                // Spawning before any test gives the world time to finish startup. Everything from
                // step 1 on uses red1, red2 and blue1.
                if (tick >= 100) { spawnFakes(); step = 1; }
                break;

            case 1: // t=12s
                // Order matters in this group: testTeamAssign switches to TEAMS mode after the
                // SOLO event checks, and step 2 relies on the teams it built.
                if (tick >= 240) {
                    testSoloEventIndependence();
                    testRuleAndTaskData();
                    testTeamAssign();
                    testSpectatorMode();
                    testNewRulesAndTeamChest();
                    testRound4Rules();
                    step = 2;
                }
                break;

            case 2: // runs right after testTeamAssign
                testTeamRuleSync();
                testPickupLock();
                step = 3;
                break;

            case 3: // PvP double ban
                testDoubleBan();
                step = 4;
                break;

            case 4: { // shared arena
                ensureTestArena();
                testGodsLies();
                testGodsLiesRelic();
                testStowaway();
                testCivilization();
                testBatch52Features();
                testBatch53Features();
                testBatch54Features();
                testBatch57Features();
                testBatch60Features();
                testBatch61Features();
                testBatch62Features();
                testBatch63Features();
                testBatch64Features();
                testBatch66Features();
                testBatch67Features();
                testBatch68Features();
                testBatch69Features();
                testBatch70Features();
                testBatch71Features();
                testBatch72Features();
                testBatch74Features();
                testBatch75Features();
                testBatch90Features();
                testTaskConflictFiltering();
                // Step 41 has no transition of its own here. The run only moves past it when
                // dustLungImmunityStep changes step, and until then it is called again every tick.
                step = 41;
                break;
            }

            case 5: // scores
                // startTick is not set in this class. The 240-tick wait is measured from whatever
                // value it holds.
                if (tick >= startTick + 240) { testScoresAndTask(); spawnMidGameSpectator(); step = 55; }
                break;

            case 6: // restart
                testRestartScenario();
                testTeammateTp();
                testLobbyInventoryClear();
                testLobbyConfig();
                testBookReturn();
                step = 7;
                break;

            case 7: // session persistence
                testSessionPersistence();
                setupBossBarScenario();
                step = 8;
                break;

            case 8: // boss bar cleanup check
                if (tick >= bossBarAssertTick) {
                    testBossBarCleanup();
                    step = 9;
                }
                break;

            case 9: // lobby reset, then finish
                testLobbyResetClearsAllSpectators();
                finish();
                step = 99;
                break;

            case 41:
                dustLungImmunityStep();
                break;

            case 55: // mid-game spectator join
                // Waits 40 ticks after the late spectator joins so the join handling has run
                // before the assertion.
                if (tick >= midGameJoinTick + 40) {
                    testMidGameSpectatorJoin();
                    step = 56;
                }
                break;

            case 56: // spectator self-heal
                // Waits 80 ticks so the spectator self-heal logic has had time to act.
                if (tick >= selfHealTick + 80) {
                    testSpectatorSelfHeal();
                    step = 6;
                }
                break;
        }
        } catch (Throwable t) {
            // Report any crash and finish the run instead of letting it escape into the tick event.
            DorvoBex.LOGGER.error("[SC-TEST][CRASH] step={} tick={}", step, tick, t);
            FAILS.add("CRASH at step " + step + ": " + t);
            finish();
            step = 99;
        }
    }

    private static int startTick = 0;
    private static int midGameJoinTick = 0;
    private static int selfHealTick = 0;
    private static ServerPlayer fakeLate = null;

    /**
     * Clears saved session data and forces LOBBY with zeroed scores first, so a previous run
     * cannot leak into the assertions.
     */
    private static void spawnFakes() {
        MinecraftServer s = server.get();
        SessionPersistence.clear(s);
        GameStateManager.getInstance().setCurrentPhase(com.dorvobex.game.GameStateManager.GamePhase.LOBBY);
        GameStateManager.getInstance().resetScores();

        ServerLevel overworld = s.overworld();
        red1  = spawnFake(s, overworld, "FakeRed1");
        red2  = spawnFake(s, overworld, "FakeRed2");
        blue1 = spawnFake(s, overworld, "FakeBlue1");
        check(red1 != null && red2 != null && blue1 != null, "假人生成",
                "3/3 在线 (ServerPlayer + placeNewPlayer)");
    }

    /**
     * Every call makes a fresh random UUID, so per-player state from earlier runs never matches
     * these fakes.
     */
    private static ServerPlayer spawnFake(MinecraftServer s, ServerLevel level, String name) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(s, level, profile, ClientInformation.createDefault());
        // The stub drops all packets and reports itself always connected, so the server keeps the
        // player online without a client.
        Connection conn = new FakeConnection();
        // placed like a real login
        s.getPlayerList().placeNewPlayer(conn, player,
                CommonListenerCookie.createInitial(profile, false));
        // fakes never send the loaded packet, so mark them as loaded right away
        markFakeClientLoaded(player);
        return player;
    }

    /**
     * Reflection sets fields that a real client's packets would normally update, so the fake
     * counts as loaded and not mid-respawn or mid-dimension-change. Exceptions are swallowed. If a
     * field name does not exist, the method silently leaves the player as placed.
     */
    private static void markFakeClientLoaded(ServerPlayer p) {
        try {
            Class<?> cls = ServerGamePacketListenerImpl.class;
            java.lang.reflect.Field timer = cls.getDeclaredField("clientLoadedTimeoutTimer");
            timer.setAccessible(true);
            timer.setInt(p.connection, 0);
            java.lang.reflect.Field respawn = cls.getDeclaredField("waitingForRespawn");
            respawn.setAccessible(true);
            // false = fully loaded, not waiting for respawn
            respawn.setBoolean(p.connection, false);
            // not in the middle of a dimension change
            java.lang.reflect.Field changing = ServerPlayer.class.getDeclaredField("isChangingDimension");
            changing.setAccessible(true);
            changing.setBoolean(p, false);
        } catch (Exception ignored) {}
    }

    /**
     * Returns -1 when the field cannot be read, which tells a reflection failure apart from the 0
     * written by markFakeClientLoaded.
     */
    private static int fakeClientLoadedTimer(ServerPlayer p) {
        try {
            java.lang.reflect.Field f = ServerGamePacketListenerImpl.class
                    .getDeclaredField("clientLoadedTimeoutTimer");
            f.setAccessible(true);
            return f.getInt(p.connection);
        } catch (Exception e) {
            return -1;
        }
    }

    // ========================= Test cases =========================

    /** 规则/任务数据层：伤害细分规则与任务冲突检测（不改任何运行时状态） */
    private static void testRuleAndTaskData() {
        // Checks only registered rule and task data. It changes no runtime state, so it can run
        // anywhere in step 1.
        com.dorvobex.challenge.ChallengeManager cm =
                com.dorvobex.challenge.ChallengeManager.getInstance();
        cm.ensureRegistered();

        // 1. 统一减伤已拆成 5 条独立规则，可独立调比例
        for (String id : new String[]{"reduced_defense_fire", "reduced_defense_fall",
                "reduced_defense_wither", "reduced_defense_lightning", "reduced_defense_freeze"}) {
            com.dorvobex.challenge.Challenge c = cm.getChallenge(id);
            check(c != null && c.isCustomizable() && c.getCustomValue() > 0,
                    "伤害增加细分规则", id + (c != null ? " (默认" + c.getCustomValue() + "%)" : " 缺失"));
        }
        check(cm.getChallenge("reduced_defense") == null, "旧规则已拆分",
                "reduced_defense 已被 5 类伤害规则取代");

        // 2. 新增击杀限制规则注册
        for (String id : new String[]{"no_killed_by_witch", "no_killed_by_enderman",
                "no_killed_by_blaze", "no_killed_by_drowned", "no_killed_by_magma_cube"}) {
            check(cm.getChallenge(id) != null, "新增怪物击杀规则", id);
        }
        // 原有死亡限制保留
        for (String id : new String[]{"no_fall_damage", "no_fire_damage", "no_lava_damage",
                "no_drowning", "no_cactus", "no_fall_in_void"}) {
            check(cm.getChallenge(id) != null, "原有死亡限制保留", id);
        }

        // 3. 任务冲突检测：禁食 vs 吃命令
        com.dorvobex.challenge.Challenge beefRule = cm.getChallenge("no_eat_beef");
        com.dorvobex.task.TaskManager.PlayerTask beefTask =
                new com.dorvobex.task.TaskManager.PlayerTask("t_eat_beef", "吃牛排 x3",
                        com.dorvobex.task.TaskManager.TaskTier.B,
                        com.dorvobex.task.TaskManager.TaskType.USE_ITEM, "minecraft:cooked_beef", 3);
        check(beefRule != null && beefTask.conflictKeys().stream()
                .anyMatch(beefRule.getConflictKeys()::contains),
                "任务冲突检测(吃牛排)", "USE_ITEM cooked_beef ↔ no_eat_beef 冲突");

        // 4. 任务冲突检测：禁钻石 vs 采集钻石矿石
        com.dorvobex.challenge.Challenge diaRule = cm.getChallenge("no_diamond");
        com.dorvobex.task.TaskManager.PlayerTask diaTask =
                new com.dorvobex.task.TaskManager.PlayerTask("t_mine_dia", "挖掘 3 个钻石矿石",
                        com.dorvobex.task.TaskManager.TaskTier.S,
                        com.dorvobex.task.TaskManager.TaskType.MINE_BLOCK, "minecraft:diamond_ore", 3);
        check(diaRule != null && diaTask.conflictKeys().stream()
                .anyMatch(diaRule.getConflictKeys()::contains),
                "任务冲突检测(挖钻石)", "MINE_BLOCK diamond_ore ↔ no_diamond 冲突");

        // 5. 非对立不误伤：击杀任务与 no_killed_by 规则无交集
        com.dorvobex.challenge.Challenge zombieRule = cm.getChallenge("no_killed_by_zombie");
        com.dorvobex.task.TaskManager.PlayerTask killTask =
                new com.dorvobex.task.TaskManager.PlayerTask("t_kill_zombie", "击杀僵尸 x3",
                        com.dorvobex.task.TaskManager.TaskTier.B,
                        com.dorvobex.task.TaskManager.TaskType.KILL_MOB, "minecraft:zombie", 3);
        // An empty key set also passes. Kill tasks must never be treated as conflicting with "not
        // killed by" rules.
        check(killTask.conflictKeys().isEmpty() ||
                killTask.conflictKeys().stream().noneMatch(zombieRule.getConflictKeys()::contains),
                "击杀任务不误伤", "KILL_MOB zombie ↔ no_killed_by_zombie 不冲突");
    }

    /** 任务发放必须过滤与已启用规则冲突的任务，玩家绝不面对必失败目标 */
    private static void testTaskConflictFiltering() {
        com.dorvobex.game.GameStateManager gsm =
                com.dorvobex.game.GameStateManager.getInstance();
        com.dorvobex.challenge.ChallengeManager cm =
                com.dorvobex.challenge.ChallengeManager.getInstance();
        com.dorvobex.task.TaskManager tm =
                com.dorvobex.task.TaskManager.getInstance();
        ServerPlayer p = red1;

        // 备份前置状态
        com.dorvobex.game.GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        com.dorvobex.game.GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        java.util.Set<String> savedCh = new java.util.HashSet<>(cm.getPlayerChallenges(p.getUUID()));

        cm.ensureRegistered();
        try {
            gsm.setPlayStyle(com.dorvobex.game.GameStateManager.PlayStyle.NORMAL);
            gsm.setCurrentPhase(com.dorvobex.game.GameStateManager.GamePhase.PLAYING);
            for (com.dorvobex.challenge.Challenge ch : cm.getAllChallenges()) {
                // Three rounds of 12 issues per rule give the random picker many chances to hand
                // out a conflicting task. Every rule is tested alone on a cleared task state.
                for (int round = 0; round < 3; round++) {
                    tm.resetAll(); // 清空状态
                    cm.clearPlayerChallenges(p.getUUID());
                    cm.enableChallenge(p.getUUID(), ch.getId());
                    for (int i = 0; i < 12; i++) {
                        tm.issueNewTask(p);
                        com.dorvobex.task.TaskManager.PlayerTask t = tm.getActiveTask(p.getUUID());
                        check(t != null, "任务冲突过滤发任务(" + ch.getId() + ")", "issueNewTask 有任务");
                        if (t != null) {
                            check(java.util.Collections.disjoint(t.conflictKeys(), ch.getConflictKeys()),
                                    "任务不与规则冲突：" + ch.getId(),
                                    "任务 " + t.id + " 键 " + t.conflictKeys() + " 撞上规则键 " + ch.getConflictKeys());
                        }
                    }
                }
            }

            // 全食物禁令 → USE_ITEM 只剩放置类
            tm.resetAll();
            cm.clearPlayerChallenges(p.getUUID());
            for (String id : new String[]{"no_eat_beef", "no_eat_pork", "no_eat_chicken",
                    "no_eat_mutton", "no_eat_fish", "no_eat_apple", "no_eat_golden_apple",
                    "no_eat_bread", "no_eat_potato", "hypoglycemia"}) {
                cm.enableChallenge(p.getUUID(), id);
            }
            boolean sawPotato = false;
            // 8 rounds of 12 issues make the 96 attempts named in the message. With every food
            // rule on, a USE_ITEM task may only target stone or torch.
            for (int round = 0; round < 8; round++) {
                tm.resetAll();
                for (int i = 0; i < 12; i++) {
                    tm.issueNewTask(p);
                    com.dorvobex.task.TaskManager.PlayerTask t = tm.getActiveTask(p.getUUID());
                    if (t != null) {
                        if (t.type == com.dorvobex.task.TaskManager.TaskType.USE_ITEM) {
                            check(t.targetId.equals("minecraft:stone") ||
                                    t.targetId.equals("minecraft:torch"),
                                    "全食物禁令后只剩放置类使用任务",
                                    "USE_ITEM 目标=" + t.targetId);
                        }
                        if (t.targetId.equals("minecraft:baked_potato")) sawPotato = true;
                    }
                }
            }
            check(!sawPotato, "不能吃烤马铃薯→不刷烤马铃薯任务",
                    "96 次发任务内无 baked_potato 目标");
        } finally {
            tm.resetAll();
            cm.clearPlayerChallenges(p.getUUID());
            for (String id : savedCh) cm.enableChallenge(p.getUUID(), id);
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
        }
    }

    private static void testSoloEventIndependence() {
        GameStateManager gsm = GameStateManager.getInstance();
        // SOLO mode must be set before the toggles, because the checks expect per-player storage
        // with nothing written to the global event set.
        gsm.setGameMode(GameStateManager.GameMode.SOLO);

        // 两个玩家各自开不同事件
        NetworkRegistry.applyEventToggle(red1, "LIGHTNING", true);
        NetworkRegistry.applyEventToggle(red2, "HUNGER_BOMB", true);

        check(gsm.isPlayerEventEnabled(red1.getUUID(), "LIGHTNING"), "个人事件独立开启",
                "Red1 开 LIGHTNING 只对自己生效");
        check(!gsm.isPlayerEventEnabled(red2.getUUID(), "LIGHTNING"), "个人事件隔离",
                "Red2 未受 Red1 的影响");
        check(gsm.isPlayerEventEnabled(red2.getUUID(), "HUNGER_BOMB"), "个人事件独立开启2",
                "Red2 开 HUNGER_BOMB 互不干扰");
        // 单人模式：玩家事件不写全局、不影响第三人
        check(!gsm.isPlayerEventEnabled(blue1.getUUID(), "LIGHTNING")
                && !gsm.isPlayerEventEnabled(blue1.getUUID(), "HUNGER_BOMB"),
                "个人事件不影响第三人", "Blue1 无任何事件");
        check(!gsm.isEventEnabled("LIGHTNING") && !gsm.isEventEnabled("HUNGER_BOMB"),
                "个人事件不进全局", "单人模式不污染全局 enabledEvents");
        // 事件加分独立
        check(gsm.getEventScoreBonus(red1.getUUID()) == 5
                && gsm.getEventScoreBonus(red2.getUUID()) == 15
                && gsm.getEventScoreBonus(blue1.getUUID()) == 0, "个人事件加分独立",
                "Red1 +5 / Red2 +15(HUNGER_BOMB S级) / Blue1 +0");

        // Turns the events off again so the bonuses and toggles do not carry into later steps.
        NetworkRegistry.applyEventToggle(red1, "LIGHTNING", false);
        NetworkRegistry.applyEventToggle(red2, "HUNGER_BOMB", false);
    }

    private static void testTeamAssign() {
        MinecraftServer s = server.get();
        GameStateManager gsm = GameStateManager.getInstance();
        gsm.setGameMode(GameStateManager.GameMode.TEAMS);
        TeamManager.getInstance().randomizeTeams(s);

        int red = gsm.getTeamMembers(GameStateManager.Team.RED).size();
        int blue = gsm.getTeamMembers(GameStateManager.Team.BLUE).size();
        // With three players the random split must come out 2 to 1, with RED getting the extra
        // player.
        check(red == 2 && blue == 1, "平分红蓝队", "3 人 → 红 " + red + " 蓝 " + blue);

        // 计分板队伍验证
        Scoreboard sb = s.getScoreboard();
        // Finds the first RED member by checking red1, then red2. Names are tested in a fixed
        // order because team assignment is random.
        String redName = gsm.getPlayerTeam(red1.getUUID()) == GameStateManager.Team.RED
                ? "FakeRed1"
                : gsm.getPlayerTeam(red2.getUUID()) == GameStateManager.Team.RED ? "FakeRed2" : "FakeBlue1";
        var redSb = sb.getPlayersTeam(redName);
        check(redSb != null && "survival_red".equals(redSb.getName()), "计分板队伍存在",
                redName + " → " + (redSb != null ? redSb.getName() : "null"));
        // 蓝方对应玩家
        String blueName = null;
        // Exactly one BLUE member is expected. If there were several, the last one found would
        // win.
        for (ServerPlayer q : new ServerPlayer[]{red1, red2, blue1}) {
            if (gsm.getPlayerTeam(q.getUUID()) == GameStateManager.Team.BLUE) {
                blueName = q.getName().getString();
            }
        }
        var blueSb = blueName == null ? null : sb.getPlayersTeam(blueName);
        check(blueSb != null && "survival_blue".equals(blueSb.getName()), "计分板蓝队染色",
                blueName + " → " + (blueSb != null ? blueSb.getName() : "null"));
    }

}
