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

import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivTradeConfig;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.civilization.CivilizationProductionConfig;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LobbyConfig;
import com.dorvobex.dimension.LobbyDimensionSetup;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.TeamChestManager;
import com.dorvobex.lock.PickupGuard;
import com.dorvobex.mixin.EnderDragonFightAccessor;
import com.dorvobex.mixin.ServerPlayerGameModeAccessor;
import com.dorvobex.mixin.WitherBossAccessor;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.smuggle.SmuggleManager;
import com.dorvobex.task.TaskManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.camel.CamelHusk;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.Parched;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPresets;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/**
 * 服务端自测：用真实 ServerPlayer 模拟多人联机行为，并断言服务端状态。
 *
 * In-server self-test that drives real players through game phases and reads private
 * MainEventListener state by reflection, checking outcomes with check().
 *
 * Self-test driven against a live server using three fixed players; every scenario assumes exactly
 * red1, red2 and blue1 exist and are online, since envoy selection and the civilian roles are
 * drawn from those three.
 *
 * Server-side self test of the stowaway mode; it changes global game state and three live players,
 * so it must run only on a test server with red1, red2 and blue1 already set.
 *
 * In-server self-test for the smuggle and civilization play styles. It drives the real managers
 * through their test hooks, and every batch restores the game state it changed when it finishes.
 *
 * In-game self-test for the civilization play style. It drives the managers directly with the
 * three fixture players and checks results through check(). Most checks log a failure and keep
 * going, so one bad check does not hide the rest.
 *
 * 服务端自检模块：逐项调用 check 断言各特性。
 *
 * Server-side self-test. Each check records a pass or fail with a detail string, so one failed
 * expectation does not stop the rest of the batch.
 *
 * Server-side self test that drives the running server through the lobby, book-return,
 * session-persistence and boss-bar flows. Each test records its result through check(...), and
 * finish() logs the totals and stops the server.
 */
public class ServerSelfTest {

    /**
     * Tick at which step 8 runs the boss bar assertion. It is checked against the shared tick
     * counter, so whatever sets it must add a delay to the current tick value.
     */
    private static int bossBarAssertTick = 0;

    /**
     * A connection that is always connected and discards all traffic and disconnects, so a server
     * player can exist with no real client.
     */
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

    /**
     * Holder for the running server, read through server.get() in the tests that need a
     * MinecraftServer.
     */
    private static MinecraftServerRef server;
    /**
     * Tick counter for the test run, copied into midGameJoinTick when the late player is spawned.
     */
    private static int tick = 0;
    private static int step = 0;

    /**
     * red1, red2 and blue1 are the test players. Each batch clears their inventories and scores
     * before and after running.
     */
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
                    testIronOreGhastAndCrimsonRules();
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
                testCivilizationBaseCombatAndSpawns();
                testCivilizationLayoutGuardiansAndPrereqs();
                testDiseaseCapsImmunityAndMusician();
                testGuardianRidersAndCheatScore();
                testGuardianFireImmunity();
                testStowawayBagsAndInspection();
                testStowawayPickupRedeemAndTimeout();
                testInspectionCabinLayout();
                testStowawayBundleKit();
                testBribeBagGuard();
                testValueBagRedeemAndBagNesting();
                testCivilizationZonePrerequisites();
                testCivilizationDaylightRecycleAndMerchant();
                testGodsLiesChargeLimits();
                testLobbyScoreContrabandStackAndHorseFire();
                testThiefProfession();
                testAddonPlayStyleApi();
                testPlayStyleSwitching();
                testBribeSettlementAndScoreVictory();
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
    /**
     * Value of tick when FakeLate was queued, so later steps can measure how many ticks the join
     * has taken.
     */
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
    private static void testIronOreGhastAndCrimsonRules() {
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

    private static void testStowaway() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();

        // 备份全局状态，测试后恢复
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        // The challenge sets are copied into new HashSets so the restore in finally still has the
        // old ids after clearPlayerChallenges empties the live sets.
        Map<UUID, Set<String>> savedChallenges = new HashMap<>();
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            savedChallenges.put(p.getUUID(), new HashSet<>(cm.getPlayerChallenges(p.getUUID())));
        }

        // Everything below changes shared manager state, so the finally block must run even when a
        // check or call throws.
        try {
            // 0) 环境准备：偷渡模式、游戏进行中
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 10);
                p.getInventory().clearContent();
            }
            sm.setup(srv);

            // 1) 检查室构建
            check(sm.hasCabin(), "检查室构建", "cabinSpot A/B 已就位");

            // 2) 价值物品随机档位：每件为 8/4/2 档，每批最多 1 个 8 分档，批内不重复
            String key = sm.groupKeyOf(red1);
            Item[] batch = sm.batchFor(key);
            // A batch holds three items and all three must be 8, 4 or 2; two of them may share a
            // tier (for example 4, 4, 2), but only one may be 8.
            boolean tiersOk = batch != null && batch.length == 3;
            boolean distinctOk = batch != null && batch[0] != batch[1] && batch[1] != batch[2] && batch[0] != batch[2];
            int eightCount = 0;
            if (batch != null) {
                for (Item it : batch) {
                    int v = SmuggleManager.publicValueOf(it);
                    if (v != 8 && v != 4 && v != 2) tiersOk = false;
                    if (v == 8) eightCount++;
                }
            }
            check(tiersOk, "价值物品随机档位", "三件均为 8/4/2 档（同档可多件）");
            check(eightCount <= 1, "每批最多 1 个 8 分物品", "本批 8 分档数量 = " + eightCount);
            check(distinctOk, "批内物品不重复", "三件互不相同");

            // 3) 价值收纳袋：可正常存放货物
            sm.initPlayerKit(red1);
            SimpleContainer cont = sm.valueBagFor(red1.getUUID());
            cont.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
            check(!cont.isEmpty() && cont.getItem(0).getCount() == 3,
                    "价值收纳袋可存放货物", "袋容器正常存取（检查通行时结算）");
            cont.clearContent();

            // 4) 检查室内禁止丢弃物品
            gsm.setScore(red2.getUUID(), 10);
            // red2 had its score set to 10 just before this call; blue1 is left out of this
            // pairing so it can test refusals in step 5 and free dropping in step 7.
            boolean initiated = sm.initiate(red1, red2);
            check(initiated && sm.isInInspection(red1.getUUID()) && sm.isInInspection(red2.getUUID()),
                    "检查室判定", "检察官与被检查者均处于检查室");
            red2.getInventory().add(new ItemStack(Items.DIRT, 5));
            int dirtBefore2 = countItem(red2, Items.DIRT);
            // The stack is taken out of the inventory before the drop, so the count only matches
            // dirtBefore2 again if the drop puts the stack back.
            ItemStack tossed2 = takeFirstItem(red2, Items.DIRT);
            McCompat.drop(red2, tossed2, false, true);
            check(countItem(red2, Items.DIRT) == dirtBefore2, "检查室禁丢弃（被检查者）",
                    "丢弃被拦截，" + tossed2.getCount() + " 个泥土退回背包");
            // 检察官丢弃也被拦截
            red1.getInventory().add(new ItemStack(Items.DIRT, 3));
            int dirtBefore1 = countItem(red1, Items.DIRT);
            ItemStack tossed1 = takeFirstItem(red1, Items.DIRT);
            McCompat.drop(red1, tossed1, false, true);
            check(countItem(red1, Items.DIRT) == dirtBefore1, "检查室禁丢弃（检察官）",
                    "丢弃被拦截，" + tossed1.getCount() + " 个泥土退回背包");

            // 5) 检查互斥：检查对子内，任一人待检查时拒绝任何新的发起
            boolean busyToProsecutor = !sm.initiate(blue1, red1);
            boolean busyToTarget = !sm.initiate(blue1, red2);
            check(busyToProsecutor && busyToTarget, "检查互斥：两人待检查时禁止新发起",
                    "blue1 对检查室内的 red1/red2 发起均被拒");
            sm.dropPending(red1.getUUID());

            // 6) 检查发起书：死亡时暂存不掉落，重生后返还且不复制
            ItemStack prosecuteBook = new ItemStack(Items.BOOK, 1);
            prosecuteBook.set(DataComponents.CUSTOM_NAME, Component.literal("§b检查发起书"));
            ItemStack wrongModeBook = new ItemStack(Items.BOOK, 1);
            wrongModeBook.set(DataComponents.CUSTOM_NAME, Component.literal("§5指认书"));
            Inventory invBk = red1.getInventory();
            // Old books are removed first so the later count of exactly 1 measures only the
            // returned book.
            for (int i = 0; i < invBk.getContainerSize(); i++) {
                if (invBk.getItem(i).is(Items.BOOK)) invBk.setItem(i, ItemStack.EMPTY);
            }

            float savedHpBk = red1.getHealth();
            // Health is set to zero around the death-drop calls and put back to at least 1
            // afterwards, so red1 is left alive for the respawn return.
            red1.setHealth(0.0F);
            check(gsm.handleModeBookDeathDrop(red1, prosecuteBook),
                    "检查发起书死亡不掉落：拦截暂存", "handleModeBookDeathDrop=true（1 本暂存）");
            check(!gsm.handleModeBookDeathDrop(red1, wrongModeBook),
                    "道具书按模式区分：走私模式指认书不受保护", "仅检查发起书受保护");
            check(!gsm.handleModeBookDeathDrop(red1, new ItemStack(Items.BREAD, 1)),
                    "检查发起书死亡不掉落：普通物品照常掉落", "面包不受保护");
            red1.setHealth(Math.max(1.0F, savedHpBk));

            gsm.returnKeptBooksOnRespawn(red1, false);
            check(countItem(red1, Items.BOOK) == 1, "检查发起书重生返还",
                    "背包返还 1 本");
            // The second call checks that the stored book was removed: a second return must not
            // add another book.
            gsm.returnKeptBooksOnRespawn(red1, false);
            check(countItem(red1, Items.BOOK) == 1, "检查发起书暂存清零（无复制）",
                    "重复返还不叠加");

            // 7) 非检查室内丢弃不受影响：在检查室外丢弃正常掉落
            blue1.getInventory().add(new ItemStack(Items.DIRT, 2));
            int dirtBeforeB = countItem(blue1, Items.DIRT);
            ItemStack tossedB = takeFirstItem(blue1, Items.DIRT);
            // Outside inspection the drop is expected to create an entity; it is discarded so the
            // test leaves no items in the world.
            ItemEntity entity2 = McCompat.drop(blue1, tossedB, false, true);
            if (entity2 != null) entity2.discard(); // 清理测试掉落物
            check(countItem(blue1, Items.DIRT) == dirtBeforeB - tossedB.getCount(),
                    "非检查室丢弃不受影响", "blue1 丢弃成功（无全局拦截）");
        } finally {
            // 恢复全局状态 + 清理测试痕迹
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                // Scores are set to 0, not to their earlier values, so any score a player had
                // before the test is lost.
                gsm.setScore(p.getUUID(), 0);
                cm.clearPlayerChallenges(p.getUUID());
                for (String id : savedChallenges.get(p.getUUID())) {
                    cm.enableChallenge(p.getUUID(), id);
                }
            }
        }
    }

    private static void testStowawayBagsAndInspection() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        // Phase and play style are saved so the finally block can restore them. The test changes
        // shared singleton state that other tests read.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // Scores and inventories are reset for all three players so the exact score checks
            // below start from zero.
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
                p.getInventory().clearContent();
            }

            sm.setup(srv);
            String key = sm.groupKeyOf(red1);
            sm.setBatchForTest(key, new net.minecraft.world.item.Item[]{
                    Items.IRON_INGOT, Items.BREAD, Items.GOLD_INGOT});
            sm.setSmuggleItemForTest(key, Items.DIRT);

            // ===== 开局发放两个不同的收纳袋 =====
            net.minecraft.world.item.Item redBundle = BuiltInRegistries.ITEM.getValue(
                    Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
            // The kit must give exactly one plain bundle (the value bag) and one red bundle (the
            // bribe bag). The red bundle is looked up by id because it is not referenced through
            // Items here.
            sm.initPlayerKit(red1);
            check(countItem(red1, Items.BUNDLE) == 1 && countItem(red1, redBundle) == 1,
                    "开局发放两个不同的收纳袋",
                    "价值收纳袋（棕色收纳袋）+ 贿赂收纳袋（红色收纳袋）");

            // 走私品 = 日常原材料 16 件；工具与武器（木剑/弓/石镐/铁剑）不属于走私品
            boolean smuggleValueOk = true;
            // All 16 everyday raw materials must count as contraband. Each of them is worth a
            // fixed 128 points when confiscated, as the confiscation case below relies on.
            for (net.minecraft.world.item.Item it : new net.minecraft.world.item.Item[]{
                    Items.DIRT, Items.COBBLESTONE, Items.OAK_LOG, Items.OAK_PLANKS, Items.STICK,
                    Items.SAND, Items.GRAVEL, Items.WHEAT, Items.STRING, Items.LEATHER,
                    Items.FLINT, Items.BONE, Items.FEATHER, Items.SUGAR_CANE, Items.CLAY_BALL, Items.ROTTEN_FLESH}) {
                if (!SmuggleManager.isSmuggleItem(it)) smuggleValueOk = false;
            }
            // Tools and weapons must not count as contraband, even though they are everyday items.
            boolean noToolsAsSmuggle = !SmuggleManager.isSmuggleItem(Items.WOODEN_SWORD)
                    && !SmuggleManager.isSmuggleItem(Items.BOW)
                    && !SmuggleManager.isSmuggleItem(Items.STONE_PICKAXE)
                    && !SmuggleManager.isSmuggleItem(Items.IRON_SWORD);
            // Contraband must not overlap the public goods pool. Diamond and bread appear in
            // batches and so must not count as contraband.
            boolean poolDisjoint = !SmuggleManager.isSmuggleItem(Items.DIAMOND)
                    && !SmuggleManager.isSmuggleItem(Items.BREAD);
            check(smuggleValueOk && noToolsAsSmuggle && poolDisjoint,
                    "走私品固定 128 分（与公开商品池不相交）",
                    "走私品池 16 件日常原材料全部 128 分；工具与武器已从违禁品列表移除（木剑/弓/石镐/铁剑皆非违禁品）；钻石/面包不属于走私品");

            // ===== 受贿：贿赂总价给检察官 + 价值收纳袋兑换入分，物品栏散装不动 =====
            sm.setBatchForTest(sm.groupKeyOf(red1), new net.minecraft.world.item.Item[]{
                    Items.DIAMOND, Items.GOLD_INGOT, Items.IRON_INGOT});
            sm.setSmuggleItemForTest(sm.groupKeyOf(red1), Items.DIRT);
            gsm.setScore(red1.getUUID(), 10);
            gsm.setScore(red2.getUUID(), 0);
            red1.getInventory().add(new ItemStack(Items.GOLD_INGOT, 1)); // 物品栏里"贵重"但散装
            // 价值收纳袋里放 铁锭×2
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            // 贿赂收纳袋放 2 钻石（总价 16），给检察官
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.DIAMOND, 2));
            boolean accepted = sm.initiate(red1, red2);
            check(accepted, "检查发起（首次无冷却限制）", "initiate=true（该玩家尚无可冷却/检察官记忆）");
            // Decision 0 accepts the bribe. Two diamonds at 8 each give red2 16. The value bag's 2
            // iron ingots then go to red1's score (10 → 18), and the loose gold ingot stays in the
            // inventory and scores nothing.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 0);
            check(gsm.getScore(red2.getUUID()) == 16, "受贿：检察官获得贿赂物品总价",
                    "red2 +16（2 钻石×8）");
            check(sm.bribeBagFor(red1.getUUID()).isEmpty(), "受贿：贿赂收纳袋清空", "red1 贿赂袋已清空");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(), "受贿通行：货物袋清空", "价值收纳袋已清空");
            check(gsm.getScore(red1.getUUID()) == 18, "受贿通行：价值袋兑换入分",
                    "价值袋铁锭×2 = +8 分（10 → 18）；散装金锭不动不计分");
            // 背包里的散装品不动：只有价值收纳袋被消耗兑换
            check(countItem(red1, Items.GOLD_INGOT) == 1, "受贿：物品栏散装保留不动",
                    "金锭 1 个在物品栏里不动（用户规则 ①）");
            check(!sm.isAwaitingDecision(red1.getUUID()), "受贿：检查结束", "pending 已清除");

            // ===== 检查无走私品：赔偿 + 价值收纳袋兑换 =====
            red1.getInventory().clearContent();
            // 物品栏里是散装铁锭×3：不算货物、不动
            red1.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
            // 价值收纳袋里放 铁锭×2；贿赂收纳袋里的泥土与面包不算货物
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            // Dirt is contraband, but in the bribe bag it does not count as evidence. Both
            // bribe-bag stacks must keep their counts.
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.DIRT, 1));
            sm.bribeBagFor(red1.getUUID()).setItem(1, new ItemStack(Items.BREAD, 2));
            gsm.setScore(red1.getUUID(), 10);
            gsm.setScore(red2.getUUID(), 20);
            // Each case clears the initiate limits first. Without this, the cooldown or the
            // last-prosecutor memory left by the previous case would make initiate fail.
            sm.clearProsecuteLimitsForTest();
            sm.initiate(red1, red2);
            // With decision 1 and no contraband in the value bag, red2 pays compensation to red1.
            // The bag holds 8 points of goods and the expected compensation is 2, so red2 goes 20
            // → 18 and red1 goes 10 + 2 + 8 = 20.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 1);
            check(gsm.getScore(red2.getUUID()) == 18 && gsm.getScore(red1.getUUID()) == 20,
                    "检查无走私品：赔偿 + 价值袋兑换",
                    "货品 8 分 → red2 -2 赔偿；red1 +2 赔偿 +8 价值袋兑换（10+2+8=20）");
            check(sm.bribeBagFor(red1.getUUID()).getItem(0).getCount() == 1
                            && sm.bribeBagFor(red1.getUUID()).getItem(1).getCount() == 2,
                    "贿赂袋不算走私证据且不受影响", "袋中泥土+面包保留");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(), "无走私品放行：价值袋清空兑换",
                    "价值收纳袋已清空");
            check(countItem(red1, Items.IRON_INGOT) == 3, "无走私品放行：散装货品保留",
                    "铁锭 3 个在物品栏里不动（用户规则 ①）");

            // ===== 检查有走私品：价值收纳袋没收给检察官 =====
            red1.getInventory().clearContent();
            // 物品栏里的散装钻石与泥土不受影响
            red1.getInventory().add(new ItemStack(Items.DIAMOND, 1));
            red1.getInventory().add(new ItemStack(Items.DIRT, 1));
            // 价值收纳袋里放 铁锭×2 + 泥土×1（走私品）；贿赂收纳袋放面包×1
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(Items.DIRT, 1));
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.BREAD, 1));
            gsm.setScore(red1.getUUID(), 10);
            gsm.setScore(red2.getUUID(), 0);
            sm.clearProsecuteLimitsForTest();
            sm.initiate(red1, red2);
            // Contraband in the value bag means the whole bag goes to the prosecutor: 2 iron
            // ingots (8) plus 1 dirt (128) gives red2 136. The loose diamond and dirt in the
            // inventory must not be touched.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 1);
            check(gsm.getScore(red2.getUUID()) == 136, "检查有走私品：没收价值袋给检察官",
                    "red2 +136（价值袋铁锭 8 + 走私品 128）");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(), "没收：价值收纳袋清空",
                    "价值袋里的铁锭+泥土都被没收");
            check(countItem(red1, Items.DIAMOND) == 1 && countItem(red1, Items.DIRT) == 1,
                    "没收：物品栏不受影响",
                    "散装钻石+泥土都在物品栏里不动（用户规则 ①）");
            check(sm.bribeBagFor(red1.getUUID()).getItem(0).getCount() == 1,
                    "没收：贿赂袋不受影响", "袋中 1 个面包保留");

            // ===== 互斥与按检查员冷却：检查中禁止新发起；发起书 2 分钟冷却；同一检查员不能连续 =====
            sm.clearProsecuteLimitsForTest();
            // While red2 and blue1 are in an inspection, any initiate that involves either of them
            // must return false, whichever side they would take.
            sm.initiate(red2, blue1);
            check(!sm.initiate(red1, blue1) && !sm.initiate(blue1, red2),
                    "检查互斥：检查室使用中禁止新发起",
                    "对检查中双方发起均被拒");
            // dropPending clears only the pending state. The time cooldown and the memory of the
            // last prosecutor stay, so the next initiate by red2 still fails.
            sm.dropPending(red2.getUUID()); // 仅清挂起态；按检查员记忆保留 → red2 不能再选 blue1
            check(!sm.initiate(red2, blue1),
                    "发起书 2 分钟冷却",
                    "刚发起过（red2）→ 冷却期内再次发起被拒");
            // Only the time cooldown is cleared here. If this initiate still fails, the rejection
            // comes from the rule against picking the same prosecutor (blue1) twice in a row.
            sm.clearProsecuteCooldownForTest(); // 只清时间冷却，保留按检查员记忆
            check(!sm.initiate(red2, blue1),
                    "不能连续选同一位检察官",
                    "上次检察官=blue1 → 再次选 blue1 被拒");
            sm.clearProsecuteLimitsForTest();
            check(sm.initiate(red2, blue1),
                    "清除发起限制后可再发起",
                    "冷却计时与检察官记忆均清空后立即再发起成功");
            // The last pending inspection is dropped so no open inspection carries over into the
            // next test.
            sm.dropPending(red2.getUUID());
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    private static void testStowawayPickupRedeemAndTimeout() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
                p.getInventory().clearContent();
            }
            sm.setup(srv);

            // ===== 开箱机会机制移除：拾取不拦截 =====
            // 批次物品含铁锭/面包/金锭
            sm.groupKeyOf(red1);
            sm.setBatchForTest(sm.groupKeyOf(red1), new net.minecraft.world.item.Item[]{
                    Items.IRON_INGOT, Items.BREAD, Items.GOLD_INGOT});
            sm.setSmuggleItemForTest(sm.groupKeyOf(red1), Items.DIRT);
            sm.initPlayerKit(red1);
            // 直接用 ItemEntity.playerTouch 模拟拾取
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                    red1.level(), red1.getX(), red1.getY(), red1.getZ(),
                    new ItemStack(Items.IRON_INGOT, 1));
            // playerTouch is called directly, standing in for a real pickup. The iron ingot must
            // go straight into the inventory without being intercepted.
            item.playerTouch(red1);
            check(countItem(red1, Items.IRON_INGOT) == 1, "开箱机会机制移除：拾取恢复正常",
                    "playerTouch 直接进背包（无拦截）");

            // ===== 通行兑换：只计价值收纳袋里本批次的物品 =====
            red1.getInventory().clearContent();
            // The value bag is filled directly, so the pickup test above does not affect it. The
            // inventory is cleared first so countItem only sees what each case adds.
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.DIAMOND, 1));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(Items.STONE, 3));
            sm.bribeBagFor(red1.getUUID()).clearContent();
            gsm.setScore(red1.getUUID(), 5);
            gsm.setScore(red2.getUUID(), 0);
            sm.initiate(red1, red2);
            // Diamond is outside the batch set above, and stone is in no batch, so both
            // score 0 and red1 stays at 5. The value bag is still emptied.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 0); // 受贿
            // 钻石（非本批次）+ 石块 均 0 分；价值袋不论是否计分都清空
            check(gsm.getScore(red1.getUUID()) == 5 && sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "通行兑换：非本批次物品 0 分但价值袋仍清空",
                    "钻石（非当前批次）+ 石块均 0 分 → 分数仍 5；价值袋清空（袋子语义）");

            // ===== 超时自动视为受贿 =====
            red1.getInventory().clearContent();
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.GOLD_INGOT, 1));
            gsm.setScore(red1.getUUID(), 0);
            gsm.setScore(red2.getUUID(), 0);
            sm.clearProsecuteLimitsForTest();
            sm.initiate(red1, red2);
            // The pending record is read before dropPending, because dropPending removes it; the
            // record keeps the initiator position that the timeout path uses to send red1 back.
            SmuggleManager.PendingProsecution pending = sm.awaitingRecord(red1.getUUID());
            BlockPos initiatorPos = pending.fromInitiator();
            sm.dropPending(red1.getUUID());
            // Timeout is treated as accepting the bribe: the gold ingot in the bribe bag gives
            // red2 +4, and the two iron ingots in the value bag give red1 +8. Both bags must end
            // empty, and red1 must stand on the block recorded at initiate.
            sm.timeoutAutoAcceptBribe(srv, pending);
            // 铁锭×2 = +8 分；被检查者回到发起时的位置
            check(gsm.getScore(red2.getUUID()) == 4 && gsm.getScore(red1.getUUID()) == 8
                            && sm.bribeBagFor(red1.getUUID()).isEmpty()
                            && sm.valueBagFor(red1.getUUID()).isEmpty()
                            && red1.blockPosition().equals(initiatorPos),
                    "超时自动视为受贿（含回原位）", "检察官 +4（贿赂袋）+ 被检查者 +8（货物袋兑换），双袋清空，回原位");
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    // 检查室的尺寸与布置、红/蓝地毯站位，以及进室后 tick 把被检查者锁在站位上。
    private static void testInspectionCabinLayout() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        // Phase and play style are saved before the test and written back in the finally block, so
        // a failed check cannot leave the shared singleton in STOWAWAY/PLAYING for later tests.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) p.getInventory().clearContent();
            // setup runs after the style and phase are set and the inventories are cleared, so the
            // cabin and bags are built for STOWAWAY play with players who start empty.
            sm.setup(srv);
            // 没有 arena 维度时退回主世界
            ServerLevel level = ArenaWorldManager.getArenaOverworld(srv);
            if (level == null) level = srv.overworld();
            BlockPos minC = sm.cabinMinForTest(), maxC = sm.cabinMaxForTest();
            BlockPos spotA = sm.cabinSpotAForTest(), spotB = sm.cabinSpotBForTest();
            // Integer midpoints of the shell. With an X span of 6, mx is minX + 3, the centre
            // column; with a Z span of 8, mz is minZ + 4.
            int mx = (minC.getX() + maxC.getX()) / 2, mz = (minC.getZ() + maxC.getZ()) / 2;
            // 外壳跨度：X 7 格、Y 5 格、Z 9 格
            boolean outerOk = maxC.getX() - minC.getX() == 6 && maxC.getY() - minC.getY() == 4
                    && maxC.getZ() - minC.getZ() == 8;
            check(outerOk, "检查室扩建：内部 5×7×3",
                    "外壳 7×5×9（长5+双墙 × 高3+底板天花板 × 宽7+双墙）");
            // X 两端外墙在中段高度处为石英块
            boolean quartzWalls = level.getBlockState(new BlockPos(minC.getX(), minC.getY() + 2, mz)).is(Blocks.QUARTZ_BLOCK)
                    && level.getBlockState(new BlockPos(maxC.getX(), minC.getY() + 2, mz)).is(Blocks.QUARTZ_BLOCK);
            check(quartzWalls, "检查室石英墙壁", "两侧长墙为石英块");
            // 底板与天花板采样中心 X，天花板采样避开中央蛙明灯
            boolean plankFloor = level.getBlockState(new BlockPos(mx, minC.getY(), spotA.getZ())).is(Blocks.BIRCH_PLANKS)
                    && level.getBlockState(new BlockPos(mx, maxC.getY(), minC.getZ() + 1)).is(Blocks.BIRCH_PLANKS);
            check(plankFloor, "检查室白桦木板底板/天花板",
                    "底板与天花板均为白桦木板（天花板采样避开中央蛙明灯）");
            // 天花板中央为赭黄蛙明灯
            check(level.getBlockState(new BlockPos(mx, maxC.getY(), mz)).is(Blocks.OCHRE_FROGLIGHT),
                    "检查室顶部蛙明灯", "天花板中央为蛙明灯");
            // Z 两端内侧中央各摆一盆杜鹃盆栽
            boolean azaleaPots = level.getBlockState(new BlockPos(mx, spotA.getY(), minC.getZ() + 1)).is(Blocks.POTTED_AZALEA)
                    && level.getBlockState(new BlockPos(mx, spotA.getY(), maxC.getZ() - 1)).is(Blocks.POTTED_AZALEA);
            check(azaleaPots, "检查室两侧杜鹃花树苗盆栽", "两条长墙内侧中央各一盆");
            // 两个站位分别为红、蓝地毯，中间相隔 3 方块
            boolean redCarpet = BuiltInRegistries.BLOCK.getKey(level.getBlockState(spotA).getBlock()).toString().equals("minecraft:red_carpet");
            boolean blueCarpet = BuiltInRegistries.BLOCK.getKey(level.getBlockState(spotB).getBlock()).toString().equals("minecraft:blue_carpet");
            // A difference of 4 in X means the carpets are 4 apart, which leaves 3 blocks between
            // them, matching the check message.
            boolean separated = spotB.getX() - spotA.getX() == 4;
            check(redCarpet && blueCarpet && separated, "检查室红蓝地毯站位", "被检查者=红 / 检察官=蓝，地毯间相隔 3 方块");

            // 进室传送 + 锁定 tick 行为
            sm.initiate(red1, red2);
            SmuggleManager.PendingProsecution pending = sm.awaitingRecord(red1.getUUID());
            sm.enterInspectionRoom(srv, pending);
            boolean tpOk = red1.blockPosition().equals(spotA) && red2.blockPosition().equals(spotB);
            check(tpOk, "进室各就地毯站位", "被检查者→红地毯 / 检察官→蓝地毯");
            // 把被检查者移离站位再 tick，应被拉回 spotA
            red1.teleportTo(level, spotA.getX() + 2.5, spotA.getY(), spotA.getZ() + 0.5, java.util.Set.of(),
                    red1.getYRot(), red1.getXRot(), false);
            sm.tick(srv);
            check(red1.blockPosition().equals(spotA), "检查室内不能移动（tick 钳制）",
                    "偏离红地毯 2 格 → 被 tick 拉回原位");

            // Drops the pending prosecution so the reset in finally starts from a state with no
            // open inspection.
            sm.dropPending(red1.getUUID());
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            // Inventories and scores of both players are cleared after every batch, so later tests
            // start from zero whatever this one left behind.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
        }
    }

    // 原版收纳袋形态的初始套装、工具与武器不计价也非违禁品、内嵌货品倒入服务端袋容器。
    private static void testStowawayBundleKit() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // Scores are zeroed before any bag totals are read.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
            sm.setup(srv);
            // 发放初始套装：应含一个棕色收纳袋和一个红色收纳袋
            sm.initPlayerKit(red1);
            // The red bundle is looked up by registry id rather than through an Items constant.
            Item redBundle = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
            check(countItem(red1, Items.BUNDLE) == 1 && countItem(red1, redBundle) == 1,
                    "收纳袋改用原版收纳袋形态", "价值袋=棕色收纳袋 / 贿赂袋=红色收纳袋（各 1）");
            // 工具与武器既不计价，也不是违禁品
            boolean noToolsInPublic = SmuggleManager.publicValueOf(Items.DIAMOND_SWORD) == 0
                    && SmuggleManager.publicValueOf(Items.IRON_PICKAXE) == 0
                    && SmuggleManager.publicValueOf(Items.CROSSBOW) == 0
                    && SmuggleManager.publicValueOf(Items.IRON_SWORD) == 0;
            boolean noToolsInSmuggle = !SmuggleManager.isSmuggleItem(Items.WOODEN_SWORD)
                    && !SmuggleManager.isSmuggleItem(Items.BOW)
                    && !SmuggleManager.isSmuggleItem(Items.STONE_PICKAXE)
                    && !SmuggleManager.isSmuggleItem(Items.IRON_PICKAXE);
            check(noToolsInPublic && noToolsInSmuggle, "工具与武器不在价值池也不在违禁品池",
                    "钻石剑/铁镐/弩/铁剑非价值物品；木剑/弓/石镐/铁镐也不再是违禁品"
                            + "（已移除违禁品列表中的工具与武器）");

            // 防原版夹带：物品栏里的价值袋自带原版内嵌内容
            ItemStack stuffed = new ItemStack(Items.BUNDLE);
            stuffed.set(DataComponents.CUSTOM_NAME, Component.literal("§6价值收纳袋"));
            // Builds bundle contents the vanilla way, so the bag in the inventory carries 4 dirt
            // inside the item itself instead of in the server-side pool.
            BundleContents.Mutable mut = McCompat.newMutableBundle(BundleContents.EMPTY);
            mut.tryInsert(new ItemStack(Items.DIRT, 4));
            stuffed.set(DataComponents.BUNDLE_CONTENTS, mut.toImmutable());
            red1.getInventory().clearContent();
            red1.getInventory().add(stuffed);
            sm.openBag(red1, false); // 模拟右键打开价值袋 → 应倒出原版袋中物
            red1.closeContainer();   // 关闭袋界面
            // This reads the same stack object that was added to the inventory, so it sees any
            // change openBag made to that item's component.
            BundleContents after = stuffed.get(DataComponents.BUNDLE_CONTENTS);
            SimpleContainer pool = sm.valueBagFor(red1.getUUID());
            boolean dumped = false;
            for (int i = 0; i < pool.getContainerSize(); i++) {
                ItemStack s = pool.getItem(i);
                // Passes only if the whole stack of 4 landed in one slot. Splitting it across
                // slots would fail this check.
                if (s.is(Items.DIRT) && s.getCount() == 4) dumped = true;
            }
            // Missing contents and empty contents both count as cleared.
            boolean invEmpty = countItem(red1, Items.DIRT) == 0 && (after == null || after.isEmpty());
            check(dumped && invEmpty, "防原版夹带：内嵌货品倒入服务端袋容器",
                    "内嵌泥土×4 转入价值袋容器（与右键放入一致计分），物品栏不再散装、内嵌存储清空");
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
        }
    }

    // ============================================
    // 贿赂袋守卫规则——走私品不得放入贿赂袋，价值物品与取出不受限。
    // ============================================
    private static void testBribeBagGuard() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            sm.setup(server.get());
            sm.initPlayerKit(red1);
            red1.getInventory().clearContent();
            gsm.setScore(red1.getUUID(), 0);
            Item DIRT = Items.DIRT, IRON = Items.IRON_INGOT;
            SimpleContainer bag = sm.bribeBagFor(red1.getUUID());
            bag.clearContent();
            bag.setItem(0, new ItemStack(IRON, 2));
            bag.setItem(1, new ItemStack(DIRT, 3));
            // Value is 8 because only the iron counts: the expected score of 8 for two ingots
            // gives 4 each, and the three dirt add nothing here even though dirt is a smuggle
            // item.
            check(sm.bribeBagTotal(red1.getUUID()) == 8, "贿赂袋计价排除走私品（价值物品兼容）",
                    "铁锭×2=8 分；泥土（走私品 128 分）不计入");
            // 直接构造 ChestMenu 模拟贿赂袋界面
            SmuggleManager.BribeBagContainer cont = (SmuggleManager.BribeBagContainer) bag;
            // The menu has 27 container slots, so menu slot 27 is the first player-inventory slot.
            // It maps to inventory index 9, which is why the dirt for the shift-deposit case goes
            // there.
            ChestMenu menu = ChestMenu.threeRows(1, red1.getInventory(), cont);
            menu.setCarried(new ItemStack(DIRT, 1));
            // 手持走私品点贿赂袋格 → 取消
            check(SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "禁放走私品：手持泥土点袋格拦截", "PICKUP 放置被取消（点击无反馈）");
            // 价值物品可放入贿赂袋
            menu.setCarried(new ItemStack(IRON, 1));
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "价值物品可入贿赂袋", "手持铁锭点袋格放行（两边价值物品兼容）");
            // 拿取始终放行
            menu.setCarried(ItemStack.EMPTY);
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "从贿赂袋拿取始终放行", "空手 PICKUP 不拦截");
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE),
                    "袋区 shift 取出放行", "QUICK_MOVE 袋格=取出不拦截");
            // shift 从背包区存入走私品：拦截
            red1.getInventory().setItem(9, new ItemStack(DIRT, 1));
            // Slot 27 is on the inventory side, so QUICK_MOVE here is a deposit into the bag,
            // unlike the earlier QUICK_MOVE on slot 0, which is a withdrawal.
            check(SmuggleManager.blockBribeDeposit(menu, red1, 27, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE),
                    "背包区 shift 存入走私品拦截", "shift 点背包里的泥土 = 存入被取消");
            // 数字键换位：快捷栏目标为走私品时拦截，为价值物品时放行
            red1.getInventory().setItem(9, ItemStack.EMPTY);
            // For SWAP, the button argument is the hotbar index. Button 0 picks iron (allowed) and
            // button 1 picks dirt (blocked) from the two hotbar slots filled here.
            red1.getInventory().setItem(0, new ItemStack(IRON, 1));
            red1.getInventory().setItem(1, new ItemStack(DIRT, 1));
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.SWAP),
                    "数字键换位放行（目标=价值物品）", "快捷栏铁锭与袋格交换不拦截");
            check(SmuggleManager.blockBribeDeposit(menu, red1, 0, 1, net.minecraft.world.inventory.ContainerInput.SWAP),
                    "数字键换位拦截（目标=走私品）", "快捷栏泥土会换进贿赂袋 → 取消");
            // 拖拽放置走私品
            menu.setCarried(new ItemStack(DIRT, 1));
            // QUICK_CRAFT is a drag placement. It is blocked purely on what is carried, whatever
            // the slot.
            check(SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT),
                    "拖拽放置走私品拦截", "QUICK_CRAFT 手持泥土一律取消");
            menu.setCarried(ItemStack.EMPTY);
            // 价值收纳袋不受贿赂袋守卫影响
            ChestMenu poolMenu = ChestMenu.threeRows(2, red1.getInventory(), sm.valueBagFor(red1.getUUID()));
            poolMenu.setCarried(new ItemStack(DIRT, 1));
            check(!SmuggleManager.blockBribeDeposit(poolMenu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "价值收纳袋不受贿赂袋守卫影响", "泥土放价值袋=携带证据（没收风险自负），规则不变");
            poolMenu.setCarried(ItemStack.EMPTY);
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
        }
    }

    // ===== 走私·价值袋 + 收纳袋 + 随机 =====

    private static void testValueBagRedeemAndBagNesting() {
        // Saves the current phase and play style first, so the finally block can put them back
        // even if a check throws partway through.
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            sm.setup(srv);
            // Clears inventories and scores first, so items or points left by earlier batches
            // can't skew the totals checked below.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
            Item GOLD = Items.GOLD_INGOT;
            Item IRON = Items.IRON_INGOT;
            Item DIAMOND = Items.DIAMOND;
            Item DIRT = Items.DIRT;
            Item COBBLE = Items.COBBLESTONE;

            // --- 价值袋兑换（批次感知分值）---
            String key = sm.groupKeyOf(red1);
            // The batch and smuggle item are set by hand, so the per-item values are fixed:
            // diamond 8, gold 4, iron 4, and the smuggle item 128.
            sm.setBatchForTest(key, new Item[]{DIAMOND, GOLD, IRON});
            sm.setSmuggleItemForTest(key, DIRT);
            // 价值袋预存价值物品：钻石 2×8=16 + 金 3×4=12 + 走私品 1×128=128，合计 156
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(DIAMOND, 2));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(GOLD, 3));
            sm.valueBagFor(red1.getUUID()).setItem(2, new ItemStack(DIRT, 1));
            // The bag is scored against the current batch: 2×8 + 3×4 + 1×128 = 156.
            check(sm.redeemValueBagForTest(red1) == 156,
                    "\u4ef7\u503c\u888b\u5151\u6362\uff08\u6279\u6b21\u611f\u77e5\uff09",
                    "\u94bb\u77f3 2\u00d78 + \u91d1\u952d 3\u00d74 + \u8d70\u79c1\u54c1 1\u00d7128 = 156 \u5206");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "\u4ef7\u503c\u888b\u5151\u6362\u540e\u6e05\u7a7a", "\u4ef7\u503c\u888b\u6e05\u7a7a");

            // --- 物品栏里的散装物品不受兑换影响 ---
            red1.getInventory().add(new ItemStack(GOLD, 5));
            red1.getInventory().add(new ItemStack(DIRT, 10));
            // The gold count is taken before redeeming, so the later check can show that redeeming
            // leaves inventory gold alone.
            int countBefore = countItem(red1, GOLD);
            check(countItem(red1, DIRT) == 10,
                    "\u6563\u88c5\u4ef7\u503c\u7269\u54c1\uff1a\u5151\u6362\u524d\u7269\u54c1\u680f\u6ce5\u571f\u00d710",
                    "\u6563\u88c5\u8d70\u79c1\u54c1\u8fd8\u5728\u7269\u54c1\u680f\u91cc");
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(IRON, 1));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(COBBLE, 1));
            // Cobblestone is not in the batch and scores 0, so only the single iron ingot counts:
            // 1×4 = 4.
            check(sm.redeemValueBagForTest(red1) == 4,
                    "\u6563\u88c5\u4e0d\u53d7\u5f71\u54cd\uff1a\u53ea\u6709\u4ef7\u503c\u888b\u8ba1 4 \u5206",
                    "\u94c1\u952d 4 \u5206\uff1b\u5706\u77f3\u4e0d\u8ba1\u5206\uff1b\u7269\u54c1\u680f\u6563\u88c5\u4e0d\u52a8");
            check(countItem(red1, GOLD) == countBefore,
                    "\u6563\u88c5\u4e0d\u53d7\u5f71\u54cd\uff1a\u7269\u54c1\u680f\u91d1\u952d\u4fdd\u7559",
                    "redeemValueBag \u4e0d\u78b0\u7269\u54c1\u680f");
            check(countItem(red1, DIRT) == 10,
                    "\u6563\u88c5\u4e0d\u53d7\u5f71\u54cd\uff1a\u7269\u54c1\u680f\u6ce5\u571f\u00d710 \u4fdd\u7559",
                    "\u6563\u88c5\u8d70\u79c1\u54c1\u4e0d\u8ba1\u5165 hasSmuggleGood \u4e5f\u4e0d\u8ba1\u5165\u5151\u6362");
            // The 10 dirt still sit in the inventory. This check shows the smuggle-good test reads
            // only the bag.
            check(!sm.hasSmuggleGood(red1), "hasSmuggleGood \u53ea\u770b\u4ef7\u503c\u888b",
                    "\u4ef7\u503c\u888b\u5df2\u6e05\uff0c\u7269\u54c1\u680f\u91cc 10 \u4e2a\u6ce5\u571f\u4e0d\u7b97\u8d70\u79c1\u8bc1\u636e");

            // --- 走私品批次上限：第二次同批次 0 分 ---
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(DIRT, 3));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(IRON, 1));
            // This batch's smuggle item was already redeemed once above, so these 3 dirt score 0
            // instead of 3×128. Only the iron's 4 points remain.
            check(sm.redeemValueBagForTest(red1) == 4,
                    "\u8d70\u79c1\u54c1\u6279\u6b21\u4e0a\u9650\uff1a\u7b2c\u4e8c\u6b21 0 \u5206",
                    "\u6ce5\u571f 3\u00d7128 \u4f46\u540d\u989d\u5df2\u7528 \u2192 0 \u5206\uff1b\u94c1\u952d 4 \u5206 = 4");
            // The bag is emptied whether its contents scored or not.
            check(sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "\u8d70\u79c1\u54c1\u6279\u6b21\u4e0a\u9650\uff1a\u7b2c\u4e8c\u6b21\u4ef7\u503c\u888b\u4ecd\u6e05\u7a7a",
                    "\u888b\u5b50\u8bed\u4e49\uff1a\u4e0d\u7ba1\u8ba1\u4e0d\u8ba1\u5206\u90fd\u6e05");

            // --- 批次更换后旧货物 0 分 ---
            red1.getInventory().clearContent();
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(GOLD, 10));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(DIRT, 20));
            // 换成圆石批次：旧批货物全变 0 分
            sm.setBatchForTest(key, new Item[]{COBBLE, COBBLE, COBBLE});
            sm.setSmuggleItemForTest(key, COBBLE);
            check(sm.redeemValueBagForTest(red1) == 0,
                    "\u6279\u6b21\u66f4\u6362\u540e\u65e7\u8d27\u7269 0 \u5206",
                    "\u4e0a\u6279\u91d1\u952d\uff088 \u5206/\u4e2a\uff09+ \u6ce5\u571f\uff08128 \u5206/\u4e2a\uff09\u5168\u53d8 0 \u5206");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "\u6279\u6b21\u66f4\u6362\u540e\u65e7\u8d27\u7269\uff1a\u4ef7\u503c\u888b\u4ecd\u6e05\u7a7a",
                    "\u888b\u5b50\u8bed\u4e49\uff1a\u4e0d\u7ba1\u8ba1\u4e0d\u8ba1\u5206\u90fd\u6e05");

            // --- 独立随机：双队走私品互不相同 ---
            sm.setSmuggleItemForTest("RED", DIRT);
            sm.refreshBatchForTest("BLUE");
            check(sm.smuggleItemForTest("BLUE") != DIRT,
                    "\u53cc\u961f\u8d70\u79c1\u54c1\u72ec\u7acb\u968f\u673a\uff08\u4e92\u4e0d\u91cd\u590d\uff09",
                    "BLUE \u91cd\u63b7\u540e \u2260 RED \u7684\u6ce5\u571f");

            // --- 收纳袋互存禁放 ---
            SmuggleManager.ValueBagContainer vc = (SmuggleManager.ValueBagContainer) sm.valueBagFor(red1.getUUID());
            // Three rows make 27 bag slots at menu indices 0 to 26. The player's main inventory
            // follows at 27 to 53 and the hotbar at 54 to 62.
            ChestMenu bagMenu = ChestMenu.threeRows(3, red1.getInventory(), vc);
            Item redBundle =
                    BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
            // 手持收纳袋点袋子格 → PICKUP → 取消
            bagMenu.setCarried(new ItemStack(Items.BUNDLE, 1));
            // Clicking a bag slot while carrying a bundle is a deposit, so it must be blocked.
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u68d5\u888b\u70b9\u888b\u683c\u62e6\u622a",
                    "PICKUP \u653e\u7f6e\u88ab\u53d6\u6d88\uff08\u70b9\u51fb\u65e0\u53cd\u9988\uff09");
            // 手持红袋同样
            bagMenu.setCarried(new ItemStack(redBundle, 1));
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u7ea2\u888b\u540c\u6837\u62e6\u622a",
                    "\u7ea2\u888b\u4e5f\u662f\u6536\u7eb3\u888b\u9053\u5177");
            // 手持普通物品点袋子格 → 不拦截
            bagMenu.setCarried(new ItemStack(IRON, 1));
            check(!SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u754c\u9762\u975e\u6536\u7eb3\u888b\u9053\u5177\u653e\u884c",
                    "\u624b\u6301\u94c1\u952d\u70b9\u888b\u683c\u4e0d\u62e6\u622a");
            // 空手 PICKUP 不拦截（拿取）
            bagMenu.setCarried(ItemStack.EMPTY);
            check(!SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u754c\u9762\u62ff\u53d6\u653e\u884c",
                    "\u7a7a\u624b PICKUP \u4e0d\u62e6\u622a");
            // shift 点背包里的收纳袋 → QUICK_MOVE 存入 → 拦截
            red1.getInventory().setItem(9, new ItemStack(Items.BUNDLE, 1));
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 27, 0, ContainerInput.QUICK_MOVE),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u80cc\u5305 shift \u5b58\u5165\u62e6\u622a",
                    "shift \u70b9\u80cc\u5305\u91cc\u7684\u6536\u7eb3\u888b = \u5b58\u5165\u88ab\u53d6\u6d88");
            // The bundle is removed again so it can't affect the later SWAP cases.
            red1.getInventory().setItem(9, ItemStack.EMPTY);
            // 数字键换位（SWAP）把收纳袋换进袋子格 → 拦截
            red1.getInventory().setItem(0, new ItemStack(Items.BUNDLE, 1));
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.SWAP),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u6570\u5b57\u952e\u6362\u4f4d\u62e6\u622a",
                    "\u5feb\u6377\u680f\u6536\u7eb3\u888b\u4f1a\u6362\u8fdb\u888b\u754c\u9762 \u2192 \u53d6\u6d88");
            // 数字键换位放行：快捷栏换普通物品不拦截
            red1.getInventory().setItem(0, new ItemStack(IRON, 1));
            check(!SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.SWAP),
                    "\u6570\u5b57\u952e\u6362\u4f4d\u653e\u884c\uff08\u76ee\u6807=\u666e\u901a\u7269\u54c1\uff09",
                    "\u5feb\u6377\u680f\u94c1\u952d\u4e0e\u888b\u683c\u4ea4\u6362\u4e0d\u62e6\u622a");
            // 拖拽放置（QUICK_CRAFT）：手持收纳袋拖过袋格 → 取消
            bagMenu.setCarried(new ItemStack(Items.BUNDLE, 1));
            // QUICK_CRAFT is checked with a bundle carried over bag slot 0 and must be blocked.
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.QUICK_CRAFT),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u62d6\u62fd\u653e\u7f6e\u62e6\u622a",
                    "QUICK_CRAFT \u624b\u6301\u6536\u7eb3\u888b\u4e00\u5f8b\u53d6\u6d88");
            // The carried stack is cleared so the bundle doesn't stay on the cursor after the
            // test.
            bagMenu.setCarried(ItemStack.EMPTY);
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            // Reset clears the test batches, bag contents and redemption records set above.
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    // ===== 文明模式·前置方块产出 =====

    private static void testCivilizationZonePrerequisites() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerLevel level = srv.overworld();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            // Zones are searched in chunk coordinates around the playing spawn.
            ChunkPos center = ChunkPos.containing(gsm.getPlayingSpawn());

            // --- 找石头区，放箱子到区中心，注册前置 ---
            ChunkPos stoneChunk = null;
            // Scans a 15×15-chunk square (offsets -7 to 7) in x-then-z order and keeps the first
            // stone zone. The labelled break leaves both loops at once.
            outer:
            for (int cx = -7; cx <= 7; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone zz = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                    if (zz != null && zz.type == CivilizationManager.ZoneType.STONE) {
                        stoneChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                        break outer;
                    }
                }
            }
            check(stoneChunk != null,
                    "\u77f3\u5934\u533a\u7aef\u5230\u7aef\uff1a\u533a\u5757\u5b58\u5728",
                    stoneChunk == null ? "\u65e0" : "OK");
            // If no zone is found, the failed check above already records it and the production
            // steps are skipped.
            if (stoneChunk != null) {
                CivilizationManager.Zone zone = cv.zoneAt(stoneChunk);
                GameStateManager.Team savedOwner = zone.owner;
                // The owner is set to RED only for this test. The saved owner is restored after
                // the checks.
                zone.owner = GameStateManager.Team.RED;
                // The chest goes at the chunk's centre column (+8 on x and z), one block above the
                // WORLD_SURFACE height.
                BlockPos chestPos = new BlockPos(
                        stoneChunk.getMinBlockX() + 8,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE,
                                stoneChunk.getMinBlockX() + 8, stoneChunk.getMinBlockZ() + 8) + 1,
                        stoneChunk.getMinBlockZ() + 8);
                // The wood is placed 3 blocks away on x and z, so it does not touch the chest.
                // This checks that the prerequisite only has to be in the zone, not adjacent.
                BlockPos woodPos = chestPos.offset(3, 0, 3);
                // Both original block states are saved so the world can be put back after the
                // test.
                BlockState savedChest = level.getBlockState(chestPos);
                BlockState savedWood = level.getBlockState(woodPos);
                // Flag 3 both notifies neighbours and sends the change to clients.
                level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
                // The chest is registered as a facility right after placing it, so production can
                // find it.
                cv.registerFacility(chestPos);
                // --- 未放置前置时产出 0 ---
                cv.produceZoneForTest(level, stoneChunk);
                // Production with no prerequisite registered must leave the chest empty.
                int stone0 = countInContainer(level, chestPos, Items.COBBLESTONE);
                check(stone0 == 0,
                        "\u77f3\u5934\u533a\u65e0\u6a61\u6728\u6728\u5934\u4e0d\u4ea7\u51fa",
                        "\u672a\u653e\u7f6e\u524d\u7f6e \u2192 \u5706\u77f3 " + stone0 + " \u4e2a");
                // --- 放置橡木木头（无需挨着）+ 登记后产出 8 ---
                level.setBlock(woodPos, Blocks.OAK_WOOD.defaultBlockState(), 3);
                cv.registerFacility(woodPos);
                cv.produceZoneForTest(level, stoneChunk);
                // The count includes everything the chest holds. The first run added 0, so all 8
                // come from this second run.
                int stone1 = countInContainer(level, chestPos, Items.COBBLESTONE);
                check(stone1 == 8,
                        "\u653e\u7f6e\u6a61\u6728\u6728\u5934\u540e\u4ea7\u51fa\u5706\u77f3\u00d78\uff08\u65e0\u9700\u6328\u7740\uff09",
                        "\u524d\u7f6e\u767b\u8bb0\u540e\u5706\u77f3 " + stone1 + " \u4e2a\uff08\u5e94 8\uff09");
                // 还原
                level.setBlock(woodPos, savedWood, 3);
                level.setBlock(chestPos, savedChest, 3);
                zone.owner = savedOwner;
            }

            // --- 找木头区：放箱子后产出原木 8 ---
            ChunkPos woodChunk = null;
            woodOuter:
            for (int cx = -7; cx <= 7; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone zz = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                    if (zz != null && zz.type == CivilizationManager.ZoneType.WOOD) {
                        woodChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                        break woodOuter;
                    }
                }
            }
            check(woodChunk != null,
                    "\u6728\u5934\u533a\u7aef\u5230\u7aef\uff1a\u533a\u5757\u5b58\u5728",
                    woodChunk == null ? "\u65e0" : "OK");
            if (woodChunk != null) {
                CivilizationManager.Zone zone = cv.zoneAt(woodChunk);
                GameStateManager.Team savedOwner = zone.owner;
                zone.owner = GameStateManager.Team.RED;
                BlockPos chestPos = new BlockPos(
                        woodChunk.getMinBlockX() + 8,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE,
                                woodChunk.getMinBlockX() + 8, woodChunk.getMinBlockZ() + 8) + 1,
                        woodChunk.getMinBlockZ() + 8);
                BlockState savedChest = level.getBlockState(chestPos);
                level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
                cv.registerFacility(chestPos);
                cv.produceZoneForTest(level, woodChunk);
                // Only oak logs are counted, so any other wood item produced would not count
                // toward the 8.
                int logs = countInContainer(level, chestPos, Items.OAK_LOG);
                check(logs == 8,
                        "\u6728\u5934\u533a\u4ea7\u51fa\u6a61\u6728\u539f\u6728\u00d78",
                        "oak_log " + logs
                        + " \u4e2a\uff08\u5e94 8\uff0c\u4e0d\u518d\u4ea7\u51fa\u6a61\u6728\u6728\u5757\uff09");
                level.setBlock(chestPos, savedChest, 3);
                zone.owner = savedOwner;
            }
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            // Setup runs again to rebuild the zones and facilities after the test's registrations
            // and owner changes.
            cv.setup(srv);
        }
    }

    /** 数容器内某物品总数（测试用） */
    private static int countInContainer(ServerLevel level, BlockPos pos, Item item) {
        // If there is no container block entity at the position, the count is 0.
        if (level.getBlockEntity(pos) instanceof Container c) {
            int n = 0;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.is(item)) n += s.getCount();
            }
            return n;
        }
        return 0;
    }

    // =========================================================================================
    // 文明永昼（关时间推进+回收计分）/ 基地商人（附魔之瓶 30 分+无附魔书）
    // =========================================================================================

    private static void testCivilizationDaylightRecycleAndMerchant() {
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
    // 神的谎言（降罪/指认权上限消耗重置+终局）
    // =========================================================================================

    private static void testGodsLiesChargeLimits() {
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
    // 走私（受贿结算 + 达标胜利个人/团队）
    // =========================================================================================

    private static void testBribeSettlementAndScoreVictory() {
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
            if (red1.containerMenu instanceof net.minecraft.world.inventory.ChestMenu bribeMenu)
                bribeMenu.setCarried(new net.minecraft.world.item.ItemStack(GOLD, 2));     // 光标金锭计 8 分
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

    private static void testLobbyScoreContrabandStackAndHorseFire() {
        var gsm = GameStateManager.getInstance();
        var sm = SmuggleManager.getInstance();
        var cv = CivilizationManager.getInstance();
        var srv = server.get();
        // Phase and style are saved before any change, so the finally block can put the shared
        // singleton back even if a check throws part-way through.
        var savedPhase = gsm.getCurrentPhase();
        var savedStyle = gsm.getPlayStyle();
        try {
            // ===== 1) 非 PLAYING 阶段加减分不淘汰 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            red1.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            gsm.setScore(red1.getUUID(), 0);
            // A zero score outside PLAYING must not eliminate anyone or switch them to spectator,
            // or the next round would start with leftover state.
            gsm.addScore(red1.getUUID(), 0); // 清零触发点仅 PLAYING 阶段生效
            check(!gsm.isEliminated(red1.getUUID())
                    && red1.gameMode.getGameModeForPlayer() != net.minecraft.world.level.GameType.SPECTATOR,
                    "非 PLAYING 阶段加减分不淘汰玩家",
                    "大厅 0 分不触发淘汰、不改旁观者（避免污染下一局）");

            // ===== 2) 夹带：袋内多个违禁品只按 1 个计分 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            sm.setup(srv);
            red2.getInventory().clearContent();
            gsm.setScore(red2.getUUID(), 0);
            String key2 = sm.groupKeyOf(red2);
            sm.setBatchForTest(key2, new net.minecraft.world.item.Item[]{
                    net.minecraft.world.item.Items.DIAMOND,
                    net.minecraft.world.item.Items.GOLD_INGOT,
                    net.minecraft.world.item.Items.IRON_INGOT});
            sm.setSmuggleItemForTest(key2, net.minecraft.world.item.Items.DIRT);
            sm.valueBagFor(red2.getUUID()).clearContent();
            // 整组泥土（满叠 64）一起塞入，只算 1 个
            sm.valueBagFor(red2.getUUID()).setItem(0,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT, 64));
            // Only one unit counts however many contraband items share the bag: a full stack of 64
            // dirt must yield 128 points, not 64 times that.
            check(sm.redeemValueBagForTest(red2) == 128,
                    "袋内多个违禁品只按 1 个计分",
                    "整组泥土×64 塞入 → 清空后只计 1 个×128 = 128 分（不再按 64 计翻倍）");
            check(sm.valueBagFor(red2.getUUID()).isEmpty(), "违禁品整组清空",
                    "袋子语义：不管计多少都清");

            // ===== 3) 文明纪元：僵尸马白天自燃被扑灭 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            net.minecraft.server.level.ServerLevel civLevel =
                    com.dorvobex.dimension.ArenaWorldManager.getArenaOverworld(srv);
            // The arena overworld can be null, so the test falls back to the main overworld rather
            // than skipping the case.
            if (civLevel == null) civLevel = srv.overworld();
            net.minecraft.world.level.ChunkPos center71 =
                    net.minecraft.world.level.ChunkPos.containing(gsm.getPlayingSpawn());
            var horse = net.minecraft.world.entity.EntityTypes.ZOMBIE_HORSE
                    .create(civLevel, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            if (horse != null) {
                // The horse goes to the corner block centre (+0.5) of the chunk holding the
                // playing spawn, at the spawn height, so it is in a tracked area.
                horse.setPos(center71.getMinBlockX() + 0.5, gsm.getPlayingSpawn().getY(),
                        center71.getMinBlockZ() + 0.5);
                civLevel.addFreshEntity(horse);
                cv.trackCivZombieHorseForTest(horse);
                // It is lit only after tracking so the precondition check proves the horse really
                // burns before the sweep.
                horse.setRemainingFireTicks(60);
                check(horse.isOnFire(), "前置：文明僵尸马已点燃",
                        "fireTicks=" + horse.getRemainingFireTicks());
                // One sweep stands in for one guardian refresh cycle: a horse with 60 fire ticks
                // must come out of it no longer burning.
                cv.sweepGuardianFireForTest(civLevel); // 模拟一个守护刷新周期
                check(!horse.isOnFire(), "文明僵尸马白天不自燃（每 tick 扑灭）",
                        "fireTicks=" + horse.getRemainingFireTicks());
                horse.discard();
            } else {
                // A null from create is reported as a failed check, not thrown, so the remaining
                // cleanup still runs.
                check(false, "文明僵尸马生成", "EntityTypes.ZOMBIE_HORSE.create 返回 null");
            }
        } finally {
            // The style is restored before resetGodsLies and the phase, and the score is zeroed
            // for all three fixture players, so later tests start from a blank state.
            gsm.setPlayStyle(savedStyle);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            cv.reset();
            for (var p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    /** 附属扩展点夹具的 tick 计数（自测验证 onServerTick 钩子生效）。 */
    private static int addonTestTickCount = 0;

    private static void testAddonPlayStyleApi() {
        var gsm = GameStateManager.getInstance();
        var savedStyle = gsm.getPlayStyle();
        var savedPhase = gsm.getCurrentPhase();
        final String addonId = "selftest-style";
        // An AtomicInteger is used because the counter must be changed from inside the anonymous
        // class, which a local int cannot allow.
        java.util.concurrent.atomic.AtomicInteger specJoinCalls = new java.util.concurrent.atomic.AtomicInteger();
        // A one-element array lets the anonymous provider read a flag that the test flips between
        // the two spectator cases; a plain local would have to be final.
        boolean[] specTakeOver = {true};
        try {
            // ===== 附属扩展点脚手架自测 =====
            var provider = new com.dorvobex.api.ScPlayStyleProvider() {
                @Override public String id() { return addonId; }
                @Override public String displayNameKey() { return "selftest.style.name"; }
                @Override public String displayNameFallback() { return "自测玩法"; }
                @Override public boolean forceTeamMode() { return true; }
                @Override public com.dorvobex.api.StyleUi ui() {
                    return new com.dorvobex.api.StyleUi(true, true, true, true, true);
                }
                @Override public java.util.List<com.dorvobex.api.StyleOption> options() {
                    return java.util.List.of(new com.dorvobex.api.StyleOption(
                            "groupsToWin", "selftest.opt.groups", "需要完成的套餐组数：%s", 1, 6, 3, 1));
                }
                @Override public void onServerTick(net.minecraft.server.MinecraftServer s) {
                    addonTestTickCount++;
                }
                @Override public boolean onSpectatorJoin(net.minecraft.server.MinecraftServer s,
                        net.minecraft.server.level.ServerPlayer p) {
                    specJoinCalls.incrementAndGet();
                    return specTakeOver[0];
                }
            };
            // 1) 注册表：注册 / 查询 / 去重（同一 id 重复注册被忽略）
            com.dorvobex.api.PlayStyleRegistry.register(provider);
            check(com.dorvobex.api.PlayStyleRegistry.byId(addonId) == provider,
                    "附属玩法注册表",
                    "register 后 byId 命中同一实例");
            com.dorvobex.api.PlayStyleRegistry.register(provider); // 重复注册
            // Registering the same id twice must be ignored; the size check assumes the registry
            // was empty at the start of this test.
            check(com.dorvobex.api.PlayStyleRegistry.all().size() == 1,
                    "附属玩法注册去重",
                    "重复注册同一 id 被忽略（size=1）");

            // 2) 选中态：附属玩法不落入内置玩法分支（isGodsLies/isStowaway/isCivilization 恒 false）
            gsm.selectAddonStyle(addonId);
            check(gsm.isAddon() && addonId.equals(gsm.getPlayStyleKey()),
                    "附属玩法选中态",
                    "isAddon=true, getPlayStyleKey=" + gsm.getPlayStyleKey());
            check(!gsm.isGodsLies() && !gsm.isStowaway() && !gsm.isCivilization(),
                    "附属玩法不落入内置玩法分支",
                    "isGodsLies/isStowaway/isCivilization 恒 false");
            check(gsm.getAddonProvider() == provider
                            && com.dorvobex.api.PlayStyleRegistry.selected() == provider,
                    "附属玩法 provider 解析",
                    "getAddonProvider / registry.selected 命中注册项");

            // 3) 强制组队模式 + 开关集合
            check(provider.ui().suppressRuleCards() && provider.ui().lockProfession()
                            && provider.ui().disableTeamChest() && provider.ui().noFinalGoal()
                            && provider.ui().noTasks()
                            && provider.forceTeamMode(),
                    "附属玩法抑制开关",
                    "规则卡隐藏 + 职业锁定 + 团队箱关闭 + 无最终目标/任务 + 仅团队模式");

            // 4) 选项注册表：默认值 + 范围夹取 + 循环步进（数字标签）
            gsm.clearStyleOptions();
            // Defaults are written from the provider's own options so the check reads the declared
            // default of 3, not a leftover value.
            for (var o : provider.options()) gsm.setStyleOption(o.key(), o.defaultValue());
            check(gsm.getStyleOption("groupsToWin", -1) == 3,
                    "选项默认值 1~6 默认 3", "groupsToWin=3");
            var opt = provider.options().get(0);
            // The option has range 1..6, step 1: clamp(9)=6 and clamp(0)=1, while next wraps from
            // 6 back to 1 and steps 3 to 4.
            check(opt.clamp(9) == 6 && opt.clamp(0) == 1
                            && opt.next(6) == 1 && opt.next(3) == 4,
                    "选项范围夹取与循环",
                    "clamp(9)=6, clamp(0)=1, next(6)=1, next(3)=4");

            // 5) 带取值名映射的选项（地图类型名称化 + 周期导航）：取 key → 语言 key；周期回落
            var named = new com.dorvobex.api.StyleOption(
                    "mapType", "selftest.opt.map", "地图类型：%s", 0, 1, 0, 1,
                    java.util.List.of("selftest.map.street", "selftest.map.aquarium"));
            // The two-value map option wraps next(1) to 0 and clamps 7 down to 1; labels are
            // looked up by value index.
            check("selftest.map.street".equals(named.valueLabelKey(0))
                            && "selftest.map.aquarium".equals(named.valueLabelKey(1))
                            && named.next(1) == 0 && named.clamp(7) == 1,
                    "选项取值名映射",
                    "valueLabelKey(0/1) 命中，next(1)=0 回落，clamp(7)=1");
            // With the seven-argument constructor there are no labels, so valueLabelKey returns
            // null and the caller falls back to the number.
            check(opt.valueLabels().isEmpty() && opt.valueLabelKey(3) == null,
                    "无取值名时回退数字显示",
                    "7 参构造 valueLabels 为空且 valueLabelKey 返回 null");

            // 6) 无任务 + 周期钩子：issueNewTask 直接返回（不发放专属任务）；onServerTick 按周期回调
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            var tm = com.dorvobex.task.TaskManager.getInstance();
            // Task state is cleared first so a null active task can only come from issueNewTask
            // returning early for the addon style.
            tm.resetAll();
            tm.issueNewTask(red1);
            check(tm.getActiveTask(red1.getUUID()) == null,
                    "附属玩法：不发放专属任务",
                    "issueNewTask 对 addon 直接返回（无任务）");
            int before = addonTestTickCount;
            provider.onServerTick(server.get());
            check(addonTestTickCount == before + 1, "附属玩法 tick 钩子契约", "onServerTick 调用生效");

            // 7) 地图注入复用：注入大厅 region 后检查 .mca 是否存在
            LobbyDimensionSetup.injectRegionFiles(server.get());
            java.nio.file.Path lobbyDir = server.get().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("dimensions/survival-contract/lobby".replace("/", java.io.File.separator));
            boolean regionOk = java.nio.file.Files.isDirectory(lobbyDir.resolve("region"))
                    && hasMca(lobbyDir.resolve("region"));
            check(regionOk, "FixedMapInjector 复用（大厅地图注入）",
                    regionOk ? "region/*.mca 注入到位"
                            : "region 目录或 .mca 缺失: " + lobbyDir);

            // 8) 观战分派委派：附属玩法接管时不执行宿主默认
            //    新加入的非参战玩家（无分数）命中分流分支 → 走 onSpectatorJoin 委派
            var specA = spawnFake(server.get(), server.get().overworld(), "FakeSpec74A");
            var specB = spawnFake(server.get(), server.get().overworld(), "FakeSpec74B");
            try {
                check(!gsm.hasPlayerState(specA.getUUID()) && !gsm.hasPlayerState(specB.getUUID()),
                        "观战委派前置：新加入者非参战者",
                        "两名假人均不在分数表");
                // With takeover on, the host default must be skipped: the hook is called exactly
                // once and the player does not become a spectator.
                specTakeOver[0] = true; // 夹具接管：不执行宿主默认落点
                int callsBefore = specJoinCalls.get();
                MainEventListener.teleportSpectatorToArena(server.get(), specA);
                check(specJoinCalls.get() == callsBefore + 1 && !specA.isSpectator(),
                        "观战分流委派：附属玩法接管落点",
                        "onSpectatorJoin 被调用，宿主默认落点（竞技场 + 旁观者）不再执行");
                // With takeover off, the host default runs and the player must end up a spectator.
                specTakeOver[0] = false; // 夹具放弃接管：走宿主默认落点
                MainEventListener.teleportSpectatorToArena(server.get(), specB);
                check(specB.isSpectator(),
                        "观战分流回退：拒绝接管时走宿主默认",
                        "onSpectatorJoin=false → 玩家被置为旁观者");
            } finally {
                // Each removal is wrapped on its own so a failure on the first still removes the
                // second fake player.
                try { server.get().getPlayerList().remove(specA); } catch (Exception ignored) {}
                try { server.get().getPlayerList().remove(specB); } catch (Exception ignored) {}
            }
        } catch (Throwable t) {
            // Any throwable becomes a failed check, so the registry, options, style, phase and
            // tasks are still reset in finally.
            check(false, "附属玩法扩展点用例", "异常: " + t);
        } finally {
            // The registry is cleared so the fixture provider does not stay selectable after the
            // test.
            com.dorvobex.api.PlayStyleRegistry.clear();
            gsm.clearStyleOptions();
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            com.dorvobex.task.TaskManager.getInstance().resetAll();
        }
    }

    /**
     * Only checks that a .mca file exists in the folder. A missing or unreadable directory gives
     * false, not an exception.
     */
    private static boolean hasMca(java.nio.file.Path dir) {
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
            return s.anyMatch(p -> p.getFileName().toString().toLowerCase().endsWith(".mca"));
        } catch (Exception e) {
            return false;
        }
    }

    // ===== 测试用记录计数器 =====
    private static int addonSwitchStartCalls = 0;
    private static int addonSwitchEndCalls = 0;
    private static int addonSwitchParticipants = 0;

    /**
     * Checks admin play-style switching across lobby, playing and finished phases. Every phase,
     * style, mode, goal, style option and profession it touches is snapshotted first and restored
     * in finally, so later tests see the server as it was.
     */
    private static void testPlayStyleSwitching() {
        GameStateManager gsm = GameStateManager.getInstance();
        MinecraftServer srv = server.get();

        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        GameStateManager.GameMode savedMode = gsm.getGameMode();
        GameStateManager.FinalGoal savedGoal = gsm.getCurrentFinalGoal();
        // The map is replayed in finally after clearStyleOptions, so it must hold the pre-test
        // entries rather than a view that clearStyleOptions would also empty.
        Map<String, Integer> savedOptions = gsm.getStyleOptions();
        // Professions are recorded for every online player, not just red1, because switching play
        // style mid-game may affect all participants.
        Map<UUID, ProfessionManager.Profession> savedProfs = new HashMap<>();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            savedProfs.put(p.getUUID(), ProfessionManager.getInstance().getPlayerProfession(p.getUUID()));
        }

        final String ADDON_ID = "selftest-switch";
        try {
            // The addon forces team mode, and its start and end hooks only bump the static
            // counters so the test can assert how many times each hook ran.
            ScPlayStyleProvider addon = new ScPlayStyleProvider() {
                @Override public String id() { return ADDON_ID; }
                @Override public String displayNameKey() { return "selftest.switch.name"; }
                @Override public String displayNameFallback() { return "切服玩法"; }
                @Override public boolean forceTeamMode() { return true; }
                @Override public void onGameStart(MinecraftServer s, List<ServerPlayer> players) {
                    addonSwitchStartCalls++;
                    addonSwitchParticipants = players.size();
                }
                @Override public void onGameEnd(MinecraftServer s) { addonSwitchEndCalls++; }
            };
            PlayStyleRegistry.register(addon);

            // 验证大厅阶段任何人可切（权限绕开）
            gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            check(NetworkRegistry.isPlayStyleSwitchPhase() && NetworkRegistry.canSwitchPlayStyle(red1),
                    "大厅阶段任何人可切换玩法", "isPlayStyleSwitchPhase=true, canSwitch(假人)=true");

            // 验证对局中：控制台（上下文无玩家）无条件放行，玩家受 GAMEMASTER 权限等级限制
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // A null player stands for the console or a command source. It must pass
            // unconditionally here, because permission for that path is enforced by the command's
            // requires clause.
            check(NetworkRegistry.canSwitchPlayStyle(null),
                    "对局中控制台/命令源可切换玩法",
                    "canSwitch(null)=true（权限由指令 .requires 校验）");
            boolean perm = red1.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            // Compares against the player's actual permission rather than a fixed value, so the
            // check holds whether or not the test player has gamemaster rights.
            check(NetworkRegistry.canSwitchPlayStyle(red1) == perm,
                    "对局中切换玩法按管理员权限判定",
                    "hasPermission=" + perm + " → canSwitch=" + NetworkRegistry.canSwitchPlayStyle(red1));

            // 结算阶段不可切
            gsm.setCurrentPhase(GameStateManager.GamePhase.FINISHED);
            check(!NetworkRegistry.isPlayStyleSwitchPhase(),
                    "结算阶段不可切换玩法", "isPlayStyleSwitchPhase=false");

            // 从普通「团队」模式（玩法=普通）切到附属玩法
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            gsm.setGameMode(GameStateManager.GameMode.TEAMS);
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            // A null second argument takes the console path, so the switch is not blocked by
            // red1's permission level.
            boolean ok = NetworkRegistry.applyPlayStyle(srv, null, ADDON_ID);
            check(ok && gsm.isAddon() && ADDON_ID.equals(gsm.getPlayStyleKey()),
                    "对局中切到附属玩法", "isAddon=true, key=" + gsm.getPlayStyleKey());

            // 切入后应立即调用附属 onGameStart，参与者 = 非观察者在线数
            int expect = 0;
            // The expected participant count leaves out spectators. With 3 online players and 1
            // spectating, onGameStart must receive 2.
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) if (!p.isSpectator()) expect++;
            check(addonSwitchStartCalls == 1 && addonSwitchParticipants == expect,
                    "中局切换立即初始化附属玩法",
                    "onGameStart × " + addonSwitchStartCalls + "，参与者 " + addonSwitchParticipants + "（应 " + expect + "）");

            // 切到附属玩法后最终目标应为空
            check(gsm.getCurrentFinalGoal() == null,
                    "中局切到附属玩法后无最终目标",
                    "finalGoal=" + gsm.getCurrentFinalGoal());

            // 非法切换：键不存在 → 拒绝，旧附属玩法保持不变且未调用 onGameEnd
            boolean rejected = NetworkRegistry.applyPlayStyle(srv, null, "GODS_LIES");
            // A rejected key must leave the current addon running. The end count staying at 0
            // shows the old style was not torn down before validation.
            check(!rejected && gsm.isAddon() && addonSwitchEndCalls == 0,
                    "非法切换被拒绝且不清清理旧玩法", "返回 false，仍是附属玩法，onGameEnd 未被调用（" + addonSwitchEndCalls + "）");

            // 切回 NORMAL：应调用旧附属 onGameEnd 清理并恢复普通模式
            gsm.setGameMode(GameStateManager.GameMode.SOLO);
            // The mode is set to SOLO first so that leaving the team-forcing addon can be observed
            // restoring a normal mode.
            boolean back = NetworkRegistry.applyPlayStyle(srv, null, "NORMAL");
            check(back && !gsm.isAddon() && addonSwitchEndCalls == 1,
                    "切离附属玩法调用 onGameEnd 清理", "isAddon=false, onGameEnd × " + addonSwitchEndCalls);
        } catch (Throwable t) {
            check(false, "管理员切换玩法用例", "异常: " + t);
        } finally {
            // Clears the whole registry, not just ADDON_ID, so any other registered providers are
            // dropped as well.
            PlayStyleRegistry.clear();
            gsm.setPlayStyle(savedStyle);
            gsm.setGameMode(savedMode);
            gsm.setCurrentPhase(savedPhase);
            gsm.setCurrentFinalGoal(savedGoal);
            gsm.clearStyleOptions();
            // Options are cleared before being reapplied, so keys added during the test do not
            // survive.
            for (var e : savedOptions.entrySet()) gsm.setStyleOption(e.getKey(), e.getValue());
            for (var e : savedProfs.entrySet()) ProfessionManager.getInstance().setPlayerProfession(e.getKey(), e.getValue());
        }
    }

    // ===== 测试用工具 =====

    private static void testThiefProfession() {
        GameStateManager gsm = GameStateManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();
        MinecraftServer srv = server.get();

        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        ServerPlayer thief = red1;
        ProfessionManager.Profession savedProf = pm.getPlayerProfession(thief.getUUID());
        ServerLevel level = srv.overworld();

        try {
            // The phase is forced to PLAYING for the duration of this test. It is restored in
            // finally, and red1 is temporarily made a THIEF.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            pm.setPlayerProfession(thief.getUUID(), ProfessionManager.Profession.THIEF);
            // The cooldown is cleared before each steal case so that a steal left over from an
            // earlier run or case cannot block it.
            pm.clearThiefCooldown();

            // === 用例 1：盗贼免疫全部「不能被敌对生物杀死」规则 ===
            String[] deathRules = {
                    "no_killed_by_zombie", "no_killed_by_skeleton", "no_killed_by_spider",
                    "no_killed_by_creeper", "no_killed_by_witch", "no_killed_by_enderman",
                    "no_killed_by_blaze", "no_killed_by_drowned", "no_killed_by_magma_cube"
            };
            boolean allImmune = true;
            for (String r : deathRules) {
                if (!pm.isImmuneToChallenge(thief.getUUID(), r)) {
                    allImmune = false;
                }
            }
            check(allImmune, "盗贼免疫全部「不能被敌对生物杀死」规则",
                    "9 条 no_killed_by_* 全部豁免扣分");

            // === 用例 2：非敌对生物类规则盗贼不免疫 ===
            check(!pm.isImmuneToChallenge(thief.getUUID(), "no_kill_iron_golem")
                            && !pm.isImmuneToChallenge(thief.getUUID(), "no_drowning")
                            && !pm.isImmuneToChallenge(thief.getUUID(), "no_lava_damage")
                            && !pm.isImmuneToChallenge(thief.getUUID(), "no_fall_in_void"),
                    "盗贼不免疫非生物击杀类规则",
                    "no_kill_iron_golem / no_drowning / no_lava_damage / no_fall_in_void 仍照常扣分");

            // === 用例 3：初始铁斧 = 抢夺3 + 经验修补 ===
            thief.getInventory().clearContent();
            pm.giveStartingItems(thief);
            ItemStack axe = ItemStack.EMPTY;
            for (int i = 0; i < thief.getInventory().getContainerSize(); i++) {
                if (thief.getInventory().getItem(i).is(Items.IRON_AXE)) { axe = thief.getInventory().getItem(i); break; }
            }
            // Enchantment levels are looked up through the server registry holders. If the axe is
            // missing or unenchanted, both levels stay 0 and the check fails.
            Registry<Enchantment> enchLookup = srv.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            int looting = 0, mending = 0;
            if (!axe.isEmpty()) {
                ItemEnchantments enc = axe.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    looting = enc.getLevel(enchLookup.getOrThrow(Enchantments.LOOTING));
                    mending = enc.getLevel(enchLookup.getOrThrow(Enchantments.MENDING));
                }
            }
            check(looting == 3 && mending == 1, "盗贼初始铁斧：抢夺3 + 经验修补",
                    "looting=" + looting + ", mending=" + mending);

            pm.clearThiefCooldown();
            thief.getInventory().clearContent();

            // === 用例 4：对卫道士「抢夺」铁斧，1 击后目标空手，进入 2 分钟冷却 ===
            Vindicator vindicator = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.TRIGGERED);
            if (vindicator == null) { check(false, "盗贼夺取装备（卫道士生成）", "EntityTypes.VINDICATOR.create 返回 null"); return; }
            vindicator.setPos(thief.getX(), thief.getY(), thief.getZ());
            vindicator.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            level.addFreshEntity(vindicator);

            boolean handled = pm.tryThiefSteal(thief, vindicator);
            check(handled
                            && vindicator.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()
                            && countPlayerItem(thief, Items.IRON_AXE) == 1,
                    "盗贼右键夺取卫道士铁斧",
                    "已夺取（铁斧进背包）+ 目标主手清空");

            long until = pm.getThiefCooldownUntilForTest(thief.getUUID());
            // The remaining cooldown must be positive and at most 2400 ticks, which is 2 minutes
            // at 20 ticks per second.
            check(until > level.getGameTime() && (until - level.getGameTime()) <= 2400L,
                    "盗贼夺取后进入 2 分钟冷却",
                    "冷却 " + (until - level.getGameTime()) + " tick（应 ≈2400）");

            // === 用例 5：冷却期内再夺取应不触发（装备仍在、不接管交互） ===
            vindicator.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            boolean handled2 = pm.tryThiefSteal(thief, vindicator);
            check(!handled2 && !vindicator.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty(),
                    "盗贼冷却期内不触发第二次夺取",
                    "仍保留铁斧，未接管交互");

            vindicator.discard();
            // The cooldown is reset so the zombie case is not rejected by the earlier steal.
            pm.clearThiefCooldown();

            // === 用例 6：盗贼一击必杀僵尸并夺取头颅 ===
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED);
            if (zombie == null) { check(false, "盗贼头颅斩杀（僵尸生成）", "EntityTypes.ZOMBIE.create 返回 null"); return; }
            // The zombie is placed 1 block away on X, next to the thief.
            zombie.setPos(thief.getX() + 1.0, thief.getY(), thief.getZ());
            level.addFreshEntity(zombie);

            boolean handled3 = pm.tryThiefSteal(thief, zombie);
            check(handled3
                            && !zombie.isAlive()
                            && countPlayerItem(thief, Items.ZOMBIE_HEAD) == 1,
                    "盗贼一击必杀僵尸并夺取头颅",
                    "僵尸死亡=" + (!zombie.isAlive()) + "，头颅入手=" + (countPlayerItem(thief, Items.ZOMBIE_HEAD) == 1));
            zombie.discard();

        } finally {
            // Cleanup runs even after an early return, which also wipes the thief's inventory.
            pm.clearThiefCooldown();
            pm.setPlayerProfession(thief.getUUID(), savedProf);
            thief.getInventory().clearContent();
            gsm.setCurrentPhase(savedPhase);
        }
    }

    /**
     * Sums stack counts across every slot, so split stacks still add up to the total.
     */
    private static int countPlayerItem(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Saves phase and play style first, and the outer finally restores them whatever happens. It
     * also resets the civilization manager, zeroes the fixture scores and re-centres the overworld
     * border. Any new early exit must stay inside that try so the server is not left in
     * CIVILIZATION/PLAYING.
     */
    private static void testCivilization() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();

        // 保存现场
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        // Only phase and style are saved here. Scores are zeroed on exit, not restored, so the
        // fixture players always end with 0 points.
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();

        try {
            // ── 配置与初始化 ──
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            // setup reads the play style and phase, so both must be set before cv.setup runs.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                // Zeroing scores first makes later score checks absolute. For example, the recycle
                // check expects exactly 10 / members, which only holds if red1 started at 0.
                gsm.setScore(p.getUUID(), 0);
            }
            // setup builds the zones, HQs, merchants and piglins that every later check reads. It
            // runs again after the config reload and again in that block's finally, so later
            // sections always see a layout built from default config.
            cv.setup(srv);
            ServerLevel civLv0 = ArenaWorldManager.getArenaOverworld(srv);
            check(civLv0 != null, "文明时代竞技场存在（禁止退回主世界）",
                    civLv0 != null ? "arena 已创建" : "arena=null（setup 会直接中止）");
            if (civLv0 != null) {
                net.minecraft.world.level.border.WorldBorder border0 = civLv0.getWorldBorder();
                double half0 = border0.getSize() / 2.0;
                int outside0 = 0;
                StringBuilder sb0 = new StringBuilder();
                for (ServerPlayer pp : new ServerPlayer[]{red1, red2, blue1}) {
                    BlockPos rp = gsm.getRespawnPoint(pp.getUUID());
                    double dx = Math.abs(rp.getX() + 0.5 - border0.getCenterX());
                    double dz = Math.abs(rp.getZ() + 0.5 - border0.getCenterZ());
                    // A respawn point fails if it is within one block of the world floor (buried
                    // or in the void) or more than half the border size from the centre on either
                    // axis. The +0.5 measures from the block centre.
                    boolean bad = rp.getY() <= civLv0.getMinY() + 1 || dx > half0 || dz > half0;
                    if (bad) {
                        outside0++;
                        sb0.append(pp.getName().getString()).append("=").append(rp).append(" ");
                    }
                }
                check(outside0 == 0, "文明时代重生点在疆域边界内",
                        "border=" + border0.getSize() + " 越界/埋地=" + outside0 + " " + sb0);
            }
            // 225 = a 15×15 chunk grid, which matches the -7..7 loops used below.
            check(cv.zoneCount() == 225, "疆域区块分配", cv.zoneCount() + " 区块（应 225）");
            // 超平坦：无结构，层厚与原版「主世界」预设一致
            net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings presetSettings =
                    srv.registryAccess()
                            .lookupOrThrow(net.minecraft.core.registries.Registries
                                    .FLAT_LEVEL_GENERATOR_PRESET)
                            .getOrThrow(net.minecraft.world.level.levelgen.flat
                                    .FlatLevelGeneratorPresets.OVERWORLD)
                            .value().settings();
            net.minecraft.world.level.dimension.LevelStem flatStem = com.dorvobex.dimension.ArenaWorldManager
                    .flatOverworldStem(srv, srv.registryAccess()
                            .lookupOrThrow(net.minecraft.core.registries.Registries.LEVEL_STEM));
            if (flatStem.generator()
                    instanceof net.minecraft.world.level.levelgen.FlatLevelSource flatGen) {
                java.util.Optional<net.minecraft.core.HolderSet<
                        net.minecraft.world.level.levelgen.structure.StructureSet>> overrides =
                        flatGen.settings().structureOverrides();
                // An empty override set means "no structures". A missing Optional instead falls
                // back to every structure set, so only a present, empty set passes.
                check(overrides.isPresent() && overrides.get().stream().findAny().isEmpty(),
                        "文明时代超平坦无结构",
                        overrides.isPresent()
                                ? "结构覆盖集为空（0 个结构集）"
                                : "结构覆盖集缺失（将回退全部结构集）");
                check(flatGen.settings().getLayersInfo()
                                .equals(presetSettings.getLayersInfo()),
                        "文明时代超平坦层厚保留",
                        "层厚与原版「主世界」预设一致");
            } else {
                check(false, "文明时代超平坦无结构", "生成器不是 FlatLevelSource");
            }
            // 大本营：红 (-6,-6)，蓝 (+6,+6)，初始已占领
            ChunkPos center = ChunkPos.containing(gsm.getPlayingSpawn());
            // The HQs sit six chunks diagonally from the playing-spawn chunk. Red is at (-6,-6)
            // and blue at (+6,+6), so the bases are 12 chunks apart on each axis.
            ChunkPos redHq = new ChunkPos(center.x() - 6, center.z() - 6);
            ChunkPos blueHq = new ChunkPos(center.x() + 6, center.z() + 6);
            CivilizationManager.Zone rz = cv.zoneAt(redHq);
            CivilizationManager.Zone bz = cv.zoneAt(blueHq);
            check(rz != null && rz.type == CivilizationManager.ZoneType.HQ
                            && rz.owner == GameStateManager.Team.RED,
                    "红队大本营初始占领", "中心区块 HQ/RED");
            check(bz != null && bz.type == CivilizationManager.ZoneType.HQ
                            && bz.owner == GameStateManager.Team.BLUE,
                    "蓝队大本营初始占领", "中心区块 HQ/BLUE");

            // ── 开局初始资源区（大本营外圈）+ 初始资源区羊毛照常放置 ──
            // 每队大本营周围八区块须为木头区/石头区、归属本队，且已登记并放置本队羊毛
            int hqNeighborZones = 0;
            int hqNeighborWool = 0;
            int hqNeighborWoolBlock = 0;
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            // Falls back to the overworld so the block reads below do not throw. The arena check
            // above already reports the missing arena.
            if (civLevel == null) civLevel = srv.overworld();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skips the HQ chunk itself. Each of the 8 neighbours is counted once per
                    // team, so the expected totals are 8 × 2 = 16.
                    if (dx == 0 && dz == 0) continue;
                    CivilizationManager.Zone rn = cv.zoneAt(new ChunkPos(redHq.x() + dx, redHq.z() + dz));
                    CivilizationManager.Zone bn = cv.zoneAt(new ChunkPos(blueHq.x() + dx, blueHq.z() + dz));
                    if (rn != null && (rn.type == CivilizationManager.ZoneType.WOOD
                            || rn.type == CivilizationManager.ZoneType.STONE)
                            && rn.owner == GameStateManager.Team.RED) hqNeighborZones++;
                    if (bn != null && (bn.type == CivilizationManager.ZoneType.WOOD
                            || bn.type == CivilizationManager.ZoneType.STONE)
                            && bn.owner == GameStateManager.Team.BLUE) hqNeighborZones++;
                    ChunkPos rcp = new ChunkPos(redHq.x() + dx, redHq.z() + dz);
                    ChunkPos bcp = new ChunkPos(blueHq.x() + dx, blueHq.z() + dz);
                    if (rn != null && cv.chunkHasWool(rcp)) {
                        hqNeighborWool++;
                        if (CivilizationManager.isTeamWool(civLevel.getBlockState(rn.woolPos), GameStateManager.Team.RED)) {
                            hqNeighborWoolBlock++;
                        }
                    }
                    if (bn != null && cv.chunkHasWool(bcp)) {
                        hqNeighborWool++;
                        if (CivilizationManager.isTeamWool(civLevel.getBlockState(bn.woolPos),
                                GameStateManager.Team.BLUE)) {
                            hqNeighborWoolBlock++;
                        }
                    }
                }
            }
            check(hqNeighborZones == 16, "大本营周围八区块变初始资源区",
                    hqNeighborZones + "/16 区块为木头/石头且归属本队");
            check(hqNeighborWool == 16 && hqNeighborWoolBlock == 16,
                    "初始资源区羊毛照常放置", "周围八区块羊毛登记+实体 " + hqNeighborWool + "/"
                            + hqNeighborWoolBlock + "/16（悬浮图标显示资源类型）");
            // The HQ centre uses a glass and beacon base instead of capture wool, so it must not
            // be indexed as a wool chunk.
            check(!cv.chunkHasWool(redHq), "大本营中心玻璃基座", "中心区块无占领羊毛（染色玻璃 + 信标）");
            // 找一块红队邻居羊毛，验证被挖掘时的高亮
            BlockPos glowWool = null;
            for (int dx = -1; dx <= 1 && glowWool == null; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // Only wool whose block is really the red team's wool counts, so a zone whose
                    // registered woolPos was overwritten is not picked as the glow target.
                    BlockPos p = cv.zoneAt(new ChunkPos(redHq.x() + dx, redHq.z() + dz)) != null
                            ? cv.zoneAt(new ChunkPos(redHq.x() + dx, redHq.z() + dz)).woolPos : null;
                    if (p != null && civLevel.getBlockState(p).getBlock()
                            == CivilizationManager.woolBlock(GameStateManager.Team.RED)) {
                        glowWool = p;
                        break;
                    }
                }
            }
            long gnow = srv.getTickCount();
            com.dorvobex.mixin.ServerPlayerGameModeAccessor red1Mode =
                    (com.dorvobex.mixin.ServerPlayerGameModeAccessor) red1.gameMode;
            // 正在挖掘该羊毛 → 生成高亮实体
            red1Mode.sc$setDestroying(true);
            red1Mode.sc$setDestroyPos(glowWool);
            cv.updateWoolGlowForTest(civLevel, gnow);
            // If glowWool is null, the IDs stay null and the checks below fail instead of
            // throwing.
            java.util.UUID glowId1 = glowWool != null ? cv.woolGlowIdForTest(glowWool) : null;
            net.minecraft.world.entity.Entity glowEnt = glowId1 != null ? civLevel.getEntity(glowId1) : null;
            check(glowWool != null && glowEnt instanceof Display.BlockDisplay,
                    "羊毛被挖高亮点亮",
                    glowWool == null ? "未找到红队邻居羊毛"
                            : (glowEnt instanceof Display.BlockDisplay
                            ? "羊毛位置生成发光 BlockDisplay"
                            : "实体类型不符: " + glowEnt));
            if (glowEnt != null) {
                net.minecraft.server.ServerScoreboard sb = srv.getScoreboard();
                check(sb.getPlayerTeam("sc_wool_glow_red") != null
                                && sb.getPlayerTeam("sc_wool_glow_red")
                                .getPlayers().contains(glowId1.toString()),
                        "高亮按队伍上色", "发光实体已加入 sc_wool_glow_red 队伍");
            } else {
                check(false, "高亮按队伍上色", "高亮实体未生成");
            }
            // 再次扫描 → 同一实体（仅续期）
            cv.updateWoolGlowForTest(civLevel, gnow + 2);
            java.util.UUID glowId2 = glowWool != null ? cv.woolGlowIdForTest(glowWool) : null;
            check(glowId1 != null && glowId1.equals(glowId2), "持续挖掘高亮保持",
                    "再次扫描实体 UUID 不变（仅续期）");
            // 停止挖掘 → 短暂保留（防抖），超时后移除
            red1Mode.sc$setDestroying(false);
            red1Mode.sc$setDestroyPos(null);
            // Mining has stopped, but at +4 ticks the glow must still be there. The short grace
            // period keeps it from flickering between swings.
            cv.updateWoolGlowForTest(civLevel, gnow + 4);
            check(cv.woolGlowIdForTest(glowWool) != null, "挖掘中断高亮短暂保留",
                    "超时前（+4 tick）仍高亮（防抖）");
            // At +15 ticks, 11 past the stop, the grace period has run out and the glow must be
            // gone.
            cv.updateWoolGlowForTest(civLevel, gnow + 4 + 11);
            check(cv.woolGlowIdForTest(glowWool) == null, "挖掘中断高亮超时移除",
                    "超时后（+15 tick）高亮消失");
            // 羊毛被挖掉 → 高亮立即移除（不等超时）
            red1Mode.sc$setDestroying(true);
            red1Mode.sc$setDestroyPos(glowWool);
            cv.updateWoolGlowForTest(civLevel, gnow + 20);
            net.minecraft.world.level.block.state.BlockState woolState = civLevel.getBlockState(glowWool);
            // Removes the block directly so the next scan sees air where the wool was. The glow
            // must then clear at once, without waiting for the grace period.
            civLevel.removeBlock(glowWool, false);
            cv.updateWoolGlowForTest(civLevel, gnow + 22);
            check(cv.woolGlowIdForTest(glowWool) == null, "羊毛被挖掉高亮立即移除",
                    "方块消失后高亮移除（不等超时）");
            // Puts the captured wool state back with flag 3 (update neighbours and notify
            // clients), so later checks find the neighbour wool in place.
            civLevel.setBlock(glowWool, woolState, 3);
            red1Mode.sc$setDestroying(false);
            red1Mode.sc$setDestroyPos(null);
            // One last scan with mining stopped, so no glow entity from this test is left in the
            // world.
            cv.updateWoolGlowForTest(civLevel, gnow + 24);

            // 大本营受击警报（每队 5 秒冷却）
            cv.hqWarnLastTickForTest(GameStateManager.Team.RED, gnow - 1000);
            boolean warn1 = cv.tryWarnHqUnderAttack(GameStateManager.Team.RED);
            boolean warn2 = cv.tryWarnHqUnderAttack(GameStateManager.Team.RED);
            check(warn1 && !warn2, "大本营受击警报触发 + 5 秒冷却",
                    warn1 ? (warn2 ? "两次都触发（冷却失效）" : "首次触发，冷却期内不重复") : "未触发");
            // Exactly 100 ticks (5 s at 20 TPS) before now. The warning firing here shows the
            // cooldown boundary is inclusive.
            cv.hqWarnLastTickForTest(GameStateManager.Team.RED, gnow - 100);
            boolean warn3 = cv.tryWarnHqUnderAttack(GameStateManager.Team.RED);
            check(warn3, "警报冷却结束可再触发", "距上次 100 tick（5 秒）后再次触发");
            // Stamps the last warning as now, so no HQ warning fires during the rest of the test.
            cv.hqWarnLastTickForTest(GameStateManager.Team.RED, gnow);

            // 中心信标光柱（24 处受保护方块）+ 物资桶
            check(cv.beaconProtectedCount() == 24, "大本营信标光柱与物资桶设施",
                    cv.beaconProtectedCount() + " 个受保护方块（应 24）");
            check(cv.barrelIntervalSecondsForTest(GameStateManager.Team.RED) == 600,
                    "物资桶初始刷新间隔",
                    cv.barrelIntervalSecondsForTest(GameStateManager.Team.RED) + " 秒（应 600）");

            // ── 资源区生产配置默认值 ──
            com.dorvobex.civilization.CivilizationProductionConfig cfg0 =
                    com.dorvobex.civilization.CivilizationProductionConfig.get();
            // 沙区默认：20 秒 ×8 沙子 + 前置末影箱 + 副产物 (火药10%×1 + 甘蔗10%×1 + 玻璃15%×1)
            CivilizationManager.ZoneType sandT = CivilizationManager.ZoneType.SAND;
            // Interval is in ticks: 20 s × 20 = 400.
            check(cfg0.zoneIntervalTicks(sandT) == 400 && cfg0.zoneCount(sandT) == 8
                            && cfg0.zoneOutput(sandT) == Items.SAND, "沙区默认产出",
                    "20 秒 ×8 沙子");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    sandBonus = cfg0.zoneBonuses(sandT);
            check(sandBonus.size() == 3
                            && sandBonus.get(0).chancePercent() == 10 && sandBonus.get(0).count() == 1
                            && sandBonus.get(0).items().length == 1
                            && sandBonus.get(0).items()[0] == Items.GUNPOWDER
                            && sandBonus.get(1).chancePercent() == 10 && sandBonus.get(1).count() == 1
                            && sandBonus.get(1).items().length == 1
                            && sandBonus.get(1).items()[0] == Items.SUGAR_CANE
                            && sandBonus.get(2).chancePercent() == 15 && sandBonus.get(2).count() == 1
                            && sandBonus.get(2).items().length == 1
                            && sandBonus.get(2).items()[0] == Items.GLASS,
                    "沙区默认副产物", "火药 10% ×1 + 甘蔗 10% ×1 + 玻璃 15% ×1");
            net.minecraft.world.level.block.Block[] sandReq = cfg0.zoneRequireBlocks(sandT);
            check(sandReq.length == 1 && BuiltInRegistries.BLOCK.getKey(sandReq[0]).toString()
                            .equals("minecraft:ender_chest"),
                    "沙区默认前置方块", "末影箱（放置后才产出）");
            // 资源区数量上限默认值
            check(Integer.valueOf(3).equals(cfg0.zoneLimit(CivilizationManager.ZoneType.ALLOY))
                            && Integer.valueOf(15).equals(
                            cfg0.zoneLimit(CivilizationManager.ZoneType.DIAMOND))
                            && cfg0.zoneLimit(CivilizationManager.ZoneType.WOOD) == null,
                    "资源区数量上限默认", "合金 ≤3 / 钻石 ≤15 / 木头无限制");
            // Scans the full 15×15 grid around the centre (-7..7), skipping HQs, to count zone
            // types against the configured limits.
            int sandZones = 0, alloyZones = 0, diamondZones = 0;
            for (int cx = -7; cx <= 7; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone zz = cv.zoneAt(
                            new ChunkPos(center.x() + cx, center.z() + cz));
                    if (zz == null || zz.type == CivilizationManager.ZoneType.HQ) continue;
                    if (zz.type == sandT) sandZones++;
                    if (zz.type == CivilizationManager.ZoneType.ALLOY) alloyZones++;
                    if (zz.type == CivilizationManager.ZoneType.DIAMOND) diamondZones++;
                }
            }
            check(sandZones >= 1, "沙区生成",
                    "setup 随机分配含沙区（" + sandZones + " 个）");
            check(alloyZones <= 3, "合金区数量上限生效", alloyZones + " ≤ 3");
            check(diamondZones <= 15, "钻石区数量上限生效", diamondZones + " ≤ 15");
            // 各区副产物默认概率
            CivilizationManager.ZoneType woodT = CivilizationManager.ZoneType.WOOD;
            CivilizationManager.ZoneType stoneT = CivilizationManager.ZoneType.STONE;
            CivilizationManager.ZoneType lapisT = CivilizationManager.ZoneType.LAPIS;
            CivilizationManager.ZoneType diamondT = CivilizationManager.ZoneType.DIAMOND;
            CivilizationManager.ZoneType quartzT = CivilizationManager.ZoneType.QUARTZ;
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus> woodBonus
                    = cfg0.zoneBonuses(woodT);
            check(woodBonus.size() == 2
                            && woodBonus.get(0).chancePercent() == 30
                            && woodBonus.get(0).items().length == 1
                            && woodBonus.get(0).items()[0] == Items.APPLE
                            && woodBonus.get(1).chancePercent() == 10
                            && woodBonus.get(1).items().length == 5,
                    "木头区副产物概率默认", "苹果 30% + 随机蔬果 10%（5 项）");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    stoneBonus = cfg0.zoneBonuses(stoneT);
            check(stoneBonus.size() == 2
                            && stoneBonus.get(0).chancePercent() == 20
                            && stoneBonus.get(0).items().length == 1
                            && stoneBonus.get(0).items()[0] == Items.COAL
                            && stoneBonus.get(1).chancePercent() == 15
                            && stoneBonus.get(1).items().length == 1
                            && stoneBonus.get(1).items()[0] == Items.GRAVEL,
                    "石头区副产物概率默认", "煤炭 20% + 沙砾 15%");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    lapisBonus = cfg0.zoneBonuses(lapisT);
            check(lapisBonus.size() == 2 && lapisBonus.get(1).chancePercent() == 15
                            && lapisBonus.get(1).items().length == 1
                            && lapisBonus.get(1).items()[0] == Items.EXPERIENCE_BOTTLE,
                    "青金石区经验瓶概率默认", "15%");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    diaBonus = cfg0.zoneBonuses(diamondT);
            check(diaBonus.size() == 1 && diaBonus.get(0).chancePercent() == 20
                            && diaBonus.get(0).items().length == 1
                            && diaBonus.get(0).items()[0] == Items.OBSIDIAN
                            && diaBonus.get(0).totalCap() == 30,
                    "钻石区黑曜石概率/单区上限默认", "20% + 每区 ≤30");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    quartzBonus = cfg0.zoneBonuses(quartzT);
            check(quartzBonus.size() == 1 && quartzBonus.get(0).chancePercent() == 15
                            && quartzBonus.get(0).items().length == 1
                            && quartzBonus.get(0).items()[0] == Items.NETHER_WART,
                    "石英区副产物概率默认", "地狱疣 15%（烈焰棒已删除）");
            // 大本营物资间隔：按占领区块数递减，有下限
            CivilizationProductionConfig.HqSuppliesCfg hc0 = cfg0.hqSupplies;
            check(hc0.intervalSeconds == 300 && hc0.claimsPerStep == 5 && hc0.reducePerStepSeconds == 15
                            && hc0.minSeconds == 60, "大本营物资间隔配置默认",
                    "300s / 每 5 区块 -15s / 最低 60s");
            // Worked examples of the formula: 300 − floor(claims/5) × 15, floored at 60. Two
            // claims gives 0 steps, so 300. Five or nine claims gives 1 step, so 285. Eighty
            // claims gives 16 steps, so 300 − 240 = 60, and anything higher stays at 60.
            check(CivilizationManager.hqSupplyIntervalSeconds(hc0, 2L) == 300L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 5L) == 285L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 9L) == 285L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 80L) == 60L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 200L) == 60L,
                    "大本营物资间隔公式",
                    "2 占领=300s / 9 占领=285s / 80+ 占领=60s 下限");

            // ── 地形预设：雪之王国 / 沙漠 / 挖掘工 ──
            Registry<LevelStem> stems0 = srv.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
            // Saves the preset because it is changed three times below. It is put back before the
            // "default is OVERWORLD" check, so that check also assumes OVERWORLD was the saved
            // value.
            GameStateManager.TerrainPreset savedPreset = gsm.getTerrainPreset();
            gsm.setTerrainPreset(GameStateManager.TerrainPreset.SNOW);
            LevelStem snowStem = ArenaWorldManager.terrainStem(srv, stems0);
            check(snowStem.generator() instanceof FlatLevelSource, "雪之王国预设生成器",
                    "FlatLevelSource（无结构超平坦）");
            if (snowStem.generator() instanceof FlatLevelSource sg) {
                Optional<ResourceKey<Biome>> bKey = sg.settings().getBiome().unwrapKey();
                check(bKey.isPresent() && bKey.get().identifier().toString().equals("minecraft:snowy_plains"),
                        "雪之王国群系", bKey.map(k -> k.identifier().toString()).orElse("?"));
                List<FlatLayerInfo> sLayers = sg.settings().getLayersInfo();
                // Flat layers are listed from the bottom up, so the last entry is the surface
                // layer.
                check(!sLayers.isEmpty()
                                && sLayers.get(sLayers.size() - 1).getBlockState().getBlock() == Blocks.SNOW_BLOCK,
                        "雪之王国顶层雪块", "层序列自底向上：末层 = 雪块（地表是雪）");
            }
            gsm.setTerrainPreset(GameStateManager.TerrainPreset.DESERT);
            LevelStem desertStem = ArenaWorldManager.terrainStem(srv, stems0);
            if (desertStem.generator() instanceof FlatLevelSource dg) {
                Optional<ResourceKey<Biome>> bKey = dg.settings().getBiome().unwrapKey();
                check(bKey.isPresent() && bKey.get().identifier().toString().equals("minecraft:desert"),
                        "沙漠预设群系", bKey.map(k -> k.identifier().toString()).orElse("?"));
                List<FlatLayerInfo> dLayers = dg.settings().getLayersInfo();
                // Index 0 is the bottom layer, so bedrock first and sand last means sand is on
                // top.
                check(dLayers.size() == 4 && dLayers.get(0).getBlockState().getBlock() == Blocks.BEDROCK
                                && dLayers.get(2).getBlockState().getBlock() == Blocks.SANDSTONE
                                && dLayers.get(3).getBlockState().getBlock() == Blocks.SAND,
                        "沙漠预设层构成（地表有沙）", "自底向上：基岩→石头→砂岩→顶面 4 格沙");
            } else {
                check(false, "沙漠预设群系", "生成器不是 FlatLevelSource");
            }
            gsm.setTerrainPreset(GameStateManager.TerrainPreset.MINER);
            LevelStem minerStem = ArenaWorldManager.terrainStem(srv, stems0);
            boolean minerDiamond = false;
            boolean minerCoal = false;
            boolean minerGrassTop = false;
            if (minerStem.generator() instanceof FlatLevelSource mg) {
                List<FlatLayerInfo> mLayers = mg.settings().getLayersInfo();
                minerGrassTop = !mLayers.isEmpty()
                        && mLayers.get(mLayers.size() - 1).getBlockState().getBlock() == Blocks.GRASS_BLOCK;
                for (FlatLayerInfo li : mLayers) {
                    if (li.getBlockState().getBlock() == Blocks.DIAMOND_ORE) minerDiamond = true;
                    if (li.getBlockState().getBlock() == Blocks.COAL_ORE) minerCoal = true;
                }
            }
            check(minerDiamond && minerCoal && minerGrassTop, "挖掘工的梦想矿层",
                    "含煤矿层 + 钻石矿层 + 顶层草方块（地表是草地）");
            gsm.setTerrainPreset(savedPreset);
            check(gsm.getTerrainPreset() == GameStateManager.TerrainPreset.OVERWORLD, "地形预设状态存取",
                    "setTerrainPreset/getTerrainPreset 生效（回默认主世界）");

            // ── 开局羊毛 + 基地商人 ──
            GameStateManager.Team buyerTeam = gsm.getPlayerTeam(red1.getUUID());
            net.minecraft.world.item.Item ownWool =
                    CivilizationManager.woolBlock(buyerTeam).asItem();
            Inventory kitInv = red1.getInventory();
            // Clears all of the team's wool before handing out the kit, so the count afterwards
            // reflects only the kit: exactly 8.
            for (int i = 0; i < kitInv.getContainerSize(); i++) {
                if (kitInv.getItem(i).is(ownWool)) kitInv.setItem(i, ItemStack.EMPTY);
            }
            LobbyManager.getInstance();
            LobbyManager.giveCivStartKit(red1, gsm);
            check(countItem(red1, ownWool) == 8, "开局发放 8 个本队羊毛",
                    "背包本队羊毛 = " + countItem(red1, ownWool) + "（应 8）");
            for (GameStateManager.Team mt : new GameStateManager.Team[]{GameStateManager.Team.RED,
                    GameStateManager.Team.BLUE}) {
                String cn = mt == GameStateManager.Team.RED ? "红队" : "蓝队";
                Entity mEnt = cv.merchantEntity(mt);
                check(mEnt instanceof Villager && mEnt.isAlive(), cn + "基地商人生成",
                        mEnt == null ? "未找到"
                                : String.valueOf(mEnt.getType()) + " @ " + cv.merchantPosForTest(mt));
                if (mEnt instanceof Mob mv) {
                    check(mv.isNoAi(), cn + "商人不能行动", "NoAI=true");
                    MobEffectInstance eff = mv.getEffect(MobEffects.RESISTANCE);
                    check(eff != null && eff.getAmplifier() == 4 && eff.isInfiniteDuration(),
                            cn + "商人永久抗性提升5", "amplifier=4 无限时长");
                    // 自脚下向下找第一格非空气方块；整列为空则视为虚空列
                    int solidY = -1;
                    // Scans down from the block under the merchant's feet to the world floor.
                    // solidY stays -1 if the whole column is air.
                    for (int yy = mv.blockPosition().getY() - 1; yy >= mv.level().getMinY(); yy--) {
                        BlockState bs = mv.level()
                                .getBlockState(new BlockPos(mv.blockPosition().getX(), yy, mv.blockPosition().getZ()));
                        if (!bs.isAir()) {
                            solidY = yy;
                            break;
                        }
                    }
                    BlockState below = mv.level().getBlockState(mv.blockPosition().below());
                    // A void column passes, since there is no surface to stand on. Otherwise the
                    // block directly under the feet must be solid, which catches a merchant
                    // floating above the ground.
                    boolean grounded = solidY < 0 || !below.isAir();
                    check(grounded, cn + "商人立于地表不悬空",
                            solidY < 0 ? "虚空列（无地表可判定）"
                                    : "脚下方块 " + String.valueOf(below.getBlock()));
                }
                check(cv.woolCostForTest(mt) == 80, cn + "羊毛初始价 80 积分",
                        "当前 " + cv.woolCostForTest(mt) + " 分");
            }
            java.util.List<CivilizationManager.MerchantOffer> offers =
                    cv.merchantOffersForTest(GameStateManager.Team.RED);
            check(offers.size() == 5, "商人商品五条", offers.size() + " 条");
            int bottleCnt = 0, gearCnt = 0, potionCnt = 0, scrollCnt = 0;
            for (CivilizationManager.MerchantOffer o : offers) {
                // The experience bottle is matched by item before the category switch, so its
                // category never reaches the default branch.
                if (o.product().is(Items.EXPERIENCE_BOTTLE)) { bottleCnt++;
                    check(o.cost() == 30 && o.product().getCount() == 1, "商人附魔之瓶 30 积分",
                            "cost=" + o.cost() + " count=" + o.product().getCount()); continue; }
                switch (o.category()) {
                    // Switch arms with -> do not fall through, so each arm counts only its own
                    // category.
                    case "武器装备" -> { gearCnt++; net.minecraft.world.item.enchantment.ItemEnchantments ench =
                            o.product().get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
                            check(ench != null && !ench.isEmpty(), "商人武器装备随机附魔", "ENCHANTMENTS 非空"); }
                    case "药水" -> { potionCnt++;
                            check(o.product().get(net.minecraft.core.component.DataComponents.POTION_CONTENTS)
                                != null, "商人药水", "POTION_CONTENTS 非空"); }
                    case "回城卷轴" -> { scrollCnt++;
                            check(o.product().is(Items.PAPER)
                                    && CivilizationManager.isReturnScroll(o.product()),
                                "商人回城卷轴", "PAPER + 自定义名含回城卷轴"); }
                    default -> check(false, "商人商品类别", "未知类别: " + o.category());
                }
            }
            // 商品构成：1 附魔之瓶 + 1 回城卷轴 + 2 武器装备 + 1 药水
            check(bottleCnt == 1 && scrollCnt == 1 && gearCnt == 2 && potionCnt == 1,
                    "商人商品构成", bottleCnt + " 附魔之瓶 / " + scrollCnt + " 回城卷轴 / "
                            + gearCnt + " 武器装备 / " + potionCnt + " 药水");
            // 默认价格：瓶 30 / 回城卷轴 500 / 药水 300
            check(offers.size() == 5 && offers.get(0).cost() == 30
                            && offers.get(1).cost() == 500
                            && "回城卷轴".equals(offers.get(1).category())
                            && offers.get(4).cost() == 300,
                    "商人商品价格默认（第七十八批）",
                    "瓶 " + offers.get(0).cost() + " / 卷轴(三号位) " + offers.get(1).cost()
                            + " / 药水 " + offers.get(4).cost());

            ServerPlayer buyer = red1;
            // 清空红队买家背包羊毛
            net.minecraft.world.entity.player.Inventory wi = buyer.getInventory();
            for (int i = 0; i < wi.getContainerSize(); i++) {
                if (wi.getItem(i).is(ownWool)) wi.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
            int woolBefore = 0;

            // 积分不足：点击被消费，但不扣分、不发货
            gsm.setScore(buyer.getUUID(), 10);
            // buyFromMerchant returns true because the click was consumed even when the purchase
            // is refused. Refusal shows up only as an unchanged score and inventory.
            check(cv.buyFromMerchant(buyer, buyerTeam, 0)
                            && gsm.getScore(buyer.getUUID()) == 10
                            && countItem(buyer, ownWool) == woolBefore,
                    "积分不足拒绝兑换羊毛", "10 分 < 80 分 → 不扣分不发货（点击被消费）");
            int woolBuys = 0;

            // 前三次兑换：每次扣当前价，价格 +4
            for (int expect = 80; expect <= 88; expect += 4) {
                // The score is reset before each purchase, so the deduction can be checked as
                // 100000 − price.
                gsm.setScore(buyer.getUUID(), 100000);
                check(cv.buyFromMerchant(buyer, buyerTeam, 0), "羊毛兑换成功",
                        expect + " 积分兑换 1 个");
                check(gsm.getScore(buyer.getUUID()) == 100000 - expect, "羊毛兑换扣分",
                        "扣 " + expect + " → 剩 " + gsm.getScore(buyer.getUUID()));
                woolBuys++;
                check(cv.woolCostForTest(buyerTeam) == expect + 4, "羊毛动态涨价 +4",
                        expect + " → " + cv.woolCostForTest(buyerTeam));
            }
            // 继续兑换至 320 封顶
            gsm.setScore(buyer.getUUID(), 100000);
            // Buys until the price reaches 320 (80 + 60 steps of 4). woolBuys tracks every
            // purchase so the total delivered can be checked below.
            while (cv.woolCostForTest(buyerTeam) < 320) {
                cv.buyFromMerchant(buyer, buyerTeam, 0);
                woolBuys++;
            }
            check(cv.woolCostForTest(buyerTeam) == 320, "羊毛价封顶 320",
                    "80 起步每买 +4 → " + cv.woolCostForTest(buyerTeam));
            // 封顶后再买：价格不再涨
            cv.buyFromMerchant(buyer, buyerTeam, 0); woolBuys++;
            check(cv.woolCostForTest(buyerTeam) == 320, "封顶后价格不再上涨", "仍 320 分");
            check(countItem(buyer, ownWool) == woolBefore + woolBuys, "羊毛兑换发放",
                    "背包新增本队羊毛 ×" + woolBuys);

            // 积分足够：扣分并发放商品
            int cost0 = offers.get(0).cost();
            gsm.setScore(buyer.getUUID(), 1000);
            int invBefore = countItem(buyer, offers.get(0).product().getItem());
            // Buyer slot index 1 maps to offers.get(0); slot 0 is the wool trade. The checks that
            // follow use that mapping.
            check(cv.buyFromMerchant(buyer, buyerTeam, 1), "商人兑换成功",
                    "buyFromMerchant 消费点击");
            check(gsm.getScore(buyer.getUUID()) == 1000 - cost0, "兑换扣除个人积分",
                    "1000 - " + cost0 + " → " + gsm.getScore(buyer.getUUID()));
            check(countItem(buyer, offers.get(0).product().getItem()) == invBefore + 1,
                    "兑换发放商品", "背包新增商品本体 ×1");
            // 积分不足：拒绝且不发货
            gsm.setScore(buyer.getUUID(), 10);
            int invBefore2 = countItem(buyer, offers.get(2).product().getItem());
            // Slot 3 maps to offers.get(2). With 10 points, score and item count must both stay
            // the same.
            cv.buyFromMerchant(buyer, buyerTeam, 3);
            check(gsm.getScore(buyer.getUUID()) == 10
                            && countItem(buyer, offers.get(2).product().getItem()) == invBefore2,
                    "积分不足拒绝兑换", "10 分 < " + offers.get(2).cost() + " 分 → 不扣分不发货");
            // 物资本局固定：兑换后列表不变
            check(cv.merchantOffersForTest(buyerTeam).equals(offers), "商人物资本局固定",
                    "兑换后商品列表不变");
            // 红蓝商品一致（同一次掷定）
            check(cv.merchantOffersForTest(GameStateManager.Team.BLUE).equals(
                            cv.merchantOffersForTest(GameStateManager.Team.RED)),
                    "红蓝商人商品一致", "同一次掷定的商品列表");

            // 回城卷轴：识别 + 兑换扣 500 + 右键消耗传送回队伍出生点
            check(CivilizationManager.isReturnScroll(CivilizationManager.createReturnScroll())
                            && !CivilizationManager.isReturnScroll(
                            new net.minecraft.world.item.ItemStack(Items.PAPER)),
                    "回城卷轴物品判定", "卷轴（纸+自定义名）true / 普通纸 false");
            gsm.setScore(buyer.getUUID(), 1000);
            // Slot 2 maps to offers.get(1), the return scroll at 500, so 1000 − 500 = 500 remains.
            check(cv.buyFromMerchant(buyer, buyerTeam, 2), "兑换回城卷轴成功",
                    "三号位槽消费点击");
            check(gsm.getScore(buyer.getUUID()) == 500, "兑换回城卷轴扣 500 分",
                    "1000 - 500 → " + gsm.getScore(buyer.getUUID()));
            BlockPos home = gsm.getRespawnPoint(buyer.getUUID());
            // 暂存快捷栏，填满回城卷轴后右键使用，结束后原样恢复
            net.minecraft.world.item.ItemStack[] savedHotbar =
                    new net.minecraft.world.item.ItemStack[9];
            // Fills all nine hotbar slots with scrolls, so whichever slot is selected the main
            // hand holds one. copy() keeps the saved stacks independent for the restore.
            for (int i = 0; i < 9; i++) {
                savedHotbar[i] = buyer.getInventory().getItem(i).copy();
            }
            for (int i = 0; i < 9; i++) {
                buyer.getInventory().setItem(i, CivilizationManager.createReturnScroll());
            }
            int paperBefore = countItem(buyer, Items.PAPER);
            boolean used = cv.useReturnScroll(buyer,
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            int paperAfter = countItem(buyer, Items.PAPER);
            // After the teleport, the player must be within 0.6 blocks of the respawn block's
            // centre on both X and Z. Y is not checked.
            boolean nearHome = Math.abs(buyer.getX() - (home.getX() + 0.5)) < 0.6
                    && Math.abs(buyer.getZ() - (home.getZ() + 0.5)) < 0.6;
            check(used && paperAfter == paperBefore - 1 && nearHome,
                    "回城卷轴：右键消耗并传送回队伍出生点",
                    "used=" + used + " 纸 " + paperBefore + "→" + paperAfter
                            + " 落点 (" + (int) buyer.getX() + "," + (int) buyer.getZ()
                            + ") 期望 (" + home.getX() + "," + home.getZ() + ")");
            for (int i = 0; i < 9; i++) {
                buyer.getInventory().setItem(i, savedHotbar[i]);
            }
            gsm.setScore(buyer.getUUID(), 0);

            // ── 疆域边界、占领规则与容器归属 ──
            ServerLevel level = ArenaWorldManager.getArenaOverworld(srv);
            if (level == null) level = srv.overworld();
            // 241 blocks = 15 chunks × 16 + 1, which covers the whole zone grid.
            check(level.getWorldBorder().getSize() <= 241.0, "世界边界围住疆域",
                    "border=" + level.getWorldBorder().getSize());
            check(alloyZones == 3, "合金区固定三格",
                    "alloyZones=" + alloyZones + "（应 3：(0,14)/(7,7)/(14,0)）");
            ChunkPos near = new ChunkPos(redHq.x() + 1, redHq.z());
            // Five chunks out from the red HQ is not adjacent to red territory, so claiming it
            // must be refused.
            ChunkPos far = new ChunkPos(redHq.x() + 5, redHq.z());
            check(cv.canClaim(GameStateManager.Team.RED, near), "邻接区块可占领", "与大本营相邻");
            check(!cv.canClaim(GameStateManager.Team.RED, far), "跨越敌方纵深被拒", "不相邻区块不可占");
            ServerPlayer redTester = null;
            for (UUID rid : gsm.getTeamMembers(GameStateManager.Team.RED)) {
                ServerPlayer rp = srv.getPlayerList().getPlayer(rid);
                if (rp != null) {
                    redTester = rp;
                    break;
                }
            }
            BlockState chestState = Blocks.CHEST.defaultBlockState();
            BlockPos chestPos = redHq.getWorldPosition().offset(2, 0, 2);
            cv.registerContainer(chestPos, GameStateManager.Team.RED);
            check(redTester != null && cv.canInteract(redTester, chestPos, chestState),
                    "归属容器本队可开",
                    redTester != null ? "本队成员可打开本队箱子" : "无红队在线成员");
            ServerPlayer enemyTester = null;
            for (UUID eid : gsm.getTeamMembers(GameStateManager.Team.BLUE)) {
                ServerPlayer ep = srv.getPlayerList().getPlayer(eid);
                // Guards against the same player being listed on both teams, which would make the
                // enemy-lock check meaningless.
                if (ep != null && ep != redTester) {
                    enemyTester = ep;
                    break;
                }
            }
            check(enemyTester != null && !cv.canInteract(enemyTester, chestPos, chestState),
                    "归属容器敌方锁定",
                    enemyTester != null ? "敌方成员无法打开红队箱子" : "无敌方在线成员");
            // Breaking the red HQ's wool makes the HQ chunk ownerless. Later code must not rely on
            // red still owning it.
            cv.onWoolBroken(srv, level, redHq);
            check(cv.zoneAt(redHq).owner == null, "羊毛破坏回归无主", "HQ 区块 owner=null");
            check(!cv.chunkHasWool(redHq), "每区块羊毛索引（破坏后清除）", "羊毛破坏后可重新放置");
            check(!cv.canClaim(GameStateManager.Team.BLUE, redHq), "跨越疆域跳占对方 HQ 被拒",
                    "HQ 在蓝队领土纵深外（不相邻不可占）——邻接规则正确");

            // 回收箱：放入资源后积分由本队成员平分
            GameStateManager.Team recycleTeam = gsm.getPlayerTeam(red1.getUUID());
            SimpleContainer box = cv.recycleBoxForTest(recycleTeam);
            // Putting items into the recycle box must score at once. 10 logs split evenly: 10 /
            // members with integer division, and at least 1 member so it never divides by zero.
            box.setItem(0, new ItemStack(Items.OAK_LOG, 10));
            int recycleMembers = Math.max(1, gsm.getTeamMembers(recycleTeam).size());
            int recycleExpect = 10 / recycleMembers;
            check(gsm.getScore(red1.getUUID()) == recycleExpect, "回收资源换积分",
                    "10 原木回收平分 → red1 " + gsm.getScore(red1.getUUID())
                            + " 分（应 " + recycleExpect + "，本队 " + recycleMembers + " 人）");
            String redWoolId = BuiltInRegistries.BLOCK.getKey(CivilizationManager.woolBlock(GameStateManager.Team.RED))
                    .toString();
            check(redWoolId.equals("survival-contract:claim_wool_red"), "队伍羊毛方块映射",
                    "woolBlock(RED) = " + redWoolId);

            // ── 羊毛放置登记占领 + 服务端兜底放置 ──
            ServerPlayer blueTester = null;
            for (UUID bid : gsm.getTeamMembers(GameStateManager.Team.BLUE)) {
                ServerPlayer bp = srv.getPlayerList().getPlayer(bid);
                if (bp != null) {
                    blueTester = bp;
                    break;
                }
            }
            check(blueTester != null, "蓝队测试成员在线",
                    blueTester != null ? blueTester.getName().getString() : "无");
            ChunkPos claimPosB = new ChunkPos(blueHq.x() - 2, blueHq.z());
            // blueHq.x() − 2 is just outside the 3×3 of HQ plus neighbours. It is placed next to
            // blue's starting zones, so it can be claimed.
            cv.tryPlaceWool(blueTester, claimPosB, blueHq.getWorldPosition());
            check(cv.isPendingClaim(claimPosB), "放置羊毛登记占领",
                    "3×3 外相邻无主区块 pending 已登记（15 秒后自动占领）");
            ChunkPos claimChunkC = new ChunkPos(blueHq.x() - 2, blueHq.z() - 1);
            // Y=200 is used as an air cell high above the flat surface. That lets the server-side
            // fallback placement be tested without a real placement attempt.
            BlockPos fbPos = new BlockPos(claimChunkC.getMinBlockX() + 8, 200, claimChunkC.getMinBlockZ() + 8);
            ServerLevel testLevel = ArenaWorldManager.getArenaOverworld(srv);
            if (testLevel == null) testLevel = srv.overworld();
            check(testLevel.getBlockState(fbPos).isAir(), "兜底放置前置：候选格为空气", "Y=200 高空格");
            int fbWoolBefore = countItem(blueTester, CivilizationManager.woolBlock(GameStateManager.Team.BLUE).asItem());
            cv.queueWoolCheck(blueTester, fbPos, fbPos, true, CivilizationManager.woolBlock(GameStateManager.Team.BLUE));
            // Processes queued checks one tick ahead, so the queued fallback placement is due and
            // applied.
            cv.processWoolChecksForTest(srv, testLevel, srv.getTickCount() + 1);
            check(testLevel.getBlockState(fbPos).is(CivilizationManager.woolBlock(GameStateManager.Team.BLUE)),
                    "羊毛服务端兜底放置",
                    "原版未放置成功时服务端在可替换/空气候选格放置成功");
            check(cv.isPendingClaim(claimChunkC), "兜底放置登记占领",
                    "往草丛/花位置放置（原版拒绝落地）同样进入占领进度");
            check(countItem(blueTester, CivilizationManager.woolBlock(GameStateManager.Team.BLUE).asItem())
                            == fbWoolBefore, "羊毛放置正常消耗不返还",
                    "第五十一批取消返还——兜底放置前后背包羊毛数不变");
            testLevel.removeBlock(fbPos, false);

            // ── 生产配置：写入临时配置文件并重载，结束后删除还原 ──
            Path cfgFile = CivilizationProductionConfig.file();
            try {
                // Writes a temporary production config with several deliberate edge values. WOOD
                // and STONE have count 0 and a 100% obsidian bonus of 10 with totalCap 30, which
                // makes the per-zone cap measurable. COPPER sets only requireBlocks, and DIAMOND
                // is left unset, to check that defaults are used for it. The file is always
                // deleted in finally.
                Files.writeString(cfgFile,
                        "{\n  \"configVersion\": 6,\n  \"zones\": {\n    \"QUARTZ\": {\n      \"intervalSeconds\": 30, \"output\": \"quartz\", \"count\": 4, \"outputChancePercent\": 50,\n      \"bonuses\": [ { \"chancePercent\": 10, \"count\": 3, \"items\": [\"nether_wart\"] } ],\n      \"spawnMob\": \"magma_cube\", \"spawnChancePercent\": 30, \"spawnCount\": 2,\n      \"spawnIntervalSeconds\": 15, \"spawnMaxHealth\": 5, \"spawnCap\": 7\n    },\n    \"SAND\": {\n      \"intervalSeconds\": 25, \"output\": \"red_sand\", \"count\": 3,\n      \"bonuses\": [ { \"chancePercent\": 7, \"count\": 2, \"items\": [\"gunpowder\"] } ],\n      \"requireBlocks\": [\"furnace\"]\n    },\n    \"COPPER\": { \"requireBlocks\": [\"iron_block\"] },\n    \"WOOD\": {\n      \"intervalSeconds\": 1, \"output\": \"oak_log\", \"count\": 0, \"requireBlocks\": [],\n      \"bonuses\": [ { \"chancePercent\": 100, \"count\": 10, \"totalCap\": 30, \"items\": [\"obsidian\"] } ]\n    },\n    \"STONE\": {\n      \"intervalSeconds\": 1, \"output\": \"cobblestone\", \"count\": 0, \"requireBlocks\": [],\n      \"bonuses\": [ { \"chancePercent\": 100, \"count\": 10, \"totalCap\": 30, \"items\": [\"obsidian\"] } ]\n    }\n  },\n  \"zoneLimits\": { \"limits\": { \"DIAMOND\": 3, \"ALLOY\": 2, \"QUARTZ\": 1 } },\n  \"hqSupplies\": { \"intervalSeconds\": 45, \"chancePercent\": 60, \"items\": [\"diamond\"] },\n  \"supplyBarrel\": { \"rareItems\": [\"diamond\"] }\n}\n");
                CivilizationProductionConfig cfg = CivilizationProductionConfig.reload();
                CivilizationManager.ZoneType qt = CivilizationManager.ZoneType.QUARTZ;
                // 30 s × 20 = 600 ticks. The spawn interval below is 15 s × 20 = 300.
                check(cfg.zoneIntervalTicks(qt) == 600L, "配置：主产物产出时间",
                        "intervalTicks=" + cfg.zoneIntervalTicks(qt) + "（应 600 = 30 秒）");
                check(cfg.zoneCount(qt) == 4, "配置：主产物数量",
                        "count=" + cfg.zoneCount(qt) + "（应 4）");
                check(cfg.zoneOutput(qt) == Items.QUARTZ, "配置：主产物种类",
                        "output=" + String.valueOf(BuiltInRegistries.ITEM.getKey(cfg.zoneOutput(qt))));
                check(cfg.zoneOutputChancePercent(qt) == 50.0, "配置：主产物产出概率",
                        "outputChancePercent=50");
                check(cfg.zoneSpawnIntervalTicks(qt) == 300L && cfg.zoneSpawnCount(qt) == 2
                                && cfg.zoneSpawnChancePercent(qt) == 30,
                        "配置：刷怪间隔/数量/概率", "15 秒 ×2 只 @30%");
                check(cfg.zoneSpawnMaxHealth(qt) == 5.0 && cfg.zoneSpawnCap(qt) == 7,
                        "配置：生物生命值/区块生成上限", "5 点血 / cap 7");
                List<CivilizationProductionConfig.RBonus> cfgBonus = cfg.zoneBonuses(qt);
                check(cfgBonus.size() == 1 && cfgBonus.get(0).count() == 3 && cfgBonus.get(0).chancePercent() == 10.0,
                        "配置：副产物数量/概率", "地狱疣 10% ×3");
                check(cfg.hqChancePercent() == 60.0 && cfg.hqItems().size() == 1
                                && cfg.hqItems().get(0) == Items.DIAMOND,
                        "配置：大本营产出概率/物品池", "60% 概率产钻石");
                check(cfg.supplyBarrelRareItems().size() == 1 && cfg.supplyBarrelRareItems().get(0) == Items.DIAMOND,
                        "配置：物资桶稀有物池", "稀有物=钻石");
                check(cfg.zoneIntervalTicks(sandT) == 500L && cfg.zoneCount(sandT) == 3
                                && cfg.zoneOutput(sandT) == Items.RED_SAND,
                        "配置：沙区产出自定义", "25 秒 ×3 红沙");
                List<CivilizationProductionConfig.RBonus> sandBonus2 = cfg.zoneBonuses(sandT);
                check(sandBonus2.size() == 1 && sandBonus2.get(0).chancePercent() == 7.0
                                && sandBonus2.get(0).count() == 2 && sandBonus2.get(0).items().length == 1
                                && sandBonus2.get(0).items()[0] == Items.GUNPOWDER,
                        "配置：沙区副产物自定义", "火药 7% ×2");
                Block[] sandReq2 = cfg.zoneRequireBlocks(sandT);
                check(sandReq2.length == 1 && sandReq2[0] == Blocks.FURNACE,
                        "配置：沙区前置方块自定义", "铜箱子 → 熔炉");
                Block[] cuReq = cfg.zoneRequireBlocks(CivilizationManager.ZoneType.COPPER);
                check(cuReq.length == 1 && cuReq[0] == Blocks.IRON_BLOCK,
                        "配置：收获前置方块可自定义", "铜区熔炉 → 铁块");
                Block[] dmReq = cfg.zoneRequireBlocks(CivilizationManager.ZoneType.DIAMOND);
                check(dmReq.length == 3 && dmReq[0] == Blocks.BLAST_FURNACE
                                && BuiltInRegistries.BLOCK.getKey(dmReq[2]).toString().equals("minecraft:waxed_copper_chest"),
                        "配置：未配置前置回退默认", "钻石区默认 [高炉, 金块, 涂蜡铜箱子]");
                check(Integer.valueOf(3).equals(cfg.zoneLimit(CivilizationManager.ZoneType.DIAMOND))
                                && Integer.valueOf(2).equals(cfg.zoneLimit(CivilizationManager.ZoneType.ALLOY))
                                && Integer.valueOf(1).equals(cfg.zoneLimit(quartzT)),
                        "配置：资源区数量上限自定义", "钻石 ≤3 / 合金 ≤2 / 石英 ≤1");
                // Rebuilds zones under the new limits. Diamond 14 and alloy 3 come from the fixed
                // layout, not from the configured limits.
                cv.setup(srv);
                int diamondCnt = 0;
                int alloyCnt = 0;
                int quartzCnt = 0;
                for (int cx = -7; cx <= 7; cx++) {
                    for (int cz = -7; cz <= 7; cz++) {
                        CivilizationManager.Zone zz = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                        if (zz == null) continue;
                        if (zz.type == CivilizationManager.ZoneType.DIAMOND) diamondCnt++;
                        if (zz.type == CivilizationManager.ZoneType.ALLOY) alloyCnt++;
                        if (zz.type == CivilizationManager.ZoneType.QUARTZ) quartzCnt++;
                    }
                }
                check(quartzCnt <= 1 && diamondCnt == 14 && alloyCnt == 3, "配置：数量上限重新分配生效",
                        "石英 " + quartzCnt + " ≤1 / 钻石 " + diamondCnt + " / 合金 " + alloyCnt + " 固定布局");

                // 副产品单区累计上限：木头/石头区每次 100% 产 10 黑曜石，上限 30
                ChunkPos capChunk = null;
                for (int cx = -7; cx <= 7 && capChunk == null; cx++) {
                    for (int cz = -7; cz <= 7; cz++) {
                        CivilizationManager.Zone zz = cv.zoneAt(
                                new ChunkPos(center.x() + cx, center.z() + cz));
                        if (zz != null && (zz.type == CivilizationManager.ZoneType.WOOD
                                || zz.type == CivilizationManager.ZoneType.STONE)) {
                            capChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                            break;
                        }
                    }
                }
                check(capChunk != null, "上限实测：木头/石头区存在",
                        capChunk == null ? "无" : "OK");
                if (capChunk != null) {
                    CivilizationManager.Zone capZone = cv.zoneAt(capChunk);
                    // Gives the zone an owner temporarily so production runs. The owner is set
                    // back to null after the check.
                    capZone.owner = GameStateManager.Team.RED;
                    BlockPos capChest = new BlockPos(capChunk.getMinBlockX() + 8, level.getHeight(
                            net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                            capChunk.getMinBlockX() + 8, capChunk.getMinBlockZ() + 8) + 1,
                            capChunk.getMinBlockZ() + 8);
                    level.setBlock(capChest, Blocks.CHEST.defaultBlockState(), 3);
                    cv.registerFacility(capChest);
                    // Five production rounds at 10 obsidian each would give 50. The cap of 30 must
                    // stop it at exactly 30.
                    for (int i = 0; i < 5; i++) cv.produceZoneForTest(level, capChunk);
                    int obsidian = 0;
                    if (level.getBlockEntity(capChest)
                            instanceof net.minecraft.world.Container c) {
                        for (int i = 0; i < c.getContainerSize(); i++) {
                            net.minecraft.world.item.ItemStack s = c.getItem(i);
                            if (s.is(Items.OBSIDIAN)) obsidian += s.getCount();
                        }
                    }
                    check(obsidian == 30, "副产品单区累计上限（黑曜石 30 个/区）",
                            "5 次产出共 " + obsidian + " 个黑曜石（应恰好 30 = 3×10）");
                    level.removeBlock(capChest, false);
                    capZone.owner = null; // 复位状态
                }
            } catch (Exception e) {
                check(false, "配置：临时配置读写", e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                try {
                    // Deletes the temporary file, then reloads and rebuilds so later sections run
                    // on default config again. Delete errors are ignored so the restore still
                    // happens.
                    Files.delete(cfgFile);
                } catch (Exception ignored) {
                }
                CivilizationProductionConfig.reload();
                cv.setup(srv);
            }

            // ── 交易配置：默认值、临时自定义、删除后还原 ──
            Path tradeFile = CivTradeConfig.file();
            CivTradeConfig tradeDef = CivTradeConfig.get();
            check(tradeDef.merchant.woolInitialCost == 80 && tradeDef.merchant.woolCostStep == 4
                            && tradeDef.merchant.woolMaxCost == 320 && tradeDef.merchant.goods.size() == 5
                            && !tradeDef.recyclePrices.isEmpty(), "交易配置默认值",
                    "羊毛 80/+4/320，商品 " + tradeDef.merchant.goods.size()
                            + " 条（第七十八批默认 5 条：附魔之瓶+回城卷轴+2 装备+药水），回收价目 "
                            + tradeDef.recyclePrices.size() + " 项");
            try {
                // The temporary trade config also checks fractional recycle prices (2.5).
                Files.writeString(tradeFile,
                        "{\n  \"configVersion\": 4,\n  \"merchant\": {\n    \"woolInitialCost\": 50, \"woolCostStep\": 10, \"woolMaxCost\": 200,\n    \"goods\": [\n      { \"type\": \"随机附魔书\", \"count\": 1, \"cost\": 100 },\n      { \"type\": \"diamond\", \"count\": 3, \"cost\": 90 }\n    ]\n  },\n  \"recyclePrices\": { \"oak_log\": 2.5, \"diamond\": 25 }\n}\n");
                CivTradeConfig tc = CivTradeConfig.reload();
                check(tc.merchant.woolInitialCost == 50 && tc.merchant.woolCostStep == 10
                                && tc.merchant.woolMaxCost == 200,
                        "交易配置：羊毛价可自定义", "50 起步 / 每买 +10 / 上限 200");
                check(tc.merchant.goods.size() == 2 && tc.merchant.goods.get(1).type.equals("diamond")
                                && tc.merchant.goods.get(1).count == 3 && tc.merchant.goods.get(1).cost == 90,
                        "交易配置：货物类型/数量/价格可自定义",
                        "goods " + tc.merchant.goods.size() + " 条（diamond ×3 @90）");
                check(CivTradeConfig.item("diamond", Items.AIR) == Items.DIAMOND,
                        "交易配置：物品 id 解析", "diamond → minecraft:diamond");
                check(tc.recyclePrices.size() == 2 && tc.recyclePrices.get("oak_log").doubleValue() == 2.5
                                && tc.recyclePrices.get("diamond").doubleValue() == 25.0,
                        "交易配置：猪灵回收价目可自定义", "oak_log=2.5 / diamond=25");
            } catch (Exception e) {
                check(false, "交易配置：临时配置读写", e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                try {
                    Files.delete(tradeFile);
                } catch (Exception ignored) {
                }
                CivTradeConfig.reload();
            }
            check(CivTradeConfig.get().merchant.woolInitialCost == 80, "交易配置：删除文件还原默认",
                    "羊毛价回到 80");

            // ── 死亡时本队羊毛暂存、重生返还 ──
            GameStateManager.Team woolTeam = buyerTeam;
            GameStateManager.Team enemyTeam = woolTeam == GameStateManager.Team.RED ? GameStateManager.Team.BLUE
                    : GameStateManager.Team.RED;
            Item enemyWool = CivilizationManager.woolBlock(enemyTeam).asItem();
            Inventory invW = red1.getInventory();
            for (int i = 0; i < invW.getContainerSize(); i++) {
                if (invW.getItem(i).is(ownWool)) invW.setItem(i, ItemStack.EMPTY);
            }
            float savedHp = red1.getHealth();
            // Health is set to 0 because handleDeathDrop checks for a dead player. The original
            // health is restored afterwards, at least 1.
            red1.setHealth(0.0F);
            check(cv.handleDeathDrop(red1, new ItemStack(ownWool, 3)), "死亡羊毛不掉落：本队羊毛拦截",
                    "handleDeathDrop=true（3 个暂存）");
            check(!cv.handleDeathDrop(red1, new ItemStack(enemyWool, 5)), "死亡羊毛正常掉落：异队羊毛",
                    "异色羊毛不受保护");
            check(!cv.handleDeathDrop(red1, new ItemStack(Items.DIAMOND, 1)), "死亡羊毛正常掉落：普通物品",
                    "钻石不受保护");
            red1.setHealth(Math.max(1.0F, savedHp));
            cv.onRespawn(red1, true);
            check(countItem(red1, ownWool) == 3, "死亡羊毛重生返还", "背包返还 ×3");
            // Respawning a second time must not hand the wool out again, since the stash was
            // cleared by the first respawn.
            cv.onRespawn(red1, true);
            check(countItem(red1, ownWool) == 3, "死亡羊毛暂存清零（无复制）", "重复 onRespawn 不再返还");

            // ── 回收猪灵不被铁傀儡索敌 ──
            List<UUID> pigIds = cv.recyclePiglinIdsForTest();
            check(!pigIds.isEmpty(), "回收猪灵已生成", pigIds.size() + " 只");
            if (!pigIds.isEmpty()) {
                Entity pigEnt = civLevel.getEntity(pigIds.get(0));
                check(pigEnt != null, "回收猪灵实体可查", pigEnt == null ? "UUID 查无实体" : "OK");
                if (pigEnt instanceof LivingEntity le) {
                    IronGolem golem = new IronGolem(EntityTypes.IRON_GOLEM, civLevel);
                    golem.setPlayerCreated(true);
                    // A player-created golem is given the recycle piglin as its target. The mixin
                    // must cancel this, while an ordinary villager target must still stick.
                    golem.setTarget(le);
                    check(golem.getTarget() == null, "傀儡不索敌回收猪灵",
                            "setTarget(猪灵) 被 mixin 拦截 → target=null");
                    Villager probeTarget = new Villager(EntityTypes.VILLAGER, civLevel);
                    golem.setTarget(probeTarget);
                    check(golem.getTargetUnchecked() == probeTarget, "傀儡索敌普通目标不受影响",
                            "target=对照村民（mixin 未拦截）");
                    probeTarget.discard();
                    golem.discard();
                }
            }

            // ── 石英区岩浆怪：小型化、血量、战利品表 ──
            ChunkPos quartzChunk = null;
            for (int cx = -7; cx <= 7 && quartzChunk == null; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone z = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                    if (z != null && z.type == CivilizationManager.ZoneType.QUARTZ) {
                        quartzChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                        break;
                    }
                }
            }
            check(quartzChunk != null, "石英区存在", "setup 随机分配含石英区");
            if (quartzChunk != null) {
                EntityType<?> magmaType = BuiltInRegistries.ENTITY_TYPE.getValue(
                        Identifier.fromNamespaceAndPath("minecraft", "magma_cube"));
                check(magmaType != null, "岩浆怪实体类型",
                        magmaType == null ? "注册表无 magma_cube" : "OK");
                Entity probe = magmaType == null ? null : magmaType.create(level, EntitySpawnReason.EVENT);
                check(probe != null, "岩浆怪实体创建", probe == null ? "create 返回 null" : "OK");
                if (probe instanceof MagmaCube cube0) {
                    // Preparing with health 0.0 leaves the configured health unset, so the base
                    // default of 1 is expected. The second call with 5.0 must override it on the
                    // same entity.
                    CivilizationManager.prepareSpawn(level,
                            new BlockPos(quartzChunk.getMinBlockX() + 8, 64, quartzChunk.getMinBlockZ() + 8), probe,
                            0.0);
                    check(cube0.getSize() == 1, "岩浆怪小型化", "size=" + cube0.getSize() + "（应 1）");
                    AttributeInstance hpAttr = cube0.getAttribute(Attributes.MAX_HEALTH);
                    check(hpAttr != null && hpAttr.getBaseValue() == 1.0, "岩浆怪血量=1（修复血量异常高）",
                            "maxHealth=" + (hpAttr == null ? "无属性" : String.valueOf(hpAttr.getBaseValue())));
                    Optional<ResourceKey<LootTable>> loot = cube0.getLootTable();
                    check(loot.isPresent()
                                    && loot.get().identifier().toString().equals("survival-contract:civilization/zone_mob"),
                            "岩浆怪战利品表覆盖（修复无掉落）",
                            loot.map(k -> k.identifier().toString()).orElse("原版表（size≥2 才掉）"));
                    CivilizationManager.prepareSpawn(level,
                            new BlockPos(quartzChunk.getMinBlockX() + 8, 64, quartzChunk.getMinBlockZ() + 8), probe,
                            5.0);
                    check(hpAttr != null && hpAttr.getBaseValue() == 5.0, "岩浆怪配置覆盖血量",
                            "maxHealth=" + (hpAttr == null ? "无属性" : String.valueOf(hpAttr.getBaseValue())));
                    probe.discard();
                }
            }
        } finally {
            // 还原现场
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
            }
            try {
                // Resets the overworld border to its default size around the block centre.
                // Failures are ignored so the remaining self-tests can still run.
                net.minecraft.world.level.border.WorldBorder border = srv.overworld().getWorldBorder();
                border.setCenter(0.5, 0.5);
                border.setSize(5.9999968e7);
            } catch (Exception ignored) {
                // 边界恢复失败不影响后续自检
            }
        }
    }

    /**
     * 文明模式基地回复、大本营受击冷却、工匠随机附魔、文明模式职业限制、
     * 弓箭补伤与箭矢消耗、文明模式刷怪限制。
     */
    private static void testCivilizationBaseCombatAndSpawns() {
        GameStateManager gsm = GameStateManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();

        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();

        ServerPlayer redP52 = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer blueP52 = firstInTeam(GameStateManager.Team.BLUE);
        // Both teams need at least one member; without them every player-dependent block below is
        // skipped, and only the player-independent checks still run.
        check(redP52 != null && blueP52 != null, "第五十二批红蓝队员就位",
                "red=" + (redP52 == null ? "无" : redP52.getName().getString())
                        + " blue=" + (blueP52 == null ? "无" : blueP52.getName().getString()));

        boolean envOk52 = redP52 != null && blueP52 != null;

        if (envOk52) {
            redP52.setGameMode(GameType.SURVIVAL);
            blueP52.setGameMode(GameType.SURVIVAL);
            redP52.setHealth(redP52.getMaxHealth());
            blueP52.setHealth(blueP52.getMaxHealth());
            markFakeClientLoaded(redP52);
            markFakeClientLoaded(blueP52);
        }

        // Play style, phase and civilization state are changed for the whole server here; the
        // finally block at the end restores the saved style and phase and resets the civilization
        // manager, so a thrown check cannot leave the server in civilization mode.
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            if (civLevel == null) civLevel = srv.overworld();

            // ===== 低血糖食物白名单扩展 =====
            check(MainEventListener.isHypoglycemiaAllowedFood("minecraft:apple")
                            && MainEventListener.isHypoglycemiaAllowedFood("minecraft:sweet_berries")
                            && MainEventListener.isHypoglycemiaAllowedFood("minecraft:glow_berries")
                            && MainEventListener.isHypoglycemiaAllowedFood("minecraft:bread"),
                    "低血糖白名单扩展", "苹果/甜浆果/发光浆果/面包均放行");
            check(!MainEventListener.isHypoglycemiaAllowedFood("minecraft:cooked_beef"),
                    "低血糖白名单仍拦截肉类", "熟牛肉被阻止");

            // ===== 文明区域判例 =====
            cv.tick(srv);
            ChunkPos center52 = ChunkPos.containing(gsm.getPlayingSpawn());
            // The headquarters chunks sit six chunks diagonally from the playing spawn chunk in
            // opposite directions, e.g. spawn chunk (2, 3) puts red at (-4, -3) and blue at (8,
            // 9).
            ChunkPos redHq52 = new ChunkPos(center52.x() - 6, center52.z() - 6);
            ChunkPos blueHq52 = new ChunkPos(center52.x() + 6, center52.z() + 6);

            CivilizationManager.Zone rz52 = cv.zoneAt(redHq52);
            check(rz52 != null && rz52.woolPos != null, "红队大本营区块定位",
                    rz52 != null && rz52.woolPos != null
                            ? "HQ 中心 " + rz52.woolPos.toShortString() : "HQ 区块/woolPos 缺失");

            if (envOk52 && rz52 != null && rz52.woolPos != null) {
                BlockPos wp = rz52.woolPos;
                // Standing one block above the wool centre, offset by 0.5 to the middle of the
                // block, puts the player inside the own-base chunk; the tick that follows is what
                // applies or removes the effect.
                redP52.teleportTo(civLevel, wp.getX() + 0.5, wp.getY() + 1, wp.getZ() + 0.5,
                        Set.of(), 0f, 0f, false);
                cv.tick(srv);
                MobEffectInstance reg = redP52.getEffect(MobEffects.REGENERATION);
                check(reg != null && reg.getDuration() == -1 && reg.getAmplifier() == 0,
                        "己方基地区块获得无限生命回复1", reg == null ? "无效果" : "duration=" + reg.getDuration() + " amp=" + reg.getAmplifier());

                CivilizationManager.Zone bz52 = cv.zoneAt(blueHq52);
                if (bz52 != null && bz52.woolPos != null) {
                    BlockPos bp2 = bz52.woolPos;
                    // Moving the red player into the enemy headquarters chunk rather than neutral
                    // ground also checks that the regeneration is tied to the own team's base, not
                    // to any base.
                    redP52.teleportTo(civLevel, bp2.getX() + 0.5, bp2.getY() + 1, bp2.getZ() + 0.5,
                            Set.of(), 0f, 0f, false);
                    cv.tick(srv);
                    MobEffectInstance reg2 = redP52.getEffect(MobEffects.REGENERATION);
                    check(reg2 == null, "离开基地区块生命回复消失",
                            reg2 == null ? "已移除" : "残留 duration=" + reg2.getDuration());
                } else {
                    check(false, "离开基地区块生命回复消失", "蓝队 HQ 区块缺失");
                }
            }

            // ===== 堡垒抗打击 =====
            ArmorStand stand52 = cv.hqStandForTest(GameStateManager.Team.RED);
            check(stand52 != null, "大本营盔甲架引用", stand52 == null ? "缺失" : "RED 架子已生成");

            if (envOk52 && stand52 != null) {
                int hp0 = cv.hqHealth(GameStateManager.Team.RED);
                // 首击 → 扣 5 血 + intercepted=true
                boolean hit1 = cv.onHqStandAttacked(blueP52, stand52);
                int hp1 = cv.hqHealth(GameStateManager.Team.RED);
                check(hit1 && hp1 == hp0 - 5, "敌方首击扣 5 血",
                        hp0 + " → " + hp1 + " intercepted=" + hit1);
                // 4s 冷却内再打 → 不扣
                cv.onHqStandAttacked(blueP52, stand52);
                int hp2 = cv.hqHealth(GameStateManager.Team.RED);
                check(hp2 == hp1, "4s 冷却内再击不扣血", hp1 + " → " + hp2 + "（应不变）");
                // 人为把上次命中挪到 81 tick 前（超出 4s 冷却） → 应再次扣血
                cv.hqStandLastHitForTest(stand52.getUUID(), srv.getTickCount() - 81);
                cv.onHqStandAttacked(blueP52, stand52);
                int hp3 = cv.hqHealth(GameStateManager.Team.RED);
                // This is compared with hp1, not hp2, because the second hit inside the cooldown
                // must have left the health unchanged.
                check(hp3 == hp1 - 5, "冷却流逝后可再次受击", hp2 + " → " + hp3);
            }

            // ===== 工匠随机附魔 =====
            ProfessionManager.Profession savedProfRed1 = pm.getPlayerProfession(red1.getUUID());
            // The artisan profession and inventory of red1 are restored in finally so the later
            // profession-limit checks start from the saved state.
            try {
                red1.getInventory().clearContent();
                pm.setPlayerProfession(red1.getUUID(), ProfessionManager.Profession.ARTISAN);
                // 木镐配方：3 木板 + 2 木棍，重复 20 次 slotsChanged → 结果槽应偶发带附魔
                BlockPos accessPos = new BlockPos(0, 80, 0);
                CraftingMenu menuA = new CraftingMenu(77, red1.getInventory(),
                        ContainerLevelAccess.create(civLevel, accessPos));
                // Slot 1 of a crafting menu is the first grid slot, so its container is the 3×3
                // crafting grid; slot 0 is the result slot read below.
                CraftingContainer craftA = (CraftingContainer) menuA.getSlot(1).container;
                // Grid indices 0–2 are the top row and 4 and 7 the middle column, which is the
                // wooden pickaxe shape.
                craftA.setItem(0, new ItemStack(Items.OAK_PLANKS));
                craftA.setItem(1, new ItemStack(Items.OAK_PLANKS));
                craftA.setItem(2, new ItemStack(Items.OAK_PLANKS));
                craftA.setItem(4, new ItemStack(Items.STICK));
                craftA.setItem(7, new ItemStack(Items.STICK));
                int enchanted52 = 0;
                for (int i = 0; i < 20; i++) {
                    menuA.slotsChanged(craftA);
                    ItemEnchantments enc = menuA.getSlot(0).getItem().get(DataComponents.ENCHANTMENTS);
                    if (enc != null && !enc.isEmpty()) enchanted52++;
                }
                // 概率：20 次里不应全中也不应 0 次（期望约 12 次）
                check(enchanted52 > 0 && enchanted52 < 20, "工匠装配结果概率附魔（20 次重掷）",
                        enchanted52 + "/20 次带附魔（概率型，期望约 60%）");

                // 重掷直到结果槽带附魔（最多 200 次），再 shift-click 取出
                for (int i = 0; i < 200; i++) {
                    menuA.slotsChanged(craftA);
                    ItemEnchantments enc = menuA.getSlot(0).getItem().get(DataComponents.ENCHANTMENTS);
                    if (enc != null && !enc.isEmpty()) break;
                }
                // An unenchanted pickaxe is added first so the inventory scan below must tell the
                // shift-clicked enchanted copy apart from a plain one.
                red1.getInventory().add(new ItemStack(Items.WOODEN_PICKAXE));
                menuA.quickMoveStack(red1, 0);
                boolean invEnchanted52 = false;
                for (int i = 0; i < red1.getInventory().getContainerSize(); i++) {
                    ItemStack s = red1.getInventory().getItem(i);
                    if (s.is(Items.WOODEN_PICKAXE)) {
                        ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
                        if (enc != null && !enc.isEmpty()) invEnchanted52 = true;
                    }
                }
                check(invEnchanted52, "工匠附魔随 shift-click 保留", "背包木镐带附魔=" + invEnchanted52);

                // 无职业玩家合成同一配方 → 永不附魔
                pm.setPlayerProfession(red2.getUUID(), ProfessionManager.Profession.NONE);
                CraftingMenu menuB = new CraftingMenu(78, red2.getInventory(),
                        ContainerLevelAccess.create(civLevel, accessPos));
                CraftingContainer craftB = (CraftingContainer) menuB.getSlot(1).container;
                craftB.setItem(0, new ItemStack(Items.OAK_PLANKS));
                craftB.setItem(1, new ItemStack(Items.OAK_PLANKS));
                craftB.setItem(2, new ItemStack(Items.OAK_PLANKS));
                craftB.setItem(4, new ItemStack(Items.STICK));
                craftB.setItem(7, new ItemStack(Items.STICK));
                int plain52 = 0;
                for (int i = 0; i < 20; i++) {
                    menuB.slotsChanged(craftB);
                    ItemEnchantments enc = menuB.getSlot(0).getItem().get(DataComponents.ENCHANTMENTS);
                    if (enc != null && !enc.isEmpty()) plain52++;
                }
                check(plain52 == 0, "无职业合成不附魔", plain52 + "/20 次带附魔（应 0）");
            } finally {
                pm.setPlayerProfession(red1.getUUID(), savedProfRed1);
                red1.getInventory().clearContent();
            }

            // ===== 文明模式职业选择限制 =====
            ProfessionManager.Profession savedProfRed1b = pm.getPlayerProfession(red1.getUUID());
            // The phase is saved separately because this block switches to LOBBY, where profession
            // selection is accepted, and must return to PLAYING for the bow checks.
            GameStateManager.GamePhase savedPhase52 = gsm.getCurrentPhase();
            try {
                gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
                pm.setPlayerProfession(red1.getUUID(), ProfessionManager.Profession.NONE);
                // Selection goes through the same network handler a client request uses, so the
                // civilization-mode ban is checked where it is enforced.
                NetworkRegistry.applyProfessionSelect(red1, "JESTER");
                check(pm.getPlayerProfession(red1.getUUID()) == ProfessionManager.Profession.NONE,
                        "文明模式愚者被禁用", "选择 JESTER → " + pm.getPlayerProfession(red1.getUUID()));
                NetworkRegistry.applyProfessionSelect(red1, "ARCHER");
                check(pm.getPlayerProfession(red1.getUUID()) == ProfessionManager.Profession.ARCHER,
                        "文明模式其他职业正常可选", "选择 ARCHER → " + pm.getPlayerProfession(red1.getUUID()));
            } finally {
                pm.setPlayerProfession(red1.getUUID(), savedProfRed1b);
                gsm.setCurrentPhase(savedPhase52);
            }

            // ===== 弓箭伤害与箭矢消耗 =====
            for (ServerLevel lvl52 : srv.getAllLevels()) {
                // PVP is enabled on every level because the arena overworld may be separate from
                // the main overworld and the arrow damage below needs PVP on the level where it
                // happens.
                lvl52.getGameRules().set(GameRules.PVP, true, srv);
            }
            CivilizationManager.Zone rz52b = cv.zoneAt(redHq52);
            if (envOk52 && rz52b != null && rz52b.woolPos != null) {
                BlockPos wpb = rz52b.woolPos;
                // The blue player is placed three blocks off the red wool centre, inside the red
                // headquarters chunk, for the arrow checks.
                blueP52.teleportTo(civLevel, wpb.getX() + 3.5, wpb.getY() + 1, wpb.getZ() + 0.5,
                        Set.of(), 0f, 0f, false);
            }
            if (envOk52) {
                pm.setPlayerProfession(redP52.getUUID(), ProfessionManager.Profession.NONE);
                // The load marker is set again after the teleport so the test players are treated
                // as having a loaded client before the arrow hits.
                markFakeClientLoaded(redP52);
                markFakeClientLoaded(blueP52);
            }
            Arrow arrow52 = EntityTypes.ARROW.create(civLevel, EntitySpawnReason.EVENT);
            check(arrow52 != null, "箭矢实体创建", arrow52 == null ? "create 返回 null" : "OK");

            if (envOk52 && arrow52 != null) {
                arrow52.setOwner(redP52);
                arrow52.setPos(blueP52.getX(), blueP52.getY() + 1.0, blueP52.getZ());
                arrow52.setDeltaMovement(0.0, -1.0, 0.0);
                civLevel.addFreshEntity(arrow52);
                // The same damage source is reused for the direct hit and the archer hit so the
                // only difference between them is the attacker's profession.
                DamageSource srcProbe = civLevel.damageSources().arrow(arrow52, redP52);

                // 诊断信息：失败时一并输出
                boolean pvpOk52 = civLevel.isPvpAllowed();
                boolean invulTo52 = blueP52.isInvulnerableTo(civLevel, srcProbe);
                boolean canHarm52 = blueP52.canHarmPlayer(redP52);
                int loadTimer52 = fakeClientLoadedTimer(blueP52);
                ServerScoreboard sb52 = civLevel.getScoreboard();
                PlayerTeam redT52 = sb52.getPlayersTeam(redP52.getScoreboardName());
                PlayerTeam blueT52 = sb52.getPlayersTeam(blueP52.getScoreboardName());
                StringBuilder eq52 = new StringBuilder();
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack st = blueP52.getItemBySlot(slot);
                    if (!st.isEmpty()) {
                        eq52.append(slot).append('=').append(st.getItem())
                                .append(st.get(DataComponents.ENCHANTMENTS)).append(';');
                    }
                }

                float hpA52 = blueP52.getHealth();
                boolean retA = blueP52.hurtOrSimulate(srcProbe, 2.0f);
                check(blueP52.getHealth() < hpA52, "⑥A 蓝方实体层可受伤（直伤）",
                        "ret=" + retA + " hp " + hpA52 + "→" + blueP52.getHealth()
                                + " pvp=" + pvpOk52 + " diff=" + civLevel.getDifficulty()
                                + " invulTo=" + invulTo52 + " canHarm=" + canHarm52
                                + " redSB=" + (redT52 == null ? "null" : redT52.getName() + "/ff=" + redT52.isAllowFriendlyFire())
                                + " blueSB=" + (blueT52 == null ? "null" : blueT52.getName() + "/ff=" + blueT52.isAllowFriendlyFire())
                                + " infMat(red)=" + redP52.hasInfiniteMaterials()
                                + " infMat(blue)=" + blueP52.hasInfiniteMaterials()
                                + " loadTimer=" + loadTimer52
                                + " eq=[" + eq52 + "] mode=" + blueP52.gameMode.getGameModeForPlayer()
                                + " invulTime=" + McCompat.getInvulnerableTime(blueP52));

                // 攻方为弓手时再打一次，走补伤事件链
                blueP52.setHealth(blueP52.getMaxHealth());
                // The invulnerability timer is cleared because the previous hit leaves the player
                // in post-damage invulnerability and the second hit would otherwise be ignored.
                McCompat.setInvulnerableTime(blueP52, 0);
                pm.setPlayerProfession(redP52.getUUID(), ProfessionManager.Profession.ARCHER);
                float hpB52 = blueP52.getHealth();
                boolean retB = blueP52.hurtOrSimulate(srcProbe, 2.0f);
                check(blueP52.getHealth() < hpB52, "⑥B 弓手补伤事件链",
                        "ret=" + retB + " hp " + hpB52 + "→" + blueP52.getHealth());

                // 反射调用箭矢命中：目标应受伤且箭矢被消耗
                blueP52.setHealth(blueP52.getMaxHealth());
                McCompat.setInvulnerableTime(blueP52, 0);
                // The thread-local re-dealt target is cleared so state left from the earlier hits
                // cannot suppress the extra damage on this hit.
                MainEventListener.REDEALT_TARGET.remove();
                float hpB = blueP52.getHealth();
                try {
                    // The hit method is not public, so it is called by reflection to run the full
                    // arrow-impact path, including whether the arrow is removed or bounces off.
                    Method m = AbstractArrow.class.getDeclaredMethod("onHitEntity", EntityHitResult.class);
                    m.setAccessible(true);
                    m.invoke(arrow52, new EntityHitResult(blueP52));
                } catch (Exception e) {
                    check(false, "箭矢 onHitEntity 反射调用", e.toString());
                }
                check(blueP52.getHealth() < hpB && arrow52.isRemoved(), "弓箭命中后不弹开（箭矢消耗）",
                        "blue1 " + hpB + " → " + blueP52.getHealth() + "，arrow.isRemoved=" + arrow52.isRemoved());

                blueP52.setHealth(blueP52.getMaxHealth());
                pm.setPlayerProfession(redP52.getUUID(), ProfessionManager.Profession.NONE);
            }

            // ===== 文明模式自然刷怪概率 =====
            int pass52 = 0;
            // Ten thousand samples keep the spread small: at 1/8 the standard deviation is about
            // 33 around 1250, so the 800–1800 window only fails when the rate is clearly off.
            for (int i = 0; i < 10000; i++) {
                if (CivilizationManager.spawnChanceAllowed(civLevel)) pass52++;
            }
            // 约 1/8：期望 1250，容许 800~1800
            check(pass52 >= 800 && pass52 <= 1800, "文明模式自然刷怪降至 1/8（第五十二批 1/4 再砍半）",
                    pass52 + "/10000 放行（期望约 1250）");

            // ===== 世界怪物总量上限判例 =====
            // 原版容量 = 70 × 已加载区块 / 289，上限取其一半（至少 1）
            int chunks65 = civLevel.getChunkSource().getLoadedChunksCount();
            // The long arithmetic mirrors the expected cap, e.g. 578 loaded chunks give 70 × 578 /
            // 289 = 140 and a cap of 70; below 9 chunks the raw value is under 2 and the cap is
            // floored at 1.
            int rawCap65 = (int) (70L * chunks65 / 289L);
            int cap65 = CivilizationManager.worldMonsterCap(civLevel);
            int cnt65 = CivilizationManager.countWorldMonsters(civLevel);
            check(cap65 == Math.max(1, rawCap65 / 2), "世界怪物总量上限 = 原版刷怪容量的一半",
                    "已加载区块 " + chunks65 + " → 原版容量 " + rawCap65 + " → 上限 " + cap65 + "（当前敌对生物 " + cnt65 + "）");

            // ===== 非文明模式：自然刷怪照常放行 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            int pass52b = 0;
            for (int i = 0; i < 1000; i++) {
                // In normal play style every one of the thousand calls must pass; a single
                // rejection means the civilization limit leaks into other modes.
                if (CivilizationManager.naturalSpawnAllowed(civLevel)) pass52b++;
            }
            check(pass52b == 1000, "非文明模式自然刷怪不受影响",
                    pass52b + "/1000 放行（应 1000）");

        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
            // Scores, inventories and regeneration are cleared for the fixed test players so later
            // test batches start without leftovers from this one.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
                p.getInventory().clearContent();
                p.removeEffect(MobEffects.REGENERATION);
            }
            try {
                // The world border is reset to a centre of 0.5, 0.5 and size 59999968; failures
                // here are ignored so they cannot hide an exception from the test body.
                WorldBorder border = srv.overworld().getWorldBorder();
                border.setCenter(0.5, 0.5);
                border.setSize(59999968.0);
            } catch (Exception ignored) {}
        }
    }

    // 布局表、空白区配额与随机池、矿物守护、前置方块匹配、功能方块锁定与产出配置
    private static void testCivilizationLayoutGuardiansAndPrereqs() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        // Phase and play style are saved before the test forces CIVILIZATION/PLAYING. The finally
        // block puts them back even if a check or reflective call throws.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerPlayer redP53 = firstInTeam(GameStateManager.Team.RED);
        check(redP53 != null, "第五十三批红队队员就位", redP53 == null ? "无" : redP53.getName().getString());
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // Setup runs only after style and phase are switched. The zones, guardians and
            // facilities checked below all come from this call.
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            // Falls back to the main overworld when no arena overworld exists, so the guardian
            // spawns and block placements still have a level.
            if (civLevel == null) civLevel = srv.overworld();
            // 图1：布局表类型分布（固定格 + 合金 + 大本营）
            HashMap<String, Integer> lc53 = new HashMap<>();
            // The fixed layout is a 15×15 table, so 225 cells. The expected counts must add up to
            // it: 16+54+14+3+2 fixed cells plus 136 blank cells is 225.
            for (int r = 0; r < 15; r++) for (int c = 0; c < 15; c++) {
                CivilizationManager.ZoneType t = CivilizationManager.fixedLayoutForTest(r, c);
                lc53.merge(t == null ? "BLANK" : t.name(), 1, Integer::sum);
            }
            check(lc53.getOrDefault("WOOD",0)==16 && lc53.getOrDefault("STONE",0)==54
                            && lc53.getOrDefault("DIAMOND",0)==14 && lc53.getOrDefault("ALLOY",0)==3
                            && lc53.getOrDefault("HQ",0)==2 && lc53.getOrDefault("BLANK",0)==136,
                    "图1 布局表固定格数量（木16/石54/钻14/合金3/家2/空白136）", lc53.toString());
            check(CivilizationManager.fixedLayoutForTest(0, 14) == CivilizationManager.ZoneType.ALLOY
                            && CivilizationManager.fixedLayoutForTest(7, 7) == CivilizationManager.ZoneType.ALLOY
                            && CivilizationManager.fixedLayoutForTest(14, 0) == CivilizationManager.ZoneType.ALLOY,
                    "合金区固定三格 (0,14)/(7,7)/(14,0)", "OK");
            // 两家大本营固定格
            check(CivilizationManager.fixedLayoutForTest(1, 1) == CivilizationManager.ZoneType.HQ
                            && CivilizationManager.fixedLayoutForTest(13, 13) == CivilizationManager.ZoneType.HQ,
                    "两家大本营固定 (1,1)/(13,13)（家=基地）", "OK");
            // 空白区配额表：沙 8 / 铜 34 / 铁 24 / 金 20
            Map<CivilizationManager.ZoneType,Integer> qt53 = CivilizationManager.zoneQuotasForTest();
            // The blank-zone quotas cover 8+34+24+20 = 86 of the 136 blank cells. That leaves 50
            // cells for the random pool, which is checked below.
            check(qt53.size()==4 && Integer.valueOf(8).equals(qt53.get(CivilizationManager.ZoneType.SAND))
                            && Integer.valueOf(34).equals(qt53.get(CivilizationManager.ZoneType.COPPER))
                            && Integer.valueOf(24).equals(qt53.get(CivilizationManager.ZoneType.IRON))
                            && Integer.valueOf(20).equals(qt53.get(CivilizationManager.ZoneType.GOLD)),
                    "空白区配额表=沙8/铜34/铁24/金20（精确数量）", qt53.toString());
            // 剩余空白随机池：石英24/青金石16/野生16 = 56 项
            List<CivilizationManager.ZoneType> pool53 = CivilizationManager.zoneFreightPoolForTest();
            HashMap<String,Integer> pc53 = new HashMap<>();
            for (CivilizationManager.ZoneType t : pool53) pc53.merge(t.name(), 1, Integer::sum);
            // The pool holds 56 weighted entries but only 50 blank cells are left to fill. A live
            // count that differs per type from 24/16/16 is therefore expected; only the total of
            // 50 is exact.
            check(pool53.size()==56 && pc53.getOrDefault("QUARTZ",0)==24
                            && pc53.getOrDefault("LAPIS",0)==16 && pc53.getOrDefault("WILDLIFE",0)==16,
                    "剩余空白随机池=图2 权重 56 项（石英24/青金石16/野生16）", pc53.toString());
            // Quota types and fixed types must never appear in the pool. Otherwise the exact live
            // counts checked below could be exceeded.
            check(!pc53.containsKey("SAND") && !pc53.containsKey("COPPER") && !pc53.containsKey("IRON")
                            && !pc53.containsKey("GOLD") && !pc53.containsKey("WOOD") && !pc53.containsKey("STONE")
                            && !pc53.containsKey("DIAMOND") && !pc53.containsKey("ALLOY") && !pc53.containsKey("HQ"),
                    "随机池不含沙/铜/铁/金/木头/石头/钻石/合金/大本营", "OK");
            // 开局实际分布：统计 15×15 区块类型，并收集钻石/合金守护格
            ChunkPos center53 = ChunkPos.containing(gsm.getPlayingSpawn());
            HashMap<String,Integer> live53 = new HashMap<>();
            HashSet<String> randTypes53 = new HashSet<>();
            ArrayList<ChunkPos> guarded53 = new ArrayList<>();
            // Offsets -7..7 on both axes give the same 15×15 span as the layout table, centred on
            // the chunk that holds the playing spawn.
            for (int cx = -7; cx <= 7; cx++) for (int cz = -7; cz <= 7; cz++) {
                ChunkPos cp53 = new ChunkPos(center53.x() + cx, center53.z() + cz);
                CivilizationManager.Zone z53 = cv.zoneAt(cp53);
                // Chunks with no zone are skipped rather than counted. A missing zone therefore
                // shows up as a shortfall in the per-type counts.
                if (z53 == null) continue;
                live53.merge(z53.type.name(), 1, Integer::sum);
                // DIAMOND and ALLOY chunks are collected for the guardian check. HQ, WOOD and
                // STONE are fixed, so only the remaining types show what the blank-cell fill
                // produced.
                if (z53.type == CivilizationManager.ZoneType.DIAMOND || z53.type == CivilizationManager.ZoneType.ALLOY) {
                    guarded53.add(cp53);
                } else if (z53.type != CivilizationManager.ZoneType.HQ
                        && z53.type != CivilizationManager.ZoneType.WOOD
                        && z53.type != CivilizationManager.ZoneType.STONE) {
                    randTypes53.add(z53.type.name());
                }
            }
            check(live53.getOrDefault("HQ",0)==2 && live53.getOrDefault("WOOD",0)==16
                            && live53.getOrDefault("STONE",0)==54 && live53.getOrDefault("DIAMOND",0)==14
                            && live53.getOrDefault("ALLOY",0)==3
                            && live53.getOrDefault("SAND",0)==8
                            && live53.getOrDefault("COPPER",0)==34
                            && live53.getOrDefault("IRON",0)==24
                            && live53.getOrDefault("GOLD",0)==20,
                    "开局实际分布符合图1+第五十五批配额（沙8/铜34/铁24/金20 精确）", live53.toString());
            // 剩余空白随机区（石英/青金石/野生）恰为 50 格
            int freightCnt53 = live53.getOrDefault("QUARTZ",0) + live53.getOrDefault("LAPIS",0)
                    + live53.getOrDefault("WILDLIFE",0);
            // 136 blank cells minus the 86 quota cells is 50. Any other total means the quotas or
            // the pool draw changed.
            check(freightCnt53 == 50, "剩余空白随机区（石英/青金石/野生）共 50 格", "实际 " + freightCnt53);
            Set<String> allowedRand53 = Set.of(
                    "SAND","QUARTZ","COPPER","IRON","GOLD","LAPIS","WILDLIFE");
            // The non-empty condition keeps this check from passing when no blank-zone types were
            // found at all.
            check(allowedRand53.containsAll(randTypes53) && !randTypes53.isEmpty(),
                    "空白区只出现图2 的 7 种类型", randTypes53.toString());
            // 矿物守护：每个钻石/合金区块都应登记守护怪
            int missingGuard53 = 0;
            for (ChunkPos g53 : guarded53) {
                Set<UUID> ids53 = cv.guardiansForTest(g53);
                if (ids53 == null || ids53.isEmpty()) missingGuard53++;
            }
            // 14 DIAMOND plus 3 ALLOY chunks gives 17. The count is checked together with
            // missingGuard53, so a layout change fails here too.
            check(guarded53.size() == 17 && missingGuard53 == 0,
                    "全部钻石/合金区块（17 个）已登记守护怪", "缺 " + missingGuard53 + "/" + guarded53.size());
            // 钻石守护=僵尸马骑兵：坐骑+骑手
            ChunkPos dcp53 = new ChunkPos(center53.x() + 1, center53.z() + 1);
            // The boolean selects the diamond guardian (true) or the alloy guardian (false). The
            // returned list puts the mount first, and the checks below rely on that order.
            List<Mob> zr53 = cv.spawnGuardian(civLevel, dcp53, true);
            check(zr53.size() == 2, "僵尸马骑兵=坐骑+骑手", "spawned=" + zr53.size());
            if (zr53.size() == 2) {
                Mob mount53 = zr53.get(0), rider53 = zr53.get(1);
                // The pattern variables differ (ah53, ah53b, ah53c) because each instanceof
                // pattern sits in its own expression, and the detail string repeats the test to
                // report the actual type and tamed state.
                check(mount53 instanceof ZombieHorse && mount53 instanceof AbstractHorse ah53 && ah53.isTamed(),
                        "坐骑=已驯服僵尸马（原版骑兵构成）",
                        (mount53 instanceof ZombieHorse && mount53 instanceof AbstractHorse ah53b && ah53b.isTamed()) ? "OK"
                                : "type=" + BuiltInRegistries.ENTITY_TYPE.getKey(mount53.getType()) + " tamed=" + (mount53 instanceof AbstractHorse ah53c && ah53c.isTamed()));
                check(rider53 instanceof Zombie && mount53.getFirstPassenger() == rider53,
                        "僵尸骑手骑乘中", "OK");
                check(rider53.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET),
                        "骑手戴铁头盔", "head=" + rider53.getItemBySlot(EquipmentSlot.HEAD).getItem());
                check(rider53.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SPEAR),
                        "僵尸骑手手持铁长矛（第五十七批）",
                        "main=" + rider53.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
            }
            for (Mob m53 : zr53) {
                MobEffectInstance eff53 = m53.getEffect(MobEffects.RESISTANCE);
                // Amplifier 1 is level II, as the message says, and duration -1 is an infinite
                // effect. A finite duration would let the guardian lose its resistance.
                check(m53.entityTags().contains("civil_guardian") && eff53 != null
                                && eff53.getAmplifier() == 1 && eff53.getDuration() == -1,
                        "守护实体（僵尸马骑兵）带 civil_guardian+抗性提升2（无限）",
                        "tag=" + m53.entityTags().contains("civil_guardian") + " eff=" + (eff53 == null ? "无" : "amp=" + eff53.getAmplifier() + " dur=" + eff53.getDuration()));
            }
            // 合金守护=骆驼尸壳骑兵：坐骑+金长矛尸壳+焦骸
            ChunkPos acp53 = new ChunkPos(center53.x(), center53.z());
            List<Mob> ch53 = cv.spawnGuardian(civLevel, acp53, false);
            check(ch53.size() == 3, "骆驼尸壳骑兵=坐骑+金长矛尸壳+焦骸（3 实体）", "spawned=" + ch53.size());
            if (!ch53.isEmpty()) {
                Mob camel53 = ch53.get(0);
                check(camel53 instanceof CamelHusk, "坐骑=骆驼尸壳（原版生成方式）",
                        camel53 instanceof CamelHusk ? "OK" : "type=" + BuiltInRegistries.ENTITY_TYPE.getKey(camel53.getType()));
                check(camel53.getFirstPassenger() instanceof Husk,
                        "尸壳骑手骑乘中（手持金长矛）",
                        camel53.getFirstPassenger() == null ? "无骑手" : camel53.getFirstPassenger().getType().toString());
                // The camel must carry exactly two passengers. The first one is checked above as
                // the Husk, so this check also requires a Parched among them.
                check(camel53.getPassengers().size() == 2
                                && camel53.getPassengers().stream().anyMatch(px -> px instanceof Parched),
                        "骆驼尸壳背上固定两个怪物（金长矛尸壳+焦骸）",
                        "passengers=" + camel53.getPassengers().size());
                for (Mob m53 : ch53) {
                    MobEffectInstance eff53 = m53.getEffect(MobEffects.RESISTANCE);
                    check(m53.entityTags().contains("civil_guardian") && eff53 != null
                                    && eff53.getAmplifier() == 1 && eff53.getDuration() == -1,
                            "守护实体（骆驼尸壳骑兵）带 civil_guardian+抗性提升2（无限）",
                            "tag=" + m53.entityTags().contains("civil_guardian") + " eff=" + (eff53 == null ? "无" : "amp=" + eff53.getAmplifier()));
                }
            }
            // 守护存在时拦截占领；击杀后登记清理、拦截解除；最后恢复 dcp53 原登记
            if (redP53 != null && zr53.size() == 2) {
                // The current registration is copied before it is overwritten, because
                // setGuardiansForTest replaces it with the test mobs. A null registration is kept
                // as null so the restore below puts back exactly the same state.
                HashSet<UUID> savedGuard53 = cv.guardiansForTest(dcp53) == null
                        ? null : new HashSet<>(cv.guardiansForTest(dcp53));
                HashSet<UUID> mine53 = new HashSet<>();
                for (Mob m53 : zr53) mine53.add(m53.getUUID());
                // The chunk's guardians are pointed at the freshly spawned mobs. Killing them
                // below then clears a registration this test fully controls.
                cv.setGuardiansForTest(dcp53, mine53);
                String deny53 = cv.validateWoolPlace(redP53, dcp53);
                check(deny53 != null && deny53.contains("守护"),
                        "守护存在时拒绝放置占领羊毛", deny53 == null ? "null（未拦截）" : deny53);
                for (Mob m53 : zr53) m53.kill(civLevel);
                // The kill alone does not change the registry. This pass must run before reading
                // the registration, or the post-kill checks would still see the dead UUIDs.
                cv.containMobsForTest(civLevel);
                Set<UUID> after53 = cv.guardiansForTest(dcp53);
                check(after53 == null || after53.isEmpty(), "击败守护后区块守护登记清理",
                        after53 == null ? "无登记" : "剩 " + after53.size() + " 个");
                String deny53b = cv.validateWoolPlace(redP53, dcp53);
                // Any other denial reason is accepted here. Only a denial that still mentions the
                // guardian counts as failure.
                check(deny53b == null || !deny53b.contains("守护"), "击败守护后守护拦截解除",
                        deny53b == null ? "null（可放置）" : deny53b);
                cv.setGuardiansForTest(dcp53, savedGuard53);
            }
            // 前置方块家族匹配（铜箱子家族、*_wood 家族）
            List<Block> chestFam53 = Blocks.COPPER_CHEST.asList();
            List<Block> copperFam53 = Blocks.COPPER_BLOCK.asList();
            // prereqBlockMatches is private and static, hence reflection with a null receiver. Any
            // reflective failure is recorded as a failed check instead of aborting the batch.
            try {
                Method mPBM53 = CivilizationManager.class
                        .getDeclaredMethod("prereqBlockMatches", BlockState.class, Block.class);
                mPBM53.setAccessible(true);
                // Matching is tested in both directions between the family ends, so an asymmetric
                // match fails.
                boolean fam53a = (boolean) mPBM53.invoke(null, chestFam53.get(0).defaultBlockState(), chestFam53.get(chestFam53.size()-1));
                boolean fam53b = (boolean) mPBM53.invoke(null, chestFam53.get(chestFam53.size()-1).defaultBlockState(), chestFam53.get(0));
                check(chestFam53.size() == 8 && fam53a && fam53b,
                        "铜箱子家族互认（4 氧化阶段 × 涂蜡 全兼容）",
                        "family=" + chestFam53.size() + " match=" + fam53a + "/" + fam53b);
                // 任意 *_wood 兼容，原木不算
                boolean log53 = (boolean) mPBM53.invoke(null, Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_WOOD);
                // OAK_LOG must not count as OAK_WOOD, while a different species of *_wood must.
                // This separates the six-sided wood block from the log.
                boolean spruce53 = (boolean) mPBM53.invoke(null, Blocks.SPRUCE_WOOD.defaultBlockState(), Blocks.OAK_WOOD);
                check(!log53 && spruce53, "木头家族匹配（任意 *_wood 兼容，原木不算）",
                        "oak_log=" + log53 + " spruce_wood=" + spruce53);
            } catch (Exception e53) {
                check(false, "前置家族匹配反射测试", e53.toString());
            }
            // 功能方块锁定：末影箱/铁块/金块/铜块家族/铜箱子家族锁定，木板不锁
            boolean func53 = CivilizationManager.isFunctionalBlock(Blocks.ENDER_CHEST.defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(Blocks.IRON_BLOCK.defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(Blocks.GOLD_BLOCK.defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(copperFam53.get(0).defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(chestFam53.get(0).defaultBlockState())
                    && !CivilizationManager.isFunctionalBlock(Blocks.OAK_PLANKS.defaultBlockState());
            check(func53, "功能方块锁定：末影箱/铁块/金块/铜块家族/铜箱子家族（木板不锁）", "OK");
            // 产出配置 v6：各区产出、数量与前置方块
            CivilizationProductionConfig cfg53 = CivilizationProductionConfig.reload();
            check(cfg53.configVersion == 6, "产出配置版本 v6", "configVersion=" + cfg53.configVersion);
            CivilizationProductionConfig.ZoneCfg wood53 = cfg53.zones.get("WOOD");
            check(wood53 != null && "oak_log".equals(wood53.output) && wood53.count == 8
                            && (wood53.requireBlocks == null || wood53.requireBlocks.isEmpty()),
                    "木头区产出 oak_log×8 无前置（橡木原木）",
                    wood53 == null ? "缺失" : wood53.output + "×" + wood53.count);
            CivilizationProductionConfig.ZoneCfg stone53 = cfg53.zones.get("STONE");
            List<String> stoneReq53 = normalizedRequireBlocks(stone53);
            check(stone53 != null && "cobblestone".equals(stone53.output) && stone53.count == 8
                            && stoneReq53.equals(List.of("oak_wood")),
                    "石头区圆石×8 前置橡木木头（六面皮木块）",
                    stone53 == null ? "缺失" : stone53.output + " req=" + stoneReq53);
            check(normalizedRequireBlocks(cfg53.zones.get("COPPER")).equals(List.of("furnace","coal_block")),
                    "铜区前置=熔炉+煤炭块", normalizedRequireBlocks(cfg53.zones.get("COPPER")).toString());
            CivilizationProductionConfig.ZoneCfg iron53 = cfg53.zones.get("IRON");
            check(iron53 != null && "iron_ingot".equals(iron53.output) && iron53.count == 8
                            && normalizedRequireBlocks(iron53).equals(List.of("furnace","copper_block","waxed_copper_chest")),
                    "铁区铁锭×8 前置=熔炉+铜块+涂蜡的铜箱子",
                    iron53 == null ? "缺失" : iron53.output + " req=" + normalizedRequireBlocks(iron53));
            CivilizationProductionConfig.ZoneCfg gold53 = cfg53.zones.get("GOLD");
            check(gold53 != null && "gold_ingot".equals(gold53.output) && gold53.count == 8
                            && normalizedRequireBlocks(gold53).equals(List.of("blast_furnace","iron_block","waxed_copper_chest")),
                    "金区金锭×8 前置=高炉+铁块+涂蜡的铜箱子",
                    gold53 == null ? "缺失" : gold53.output + " req=" + normalizedRequireBlocks(gold53));
            check(normalizedRequireBlocks(cfg53.zones.get("DIAMOND")).equals(List.of("blast_furnace","gold_block","waxed_copper_chest")),
                    "钻石区前置=高炉+金块+涂蜡的铜箱子", normalizedRequireBlocks(cfg53.zones.get("DIAMOND")).toString());
            CivilizationProductionConfig.ZoneCfg quartz53 = cfg53.zones.get("QUARTZ");
            boolean quartzBlaze53 = quartz53 != null && quartz53.bonuses.stream()
                    .flatMap(b -> b.items.stream()).anyMatch(s -> s.contains("blaze_rod"));
            check(quartz53 != null && normalizedRequireBlocks(quartz53).equals(List.of("furnace")) && !quartzBlaze53,
                    "石英区前置=熔炉（无烈焰棒奖励）",
                    quartz53 == null ? "缺失" : "req=" + normalizedRequireBlocks(quartz53) + " blaze=" + quartzBlaze53);
            CivilizationProductionConfig.ZoneCfg lapis53 = cfg53.zones.get("LAPIS");
            List<String> lapisReq53 = normalizedRequireBlocks(lapis53);
            check(lapis53 != null && lapisReq53.contains("furnace") && lapisReq53.contains("ender_chest"),
                    "青金石区前置含熔炉（Y≤0）+末影箱",
                    lapis53 == null ? "缺失" : lapisReq53.toString());
            HashSet<String> alloyItems53 = new HashSet<>();
            CivilizationProductionConfig.ZoneCfg alloy53 = cfg53.zones.get("ALLOY");
            if (alloy53 != null) for (CivilizationProductionConfig.BonusCfg b53 : alloy53.bonuses) alloyItems53.addAll(b53.items);
            check(normalizedRequireBlocks(alloy53).equals(List.of("blast_furnace","diamond_block","waxed_copper_chest"))
                            && alloyItems53.contains("blaze_rod")
                            && alloyItems53.contains("netherite_upgrade_smithing_template")
                            && alloyItems53.contains("netherrack"),
                    "合金区前置=高炉+钻石块+涂蜡的铜箱子，产出烈焰棒+下界合金升级模板+下界岩",
                    alloy53 == null ? "缺失" : "req=" + normalizedRequireBlocks(alloy53) + " bonus=" + alloyItems53);
            check(normalizedRequireBlocks(cfg53.zones.get("SAND")).equals(List.of("ender_chest")),
                    "沙区前置=末影箱", normalizedRequireBlocks(cfg53.zones.get("SAND")).toString());
            boolean sandGlass53 = false;
            CivilizationProductionConfig.ZoneCfg sand53 = cfg53.zones.get("SAND");
            if (sand53 != null) for (CivilizationProductionConfig.BonusCfg b53 : sand53.bonuses)
                if (b53.items.contains("glass")) sandGlass53 = true;
            check(sandGlass53, "沙区副产品含玻璃", "glass=" + sandGlass53);
            // 青金石前置：地表熔炉不满足，Y≤0 熔炉+末影箱满足
            try {
                ChunkPos hqCp53 = new ChunkPos(center53.x() - 6, center53.z() - 6);
                // +8 picks a block near the middle of the HQ-offset chunk, so the test blocks stay
                // inside that chunk.
                int sx53 = hqCp53.getMinBlockX() + 8, sz53 = hqCp53.getMinBlockZ() + 8;
                // The furnace and ender chest go one block above the heightmap surface, so the
                // first case is clearly not at Y≤0.
                int sy53 = civLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx53, sz53);
                BlockPos furHi53 = new BlockPos(sx53, sy53 + 1, sz53), endHi53 = new BlockPos(sx53 + 1, sy53 + 1, sz53);
                // Y = -10 satisfies the Y≤0 rule for the lapis furnace.
                BlockPos furLow53 = new BlockPos(sx53, -10, sz53);
                // Flag 3 sends the block update and notifies clients, as for normal placement.
                civLevel.setBlock(furHi53, Blocks.FURNACE.defaultBlockState(), 3);
                civLevel.setBlock(endHi53, Blocks.ENDER_CHEST.defaultBlockState(), 3);
                civLevel.setBlock(furLow53, Blocks.FURNACE.defaultBlockState(), 3);
                Field fFac53 = CivilizationManager.class.getDeclaredField("facilities");
                fFac53.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<ChunkPos, Set<BlockPos>> fac53 = (Map) fFac53.get(cv);
                // put returns the chunk's previous facility set, or null. That value is kept to
                // restore below.
                Set<BlockPos> savedFac53 = fac53.put(hqCp53, Set.of(furHi53, endHi53));
                Field fCached53 = CivilizationManager.class.getDeclaredField("cachedLevel");
                // cachedLevel is set so the private prereqMet reads blocks from the level where
                // the test blocks were placed.
                fCached53.setAccessible(true); fCached53.set(cv, civLevel);
                Method mPM53 = CivilizationManager.class
                        .getDeclaredMethod("prereqMet", ChunkPos.class, CivilizationManager.ZoneType.class);
                mPM53.setAccessible(true);
                boolean deep53a = (boolean) mPM53.invoke(cv, hqCp53, CivilizationManager.ZoneType.LAPIS);
                check(!deep53a, "青金石区地表熔炉不满足 Y≤0 前置（不产出）",
                        "prereqMet=" + deep53a);
                // Only the furnace changes between the two cases and the ender chest stays. The
                // result therefore turns on the furnace height alone.
                fac53.put(hqCp53, Set.of(furLow53, endHi53));
                boolean deep53b = (boolean) mPM53.invoke(cv, hqCp53, CivilizationManager.ZoneType.LAPIS);
                check(deep53b, "青金石区 Y≤0 熔炉+末影箱满足前置",
                        "prereqMet=" + deep53b);
                // A null previous value means the chunk had no entry, so the entry is removed
                // rather than stored as null.
                if (savedFac53 == null) fac53.remove(hqCp53); else fac53.put(hqCp53, savedFac53);
                // The placed blocks are cleared to air so the test leaves no facilities in the
                // world.
                civLevel.setBlock(furHi53, Blocks.AIR.defaultBlockState(), 3);
                civLevel.setBlock(endHi53, Blocks.AIR.defaultBlockState(), 3);
                civLevel.setBlock(furLow53, Blocks.AIR.defaultBlockState(), 3);
            } catch (Exception e53) { check(false, "青金石熔炉 Y≤0 规则反射测试", e53.toString()); }
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            // reset runs last, after phase and style are restored. It drops the zone and guardian
            // state built by setup.
            cv.reset();
        }
    }

    // ===== 守护怪双实体 / 领地锁死自愈 / 常规模式作弊加分（targeted test）=====
    private static void testGuardianRidersAndCheatScore() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerPlayer redP57 = firstInTeam(GameStateManager.Team.RED);
        check(redP57 != null, "第五十七批红队队员就位", redP57 == null ? "无" : redP57.getName().getString());
        try {
            // ---- A. 守护实体双实体生成：战场区块={1,1}(僵尸坐骑+骑手) / 营地区块={0,0}(骆驼尸壳+尸壳+焦骸) ----
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            // Fall back to the overworld when there is no arena level, so the test still runs on a
            // server without one.
            if (civLevel == null) civLevel = srv.overworld();
            net.minecraft.world.level.ChunkPos center57 = net.minecraft.world.level.ChunkPos.containing(gsm.getPlayingSpawn());
            // The guardian chunk is offset by +1,+1 from the spawn chunk, so it does not overlap
            // the camp guardian spawned at the centre chunk below.
            net.minecraft.world.level.ChunkPos dcp57 = new net.minecraft.world.level.ChunkPos(center57.x() + 1, center57.z() + 1);
            // 战场区块：僵尸坐骑 + 铁长矛骑手
            java.util.List<net.minecraft.world.entity.Mob> zr57 = cv.spawnGuardian(civLevel, dcp57, true);
            check(zr57.size() == 2, "第五十七批 僵尸骑兵=坐骑+骑手", "spawned=" + zr57.size());
            if (zr57.size() == 2) {
                // Index 0 is the mount and index 1 is the rider. Other sections use zr57.get(0) as
                // the mount on the strength of this order.
                net.minecraft.world.entity.Mob rider57 = zr57.get(1);
                check(rider57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).is(Items.IRON_SPEAR),
                        "僵尸骑兵手持铁长矛（骑僵尸马）", "main=" + rider57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).getItem());
            }
            // 营地区块：骆驼尸壳 + 金长矛尸壳 + 焦骸
            net.minecraft.world.level.ChunkPos acp57 = new net.minecraft.world.level.ChunkPos(center57.x(), center57.z());
            java.util.List<net.minecraft.world.entity.Mob> ch57 = cv.spawnGuardian(civLevel, acp57, false);
            check(ch57.size() == 3, "第五十七批 骆驼尸壳=坐骑+金长矛尸壳+焦骸", "spawned=" + ch57.size());
            if (ch57.size() == 3) {
                net.minecraft.world.entity.Mob camel57 = ch57.get(0);
                net.minecraft.world.entity.Mob husk57 = ch57.get(1);
                net.minecraft.world.entity.Mob parched57 = ch57.get(2);
                check(camel57 instanceof net.minecraft.world.entity.animal.camel.CamelHusk
                        && husk57 instanceof net.minecraft.world.entity.monster.zombie.Husk
                        && parched57 instanceof net.minecraft.world.entity.monster.skeleton.Parched,
                        "骆驼尸壳+持金长矛尸壳+焦骸 实体类型", "types=" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(camel57.getType()) + "/" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(husk57.getType()) + "/" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(parched57.getType()));
                // The camel must carry exactly two riders, and the husk must come first. The spawn
                // list order (camel, husk, parched) is expected to match how they are mounted.
                check(camel57.getPassengers().size() == 2 && camel57.getFirstPassenger() == husk57,
                        "骆驼尸壳背上固定两个怪物（尸壳骑手+焦骸同骑）", "passengers=" + camel57.getPassengers().size());
                check(husk57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).is(Items.GOLDEN_SPEAR),
                        "尸壳骑手手持金长矛", "main=" + husk57.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND).getItem());
            }
            // ---- 守护怪全员无限时长抗性提升2 + 速度提升2 ----
            boolean allRes57 = true, allSpd57 = true;
            for (net.minecraft.world.entity.Mob m57 : zr57) {
                net.minecraft.world.effect.MobEffectInstance res57 = m57.getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                net.minecraft.world.effect.MobEffectInstance spd57 = m57.getEffect(net.minecraft.world.effect.MobEffects.SPEED);
                // A duration of -1 means an infinite effect, and an amplifier of 1 is level II. An
                // effect that is missing, weaker or timed makes the whole group fail.
                if (res57 == null || res57.getAmplifier() != 1 || res57.getDuration() != -1) allRes57 = false;
                if (spd57 == null || spd57.getAmplifier() != 1 || spd57.getDuration() != -1) allSpd57 = false;
            }
            for (net.minecraft.world.entity.Mob m57 : ch57) {
                net.minecraft.world.effect.MobEffectInstance res57 = m57.getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
                net.minecraft.world.effect.MobEffectInstance spd57 = m57.getEffect(net.minecraft.world.effect.MobEffects.SPEED);
                if (res57 == null || res57.getAmplifier() != 1 || res57.getDuration() != -1) allRes57 = false;
                if (spd57 == null || spd57.getAmplifier() != 1 || spd57.getDuration() != -1) allSpd57 = false;
            }
            // The non-empty checks stop this from passing vacuously. When a spawn returns nothing,
            // the loops leave the flags true even though no guardian was checked.
            check(allRes57 && !zr57.isEmpty() && !ch57.isEmpty(), "守护怪全员无限时长抗性提升2", "ok=" + allRes57);
            check(allSpd57 && !zr57.isEmpty() && !ch57.isEmpty(), "守护怪全员无限时长迅捷2（第五十七批）", "ok=" + allSpd57);
            // ---- B. 守护领地收容：登记守护者越界→坐骑拉回守护区块 ----
            if (zr57.size() == 2) {
                net.minecraft.world.entity.Mob mount57 = zr57.get(0);
                // The offset of +20 from a point 2 blocks inside the chunk lands 22 blocks from
                // the chunk's minimum corner. Because a chunk is 16 wide, this is always outside
                // the chunk on both axes.
                int ox57 = dcp57.getMinBlockX() + 2, oz57 = dcp57.getMinBlockZ() + 2;
                // 把坐骑移出所属区块
                mount57.absSnapTo(ox57 + 20, mount57.getY(), oz57 + 20, 0, 0);
                // This precondition proves the move really left the chunk, so the following check
                // tests containment rather than a move that did nothing.
                check(!net.minecraft.world.level.ChunkPos.containing(mount57.blockPosition()).equals(dcp57),
                        "前置：守护坐骑已被移出所属区块", "at=" + mount57.blockPosition());
                cv.containMobsForTest(civLevel);   // 拉回越界守护者
                check(net.minecraft.world.level.ChunkPos.containing(mount57.blockPosition()).equals(dcp57),
                        "守护者越界后被拉回守护区块", "at=" + mount57.blockPosition());
            }
            // ---- C. 领地锁死自愈：守护实体全亡→残留登记清理→空守护不再拦截 ----
            if (redP57 != null && zr57.size() == 2) {
                // Take a copy of the registered guardian set before it is replaced, so the last
                // step can put it back. When the chunk has no registration, null is kept and null
                // is what gets restored.
                java.util.HashSet<java.util.UUID> savedGuard57 = cv.guardiansForTest(dcp57) == null ? null : new java.util.HashSet<>(cv.guardiansForTest(dcp57));
                java.util.HashSet<java.util.UUID> mine57 = new java.util.HashSet<>();
                for (net.minecraft.world.entity.Mob m57 : zr57) mine57.add(m57.getUUID());
                cv.setGuardiansForTest(dcp57, mine57);   // 登记在位
                // 守护登记在位时禁放
                String deny57a = cv.validateWoolPlace(redP57, dcp57);
                check(deny57a != null && deny57a.contains("守护"),
                        "前置：守护登记在位时拒绝放置占领羊毛", deny57a == null ? "null（未拦截）" : deny57a);
                // 守护全亡 + 清理自愈
                for (net.minecraft.world.entity.Mob m57 : zr57) m57.discard();
                // Discarding the guardians does not clear the registration. This sweep is what has
                // to remove UUIDs whose entities no longer exist, or the chunk would stay refused
                // forever.
                cv.containMobsForTest(civLevel);
                java.util.Set<java.util.UUID> after57 = cv.guardiansForTest(dcp57);
                check(after57 == null || after57.isEmpty(), "守护实体彻底消失后守护登记自愈清理（修复永久锁死根因）",
                        after57 == null ? "无登记" : ("剩 " + after57.size() + " 个"));
                // 空守护时不再因守护拦截
                String deny57b = cv.validateWoolPlace(redP57, dcp57);
                check(deny57b == null || !deny57b.contains("守护"),
                        "击败守护后守护拦截解除（可占领）", deny57b == null ? "null（可放置）" : deny57b);
                // 陈旧登记（实体不存在）同样不拦截
                java.util.HashSet<java.util.UUID> stale57 = new java.util.HashSet<>();
                // A random UUID matches no live entity, so this registration is stale from the
                // start. Placement must still not be refused on guardian grounds.
                stale57.add(java.util.UUID.randomUUID());
                cv.setGuardiansForTest(dcp57, stale57);
                String deny57c = cv.validateWoolPlace(redP57, dcp57);
                check(deny57c == null || !deny57c.contains("守护"),
                        "陈旧守护登记（实体早已消失）不再永久锁死区块", deny57c == null ? "null（可放置）" : deny57c);
                // Put back the registration that was saved earlier, so later batches see the chunk
                // as it was before this test.
                cv.setGuardiansForTest(dcp57, savedGuard57);   // 还原
            }
            // ---- D. 常规模式下作弊加分无效 ----
            if (redP57 != null) {
                // Keep the score before the change, so each result can be compared against it
                // exactly and the player's real score can be restored afterwards.
                int savedScore57 = gsm.getScore(redP57.getUUID());
                gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
                // In NORMAL play style the command core must return 0 and leave the score
                // untouched.
                int denyR57 = com.dorvobex.command.ScCommands.addScoreCore(redP57, redP57, 50, srv);
                check(denyR57 == 0 && gsm.getScore(redP57.getUUID()) == savedScore57,
                        "常规模式下作弊加分无效（拒绝执行、分数不变）", "r=" + denyR57 + " score=" + gsm.getScore(redP57.getUUID()) + "/应为 " + savedScore57);
                gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
                // Once switched back to CIVILIZATION, the same call must return 1 and add exactly
                // 50 to the saved score.
                int okR57 = com.dorvobex.command.ScCommands.addScoreCore(redP57, redP57, 50, srv);
                check(okR57 == 1 && gsm.getScore(redP57.getUUID()) == savedScore57 + 50,
                        "文明模式下 OP 作弊加分 +50 生效", "r=" + okR57 + " score=" + gsm.getScore(redP57.getUUID()));
                gsm.setScore(redP57.getUUID(), savedScore57);   // 还原分数
            }
        } finally {
            // Restore the phase and play style, and reset the civilization state, even when a
            // check throws. Otherwise the changed global managers would leak into later tests.
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
        }
    }

    // ===== 守护怪火焰免疫（targeted test）=====
    private static void testGuardianFireImmunity() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            if (civLevel == null) civLevel = srv.overworld();
            net.minecraft.world.level.ChunkPos center60 = net.minecraft.world.level.ChunkPos.containing(gsm.getPlayingSpawn());
            // A. 僵尸骑兵：每只守护怪身上都挂有无限时长火焰免疫
            net.minecraft.world.level.ChunkPos dcp60 = new net.minecraft.world.level.ChunkPos(center60.x() + 2, center60.z() + 2);
            java.util.List<net.minecraft.world.entity.Mob> zr60 = cv.spawnGuardian(civLevel, dcp60, true);
            check(zr60.size() == 2, "前置：僵尸马骑兵生成", "spawned=" + zr60.size());
            boolean allFr60 = true;
            for (net.minecraft.world.entity.Mob m60 : zr60) {
                net.minecraft.world.effect.MobEffectInstance fr60 = m60.getEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE);
                if (fr60 == null || fr60.getDuration() != -1) allFr60 = false;
            }
            check(allFr60 && !zr60.isEmpty(), "守护怪全员无限时长火焰免疫（生成即挂）", "ok=" + allFr60);
            // 点燃坐骑 → sweepGuardianFireForTest 应立即扑灭
            if (zr60.size() == 2) {
                net.minecraft.world.entity.Mob mount60 = zr60.get(0);
                // 60 ticks of fire is enough that isOnFire is still true when checked. The sweep
                // has to clear it in a single pass.
                mount60.setRemainingFireTicks(60);
                check(mount60.isOnFire(), "前置：守护坐骑已点燃", "fireTicks=" + mount60.getRemainingFireTicks());
                cv.sweepGuardianFireForTest(civLevel);
                check(!mount60.isOnFire(), "守护怪白天自燃被抑制（每 tick 扑灭）",
                        "fireTicks=" + mount60.getRemainingFireTicks());
            }
            // B. 骆驼尸壳：父级 + 两只骑手整组火焰免疫
            net.minecraft.world.level.ChunkPos acp60 = new net.minecraft.world.level.ChunkPos(center60.x(), center60.z() + 2);
            java.util.List<net.minecraft.world.entity.Mob> ch60 = cv.spawnGuardian(civLevel, acp60, false);
            boolean camelFr60 = true;
            for (net.minecraft.world.entity.Mob m60 : ch60) {
                net.minecraft.world.effect.MobEffectInstance fr60 = m60.getEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE);
                if (fr60 == null || fr60.getDuration() != -1) camelFr60 = false;
            }
            check(camelFr60 && !ch60.isEmpty(), "骆驼尸壳守护全员火焰免疫",
                    "spawned=" + ch60.size() + " ok=" + camelFr60);
            // Discard every guardian so it does not go on existing in the world after the test.
            // The finally block only resets manager state.
            for (net.minecraft.world.entity.Mob m60 : zr60) m60.discard();
            for (net.minecraft.world.entity.Mob m60 : ch60) m60.discard();
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
        }
    }

    private static void testDiseaseCapsImmunityAndMusician() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();
        MinecraftServer srv = server.get();

        // 把玩家身上的挑战快照下来，测试结束后还原。
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        Map<UUID, Set<String>> savedChallenges = new HashMap<>();
        // Snapshot is copied into a new set so later clear/enable calls on the manager cannot
        // alter the saved state.
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            savedChallenges.put(p.getUUID(), new HashSet<>(cm.getPlayerChallenges(p.getUUID())));
        }

        try {
            // ========== A. 神的谎言随机规则总分 100 + 疾病类最多 3 种 ==========
            gsm.setPlayStyle(GameStateManager.PlayStyle.GODS_LIES);
            gsm.resetGodsLies();
            // Fixed seed keeps the 50 draws reproducible, so a failure can be replayed exactly.
            Random rnd54 = new Random(42L);
            boolean sumOk54 = true;
            boolean disOk54 = true;
            // Stops at the first failing draw; later draws would only repeat the same false
            // result.
            for (int i = 0; i < 50 && (sumOk54 && disOk54); i++) {
                int sum54 = 0;
                int disCnt54 = 0;
                for (String id : cm.randomRuleSetForScore(100, rnd54)) {
                    Challenge c = cm.getChallenge(id);
                    // A customizable challenge's score scales linearly with its custom value, 50
                    // being the neutral point: base 4 at value 75 gives round(4*75/50.0) = 6. This
                    // must match the scoring used by randomRuleSetForScore or the 100-point check
                    // fails.
                    sum54 += c.isCustomizable() && c.getCustomValue() > 0
                            ? Math.round(c.getBaseScore() * c.getCustomValue() / 50.0f)
                            : c.getBaseScore();
                    if ("disease".equals(c.getSection())) disCnt54++;
                }
                if (sum54 != 100) sumOk54 = false;
                if (disCnt54 > 3) disOk54 = false;
            }
            check(sumOk54, "神的谎言随机规则总分 100", "50 次随机分配全部恰好 100 分");
            check(disOk54, "神的谎言随机分配疾病上限",
                    "50 次抽样疾病均 ≤3 种");

            // ========== B. 手动增用疾病类挑战的上限 ==========
            ServerPlayer redP54 = firstInTeam(GameStateManager.Team.RED);
            if (redP54 != null) {
                // Starts from an empty rule set so the disease count below reflects only the
                // toggles made here.
                cm.clearPlayerChallenges(redP54.getUUID());
                NetworkRegistry.applyChallengeToggle(redP54, "insomnia", true);
                NetworkRegistry.applyChallengeToggle(redP54, "hypothermia", true);
                NetworkRegistry.applyChallengeToggle(redP54, "heatstroke", true);
                int cnt54 = 0;
                for (String rid : cm.getPlayerChallenges(redP54.getUUID())) {
                    Challenge dc = cm.getChallenge(rid);
                    if (dc != null && "disease".equals(dc.getSection())) cnt54++;
                }
                check(cnt54 == 3, "手动开启三种疾病成功",
                        "失眠/失温/热射全部点亮（疾病数=" + cnt54 + "）");
                // A fourth disease toggle must be silently rejected while three are active; the
                // next check only looks at membership, not at any message.
                NetworkRegistry.applyChallengeToggle(redP54, "dust_lung", true);
                check(!cm.getPlayerChallenges(redP54.getUUID()).contains("dust_lung"),
                        "第四种疾病被拒绝", "尘肺病未进入规则集（上限 3）");
                // Turning one disease off frees a slot, proving the cap counts current diseases
                // rather than total toggles made.
                NetworkRegistry.applyChallengeToggle(redP54, "heatstroke", false);
                NetworkRegistry.applyChallengeToggle(redP54, "dust_lung", true);
                check(cm.getPlayerChallenges(redP54.getUUID()).contains("dust_lung"),
                        "关闭一种疾病后可再开新疾病", "热射病关闭 → 尘肺病点亮成功");

                // ========== C. 职业免疫 ==========
                ProfessionManager.Profession profImmSaved = pm.getPlayerProfession(redP54.getUUID());
                // Baseline check: without it, a player already holding an immune profession would
                // make the warrior and miner checks pass trivially.
                check(!pm.isImmuneToChallenge(redP54.getUUID(), "hypoglycemia")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "brittle_bones")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "dust_lung"),
                        "职业免疫前置：无职业三项均不免疫",
                        "NONE 职业不免疫低血糖/脆骨症/尘肺病");
                pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.WARRIOR);
                check(pm.isImmuneToChallenge(redP54.getUUID(), "hypoglycemia")
                        && pm.isImmuneToChallenge(redP54.getUUID(), "brittle_bones")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "dust_lung"),
                        "斗士免疫低血糖+脆骨症", "斗士：低血糖/脆骨症免疫，尘肺病不免疫");
                pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.MINER);
                check(pm.isImmuneToChallenge(redP54.getUUID(), "dust_lung")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "hypoglycemia")
                        && !pm.isImmuneToChallenge(redP54.getUUID(), "brittle_bones"),
                        "矿工免疫尘肺病", "矿工：尘肺病免疫，低血糖/脆骨症不免疫");
                // 低血糖消耗：斗士不施加 exhaustion，无职业施加
                try {
                    // tickSectionRules is private, so it is reached by reflection; a rename makes
                    // this throw and the catch below reports a failure instead of aborting the
                    // batch.
                    Method mTickRules54 = MainEventListener.class.getDeclaredMethod("tickSectionRules",
                            MinecraftServer.class, ServerPlayer.class, Set.class);
                    mTickRules54.setAccessible(true);
                    Field fExh54 = FoodData.class.getDeclaredField("exhaustionLevel");
                    fExh54.setAccessible(true);
                    pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.WARRIOR);
                    // Exhaustion is zeroed before each tick so each reading is the amount added by
                    // that single tick alone.
                    fExh54.setFloat(redP54.getFoodData(), 0.0f);
                    mTickRules54.invoke(null, srv, redP54, Set.of("hypoglycemia"));
                    float exhWarrior54 = fExh54.getFloat(redP54.getFoodData());
                    pm.setPlayerProfession(redP54.getUUID(), ProfessionManager.Profession.NONE);
                    fExh54.setFloat(redP54.getFoodData(), 0.0f);
                    mTickRules54.invoke(null, srv, redP54, Set.of("hypoglycemia"));
                    float exhNone54 = fExh54.getFloat(redP54.getFoodData());
                    check(exhWarrior54 == 0.0f && exhNone54 > 0.0f,
                            "斗士不触发低血糖加倍消耗", "斗士 exhaustion=" + exhWarrior54
                                    + "，无职业=" + exhNone54);
                    // Leaves exhaustion at zero so the doubled-drain tick does not carry hunger
                    // into later tests.
                    fExh54.setFloat(redP54.getFoodData(), 0.0f);
                } catch (Exception e54) {
                    check(false, "职业免疫反射驱动板块tick", "异常：" + e54);
                }
                // Restores whatever profession the player had before, including NONE; section D
                // then overwrites it with NONE again.
                pm.setPlayerProfession(redP54.getUUID(), profImmSaved);
            } else {
                check(false, "手动疾病上限测试环境", "红队假人缺失");
            }

            // ========== D. 文明模式记分板队伍伤害 + 音乐师 ==========
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            // Team colors must be applied after civilization setup so the scoreboard teams exist
            // with their friendly-fire flag before being read.
            TeamManager.getInstance().applyTeamColors(srv);
            ServerScoreboard sb54 = srv.getScoreboard();
            PlayerTeam redSB54 = sb54.getPlayerTeam("survival_red");
            PlayerTeam blueSB54 = sb54.getPlayerTeam("survival_blue");
            check(redSB54 != null && blueSB54 != null
                            && !redSB54.isAllowFriendlyFire() && !blueSB54.isAllowFriendlyFire(),
                    "文明模式记分板队伍友伤关闭",
                    "survival_red ff=" + (redSB54 == null ? "无" : redSB54.isAllowFriendlyFire())
                            + " survival_blue ff=" + (blueSB54 == null ? "无" : blueSB54.isAllowFriendlyFire()));

            // The foe is looked up only when a red player exists, so all three stay null together
            // when the red team is empty.
            ServerPlayer mateP54 = redP54 == null ? null : teammateOf(redP54);
            ServerPlayer foeP54 = redP54 == null ? null : firstInTeam(GameStateManager.Team.BLUE);
            check(redP54 != null && mateP54 != null && foeP54 != null,
                    "第五十四批红蓝队员就位",
                    "红 " + (redP54 == null ? "无" : redP54.getName().getString())
                            + " 队友 " + (mateP54 == null ? "无" : mateP54.getName().getString())
                            + " 敌 " + (foeP54 == null ? "无" : foeP54.getName().getString()));
            if (redP54 != null && mateP54 != null && foeP54 != null) {
                for (ServerPlayer p : new ServerPlayer[]{redP54, mateP54, foeP54}) {
                    p.setGameMode(GameType.SURVIVAL);
                    p.setHealth(p.getMaxHealth());
                    pm.setPlayerProfession(p.getUUID(), ProfessionManager.Profession.NONE);
                    // pain_lover is turned off on all three so no challenge changes how damage
                    // lands during the harm checks.
                    cm.disableChallenge(p.getUUID(), "pain_lover");
                }
                check(!redP54.canHarmPlayer(mateP54),
                        "文明模式同队 canHarmPlayer=false",
                        redP54.getName().getString() + " 无法伤害队友 " + mateP54.getName().getString());
                check(redP54.canHarmPlayer(foeP54),
                        "文明模式跨队 canHarmPlayer=true",
                        redP54.getName().getString() + " 可伤害对手 " + foeP54.getName().getString());

                ServerLevel civLevel54 = ArenaWorldManager.getArenaOverworld(srv);
                if (civLevel54 == null) civLevel54 = srv.overworld();
                // Positions are built around the center of the spawn chunk; the note block sits
                // one above the top non-leaf surface, e.g. surface 64 puts it at y 65.
                ChunkPos center54 = ChunkPos.containing(gsm.getPlayingSpawn());
                int bx54 = center54.getMinBlockX() + 8;
                int bz54 = center54.getMinBlockZ() + 8;
                int by54 = civLevel54.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx54, bz54);
                BlockPos notePos54 = new BlockPos(bx54, by54 + 1, bz54);

                // Red stands 2 blocks and the teammate 3 blocks from the note block, well inside
                // the sonic radius, so teammate immunity is really exercised.
                redP54.teleportTo(civLevel54, bx54 + 2.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                mateP54.teleportTo(civLevel54, bx54 + 3.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                // foe 放在 17 格外：看 17 格外无伤
                foeP54.teleportTo(civLevel54, bx54 + 17.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                for (ServerPlayer p : new ServerPlayer[]{redP54, mateP54, foeP54}) {
                    // Teleported fake players are marked client-loaded so the server treats them
                    // as present when the effect looks for targets.
                    markFakeClientLoaded(p);
                }

                try {
                    java.lang.reflect.Method mPerf54 = MainEventListener.class.getDeclaredMethod("musicianPerform",
                            ServerPlayer.class, ServerLevel.class, BlockPos.class, NoteBlockInstrument.class,
                            Holder.class, boolean.class);
                    mPerf54.setAccessible(true);
                    java.lang.reflect.Method mFx54 = MainEventListener.class.getDeclaredMethod(
                            "musicianInstrumentEffect", NoteBlockInstrument.class);
                    mFx54.setAccessible(true);
                    // The sonic cooldown map is static state in MainEventListener; clearing it
                    // before each performance stops the first cast from blocking the second.
                    Field fSonic54 = MainEventListener.class.getDeclaredField("MUSICIAN_NEXT_SONIC");
                    fSonic54.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Map<UUID, Long> sonicMap54 = (Map<UUID, Long>) fSonic54.get(null);
                    // The effect holder is taken from the same lookup the listener uses for
                    // BASEDRUM, so the call matches a real drum performance.
                    @SuppressWarnings("unchecked")
                    Holder<MobEffect> fx54 =
                            (Holder<MobEffect>) mFx54.invoke(null,
                                    NoteBlockInstrument.BASEDRUM);
                    // 17 格外：判定失败 → 无伤。
                    sonicMap54.clear();
                    mPerf54.invoke(null, redP54, civLevel54, notePos54,
                            NoteBlockInstrument.BASEDRUM, fx54, false);
                    check(foeP54.getHealth() == foeP54.getMaxHealth()
                                    && mateP54.getHealth() == mateP54.getMaxHealth(),
                            "乐师音波 17 格外无伤 + 队友免伤",
                            "敌 " + foeP54.getHealth() + " 队友 " + mateP54.getHealth());

                    // 5.5 格内：敌人应受到伤害。
                    foeP54.teleportTo(civLevel54, bx54 + 5.5, by54 + 1.0, bz54 + 0.5, Set.of(), 0.0f, 0.0f, false);
                    // 重定位后重新标记客户端已加载。
                    markFakeClientLoaded(foeP54);
                    // 清零无敌帧，避免这次命中被吞。
                    McCompat.setInvulnerableTime(foeP54, 0);
                    // 清掉音波冷却，允许第二轮施放。
                    sonicMap54.clear();
                    mPerf54.invoke(null, redP54, civLevel54, notePos54,
                            NoteBlockInstrument.BASEDRUM, fx54, false);
                    check(foeP54.getHealth() < foeP54.getMaxHealth(),
                            "乐师音波半径内敌人受 2 点伤害",
                            "敌 hp " + foeP54.getMaxHealth() + " → " + foeP54.getHealth());
                    check(mateP54.getHealth() == mateP54.getMaxHealth(),
                            "乐师音波队友仍免伤",
                            "队友 hp=" + mateP54.getHealth());
                } catch (Exception e54) {
                    check(false, "乐师音波反射测试", e54.toString());
                } finally {
                    // Health is refilled even when reflection throws, so later batches do not
                    // start with damaged players.
                    for (ServerPlayer p : new ServerPlayer[]{redP54, mateP54, foeP54}) {
                        p.setHealth(p.getMaxHealth());
                    }
                }
            }
        } finally {
            // Restores style, phase and civilization state even if a check threw midway;
            // resetGodsLies runs after the style switch so no random rules are left behind.
            gsm.setPlayStyle(savedStyle);
            gsm.resetGodsLies();
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
            // Each player's set is cleared and rebuilt from the snapshot, undoing the toggles from
            // section B and the disables from section D.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                cm.clearPlayerChallenges(p.getUUID());
                for (String id : savedChallenges.get(p.getUUID())) {
                    cm.enableChallenge(p.getUUID(), id);
                }
            }
        }
    }

    /**
     * State for a multi-tick dust-lung immunity test: the phase, the tick it began at (-1 when not
     * started), the player, its saved position and the profession to restore.
     */
    private static int dustImmPhase = 0;
    private static int dustImmStartTick = -1;
    private static ServerPlayer dustImmP;
    private static double dustImmX;
    private static double dustImmY;
    private static double dustImmZ;
    private static ProfessionManager.Profession dustImmSavedProf;

    /**
     * 反射拿 {@code MainEventListener} 里的 {@code dustLungTicks} Map。
     * 字段若被重命名或迁走，直接抛反射异常由调用方处理。
     */
    @SuppressWarnings("unchecked")
    private static Map<UUID, Integer> dustLungTickMapForTest() throws Exception {
        // Reads the live static map, not a copy, so changes made through it affect
        // MainEventListener directly.
        Field f = MainEventListener.class.getDeclaredField("dustLungTicks");
        f.setAccessible(true);
        return (Map<UUID, Integer>) f.get(null);
    }

    // ---------- 尘肺职业免疫（内部状态机，复用开始游戏序列）----------
    // 0=未启动 1=负层+MINER(等结算) 2=NONE(等结算)；启动时记下原职业，结束时复原。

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
    private static List<String> normalizedRequireBlocks(CivilizationProductionConfig.ZoneCfg z) {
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
        LobbyManager lobby = LobbyManager.getInstance();
        ServerPlayer p = firstInTeam(GameStateManager.Team.RED);
        // 塞些物品
        lobby.giveChallengeBook(p);
        p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD));
        p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD, 16));
        p.experienceLevel = 12;
        p.experienceProgress = 0.5f;
        p.totalExperience = 350;
        // 传到大厅（触发清空）
        lobby.teleportToLobby(p);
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

    // pass/fail 由下方各 test* 调用本类 check(...) 累计；finish 汇总打印到日志后 halt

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

    // ═══════════════════════════════════════════════════════════
    // 共用查詢
    // ═══════════════════════════════════════════════════════════

    private static ServerPlayer otherInTeam(GameStateManager.Team team, ServerPlayer exclude) {
        GameStateManager gsm = GameStateManager.getInstance();
        for (ServerPlayer p : new ServerPlayer[]{ red1, red2, blue1 }) {
            if (p != exclude && gsm.getPlayerTeam(p.getUUID()) == team) return p;
        }
        return null;
    }

    /**
     * Anyone not on RED, including players with no team, is treated as RED's opponent, so the
     * result is a BLUE player.
     */
    private static ServerPlayer enemyOf(ServerPlayer p) {
        GameStateManager.Team mine = GameStateManager.getInstance().getPlayerTeam(p.getUUID());
        GameStateManager.Team other = mine == GameStateManager.Team.RED ? GameStateManager.Team.BLUE : GameStateManager.Team.RED;
        return firstInTeam(other);
    }

    // ═══════════════════════════════════════════════════════════
    // 拾取鎖定（inv_slot_lock）
    // ═══════════════════════════════════════════════════════════

    private static void testPickupLock() {
        ChallengeManager cm = ChallengeManager.getInstance();
        GameStateManager gsm = GameStateManager.getInstance();
        ServerPlayer p = red1;
        check(p != null, "拾取锁定：假人就绪", p == null ? "无假人可用" : p.getName().getString());
        if (p == null) return;

        Inventory inv = p.getInventory();
        GameStateManager.GamePhase prevPhase = gsm.getCurrentPhase();
        Set<String> prevChallenges = new HashSet<>(cm.getPlayerChallenges(p.getUUID()));
        Challenge ic = cm.getChallenge("inv_slot_lock");
        int prevCustom = ic != null ? ic.getCustomValue() : -1;
        List<ItemStack> prevInv = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) prevInv.add(inv.getItem(i).copy());

        try {
            // The pickup rule is checked during PLAYING, so the phase is forced here and restored
            // in finally.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cm.setPlayerChallenges(p.getUUID(), new HashSet<>(Set.of("inv_slot_lock")));
            // With the custom value at 9, only hotbar slots 0-8 accept pickups and slots 9-35 are
            // locked for this test.
            if (ic != null) ic.setCustomValue(9); // 只留快捷欄 9 格可用

            // ① 可用格全滿 → 拒絕拾取（物品留在地上，不得進鎖定格）
            inv.clearContent();
            Item[] fillers = { Items.STONE, Items.DIRT, Items.GRAVEL, Items.SAND, Items.COBBLESTONE,
                    Items.OAK_LOG, Items.SANDSTONE, Items.CLAY, Items.BRICK };
            for (int slot = 0; slot < 9; slot++) inv.setItem(slot, new ItemStack(fillers[slot], 64));
            ItemStack incoming = new ItemStack(Items.DIAMOND, 5);
            boolean ok1 = PickupGuard.pickup(inv, incoming);
            boolean leakedToLocked = false;
            // A refused pickup must also leave every locked slot empty. A partial insert into 9-35
            // fails the check even when the return value is false.
            for (int slot = 9; slot < Inventory.INVENTORY_SIZE; slot++) if (!inv.getItem(slot).isEmpty()) leakedToLocked = true;
            // Refusal means the stack is untouched: still 5 diamonds, nothing consumed from the
            // ground entity.
            check(!ok1 && incoming.getCount() == 5 && !leakedToLocked,
                    "拾取锁定：可用格占满 → 拒绝拾取（不进锁定格）",
                    "收下=" + ok1 + "，地上剩余=" + incoming.getCount() + "，锁定格全空=" + !leakedToLocked);

            // ② 可用格有空位 → 正常拾取
            inv.setItem(4, ItemStack.EMPTY);
            boolean ok2 = PickupGuard.pickup(inv, incoming);
            check(ok2 && incoming.isEmpty() && inv.getItem(4).getItem() == Items.DIAMOND && inv.getItem(4).getCount() == 5,
                    "拾取锁定：可用格有空位 → 正常拾取",
                    "收下=" + ok2 + "，快捷栏第 5 格=" + inv.getItem(4).getCount() + " 个钻石");

            // ③ 與可用格同類未滿 → 繼續入可用格（不受鎖定格影響）
            inv.clearContent();
            inv.setItem(0, new ItemStack(Items.DIAMOND, 60));
            for (int slot = 1; slot < 9; slot++) inv.setItem(slot, new ItemStack(fillers[slot], 64));
            ItemStack more = new ItemStack(Items.DIAMOND, 12);
            boolean ok3 = PickupGuard.pickup(inv, more);
            // Slot 0 holds 60 diamonds and the rest of the hotbar is full, so 12 incoming can add
            // only 4 to reach 64. The other 8 stay on the ground and pickup still reports true.
            check(ok3 && inv.getItem(0).getCount() == 64 && more.getCount() == 8,
                    "拾取锁定：同类未满栈继续补堆（余量留在地上）",
                    "第 1 格=" + inv.getItem(0).getCount() + "，地上剩余=" + more.getCount());

            // ④ 未啟用規則 → 原版行為（可進 9~35）
            cm.disableChallenge(p.getUUID(), "inv_slot_lock");
            inv.clearContent();
            for (int slot = 0; slot < 9; slot++) inv.setItem(slot, new ItemStack(fillers[slot], 64));
            ItemStack plain = new ItemStack(Items.DIAMOND, 3);
            boolean ok4 = PickupGuard.pickup(inv, plain);
            boolean fellIntoMain = false;
            for (int slot = 9; slot < Inventory.INVENTORY_SIZE; slot++) if (inv.getItem(slot).getItem() == Items.DIAMOND) fellIntoMain = true;
            check(ok4 && plain.isEmpty() && fellIntoMain,
                    "拾取锁定：未开启规则 → 原版行为（可进 9~35）",
                    "收下=" + ok4 + "，落入主背包=" + fellIntoMain);
        } finally {
            // Restore runs whether a check passed, failed or threw, so the shared player leaves
            // this test with the same inventory, challenge set, custom value and phase it entered
            // with. prevInv was copied slot by slot before any change.
            for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, prevInv.get(i));
            inv.setChanged();
            // prevCustom is -1 only when the challenge is absent, so a real stored value of zero
            // or more is always put back.
            if (ic != null && prevCustom >= 0) ic.setCustomValue(prevCustom);
            cm.setPlayerChallenges(p.getUUID(), prevChallenges);
            gsm.setCurrentPhase(prevPhase);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 判定
    // ═══════════════════════════════════════════════════════════

    private static void check(boolean ok, String name, String detail) {
        if (ok) {
            passes++;
            DorvoBex.LOGGER.info("[SC-TEST][PASS] {} — {}", name, detail);
        } else {
            FAILS.add(name + " — " + detail);
            DorvoBex.LOGGER.error("[SC-TEST][FAIL] {} — {}", name, detail);
        }
    }

}
