/*
 * Keeps the single lobby level reference and moves the server from lobby to arena and back.
 * onServerStart keeps a level already given to setLobbyLevel, or else falls back to the overworld;
 * applyLobbyRules then stops mob spawning and locks the weather. startGame prepares the chosen
 * play style, builds the arena worlds and starts the loading bar while players stay in the lobby.
 * teleportAllToArena later switches the phase, equips each player, moves them and sends the intro
 * messages. A static map filled by queueTitle and drained by tickPendingTitles each tick holds
 * back title packets until a given server tick.
 */
package com.dorvobex.dimension;

import com.dorvobex.MainEventListener;
import com.dorvobex.McCompat;
import com.dorvobex.DorvoBex;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.profession.ProfessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.PlayerTeam;

/**
 * 大厅维度管理器
 */
public class LobbyManager {

    /**
     * Created eagerly and the constructor is private, so every caller shares this one instance and
     * its lobby fields.
     */
    public static final LobbyManager INSTANCE = new LobbyManager();

    /** 大厅出生点（默认常量） */
    public static BlockPos LOBBY_SPAWN = LobbyConfig.DEFAULT_SPAWN;

    /**
     * Null while lobby mode is off and after server stop. Otherwise it is whatever setLobbyLevel
     * stored, or the overworld fallback chosen in onServerStart.
     */
    private ServerLevel lobbyLevel;
    /**
     * Always set together with lobbyLevel; isLobbyReady still checks both.
     */
    private boolean lobbyReady = false;

    /** 待下发标题表：玩家 UUID → 待发标题及其最早下发游戏刻。 */
    private static final Map<UUID, PendingTitle> PENDING_TITLES = new HashMap<>();

    /** 待发标题与其最早下发游戏刻。 */
    private record PendingTitle(Component title, long sendAtTick) {}

    private LobbyManager() {}

    public static LobbyManager getInstance() {
        return INSTANCE;
    }

    /**
     * 登记一次延迟标题下发。
     * <p>同一玩家重复提交以最后一次为准。</p>
     */
    public static void queueTitle(ServerPlayer player, Component title, long sendAtTick) {
        // Keyed by UUID rather than by player object, so the player is looked up again at send
        // time and a reconnected player still gets the title.
        PENDING_TITLES.put(player.getUUID(), new PendingTitle(title, sendAtTick));
    }

    /** 每刻下发已到时的延迟标题。 */
    public void tickPendingTitles(MinecraftServer server) {
        // Skips building an iterator on the many ticks when nothing is queued.
        if (PENDING_TITLES.isEmpty()) return;
        // Entries wait until this tick count reaches their sendAtTick. For example, an entry for
        // tick 1090 is skipped at ticks 1088 and 1089 and sent at 1090.
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, PendingTitle>> it = PENDING_TITLES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (now < e.getValue().sendAtTick()) continue;
            // The entry is removed through the iterator before the player lookup, so an offline
            // player's title is dropped rather than retried every tick, and the map is not changed
            // under the loop.
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) continue;
            // 淡入 5 刻、停留 50 刻、淡出 10 刻。
            p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 10));
            p.connection.send(new ClientboundSetTitleTextPacket(e.getValue().title()));
        }
    }

    /** 清空待发标题队列。 */
    public static void clearPendingTitles() {
        // Called on server stop and at the start of teleportAllToArena, so titles queued in an
        // earlier round are never shown.
        PENDING_TITLES.clear();
    }

    /* ======== 服务器启动/停止 ======== */

    public void onServerStart(MinecraftServer server) {
        // With lobby mode off, both fields are cleared, so isLobbyReady is false and
        // teleportToLobby does nothing.
        if (!LobbyMode.isActive()) {
            lobbyLevel = null;
            lobbyReady = false;
            return;
        }
        // A level stored by setLobbyLevel before start is kept; only a missing one is replaced by
        // the overworld.
        if (lobbyLevel == null) {
            // 回退到主世界
            lobbyLevel = server.overworld();
            DorvoBex.LOGGER.warn("Custom lobby dimension not found, using overworld as fallback.");
        }
        lobbyReady = (lobbyLevel != null);
    }

    public void onServerStop(MinecraftServer server) {
        // INSTANCE is static and outlives the server, so the level reference and queued titles are
        // dropped here and resolved again on the next start.
        lobbyLevel = null;
        lobbyReady = false;
        clearPendingTitles();
    }

    /* ======== 维度查询 ======== */

    public boolean isLobbyReady() {
        return lobbyReady && lobbyLevel != null;
    }

    public ServerLevel getLobbyLevel() {
        return lobbyLevel;
    }

    /** 重新应用大厅规则（生物生成、天气锁定） */
    public void reapplyLobbyRules() {
        if (lobbyLevel != null) {
            applyLobbyRules(lobbyLevel);
        }
    }

    /** 设置自定义大厅维度 */
    public void setLobbyLevel(ServerLevel level) {
        // A null level clears readiness. applyLobbyRules then fails inside its own try and only
        // logs a warning.
        this.lobbyLevel = level;
        this.lobbyReady = (level != null);
        applyLobbyRules(level);
    }

    /* ======== 大厅维度规则 ======== */

    public void applyLobbyRules(ServerLevel level) {
        try {
            var server = level.getServer();
            // 大厅维度：禁止自然生物生成，禁用天气推进。
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            level.getGameRules().set(GameRules.ADVANCE_WEATHER, false, server);
            // 一次性清除并高位锁定天气状态。
            try {
                // The inner try lets a weather failure leave the two gamerules set and still reach
                // the info log.
                var weather = level.getWeatherData();
                weather.setRaining(false);
                weather.setThundering(false);
                // With ADVANCE_WEATHER off, the maximum clear time and zeroed rain and thunder
                // timers keep the level clear.
                weather.setClearWeatherTime(Integer.MAX_VALUE);
                weather.setRainTime(0);
                weather.setThunderTime(0);
            } catch (Exception we) {
                DorvoBex.LOGGER.warn("Failed to lock lobby weather", we);
            }
            DorvoBex.LOGGER.info("Lobby rules applied: mob spawning disabled, weather locked to clear (time locked via fixed_time).");
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to apply lobby rules", e);
        }
    }

    /* ======== 传送方法 ======== */

    public void teleportToLobby(ServerPlayer player) {
        // With no lobby level, the player keeps inventory and experience, because clearing happens
        // only after this guard.
        if (lobbyLevel == null) return;
        // 清空背包（保留挑战书）与经验。
        clearInventoryExceptChallengeBook(player);
        // Level, progress and total are zeroed together so the experience bar and stored total
        // stay consistent.
        player.experienceLevel = 0;
        player.experienceProgress = 0;
        player.totalExperience = 0;
        BlockPos target = safeLobbySpawn();
        // Adding 0.5 to X and Z centres the player on the block. The empty set means all
        // coordinates are absolute, not relative.
        player.teleportTo(lobbyLevel, target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, Set.of(),
            player.getYRot(), player.getXRot(), false);
        player.setGameMode(GameType.ADVENTURE);
    }

    /* ======== 大厅出生点 ======== */

    /**
     * 大厅出生点：仅在回退到主世界时按地表高度抬高 LOBBY_SPAWN，其余情况直接使用 LOBBY_SPAWN。
     */
    private BlockPos safeLobbySpawn() {
        if (lobbyLevel == null) return LOBBY_SPAWN;
        // 自定义维度路径保持静态出生点。
        boolean fallbackOverworld = lobbyLevel == lobbyLevel.getServer().overworld();
        if (!fallbackOverworld) return LOBBY_SPAWN;
        try {
            // The heightmap gives the Y just above the highest motion-blocking non-leaf block. For
            // example, a column topped at Y 63 returns 64, and the player is placed at 64.5.
            int y = lobbyLevel.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, LOBBY_SPAWN.getX(), LOBBY_SPAWN.getZ());
            // An empty column reports the level's minimum Y, so the static spawn is kept instead
            // of a position at the floor.
            return y > lobbyLevel.getMinY() ? new BlockPos(LOBBY_SPAWN.getX(), y, LOBBY_SPAWN.getZ()) : LOBBY_SPAWN;
        } catch (Exception e) {
            return LOBBY_SPAWN;
        }
    }

    /** 清空背包但保留挑战书。 */
    private void clearInventoryExceptChallengeBook(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        ItemStack book = null;
        // Only the first stack that passes isChallengeBook is kept; any further books are cleared
        // with everything else.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && MainEventListener.isChallengeBook(s)) {
                // The copy is taken before clearContent, so the kept stack does not depend on the
                // slot being emptied.
                book = s.copy();
                break;
            }
        }
        inv.clearContent();
        try {
            // The stack held on the cursor in an open menu is outside the inventory slots, so it
            // is cleared separately; any failure is ignored.
            player.containerMenu.setCarried(ItemStack.EMPTY);
        } catch (Exception e) {}
        // Added after clearing, so the book lands in the first free slot rather than its old slot.
        if (book != null) inv.add(book);
    }

    public void teleportToPlayingWorld(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        // 竞技场主世界可能不存在：记录错误并跳过，避免 NPE。
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(server);
        if (arena == null) {
            DorvoBex.LOGGER.error("teleportToPlayingWorld skipped for {}: arena overworld missing",
                player.getName().getString());
            return;
        }
        GameStateManager gsm = GameStateManager.getInstance();
        // Each player's arena spawn comes from GameStateManager. Adding 1.0 to Y puts the feet one
        // block above the stored position, unlike the lobby's 0.5.
        BlockPos spawn = gsm.getRespawnPoint(player.getUUID());
        player.teleportTo(arena, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5, Set.of(),
            player.getYRot(), player.getXRot(), false);
        // The mode is set before callers such as teleportAllToArena switch spectators to SPECTATOR
        // afterwards.
        player.setGameMode(GameType.SURVIVAL);
        // 移除饱和/再生/夜视效果。
        player.removeEffect(net.minecraft.world.effect.MobEffects.SATURATION);
        player.removeEffect(net.minecraft.world.effect.MobEffects.REGENERATION);
        player.removeEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
        // 将重生点设为竞技场中的出生点。
        player.setRespawnPosition(
            new net.minecraft.server.level.ServerPlayer.RespawnConfig(
                net.minecraft.world.level.storage.LevelData.RespawnData.of(
                    ArenaWorldManager.ARENA, spawn, player.getYRot(), player.getXRot()),
                true
            ),
            false
        );
    }

    /** 将所有玩家传送回大厅（先重新应用大厅规则）。 */
    public void teleportAllToLobby(MinecraftServer server) {
        // Rules are applied once before the loop, not once per player.
        if (lobbyLevel != null) applyLobbyRules(lobbyLevel);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Every online player is moved, lobby spectators included.
            teleportToLobby(player);
        }
    }

    /**
     * 开始游戏：创建竞技场世界，生成新随机地图，
     * 玩家保持在大厅维度（teleportAllToArena 才执行实际传送）。
     */
    public void startGame(MinecraftServer server) {
        // Returns before any state changes, so nothing is reset when lobby mode is off.
        if (!LobbyMode.isActive()) {
            DorvoBex.LOGGER.warn("startGame ignored: lobby mode is disabled for this server.");
            return;
        }
        GameStateManager gsm = GameStateManager.getInstance();

        // 扩展玩法：委托给 addon 的 onGameStart，跳过内置竞技场世界创建。
        if (gsm.isAddon()) {
            com.dorvobex.api.ScPlayStyleProvider provider = gsm.getAddonProvider();
            // With no provider, the style is reset to NORMAL and execution falls through to the
            // built-in path below instead of returning.
            if (provider == null) {
                DorvoBex.LOGGER.warn("Addon play style '{}' not found, falling back to NORMAL", gsm.getAddonStyleId());
                gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            } else {
                // 队伍按 gsm.isTeamMode() 决定是否自动分组。
                if (gsm.isTeamMode()) {
                    com.dorvobex.team.TeamManager.getInstance().assignMissing(server);
                }
                List<ServerPlayer> participants = new java.util.ArrayList<>();
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    // The participant list is built once, without lobby spectators, and is the
                    // same list later passed to onGameStart.
                    if (!gsm.isLobbySpectator(p.getUUID())) participants.add(p);
                }
                // The phase is PLAYING before onGameStart runs, so the provider sees a running
                // game.
                gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
                // addon 自管终极目标，清空通用字段防止读到残值。
                gsm.setCurrentFinalGoal(null);
                // The start time is set 60 ticks ahead. For example, at tick 1000 it becomes 1060,
                // three seconds at the normal 20 ticks per second.
                gsm.setGameStartTime(server.getTickCount() + 60);
                // 以当前设置重新写入游戏时长。
                gsm.setGameDurationMinutes(gsm.getGameDurationMinutes());
                // 重置分数、职业与玩家状态。
                for (ServerPlayer p : participants) {
                    gsm.setScore(p.getUUID(), 0);
                    ProfessionManager.getInstance().setPlayerProfession(p.getUUID(), ProfessionManager.Profession.NONE);
                    MainEventListener.clearPlayerState(server, p);
                }
                // 大厅旁观者设为旁观模式。
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    if (gsm.isLobbySpectator(p.getUUID())) {
                        p.setGameMode(GameType.SPECTATOR);
                    }
                }
                // 清理惩罚标记与队伍箱子（与 teleportAllToArena 一致）。
                com.dorvobex.challenge.ChallengeManager.getInstance().clearPenaltyFlags();
                com.dorvobex.game.TeamChestManager.getInstance().clearAll();
                // onGameStart 失败则退回 LOBBY。
                try {
                    provider.onGameStart(server, participants);
                } catch (Exception e) {
                    DorvoBex.LOGGER.error("[Addon] onGameStart failed for '{}', aborting to LOBBY", provider.id(), e);
                    // On failure, the phase is set back to LOBBY and runtime state is cleared
                    // before players are returned. Without this, a half-started game would remain.
                    gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
                    gsm.clearRuntimeState();
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.arena_create_failed"));
                        // 将玩家送回大厅。
                        teleportToLobby(p);
                    }
                    // 向客户端广播大厅状态。
                    com.dorvobex.network.NetworkRegistry.broadcastLobbyState(server);
                    return;
                }
                // Syncs run only after onGameStart succeeds, so clients receive the state the
                // provider set up.
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    com.dorvobex.network.NetworkRegistry.sendSync(p);
                }
                DorvoBex.LOGGER.info(
                    "Addon play style '{}' started with {} participants.",
                    provider.id(), participants.size()
                );
                // Returning here skips the built-in arena creation and the loading bar below.
                return;
            }
        }

        // 1.5 队伍模式：为尚未分组的玩家分配队伍。
        if (gsm.isTeamMode()) {
            // Teams are filled in before any rule or event is assigned per player.
            com.dorvobex.team.TeamManager.getInstance().assignMissing(server);
        }

        if (gsm.isGodsLies()) {
            gsm.resetGodsLies();
            // GL：本局禁用 environment 分区的规则。
            var challengeManager = com.dorvobex.challenge.ChallengeManager.getInstance();
            for (var c : challengeManager.getAllChallenges()) {
                // The constant is compared first, so a challenge with a null section is simply not
                // matched.
                if ("environment".equals(c.getSection())) {
                    gsm.setRuleActive(c.getId(), false);
                }
            }
            // 队伍模式共用一个随机事件，否则每人各抽一个；剩余分值由随机规则补足至 100。
            java.util.Random random = new java.util.Random(server.overworld().getRandom().nextLong());
            // Both per-player and global event toggles from an earlier round are cleared before
            // new ones are set.
            gsm.clearPlayerEnabledEvents();
            gsm.getEnabledEvents().clear();
            RandomEventManager.EventType[] eventTypes = RandomEventManager.EventType.values();
            RandomEventManager.EventType globalEvent = gsm.isTeamMode()
                ? eventTypes[random.nextInt(eventTypes.length)]
                : null;
            if (globalEvent != null) {
                gsm.setEventEnabled(globalEvent.name(), true);
                DorvoBex.LOGGER.info("[GodsLies] Team mode event assigned: {} (+{} per player)",
                    globalEvent.name(), globalEvent.score);
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (gsm.isLobbySpectator(p.getUUID())) continue;
                // Each participant's earlier challenges are removed first, so only the random set
                // below remains.
                challengeManager.clearPlayerChallenges(p.getUUID());
                // The event's score is taken off 100 and rules fill the rest. For example, an
                // event worth 30 leaves 70 for randomRuleSetForScore.
                int ruleTarget = 100;
                if (globalEvent == null) {
                    // 个人事件分值计入目标。
                    RandomEventManager.EventType ev =
                        eventTypes[random.nextInt(eventTypes.length)];
                    gsm.applyPlayerEventToggle(p.getUUID(), ev.name(), true);
                    ruleTarget -= ev.score;
                } else {
                    ruleTarget -= globalEvent.score;
                }
                for (String ruleId : challengeManager.randomRuleSetForScore(ruleTarget, random)) {
                    challengeManager.enableChallenge(p.getUUID(), ruleId);
                }
            }
            DorvoBex.LOGGER.info("[GodsLies] Random rules + encounter event assigned (target 100 per player)");
        } else if (gsm.isStowaway()) {
            // 走私：合并所有参与者的规则集，所有人共用。
            var challengeManager = com.dorvobex.challenge.ChallengeManager.getInstance();
            // A hash set merges overlaps. For example, {a,b} and {b,c} become {a,b,c}, which is
            // then given to each participant.
            java.util.Set<String> merged = new java.util.HashSet<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (gsm.isLobbySpectator(p.getUUID())) continue;
                merged.addAll(challengeManager.getPlayerChallenges(p.getUUID()));
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (gsm.isLobbySpectator(p.getUUID())) continue;
                challengeManager.setPlayerChallenges(p.getUUID(), merged);
            }
            DorvoBex.LOGGER.info("[Smuggle] Rule sets merged ({} rules, shared by all)", merged.size());
        }

        // 2. 创建竞技场世界。
        DorvoBex.LOGGER.info("[Lobby] startGame phase0.5: playStyle={}, isCivilization={}, terrainPreset={}",
            gsm.getPlayStyle(), gsm.isCivilization(), gsm.getTerrainPreset());
        // A failed creation may leave some arena worlds behind, so teardown runs before returning.
        if (!ArenaWorldManager.createArenaWorlds(server)) {
            DorvoBex.LOGGER.error("startGame aborted: arena worlds could not be created.");
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "survival-contract.msg.arena_create_failed"));
            }
            // 创建失败：拆除已创建的竞技场世界。
            ArenaWorldManager.teardownArenaWorlds(server);
            return;
        }
        // 随机世界设置失败同样中止并拆除竞技场世界。
        if (!gsm.setupNewRandomWorld(server)) {
            DorvoBex.LOGGER.error("startGame aborted: PLAYING world setup failed (arena missing).");
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "survival-contract.msg.arena_create_failed"));
            }
            ArenaWorldManager.teardownArenaWorlds(server);
            return;
        }

        // 2.5 GL：分配使者并通知所有玩家。
        if (gsm.isGodsLies()) {
            // Envoys are assigned after the world setup succeeds, so a failed start never picks
            // them.
            gsm.setupGodsLiesEnvoys(server);
            // 使者/平民身份在 teleportAllToArena 中各自通知。
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "survival-contract.msg.godslies.intro", gsm.getGodEnvoysCount()));
            }
        }

        // 2.6 走私：初始化走私玩法。
        if (gsm.isStowaway()) {
            com.dorvobex.smuggle.SmuggleManager.getInstance().setup(server);
        }

        // 文明玩法：
        //   - 开启 PvP；
        //   - 红蓝队伍关闭友伤；
        //   - 初始化文明管理器。
        if (gsm.isCivilization()) {
            gsm.setRuleActive("rule_pvp", true);
            var sb = server.getScoreboard();
            // Teams are looked up by name; a missing team is skipped.
            for (String tn : new String[]{"survival_red", "survival_blue"}) {
                PlayerTeam t = sb.getPlayerTeam(tn);
                if (t != null) t.setAllowFriendlyFire(false);
            }
            com.dorvobex.civilization.CivilizationManager.getInstance().setup(server);
        }

        // 3. 按当前启用的规则应用游戏规则。
        com.dorvobex.network.NetworkRegistry.applyAllRuleGamerules(server);

        // 游戏开始后强制设为白天
        try {
            net.minecraft.server.level.ServerLevel arenaOverworld = com.dorvobex.dimension.ArenaWorldManager.getArenaOverworld(server);
            if (arenaOverworld != null) {
                // The source is bound to the arena overworld with full permissions, so the time
                // command applies to that level regardless of who started the game.
                net.minecraft.commands.CommandSourceStack src = server.createCommandSourceStack()
                    .withPermission(net.minecraft.server.permissions.PermissionSet.ALL_PERMISSIONS)
                    .withLevel(arenaOverworld);
                server.getCommands().performPrefixedCommand(src, "time set day");
                DorvoBex.LOGGER.info("Arena time set to day");
            }
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to set arena time to day", e);
        }

        // 入场延迟阶段：玩家停在大厅
        LoadingProgressManager.getInstance().begin(server);
        DorvoBex.LOGGER.info("Game started (lobby loading bar)! WorldSpawn={}",
                gsm.getPlayingSpawn());
    }

    /**
     * 入场：重置状态并将所有玩家传送至竞技场（旁观者设为旁观模式）。
     */
    public void teleportAllToArena(MinecraftServer server) {
        GameStateManager gsm = GameStateManager.getInstance();
        // 清空残留的待发标题。
        clearPendingTitles();
        // NORMAL draws a final goal below; the other three modes clear it so no goal from a
        // previous round stays.
        gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
        // NORMAL 随机抽取总目标；GL/走私/文明不设总目标。
        if (!gsm.isGodsLies() && !gsm.isStowaway() && !gsm.isCivilization()) {
            gsm.resolveRandomFinalGoal();
        } else {
            gsm.setCurrentFinalGoal(null);
        }
        // Reset to 60 ticks ahead again. For example, at tick 2000 the start becomes 2060 and
        // GodsLies titles are queued for 2090.
        gsm.setGameStartTime(server.getTickCount() + 60);

        // 重新开启自然生物生成。
        try {
            server.overworld().getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            DorvoBex.LOGGER.info("Game rules: SPAWN_MOBS re-enabled for arena worlds");
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to re-enable SPAWN_MOBS", e);
        }

        // 通知随机事件管理器游戏已开始。
        com.dorvobex.event.RandomEventManager.getInstance().onGameStarted(server);

        // 清理惩罚标记。
        com.dorvobex.challenge.ChallengeManager.getInstance().clearPenaltyFlags();
        // 清空队伍箱子。
        com.dorvobex.game.TeamChestManager.getInstance().clearAll();

        // 3. Transfer players
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean spectator = gsm.isLobbySpectator(player.getUUID());
            if (!spectator) {
                // 清空玩家状态。
                MainEventListener.clearPlayerState(server, player);
                // Stowaway resets every participant's profession, but civilization resets only
                // JESTER; other professions carry over.
                if (gsm.isStowaway()) {
                    // 走私：职业重置为 NONE。
                    ProfessionManager.getInstance().setPlayerProfession(player.getUUID(), ProfessionManager.Profession.NONE);
                } else if (gsm.isCivilization()
                        && ProfessionManager.getInstance().getPlayerProfession(player.getUUID()) == ProfessionManager.Profession.JESTER) {
                    // 文明：小丑职业不保留，重置为 NONE。
                    ProfessionManager.getInstance().setPlayerProfession(player.getUUID(), ProfessionManager.Profession.NONE);
                }
                // Give starting items
                ProfessionManager.getInstance().giveStartingItems(player);
                if (gsm.isGodsLies()) {
                    // GL：发放指认书与任务刷新令牌。
                    ItemStack accuseBook = new ItemStack(Items.BOOK);
                    accuseBook.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("§5指认书"));
                    // A full inventory makes add fail, so the stack is dropped at the player
                    // instead of lost.
                    if (!player.getInventory().add(accuseBook)) McCompat.drop(player, accuseBook, false);
                    ItemStack refreshToken = GameStateManager.createTaskRefreshToken();
                    if (!player.getInventory().add(refreshToken)) McCompat.drop(player, refreshToken, false);
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.godslies.task_refresh_grant"));
                }
                if (gsm.isStowaway()) {
                    // 走私：发放检查发起书与走私初始物品。
                    ItemStack prosecuteBook = new ItemStack(Items.BOOK);
                    prosecuteBook.set(DataComponents.CUSTOM_NAME,
                        net.minecraft.network.chat.Component.literal("§b检查发起书"));
                    if (!player.getInventory().add(prosecuteBook)) McCompat.drop(player, prosecuteBook, false);
                    com.dorvobex.smuggle.SmuggleManager.getInstance().initPlayerKit(player);
                }
                if (gsm.isCivilization()) {
                    // 文明：发放开局补助。
                    giveCivStartKit(player, gsm);
                }
                // Heal
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(5.0f);
            }
            // Teleport 到竞技场世界。
            teleportToPlayingWorld(player);
            if (spectator) {
                // 旁观者：传送后设为旁观模式。
                player.setGameMode(GameType.SPECTATOR);
            }
            if (!spectator) {
                Component teamTag = Component.empty();
                if (gsm.isTeamMode()) {
                    var tt = gsm.getPlayerTeam(player.getUUID());
                    teamTag = switch (tt) {
                        case RED -> net.minecraft.network.chat.Component.translatable("survival-contract.msg.team_tag_red");
                        case BLUE -> net.minecraft.network.chat.Component.translatable("survival-contract.msg.team_tag_blue");
                        default -> Component.empty();
                    };
                }
                // The goal is null in GodsLies, stowaway and civilization rounds. The chain below
                // then picks the stowaway, civilization or, failing both, the GodsLies message.
                String goalText = gsm.getCurrentFinalGoal() != null ? gsm.getCurrentFinalGoal().displayName : null;
                // The same literal is sent again at the end, so it frames this player's start
                // messages.
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.game_start").append(teamTag));
                if (goalText != null) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.game_goal", goalText));
                } else if (gsm.isStowaway()) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.stowaway.no_goal"));
                } else if (gsm.isCivilization()) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.civ.no_goal"));
                } else {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.godslies.no_goal"));
                }
                // A negative duration means no time limit.
                if (gsm.getGameDurationMinutes() < 0) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.game_duration_unlimited"));
                } else {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.game_duration", gsm.getGameDurationMinutes()));
                }
                player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.game_initial_score", gsm.getScore(player.getUUID())));
                // GL：告知身份，并延迟下发身份标题。
                if (gsm.isGodsLies()) {
                    boolean envoy = gsm.isGodEnvoy(player.getUUID());
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        envoy ? "survival-contract.msg.godslies.envoy_you"
                              : "survival-contract.msg.godslies.civilian_you"));
                    // The title waits until 30 ticks after the game start time, 90 ticks after
                    // this call.
                    queueTitle(player,
                        net.minecraft.network.chat.Component.translatable(
                            envoy ? "survival-contract.msg.godslies.title_envoy"
                                  : "survival-contract.msg.godslies.title_civilian"),
                        gsm.getGameStartTime() + 30L);
                }
                // 走私玩法说明。
                if (gsm.isStowaway()) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.stowaway.intro1"));
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.stowaway.intro2"));
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.stowaway.intro3"));
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.stowaway.intro4"));
                }
                // 文明玩法说明。
                if (gsm.isCivilization()) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.civ.intro1"));
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.civ.intro2"));
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.civ.intro3"));
                }
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
            }
            // 同步状态到客户端。
            com.dorvobex.network.NetworkRegistry.sendSync(player);
        }
    }

    /**
     * 竞技场出生点（用于加载进度计算）。
     * <p>
     * 直接读取 {@code GameStateManager.getPlayingSpawn()}；不可用时返回 {@code null}。</p>
     */
    public static BlockPos getArenaSpawnPosForProgress(MinecraftServer server) {
        // Both the inner and the outer catch return null, so callers get null for a missing spawn
        // and for any error alike.
        try {
            GameStateManager gsm = GameStateManager.getInstance();
            try {
                BlockPos spawn = gsm.getPlayingSpawn();
                if (spawn != null) return spawn;
            } catch (Exception ignored) {}
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 文明开局补助：8 个队伍颜色羊毛 + 1 个箱子（背包满时掉落）。
     */
    public static void giveCivStartKit(ServerPlayer player, GameStateManager gs) {
        // The wool colour follows the player's team from the given GameStateManager.
        ItemStack wool = CivilizationManager.teamWoolStack(gs.getPlayerTeam(player.getUUID()), 8);
        if (!player.getInventory().add(wool)) McCompat.drop(player, wool, false);
        ItemStack chest = new ItemStack(Items.CHEST, 1);
        if (!player.getInventory().add(chest)) McCompat.drop(player, chest, false);
    }

    /**
     * 给予挑战书。
     */
    public void giveChallengeBook(ServerPlayer player) {
        // clearInventoryExceptChallengeBook keeps the first stack that
        // MainEventListener.isChallengeBook accepts.
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("§6挑战书"));
        player.getInventory().add(book);
    }
}
