/*
 * Keeps all state for one game session in a single shared instance: the phase (LOBBY, PLAYING,
 * FINISHED), the mode, the play style, scores, teams, event toggles, lobby votes, and the extra
 * state used by the envoy/civilian style and the score-threshold style. Score changes go through
 * addScore and deductScore, which broadcast the change and then run elimination and win checks.
 * Those checks may call endGame, which moves the phase to FINISHED and returns at once on any
 * later call. At the start of PLAYING, setupNewRandomWorld picks a safe surface spawn in the arena
 * overworld and gives out respawn points found by square-ring searches. It then seeds initial
 * scores from challenges, profession, event bonuses and enemy bans. Every collection is a plain
 * HashMap or HashSet with no locking, and several are saved through SessionPersistence and
 * restored through the setters.
 */
package com.dorvobex.game;

import com.dorvobex.McCompat;
import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.profession.ProfessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 游戏状态管理器 — 单例模式
 * 阶段：LOBBY → PLAYING → FINISHED
 */
public class GameStateManager {

    /**
     * Created eagerly, and the constructor is private, so this is the only instance; getInstance
     * returns the same object.
     */
    public static final GameStateManager INSTANCE = new GameStateManager();

    /**
     * setCurrentPhase clears the lobby votes and stage when entering LOBBY, and endGame is the
     * path into FINISHED that also records the winning goal.
     */
    public enum GamePhase { LOBBY, PLAYING, FINISHED }

    /** 游戏模式：单人 / 团队 */
    public enum GameMode { SOLO, TEAMS }

    /** 玩法风味 */
    public enum PlayStyle {
        /** 普通合约 */
        NORMAL,
        /** 神的谎言：随机神使/平民 */
        GODS_LIES,
        /** 偷渡者：分数达到阈值即胜利 */
        STOWAWAY,
        /** 文明合约 */
        CIVILIZATION,
        /** 附属风味：由外部 provider 提供 */
        ADDON
    }

    /** 地形预设 */
    public enum TerrainPreset { OVERWORLD, MINER, SNOW, DESERT }
    /**
     * Only the setter below and clearRuntimeState change this; clearRuntimeState resets it to
     * OVERWORLD.
     */
    private TerrainPreset terrainPreset = TerrainPreset.OVERWORLD;
    public TerrainPreset getTerrainPreset() { return terrainPreset; }
    /**
     * A null argument maps to OVERWORLD, so the getter never returns null.
     */
    public void setTerrainPreset(TerrainPreset p) { this.terrainPreset = p == null ? TerrainPreset.OVERWORLD : p; }

    /** 队伍标识 */
    public enum Team { RED, BLUE, NONE }

    /** 最终目标类型 */
    public enum FinalGoal {
        /**
         * Each goal carries a display name, which endGame prints in its log line, and a short id
         * string.
         */
        ENDER_DRAGON("解放末地", "ender_dragon"),
        ENDER_END("结束了", "end_finish"),
        WITHER("凋零山庄", "wither");

        public final String displayName;
        public final String id;
        FinalGoal(String displayName, String id) {
            this.displayName = displayName;
            this.id = id;
        }
    }

    /**
     * onServerStart writes this field directly rather than through setCurrentPhase, so a server
     * start does not clear the lobby votes or stage.
     */
    private GamePhase currentPhase = GamePhase.LOBBY;
    /**
     * onServerStart leaves this untouched, so the mode chosen before a restart carries over.
     */
    private GameMode gameMode = GameMode.SOLO;
    private PlayStyle playStyle = PlayStyle.NORMAL;  // 玩法风味
    // Per-player scores (solo mode)
    private final Map<UUID, Integer> scores = new HashMap<>();
    // Team-based tracking
    private final Map<UUID, Team> playerTeams = new HashMap<>();
    /**
     * Defaults to the dragon goal; resolveRandomFinalGoal or setCurrentFinalGoal replace it before
     * play.
     */
    private FinalGoal currentFinalGoal = FinalGoal.ENDER_DRAGON;
    /** 启用「随机终点」时为 true，大厅结束时再掷目标（默认关） */
    private boolean randomFinalGoal = false;
    public boolean isRandomFinalGoal() { return randomFinalGoal; }
    public void setRandomFinalGoal(boolean v) { this.randomFinalGoal = v; }

    /** 若启用了随机终点，从三种目标里掷一个并清除标志 */
    public void resolveRandomFinalGoal() {
        // The flag is cleared after one roll, so a second call keeps the goal already drawn
        // instead of rolling again.
        if (!randomFinalGoal) return;
        FinalGoal[] all = { FinalGoal.ENDER_DRAGON, FinalGoal.ENDER_END, FinalGoal.WITHER };
        // Each of the three goals has an equal one-in-three chance.
        this.currentFinalGoal = all[java.util.concurrent.ThreadLocalRandom.current().nextInt(all.length)];
        this.randomFinalGoal = false;
        com.dorvobex.DorvoBex.LOGGER.info("Random final goal resolved: {}", currentFinalGoal);
    }
    /**
     * Stored in minutes and only read back through getLobbyTimeLimit here.
     */
    private int lobbyTimeLimit = 120;      // minutes, default 120
    /**
     * Holds a server tick count. A value ahead of the current tick is read as a freeze countdown
     * by getFreezeSecondsRemaining, and endGame resets it to 0.
     */
    private long gameStartTime = 0L;        // tick when PLAYING started
    /**
     * 7200 seconds times 20 ticks per second gives 144000 ticks, which is 120 minutes.
     */
    private long gameTimeLimitTicks = 7200 * 20L; // configurable, default 120 min in ticks
    /**
     * Wrapped in a HashSet because Set.of is immutable; that way setRuleActive can add and remove
     * ids, starting with the team chest rule on.
     */
    private final java.util.Set<String> activeRules = new java.util.HashSet<>(java.util.Set.of("rule_team_chest"));
    public boolean isRuleActive(String id) { return activeRules.contains(id); }
    /**
     * Adding an id that is already present or removing one that is absent changes nothing.
     */
    public void setRuleActive(String id, boolean a) { if (a) activeRules.add(id); else activeRules.remove(id); }
    /** Per-session enabled random events (EventType names) */
    private final java.util.Set<String> enabledEvents = new java.util.HashSet<>();
    /** 混战模式：每玩家各自开关的随机事件（EventType 名；团队模式不使用） */
    private final Map<UUID, Set<String>> playerEnabledEvents = new HashMap<>();
    /**
     * This group-level set applies directly in team mode and is also what the per-player methods
     * fall back to there.
     */
    public boolean isEventEnabled(String eventName) { return enabledEvents.contains(eventName); }
    public void setEventEnabled(String eventName, boolean on) {
        if (on) enabledEvents.add(eventName); else enabledEvents.remove(eventName);
    }
    /**
     * Returns the live set rather than a copy, so a caller that changes it changes the session's
     * toggles.
     */
    public Set<String> getEnabledEvents() { return enabledEvents; }
    // ===== 混战逐人随机事件：每玩家各自开关事件 =====
    public boolean isPlayerEventEnabled(UUID player, String eventName) {
        // Team mode ignores the per-player map entirely and answers from the shared set.
        if (isTeamMode()) return enabledEvents.contains(eventName);
        // A player with no entry reads an empty immutable set; reading never creates an entry.
        return this.playerEnabledEvents.getOrDefault(player, java.util.Set.of()).contains(eventName);
    }
    /** 混战模式：切换某玩家的某事件（团队模式退化为组级 setEventEnabled） */
    public void applyPlayerEventToggle(UUID player, String eventName, boolean on) {
        // In team mode one player's toggle changes the event for everyone.
        if (isTeamMode()) { setEventEnabled(eventName, on); return; }
        // The mutable per-player set is created on the first toggle, so players who never toggled
        // have no entry.
        Set<String> s = this.playerEnabledEvents.computeIfAbsent(player, k -> new java.util.HashSet<>());
        if (on) s.add(eventName); else s.remove(eventName);
    }
    /** 玩家当前启用的事件名（混战用 per-player；团队退化为组级 enabledEvents） */
    public Set<String> getEnabledEventsFor(UUID player) {
        // Returns live internal sets in both branches, or an immutable empty set for an unknown
        // solo player, so callers must only read the result.
        if (isTeamMode()) return this.enabledEvents;
        return this.playerEnabledEvents.getOrDefault(player, java.util.Set.of());
    }
    /** 事件加成分数。文明/附属风味为 0；其余累加已开事件的 EventType.score */
    public int getEventScoreBonus(UUID player) {
        // The addon and civilization styles return 0 before any event is looked at.
        if (isAddon()) return 0;
        if (isCivilization()) return 0; // 文明：事件不带分
        int b = 0;
        for (String ev : getEnabledEventsFor(player)) {
            // Each enabled name is resolved with valueOf; a name that matches no EventType throws
            // IllegalArgumentException and adds nothing, so {A with score 5, "bogus"} yields 5.
            try { b += RandomEventManager.EventType.valueOf(ev).score; }
            catch (IllegalArgumentException ignore) {}
        }
        return b;
    }
    /** 清空全部玩家的事件开关 */
    public void clearPlayerEnabledEvents() { this.playerEnabledEvents.clear(); }
    /** 持久化用：导出全部玩家的事件开关 */
    public Map<UUID, Set<String>> getAllPlayerEnabledEvents() {
        // Each inner set is copied, so the snapshot handed to persistence cannot alias the live
        // toggles.
        Map<UUID, Set<String>> copy = new HashMap<>();
        this.playerEnabledEvents.forEach((k, v) -> copy.put(k, new java.util.HashSet<>(v)));
        return copy;
    }
    /** 持久化用：恢复某玩家的事件开关（覆盖） */
    public void setPlayerEnabledEvents(UUID player, Set<String> events) {
        // The given set is stored by reference and replaces any earlier one, so later toggles for
        // that player write into the caller's set.
        this.playerEnabledEvents.put(player, events);
    }
    /**
     * Maps an event name to two numbers, {min, max}; events with no entry use the {7, 10} default
     * from getEventInterval.
     */
    private final Map<String, int[]> eventIntervals = new HashMap<>(); // eventName -> {minMin, maxMin}

    /**
     * The setter clamps this to 0..2.
     */
    private int deathPenalty = 0; // 0..2
    /**
     * Number of remaining immunity uses per player. It is loaded in onServerStart and written back
     * through SessionPersistence after every grant and every use.
     */
    private final Map<UUID, Integer> victoryImmunities = new HashMap<>();

    private boolean pvpEnabled = false;
    private boolean keepInventory = false; // KeepInventory 开关
    /**
     * This flag and witherKilled are only set by the mark methods and cleared by resetFlags;
     * checkWinCondition reads them.
     */
    private boolean enderDragonKilled = false;
    private boolean witherKilled = false;
    /**
     * endGame sets this; null means the game was force-ended or ended without a goal.
     */
    private FinalGoal winningGoal = null; // set in endGame()
    private boolean endedByTimeout = false;

    /**
     * Stays at (0, 64, 0) until setupNewRandomWorld or setPlayingSpawn runs, and is the fallback
     * for players without their own respawn point.
     */
    private BlockPos playingSpawn = new BlockPos(0, 64, 0);
    /** 每人独立复活点（防重叠；团队模式按队伍各自一个点） */
    private final Map<UUID, BlockPos> respawnPoints = new HashMap<>();
    /**
     * Only stored and read back here.
     */
    private int playingBorderRadius = 5000;
    private boolean globalNightVision = false; // 夜视开关 (施加于所有玩家)
    /**
     * Set in onServerStart and nulled in onServerStop; message helpers and time queries quietly do
     * nothing while it is null.
     */
    private MinecraftServer server;

    // ===== 偷渡者（STOWAWAY）：每名参与者的冲分胜利阈值 =====
    public static final int STOWAWAY_WIN_SCORE_PER_PLAYER = 300;

    private GameStateManager() {}

    public static GameStateManager getInstance() {
        return INSTANCE;
    }

    /** Called on server start — gameMode is kept */
    public void onServerStart(MinecraftServer server) {
        // Phase, scores and teams are reset here, but the mode, play style, event toggles, respawn
        // points and gods-lies state are kept.
        this.server = server;
        this.currentPhase = GamePhase.LOBBY;
        this.scores.clear();
        this.playerTeams.clear();
        // 加载持久化的胜利免罪数据
        loadVictoryImmunities(SessionPersistence.loadImmunities(server));
    }

    /** Called on server stop */
    public void onServerStop(MinecraftServer server) {
        // Only the server reference is dropped; all other state stays in memory.
        this.server = null;
    }

    public MinecraftServer getServer() { return server; }

    // ===== Phase Management =====

    public GamePhase getCurrentPhase() { return currentPhase; }

    /**
     * Entering LOBBY resets the lobby stage to 0 and clears all three vote sets; other phases only
     * store the value and log it.
     */
    public void setCurrentPhase(GamePhase phase) {
        this.currentPhase = phase;
        if (phase == GamePhase.LOBBY) {
            this.lobbyStage = 0;
            resetLobbyVotes();
        }
        com.dorvobex.DorvoBex.LOGGER.info("Game phase changed to: {}", phase);
    }

    // ===== Game Mode =====

    public GameMode getGameMode() { return gameMode; }

    /**
     * No other state is adjusted when the mode changes, so team assignments and per-player toggles
     * stay as they are.
     */
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
        com.dorvobex.DorvoBex.LOGGER.info("Game mode set to: {}", mode);
    }

    public boolean isTeamMode() { return gameMode == GameMode.TEAMS; }

    // ===== Final Goal =====

    public FinalGoal getCurrentFinalGoal() { return currentFinalGoal; }
    public void setCurrentFinalGoal(FinalGoal goal) { this.currentFinalGoal = goal; }

    // ===== Scoring =====

    public int getScore(UUID playerId) {
        // The raw map value can go below zero after deductions, but readers here get it floored at
        // 0, so a raw -30 reads as 0.
        return Math.max(0, scores.getOrDefault(playerId, 0));
    }

    public void addScore(UUID playerId, int amount) {
        // merge creates the entry if absent, so adding score for an unseen player also makes them
        // count as a participant in the threshold check.
        scores.merge(playerId, amount, Integer::sum);
        // Order matters: the broadcast goes out first, then elimination and the gods-lies win
        // check, then the threshold check. Each check returns early outside its own style or
        // outside PLAYING.
        broadcastScoreChange(playerId, amount);
        checkElimination(playerId);
        checkStowawayScoreVictory(playerId);
    }

    /**
     * 偷渡者分数冲分胜利（目标分 = 参与人数 × 300）：
     *  - 单人模式：有人分数 ≥ 目标分 → 该玩家优胜
     *  - 团队模式：有队伍总分 ≥ 目标分 → 该队优胜（队内全员）
     *
     * 触发后通过 forcedWinners + endGame(null) 走通用结算路径。
     * endGame 把 phase 切到 FINISHED，阻止重复触发。
     */
    private void checkStowawayScoreVictory(UUID changed) {
        // Only runs for the threshold style while PLAYING, so once endGame has set FINISHED, later
        // score changes cannot trigger a second win.
        if (!isStowaway() || currentPhase != GamePhase.PLAYING) return;
        // Participants are the keys of the score map; setupNewRandomWorld removes lobby spectators
        // from it before play.
        int participants = scores.size();
        if (participants <= 0) return;
        // For example, four participants give a threshold of 4 × 300 = 1200.
        int threshold = participants * STOWAWAY_WIN_SCORE_PER_PLAYER;
        List<UUID> winners = new ArrayList<>();
        String label;
        // In team mode only the changed player's team is tested. If red totals 1250 against a
        // threshold of 1200, every red member wins; a player on NONE ends the check.
        if (isTeamMode()) {
            Team t = getPlayerTeam(changed);
            if (t == Team.RED || t == Team.BLUE) {
                if (getTeamScore(t) < threshold) return;
                winners.addAll(getTeamMembers(t));
                label = Component.translatable(t == Team.RED
                        ? "survival-contract.gui.team.red" : "survival-contract.gui.team.blue").getString();
            } else return;
        } else {
            // Solo mode compares the raw score, not the floored value from getScore.
            if (scores.getOrDefault(changed, 0) < threshold) return;
            winners.add(changed);
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(changed);
            // If the player is offline or there is no server, the first eight characters of the
            // UUID string label the winner.
            label = p != null ? p.getName().getString() : changed.toString().substring(0, 8);
        }
        // The winners are stored before endGame, so getWinnersByScore returns them instead of the
        // top-score result; endGame(null) records no goal.
        this.forcedWinners = new ArrayList<>(winners);
        endGame(null);
        // The announcement goes out after the phase change and includes the threshold that was
        // reached.
        if (server != null) {
            MutableComponent msg = Component.translatable(
                    "survival-contract.msg.stowaway_score_victory", label, threshold);
            for (ServerPlayer op : server.getPlayerList().getPlayers()) op.sendSystemMessage(msg);
        }
    }

    // ===== PlayStyle =====

    /** 当前玩法风味 */
    public PlayStyle getPlayStyle() { return playStyle; }

    public void setPlayStyle(PlayStyle style) {
        // A null style becomes NORMAL, and switching to any built-in style drops the addon id, so
        // getPlayStyleKey reports the enum name.
        this.playStyle = style == null ? PlayStyle.NORMAL : style;
        // 切回内置风味时清掉附属 playstyle id
        if (this.playStyle != PlayStyle.ADDON) this.addonStyleId = null;
    }

    public boolean isGodsLies() { return playStyle == PlayStyle.GODS_LIES; }
    public boolean isStowaway() { return playStyle == PlayStyle.STOWAWAY; }
    public boolean isCivilization() { return playStyle == PlayStyle.CIVILIZATION; }

    // ===== 附属风味（ADDON） =====
    /** 当前附属 playstyle id（仅 playStyle==ADDON 时有效，如 "my-addon:custom"） */
    private String addonStyleId = null;
    /** 风味自定义选项（K→整数；由风味 provider 自行解释） */
    private final Map<String, Integer> styleOptions = new HashMap<>();

    public boolean isAddon() { return playStyle == PlayStyle.ADDON; }
    public String getAddonStyleId() { return addonStyleId; }
    /**
     * Changes only the id, not playStyle; the id is read only while the style is ADDON.
     */
    public void setAddonStyleId(String id) { this.addonStyleId = id; }

    /**
     * 选择附属风味：同时设置 playStyle=ADDON 与附属 id。
     * 纯设 enum 请用 setPlayStyle（它按需清空 id）。
     */
    public void selectAddonStyle(String id) {
        // Sets the field directly, so the id-clearing step in setPlayStyle does not run and the
        // new id is kept.
        this.playStyle = PlayStyle.ADDON;
        this.addonStyleId = id;
    }

    /**
     * 按风味归档用的风味 key：ADDON 返回附属 id（如 "my-addon:custom"），
     * 内置返回 enum 名（如 "NORMAL"）。
     */
    public String getPlayStyleKey() {
        // ADDON with a null id falls back to the enum name "ADDON".
        return (isAddon() && addonStyleId != null) ? addonStyleId : playStyle.name();
    }

    /** 当前附属风味的 provider（非 ADDON 返回 null） */
    public ScPlayStyleProvider getAddonProvider() {
        // The provider comes from PlayStyleRegistry by the stored id; what comes back for an
        // unknown id depends on that registry.
        return isAddon() ? PlayStyleRegistry.byId(addonStyleId) : null;
    }

    /** 风味选项（快照） */
    public Map<String, Integer> getStyleOptions() { return new HashMap<>(styleOptions); }
    /** 取某个风味选项值，无则 default */
    public int getStyleOption(String key, int def) { return styleOptions.getOrDefault(key, def); }
    /**
     * Overwrites any earlier value for the key; resetFlags and clearRuntimeState clear the whole
     * map.
     */
    public void setStyleOption(String key, int value) { styleOptions.put(key, value); }
    public void clearStyleOptions() { styleOptions.clear(); }

    /** 设置强制优胜名单 */
    public void setForcedWinners(List<UUID> winners) { this.forcedWinners = new ArrayList<>(winners); }

    /** 神使人数：1 ~ 4（默认 1） */
    private int envoyCount = 1;
    /** 当局被指定为神使的玩家 UUID 集合 */
    private final Set<UUID> godEnvoys = new HashSet<>();
    /** 已被淘汰的玩家（转为旁观） */
    private final Set<UUID> eliminatedPlayers = new HashSet<>();
    /** 指认充能（按玩家） */
    private final Map<UUID, Integer> accuseCharges = new HashMap<>();
    /** 神使扣分充能（按玩家） */
    private final Map<UUID, Integer> deductCharges = new HashMap<>();
    /** 强制胜利者（非空时覆盖正常的 top-score 胜利判定） */
    private List<UUID> forcedWinners = new ArrayList<>();
    /** 神的谎言专用：本局结束原因（"envoys_eliminated"=平民胜利；"envoys_victory"=神使胜利；null=未由此结束） */
    private String godsLiesEndReason = null;
    /** 【神的谎言】神谕纸符道具名（纸） */
    public static final String RELIC_ITEM_NAME = "§6神谕纸符";

    /**
     * setEnvoyCount clamps to 1..4, so 7 becomes 4 and 0 becomes 1; setupGodsLiesEnvoys may still
     * assign fewer.
     */
    public int getEnvoyCount() { return envoyCount; }
    public void setEnvoyCount(int count) { this.envoyCount = Math.max(1, Math.min(4, count)); }
    public boolean isGodEnvoy(UUID playerId) { return godEnvoys.contains(playerId); }
    /** 是否已被淘汰 */
    public boolean isEliminated(UUID playerId) { return eliminatedPlayers.contains(playerId); }
    /** 神使总数（含已淘汰） */
    public int getGodEnvoysCount() { return godEnvoys.size(); }
    /** 神的谎言结束原因 */
    public String godsLiesEndReason() { return godsLiesEndReason; }
    /** 重置一切神的谎言局内状态 */
    public void resetGodsLies() {
        // Clears every envoy-style collection and the end reason, so checkGodsLiesWinCondition can
        // settle again. Scores, teams and the play style are left alone.
        godEnvoys.clear(); eliminatedPlayers.clear();
        accuseCharges.clear(); deductCharges.clear();
        relicObtained.clear(); relicUsed.clear(); relicImmunityArmed.clear(); envoyLinks.clear();
        forcedWinners = new ArrayList<>();
        godsLiesEndReason = null;
    }

    /** 从非旁观玩家中随机指定神使 */
    public void setupGodsLiesEnvoys(net.minecraft.server.MinecraftServer srv) {
        // Only the envoy set is cleared here; charges, relic state and eliminations from an
        // earlier round need resetGodsLies.
        godEnvoys.clear();
        List<net.minecraft.server.level.ServerPlayer> pool = new ArrayList<>();
        for (var p : srv.getPlayerList().getPlayers()) {
            // 排除大厅旁观者
            if (!isLobbySpectator(p.getUUID())) pool.add(p);
        }
        // After the shuffle, the first n entries of the pool become envoys, chosen at random.
        java.util.Collections.shuffle(pool);
        // At least one civilian is always kept: with 3 eligible players and an envoy count of 4, n
        // = min(4, 2) = 2; with 1 or 0 players, n = 0.
        int n = Math.min(envoyCount, Math.max(0, pool.size() - 1)); // 至少留 1 个平民
        for (int i = 0; i < n; i++) {
            godEnvoys.add(pool.get(i).getUUID());
            // 神使不做挑战：清空其挑战
            ChallengeManager.getInstance().clearPlayerChallenges(pool.get(i).getUUID());
        }
        com.dorvobex.DorvoBex.LOGGER.info("[GodsLies] Envoys assigned: {} (count={})",
                godEnvoys.size(), envoyCount);
    }

    /** 任务完成奖励：平民 → 指认充能；神使 → 扣分充能（各最多 1 次）。 */
    public void grantGodsLiesTaskReward(ServerPlayer player) {
        // Does nothing outside the gods-lies style or for eliminated players; the phase is not
        // checked here.
        if (!isGodsLies() || isEliminated(player.getUUID())) return;
        if (isGodEnvoy(player.getUUID())) {
            // A charge is capped at one: it is set to 1 rather than incremented, and a second
            // completed task only sends the capped message.
            if (deductCharges.getOrDefault(player.getUUID(), 0) >= 1) {
                player.sendSystemMessage(Component.translatable("survival-contract.msg.godslies.charge_capped"));
                return;
            }
            // The message argument is the new charge count, which is 1 on this path.
            deductCharges.put(player.getUUID(), 1);
            player.sendSystemMessage(Component.translatable(
                    "survival-contract.msg.godslies.task_reward_deduct", deductCharges.get(player.getUUID())));
        } else {
            if (accuseCharges.getOrDefault(player.getUUID(), 0) >= 1) {
                player.sendSystemMessage(Component.translatable("survival-contract.msg.godslies.charge_capped"));
                return;
            }
            accuseCharges.put(player.getUUID(), 1);
            player.sendSystemMessage(Component.translatable(
                    "survival-contract.msg.godslies.task_reward_accuse", accuseCharges.get(player.getUUID())));
        }
    }

    /**
     * Players who never earned a charge, or whose charge was used, read 0.
     */
    public int getAccuseCharges(UUID playerId) { return accuseCharges.getOrDefault(playerId, 0); }
    public int getDeductCharges(UUID playerId) { return deductCharges.getOrDefault(playerId, 0); }

    // ===== 神谕纸符 =====
    /** 本局已获得神谕纸符的玩家 */
    private final Set<UUID> relicObtained = new HashSet<>();
    /** 本局已使用过神谕纸符的玩家 */
    private final Set<UUID> relicUsed = new HashSet<>();
    /** 已武装神谕豁免的平民（下一次扣分或连结惩罚无效） */
    private final Map<UUID, UUID> envoyLinks = new HashMap<>();
    /**
     * Civilians who armed the relic immunity; one entry is removed by the first deduction or link
     * penalty it blocks. envoyLinks just above maps an envoy to the single player it linked.
     */
    private final Set<UUID> relicImmunityArmed = new HashSet<>();

    public boolean hasRelicObtained(UUID playerId) { return relicObtained.contains(playerId); }
    public boolean isRelicUsed(UUID playerId) { return relicUsed.contains(playerId); }
    public boolean hasRelicImmunity(UUID playerId) { return relicImmunityArmed.contains(playerId); }
    /** 神使连结：envoyId → linkedPlayerId */
    public UUID getLinkedPlayer(UUID envoyId) { return envoyLinks.get(envoyId); }

    /** 【神的谎言】发放"神谕纸符"——仅高阶任务完成时发放，每人每局一次 */
    public void grantGodsLiesRelic(ServerPlayer player, boolean highTier) {
        // Grants happen only while PLAYING in the gods-lies style, and only for high-tier tasks by
        // players who are still in.
        if (!isGodsLies() || getCurrentPhase() != GamePhase.PLAYING) return;
        if (!highTier || isEliminated(player.getUUID())) return;
        // Set.add returns false if the player already had one, so each player gets at most one
        // relic per round; the player is marked as having one before the item is created.
        if (!relicObtained.add(player.getUUID())) return;
        net.minecraft.world.item.ItemStack relic = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.PAPER, 1);
        relic.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(RELIC_ITEM_NAME));
        // If the inventory has no room, the relic is dropped at the player through McCompat.drop
        // instead of being lost.
        if (!player.getInventory().add(relic)) McCompat.drop(player, relic, false);
        player.sendSystemMessage(Component.translatable("survival-contract.msg.godslies.relic_grant"));
    }

    // ===== 任务刷新券 =====

    /** 刷新券物品名（钟） */
    public static final String TASK_REFRESH_ITEM_NAME = "§e任务刷新券";

    /** 生成一张任务刷新券 */
    public static net.minecraft.world.item.ItemStack createTaskRefreshToken() {
        // consumeTaskRefreshToken later matches a clock whose custom name equals
        // TASK_REFRESH_ITEM_NAME exactly.
        net.minecraft.world.item.ItemStack token = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.CLOCK, 1);
        token.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(TASK_REFRESH_ITEM_NAME));
        return token;
    }

    /** 消耗玩家背包中 1 张刷新券。有则扣除返回 true；没有则返回 false。 */
    public boolean consumeTaskRefreshToken(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Slots are scanned in index order, and only the first matching stack loses one item.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack st = inv.getItem(i);
            if (st.is(net.minecraft.world.item.Items.CLOCK)) {
                Component name = st.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
                // The match is on the full display string, formatting code included, so a clock
                // with any other name is ignored.
                if (name != null && name.getString().equals(TASK_REFRESH_ITEM_NAME)) {
                    // The last item in a stack is replaced with EMPTY rather than left as a
                    // zero-count stack.
                    if (st.getCount() <= 1) inv.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                    else st.setCount(st.getCount() - 1);
                    return true;
                }
            }
        }
        return false;
    }

    // ===== 神谕纸符的使用：平民豁免 / 神使连结 =====

    /** 从背包消耗 1 枚神谕纸符 */
    private boolean consumeRelicItem(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack st = inv.getItem(i);
            if (st.is(net.minecraft.world.item.Items.PAPER)) {
                Component name = st.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
                // Relics match by substring on the custom name of a paper item, which is looser
                // than the exact match used for refresh tokens.
                if (name != null && name.getString().contains("神谕纸符")) {
                    if (st.getCount() <= 1) inv.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                    else st.setCount(st.getCount() - 1);
                    return true;
                }
            }
        }
        return false;
    }

    /** 平民使用：神谕豁免（仅 PLAYING、每局一次）；武装后下一次扣分或连结惩罚被抵消。 */
    public boolean useRelicCivilian(ServerPlayer player) {
        // Requires PLAYING in the gods-lies style, a civilian who is still in, a relic already
        // granted, and no earlier use. relicUsed.add records the use before the item is taken.
        UUID id = player.getUUID();
        if (!isGodsLies() || getCurrentPhase() != GamePhase.PLAYING) return false;
        if (isGodEnvoy(id) || isEliminated(id)) return false;
        if (!relicObtained.contains(id) || !relicUsed.add(id)) return false;
        // The return value is not checked, so arming goes ahead whether or not a paper relic was
        // found in the inventory.
        consumeRelicItem(player);
        // Armed immunity is used up by the first envoyDeduct or last-envoy link penalty aimed at
        // this player.
        relicImmunityArmed.add(id);
        sendPrivate(id, "survival-contract.msg.godslies.relic_armed");
        return true;
    }

    /** 神使确认连结一名其他玩家；神使被指认时二人一同出局。 */
    public boolean confirmRelicLink(ServerPlayer envoy, UUID target) {
        // Only an envoy who is still in can link, and only once per round through the same
        // relicObtained/relicUsed check as civilians.
        UUID id = envoy.getUUID();
        if (!isGodsLies() || getCurrentPhase() != GamePhase.PLAYING) return false;
        if (!isGodEnvoy(id) || isEliminated(id)) return false;
        // The target must be non-null, someone other than the envoy, and not eliminated; no other
        // check is made on the target.
        if (target == null || target.equals(id) || isEliminated(target)) return false;
        if (!relicObtained.contains(id) || !relicUsed.add(id)) return false;
        consumeRelicItem(envoy);
        // An envoy holds at most one link, and resolveAccusation removes it the first time that
        // envoy is accused correctly.
        envoyLinks.put(id, target);
        sendPrivate(id, "survival-contract.msg.godslies.relic_link_set", nameOf(target));
        return true;
    }

    /** 发给单个玩家的消息 */
    private void sendPrivate(UUID playerId, String key, Object... args) {
        // Sends nothing when there is no server or the player is offline.
        if (server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p != null) p.sendSystemMessage(Component.translatable(key, args));
    }

    private String nameOf(UUID playerId) {
        ServerPlayer p = server != null ? server.getPlayerList().getPlayer(playerId) : null;
        // Unknown or offline players are shown as "?".
        return p != null ? p.getName().getString() : "?";
    }

    /**
     * 指认结果：对方是神使 → 神使 -200 分；平民 → 指认方 -200 分。消耗 1 充能。
     * 若被指认的神使已连结一名玩家：二人一同出局；
     * 但若只剩最后一名神使，则指认无效，被连结者消耗豁免或被扣分。
     */
    public enum AccuseResult { HIT, MISS, NULLIFIED, BOTH_OUT }

    public AccuseResult resolveAccusation(UUID accuser, UUID target) {
        // The charge is decremented before anything else, with no check on its current value.
        // remove(key, 0) drops the entry only when it reaches exactly 0, so 1 becomes 0 and is
        // removed, while an absent entry becomes -1.
        accuseCharges.merge(accuser, -1, Integer::sum);
        accuseCharges.remove(accuser, 0);
        // A wrong accusation costs the accuser 200 points, and that deduction may eliminate them.
        if (!isGodEnvoy(target)) {
            deductScore(accuser, 200);
            return AccuseResult.MISS;
        }
        // 神使：看是否连结了一名玩家
        UUID linked = envoyLinks.remove(target);
        // The link was already removed just above, so it is used up on this accusation whatever
        // the outcome; a link to a player who is already out is ignored and the accusation counts
        // as a plain hit.
        if (linked != null && !eliminatedPlayers.contains(linked)) {
            // The count includes the accused envoy itself: with two envoys, one already out, the
            // count is 1 and the accusation is nullified.
            int aliveEnvoys = 0;
            for (UUID e : godEnvoys) if (!eliminatedPlayers.contains(e)) aliveEnvoys++;
            if (aliveEnvoys <= 1) {
                // 最后一名神使：不出局，由被连结者承担（豁免抵消或扣分）
                sendPrivate(target, "survival-contract.msg.godslies.relic_last_guard");
                // Armed immunity on the linked player absorbs the penalty and is used up;
                // otherwise the linked player loses 55 points.
                if (relicImmunityArmed.remove(linked)) {
                    sendPrivate(linked, "survival-contract.msg.godslies.link_block");
                    sendPrivate(target, "survival-contract.msg.godslies.link_block_envoy", nameOf(linked));
                } else {
                    sendPrivate(linked, "survival-contract.msg.godslies.link_punish");
                    deductScore(linked, 55);
                }
                return AccuseResult.NULLIFIED; // 谁都不出局
            }
            // 连结：双双出局
            forceElimination(target);
            forceElimination(linked);
            broadcastGodsLies("survival-contract.msg.godslies.link_both_out", nameOf(target), nameOf(linked));
            checkGodsLiesWinCondition();
            return AccuseResult.BOTH_OUT;
        }
        // A plain correct accusation costs the envoy 200 points; deductScore eliminates the envoy
        // if the floored score reaches 0.
        deductScore(target, 200);
        return AccuseResult.HIT;
    }

    /**
     * 神使扣分：给目标扣 55 分，消耗 1 充能。
     * 目标已武装神谕豁免时，此次扣分无效并消耗豁免。
     */
    public void envoyDeduct(UUID envoy, UUID target) {
        // Uses the same charge bookkeeping as resolveAccusation: decrement first, then drop the
        // entry when it reaches exactly 0.
        deductCharges.merge(envoy, -1, Integer::sum);
        deductCharges.remove(envoy, 0);
        // 【神谕豁免】目标已武装 → 此次扣分无效
        if (relicImmunityArmed.remove(target)) {
            sendPrivate(target, "survival-contract.msg.godslies.relic_block_deduct");
            sendPrivate(envoy, "survival-contract.msg.godslies.relic_block_deduct_envoy", nameOf(target));
            return;
        }
        deductScore(target, 55);
    }


    /**
     * 模式书死亡掉落拦截：偷渡者检查发起书 / 神的谎言指认书、神谕纸符、任务刷新券,
     * 非空且玩家死亡 → 记入保留表并返回 true(调用方跳过 drop);
     * 否则 false(正常掉落)。
     */
    private record KeptBook(int count, String name, net.minecraft.world.item.Item item) {}
    /**
     * Items held back from a player's death drops, keyed by player. returnKeptBooksOnRespawn takes
     * them out, and resetScores and clearRuntimeState clear the map.
     */
    private final Map<UUID, List<KeptBook>> deathKeptBooks = new HashMap<>();

    public boolean handleModeBookDeathDrop(ServerPlayer player, net.minecraft.world.item.ItemStack stack) {
        // Only non-empty stacks on a dead or dying player are considered; returning true tells the
        // caller to skip the drop.
        if (stack.isEmpty() || !player.isDeadOrDying()) return false;
        KeptBook info = modeBookOf(stack);
        if (info == null) return false;
        // Each stack adds its own entry, so two stacks of the same item come back as two stacks.
        deathKeptBooks.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(info);
        return true;
    }

    /** 识别本局模式的功能书(游戏中),非则 null */
    private KeptBook modeBookOf(net.minecraft.world.item.ItemStack stack) {
        // Outside PLAYING nothing is held back and all items drop normally.
        if (currentPhase != GamePhase.PLAYING) return null;
        Component name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name == null) return null;
        String s = name.getString();
        // Matching is by substring of the custom name, and the first match wins. Only the count, a
        // fixed canonical name and a fixed item type are kept, so other data on the original stack
        // is not restored.
        if (isStowaway() && s.contains("检查发起书")) return new KeptBook(stack.getCount(), "§b检查发起书", net.minecraft.world.item.Items.BOOK);
        if (isGodsLies() && s.contains("指认书")) return new KeptBook(stack.getCount(), "§5指认书", net.minecraft.world.item.Items.BOOK);
        if (isGodsLies() && s.contains("神谕纸符")) return new KeptBook(stack.getCount(), "§6神谕纸符", net.minecraft.world.item.Items.PAPER);
        if (isGodsLies() && s.contains("任务刷新券")) return new KeptBook(stack.getCount(), "§e任务刷新券", net.minecraft.world.item.Items.CLOCK);
        return null;
    }

    /**
     * 重生时归还保留的功能书；背包放不下则掉在脚下。
     */
    public void returnKeptBooksOnRespawn(ServerPlayer newPlayer, boolean alive) {
        // Removing the list means the items are returned only once, on the first respawn after the
        // death.
        List<KeptBook> kept = deathKeptBooks.remove(newPlayer.getUUID());
        if (kept == null || kept.isEmpty()) return;
        for (KeptBook k : kept) {
            // Entries with a count of zero or less are skipped instead of creating empty stacks.
            if (k.count() <= 0) continue;
            net.minecraft.world.item.ItemStack item = new net.minecraft.world.item.ItemStack(k.item(), k.count());
            item.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(k.name()));
            if (!newPlayer.getInventory().add(item)) McCompat.drop(newPlayer, item, false);
        }
    }

    /**
     * 出局判定 + 胜利检查（addScore/deductScore 后触发）：
     * 神的谎言中分数 ≤ 0 的玩家出局，然后检查神的谎言胜利条件。
     */
    private void checkElimination(UUID playerId) {
        // Runs after every score change in any style; both steps return early unless the gods-lies
        // style is active and the phase is PLAYING.
        eliminatePlayerNow(playerId);
        checkGodsLiesWinCondition();
    }

    /** 神的谎言：PLAYING 阶段分数 ≤ 0 即淘汰 */
    private void eliminatePlayerNow(UUID playerId) {
        if (currentPhase != GamePhase.PLAYING) return;
        if (isGodsLies() && playerId != null && !eliminatedPlayers.contains(playerId)) {
            // Uses the floored score, so a player at 30 who loses 55 reads 0 and is eliminated.
            if (getScore(playerId) > 0) return;
            forceElimination(playerId);
        }
    }

    /** 把玩家标记为"已淘汰"：转旁观 */
    private void forceElimination(UUID playerId) {
        // 仅 PLAYING 阶段允许出局
        if (currentPhase != GamePhase.PLAYING) return;
        // The player is marked eliminated even when offline; only the spectator switch and the
        // broadcast need the player to be online.
        if (isGodsLies() && playerId != null && !eliminatedPlayers.contains(playerId)) {
            eliminatedPlayers.add(playerId);
            ServerPlayer p = server != null ? server.getPlayerList().getPlayer(playerId) : null;
            if (p != null) {
                // Eliminated players become spectators, which takes them out of play without
                // removing their score entry.
                p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
                broadcastGodsLies("survival-contract.msg.godslies.eliminated", p.getName().getString());
            }
        }
    }

    /** 向全服广播一条可翻译消息 */
    private void broadcastGodsLies(String key, Object... args) {
        if (server == null) return;
        MutableComponent msg = Component.translatable(key, args);
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            op.sendSystemMessage(msg);
        }
    }

    /**
     * 神的谎言胜利条件检查：
     *  - 全神使出局 → 平民胜利：存活平民中分数前 2 名为优胜者
     *  - 全平民出局，或存活平民数 == 存活神使数 → 存活神使胜利
     */
    public void checkGodsLiesWinCondition() {
        // A non-null end reason means this round was already settled; only resetGodsLies clears
        // it.
        if (!isGodsLies() || currentPhase != GamePhase.PLAYING) return;
        if (godsLiesEndReason != null) return; // 已经结算一次，避免重复触发
        List<UUID> aliveEnvoys = new ArrayList<>();
        for (UUID id : godEnvoys) if (!eliminatedPlayers.contains(id)) aliveEnvoys.add(id);
        List<UUID> aliveCivs = new ArrayList<>();
        // Civilians are every score-map key that is not an envoy, so only players with a score
        // entry are counted.
        for (var e : scores.entrySet()) {
            if (!godEnvoys.contains(e.getKey()) && !eliminatedPlayers.contains(e.getKey())) {
                aliveCivs.add(e.getKey());
            }
        }

        if (aliveEnvoys.isEmpty()) {
            // 全神使出局 → 平民胜利：按分数取前 2 名平民
            aliveCivs.sort((a, b) -> Integer.compare(getScore(b), getScore(a)));
            // Takes at most two winners. With no civilians left this list is empty, and
            // getWinnersByScore then falls back to its score rules. No envoys ever assigned also
            // lands here, giving the civilians the win.
            forcedWinners = new ArrayList<>(aliveCivs.subList(0, Math.min(2, aliveCivs.size())));
            godsLiesEndReason = "envoys_eliminated";
            // 借用 WITHER 作为结束目标
            endGame(FinalGoal.WITHER);
        } else if (aliveCivs.isEmpty() || aliveCivs.size() == aliveEnvoys.size()) {
            // 全平民出局，或平民数 == 神使数 → 神使胜利
            forcedWinners = new ArrayList<>(aliveEnvoys);
            godsLiesEndReason = "envoys_victory";
            endGame(FinalGoal.WITHER);
        }
    }

    // ===== 大厅投票 =====
    private int lobbyStage = 0;
    /**
     * Stage numbers are opaque here; setCurrentPhase(LOBBY) resets the stage to 0.
     */
    public int getLobbyStage() { return lobbyStage; }
    public void setLobbyStage(int s) { this.lobbyStage = s; }
    private final java.util.Set<UUID> lobbyConfirmVotes = new java.util.HashSet<>();
    private final java.util.Set<UUID> lobbyStartVotes = new java.util.HashSet<>();
    private final java.util.Set<UUID> lobbyBackVotes = new java.util.HashSet<>();
    /**
     * Votes are sets, so a repeated vote by the same player does not raise the returned count.
     */
    public int registerLobbyConfirm(UUID u) { lobbyConfirmVotes.add(u); return lobbyConfirmVotes.size(); }
    public int registerLobbyStart(UUID u) { lobbyStartVotes.add(u); return lobbyStartVotes.size(); }
    public int registerLobbyBack(UUID u) { lobbyBackVotes.add(u); return lobbyBackVotes.size(); }
    public void resetLobbyVotes() { lobbyConfirmVotes.clear(); lobbyStartVotes.clear(); lobbyBackVotes.clear(); }
    public int getLobbyConfirmCount() { return lobbyConfirmVotes.size(); }
    public int getLobbyStartCount() { return lobbyStartVotes.size(); }
    /** 所需票数 = 非旁观在线人数，限制在 1 ~ 2。 */
    public int lobbyVoteNeeded(net.minecraft.server.MinecraftServer server) {
        // Lobby spectators are left out, and the result is clamped to 1..2: no one online gives 1,
        // five players give 2.
        long online = server.getPlayerList().getPlayers().stream().filter(p -> !isLobbySpectator(p.getUUID())).count();
        return (int) Math.min(2, Math.max(1, online));
    }

    /** 扣分；文明模式不计分。 */
    public void deductScore(UUID playerId, int amount) {
        // In the civilization style nothing happens at all: no change, no broadcast and no
        // elimination check. addScore has no such guard.
        if (isCivilization()) return; // 文明不计分
        // The negative amount is merged, so a player with no entry starts at -amount.
        scores.merge(playerId, -amount, Integer::sum);
        broadcastScoreChange(playerId, -amount);
        // 神的谎言：扣分到 0 自动出局
        checkElimination(playerId);
    }

    private void broadcastScoreChange(UUID playerId, int delta) {
        // Zero changes and changes for offline players send no message.
        if (delta == 0 || server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null) return;
        Component msg = delta > 0
                ? Component.translatable("survival-contract.msg.score_gain", p.getName().getString(), delta)
                : Component.translatable("survival-contract.msg.score_loss", p.getName().getString(), delta);
        for (ServerPlayer op : server.getPlayerList().getPlayers()) op.sendSystemMessage(msg);
    }

    public void resetScores() {
        // Held-back death items are cleared along with scores; teams, respawn points and envoy
        // state are not.
        scores.clear();
        deathKeptBooks.clear(); // 新局清
    }

    public void resetPlayerTeams() { playerTeams.clear(); }

    public Map<UUID, Integer> getAllScores() { return new HashMap<>(scores); }

    // ===== Team Management =====

    public Team getPlayerTeam(UUID playerId) {
        // Players without an assignment read NONE.
        return playerTeams.getOrDefault(playerId, Team.NONE);
    }

    /** 队伍禁令（值为挑战 id 或 "event:EVENT_NAME"） */
    private final Map<Team, String> teamBans = new HashMap<>();
    /**
     * Returns the live map, so changes through it affect how bans are applied.
     */
    public Map<Team, String> getTeamBans() { return teamBans; }
    /** ban key 可以是挑战 id 或 "event:GOOD_ARMOR" 这种事件标记 */
    public void setTeamBan(Team team, String challengeKey) { teamBans.put(team, challengeKey); }
    /** 若某队禁了 "event:X"，返回被禁的对方队伍；否则 null */
    public Team getEventBanTeam(String eventName) {
        // Finds the first team whose ban equals "event:" plus the name and returns the opposite
        // team. A ban stored under NONE gives null, and if both teams banned the same event the
        // answer follows HashMap order; for example, RED banning "event:X" returns BLUE.
        String key = "event:" + eventName;
        for (Map.Entry<Team, String> e : teamBans.entrySet()) {
            if (e.getValue().equals(key)) return e.getKey() == Team.RED ? Team.BLUE : (e.getKey() == Team.BLUE ? Team.RED : null);
        }
        return null;
    }

    /**
     * 算初始分，并扣除对方队伍禁掉的挑战的分数。
     */
    public int calculateInitialScoreExcludingBans(UUID player) {
        // The addon and civilization styles return 0 before ChallengeManager is asked for a score.
        ChallengeManager cm = ChallengeManager.getInstance();
        if (isAddon()) return 0; // 附属风味：初始分为 0
        if (isCivilization()) return 0; // 文明：不计分
        int total = cm.calculateInitialScore(player);
        // 无职业 +10（神的谎言除外）
        if (!isGodsLies() && ProfessionManager.getInstance().getPlayerProfession(player) == ProfessionManager.Profession.NONE)
            total += 10;
        // Subtract the enemy team's ban
        Team team = getPlayerTeam(player);
        if (team == Team.RED || team == Team.BLUE) {
            Team enemy = (team == Team.RED ? Team.BLUE : Team.RED);
            // An empty default means the enemy set no ban, and event bans are skipped because they
            // hold no challenge score.
            String banned = teamBans.getOrDefault(enemy, "");
            // Find the challenge by id (ban key may be "event:X" for events — skip those)
            if (!banned.isEmpty() && !banned.startsWith("event:")) {
                Challenge bc = cm.getChallenge(banned);
                if (bc != null) {
                    // A customizable challenge with a positive custom value is scaled by value/50:
                    // base 40 with custom 75 gives round(40 × 75 / 50f) = 60; otherwise the base
                    // score is used.
                    int s = bc.isCustomizable() && bc.getCustomValue() > 0
                            ? Math.round(bc.getBaseScore() * bc.getCustomValue() / 50f)
                            : bc.getBaseScore();
                    // Subtracting the ban can make the initial total negative.
                    total -= s;
                }
            }
        }
        return total;
    }

    /**
     * Scans every assignment, so the order of the returned list follows the HashMap's iteration
     * order.
     */
    public List<UUID> getTeamMembers(Team team) {
        List<UUID> members = new ArrayList<>();
        for (var entry : playerTeams.entrySet()) {
            if (entry.getValue() == team) members.add(entry.getKey());
        }
        return members;
    }

    public void setPlayerTeam(UUID playerId, Team team) {
        // Replaces any earlier team for the player.
        playerTeams.put(playerId, team);
    }

    /**
     * Returns a copy, so changes to it do not affect assignments.
     */
    public Map<UUID, Team> getAllTeams() { return new HashMap<>(playerTeams); }

    /**
     * Lobby spectators are left out of the envoy pool, the vote count, respawn assignment and
     * initial scores.
     */
    private final Set<UUID> lobbySpectators = new HashSet<>();
    public boolean isLobbySpectator(UUID playerId) { return lobbySpectators.contains(playerId); }
    public void addLobbySpectator(UUID playerId) { lobbySpectators.add(playerId); }
    public void removeLobbySpectator(UUID playerId) { lobbySpectators.remove(playerId); }
    public void clearLobbySpectators() { lobbySpectators.clear(); }

    public Collection<Team> getPlayerTeams() {
        // A live view of the team values, with one entry per assigned player, so duplicates are
        // expected.
        return playerTeams.values();
    }

    // ===== Objective Tracking =====

    public FinalGoal winningGoal() { return winningGoal; }
    public void setWinningGoal(FinalGoal g) { this.winningGoal = g; }
    public boolean isEndedByTimeout() { return endedByTimeout; }
    public void setEndedByTimeout(boolean b) { this.endedByTimeout = b; }

    /** 清掉上一局残留的胜利目标/超时/队伍禁令/复活点/风味选项 */
    public void resetFlags() {
        // Clears goal flags, timeout, bans, respawn points and style options, but not scores,
        // phase or envoy state.
        this.enderDragonKilled = false;
        this.witherKilled = false;
        this.winningGoal = null;
        this.endedByTimeout = false;
        this.teamBans.clear();
        this.respawnPoints.clear();
        this.styleOptions.clear();
    }

    /**
     * Adds up floored member scores, so members at raw 50 and -20 give 50 + 0 = 50.
     */
    public int getTeamScore(Team team) {
        int total = 0;
        for (var entry : playerTeams.entrySet()) {
            if (entry.getValue() == team) total += getScore(entry.getKey());
        }
        return total;
    }

    // ===== Game Start Time =====

    public long getGameStartTime() { return gameStartTime; }

    public void setGameStartTime(long time) { this.gameStartTime = time; }

    // ===== Game Time Limit =====

    public long getGameTimeLimitTicks() { return gameTimeLimitTicks; }

    public void setGameTimeLimitMinutes(int minutes) {
        // Converts minutes to ticks: 90 minutes give 90 × 60 × 20 = 108000. gameDurationMinutes is
        // not updated, so the unlimited check in getRemainingTimeTicks is unaffected.
        this.gameTimeLimitTicks = minutes * 60L * 20L;
    }

    /** 游戏时长（分钟，-1=无限） */
    private int gameDurationMinutes = 120;
    /**
     * A negative value means no time limit.
     */
    public int getGameDurationMinutes() { return gameDurationMinutes; }
    public void setGameDurationMinutes(int minutes) {
        this.gameDurationMinutes = minutes;
        // Negative minutes set a fixed, very large tick limit; getRemainingTimeTicks reports -1
        // for that case before ever reading the limit.
        this.gameTimeLimitTicks = minutes < 0 ? 2305843009213693951L : minutes * 60L * 20L;
    }

    // ===== PvP Toggle =====

    public boolean isPvpEnabled() { return pvpEnabled; }

    /**
     * Only stored and read back here.
     */
    public void setPvpEnabled(boolean enabled) { this.pvpEnabled = enabled; }

    // ===== KeepInventory =====

    public boolean isKeepInventory() { return keepInventory; }

    /**
     * Only stored and read back here.
     */
    public void setKeepInventory(boolean enabled) { this.keepInventory = enabled; }

    // ===== Global Night Vision =====

    public boolean isGlobalNightVision() { return globalNightVision; }

    /**
     * Only stored and read back here; it is meant to apply to all players.
     */
    public void setGlobalNightVision(boolean enabled) { this.globalNightVision = enabled; }

    // ===== Lobby Time Limit =====

    public int getLobbyTimeLimit() { return lobbyTimeLimit; }

    /**
     * Stored in minutes with no bounds check.
     */
    public void setLobbyTimeLimit(int minutes) { this.lobbyTimeLimit = minutes; }

    // ===== Respawn Tracking =====

    public void onPlayerRespawn(ServerPlayer player, boolean alive) {
        // Only the civilization style forwards respawns, to CivilizationManager with the same
        // alive flag.
        if (isCivilization()) com.dorvobex.civilization.CivilizationManager.getInstance().onRespawn(player, alive);
    }

    /** Remaining time in ticks, -1 if unlimited */
    public long getRemainingTimeTicks() {
        // Returns 0 with no server or outside PLAYING, and -1 for an unlimited duration.
        if (server == null || currentPhase != GamePhase.PLAYING) return 0;
        if (gameDurationMinutes < 0) return -1;
        // Elapsed time is floored at 0, so during the freeze before the start tick the full limit
        // shows: with start 1000 and now 600, elapsed is 0.
        long elapsed = Math.max(0, server.getTickCount() - gameStartTime);
        return Math.max(0, gameTimeLimitTicks - elapsed);
    }

    /** Freeze seconds remaining for HUD display; 0 when not in freeze or not playing */
    public int getFreezeSecondsRemaining() {
        if (server == null || currentPhase != GamePhase.PLAYING) return 0;
        // A start tick still ahead of the current tick means the freeze is running. Ticks are
        // rounded up to whole seconds, so 21 ticks left show as 2 and 20 ticks as 1.
        long remain = gameStartTime - server.getTickCount();
        return remain > 0 ? (int) ((remain + 19) / 20) : 0;
    }

    /**
     * Sets up the PLAYING world in the arena overworld: spawn point, respawn points and initial scores.
     */
    public boolean setupNewRandomWorld(MinecraftServer server) {
        com.dorvobex.DorvoBex.LOGGER.info("Setting up PLAYING world...");

        // Returns false without changing spawn, respawn points or scores when the arena overworld
        // is missing.
        net.minecraft.server.level.ServerLevel overworld = com.dorvobex.dimension.ArenaWorldManager.getArenaOverworld(server);
        if (overworld == null) {
            // Do NOT fall back to the vanilla overworld.
            com.dorvobex.DorvoBex.LOGGER.error("Arena overworld missing! Aborting PLAYING setup (refusing to fall back to the vanilla overworld).");
            return false;
        }
        long seed = overworld.getSeed();

        // Random center within ±300, seeded from world seed and current time
        Random rnd = new Random(seed ^ System.currentTimeMillis());
        // nextInt(601) - 300 gives a value in [-300, 300] on each axis.
        int randomX = rnd.nextInt(601) - 300;
        int randomZ = rnd.nextInt(601) - 300;

        // 先找一个安全地表点
        BlockPos spawnPos = findSafeSurfaceSpawn(overworld, randomX, randomZ);
        // The spawn must be stored before assignRespawnPoints, because that method builds every
        // point from playingSpawn.
        playingSpawn = spawnPos;
        assignRespawnPoints(server, overworld); // 每人(或每队)独立复活点，防重叠
        com.dorvobex.DorvoBex.LOGGER.info("PLAYING world spawn: {} (y={})", playingSpawn, spawnPos.getY());

        // Clear scores for lobby spectators
        lobbySpectators.forEach(scores::remove);

        // Set per-player initial scores
        ChallengeManager.getInstance();
        // Only online non-spectators get a fresh initial score; entries for offline players are
        // left as they were.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (isLobbySpectator(p.getUUID())) continue;
            // 初始分 + 已开事件加成
            int eventBonus = getEventScoreBonus(p.getUUID());
            // For example, an initial score of 100 plus an event bonus of 15 stores 115.
            int initial = calculateInitialScoreExcludingBans(p.getUUID()) + eventBonus;
            scores.put(p.getUUID(), initial);
            com.dorvobex.DorvoBex.LOGGER.info("Player {} initial score: {} (事件加成 +{})", p.getName().getString(), initial, eventBonus);
        }

        com.dorvobex.DorvoBex.LOGGER.info("PLAYING world ready!");
        return true;
    }

    // ===== 安全出生点 =====

    private static final net.minecraft.world.level.levelgen.Heightmap.Types SPAWN_HEIGHTMAP =
            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;

    /**
     * 在 (centerX, centerZ) 周围搜索一个安全的地表出生点。
     * 先在中心附近找，再做 8 次随机偏移重试，最后用 heightmap + sanitizeSpawn 兜底。
     */
    private static BlockPos findSafeSurfaceSpawn(net.minecraft.server.level.ServerLevel world, int centerX, int centerZ) {
        // 先在中心 ~160 格内找
        BlockPos found = searchNear(world, centerX, centerZ, 160, 8);
        // The first pass searches rings every 8 blocks out to 160 blocks from the center.
        if (found != null) return found;

        // 8 次随机重试,跳出坏区域
        com.dorvobex.DorvoBex.LOGGER.warn("No safe spawn near ({},{}), retrying with random offsets...", centerX, centerZ);
        Random rnd = new Random();
        for (int retry = 0; retry < 8; retry++) {
            // Each retry moves the center by [-150, 149] on each axis, then clamps it back into
            // [-300, 300].
            int nx = Math.max(-300, Math.min(300, centerX + rnd.nextInt(300) - 150));
            int nz = Math.max(-300, Math.min(300, centerZ + rnd.nextInt(300) - 150));
            // Retries use a coarser 16-block step out to 128 blocks so they finish sooner.
            found = searchNear(world, nx, nz, 128, 16);
            if (found != null) {
                com.dorvobex.DorvoBex.LOGGER.info("Safe spawn found at random retry #{}: ({},{})", retry + 1, nx, nz);
                return found;
            }
        }

        // 兜底:heightmap 再做 sanitize
        com.dorvobex.DorvoBex.LOGGER.warn("No perfect surface spawn found, using heightmap fallback (risk of water surface!)");
        // The last resort works at the original center; sanitizeSpawn scans up and down from the
        // heightmap height for a standable level.
        forceLoadChunk(world, centerX, centerZ);
        return sanitizeSpawn(world, centerX, world.getHeight(SPAWN_HEIGHTMAP, centerX, centerZ), centerZ);
    }

    /** 在 (centerX,centerZ) 半径 maxRadius 内按环搜索一个安全地表点; 找不到返回 null */
    private static BlockPos searchNear(net.minecraft.server.level.ServerLevel world, int centerX, int centerZ, int maxRadius, int step) {
        // Rings grow from one step up to maxRadius, so the center point itself is never tested;
        // step 8 with a radius of 160 gives 20 rings.
        for (int radius = step; radius <= maxRadius; radius += step) {
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    // Only points on the edge of the square ring are tested; inner points were
                    // covered by earlier rings.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int spawnX = centerX + dx;
                    int spawnZ = centerZ + dz;
                    // The chunk has to be present before the heightmap and block states are read,
                    // so it is loaded first.
                    forceLoadChunk(world, spawnX, spawnZ); // 先加载区块再读 heightmap
                    // The heightmap gives the first open y above the top solid, non-leaf block, so
                    // spawnY is where the feet would stand.
                    int spawnY = world.getHeight(SPAWN_HEIGHTMAP, spawnX, spawnZ);
                    if (isSafeSurface(world, spawnX, spawnY, spawnZ)) {
                        com.dorvobex.DorvoBex.LOGGER.info("Spawn offset search: moved ({},{}) to ({},{})", centerX, centerZ, spawnX, spawnZ);
                        return new BlockPos(spawnX, spawnY, spawnZ);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 确保坐标所在区块已加载。
     */
    private static void forceLoadChunk(net.minecraft.server.level.ServerLevel world, int worldX, int worldZ) {
        try {
            net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(
                    worldX >> 4, worldZ >> 4);
            world.getChunk(chunkPos.x, chunkPos.z);
        } catch (Exception e) {
            com.dorvobex.DorvoBex.LOGGER.warn("Chunk load failed at ({},{}): {}", worldX, worldZ, e.getMessage());
        }
    }

    /** 脚下方块须为固态且无流体，本层与头顶须为空气，且 y 在世界范围内。 */
    private static boolean isSafeSurface(net.minecraft.server.level.ServerLevel world,
            int x, int y, int z) {
        // The bounds keep both the block below and the block above inside the world's height
        // range.
        if (y < world.getMinY() + 1 || y >= world.getMaxY() - 1) return false;
        net.minecraft.world.level.block.state.BlockState foot = world.getBlockState(new BlockPos(x, y - 1, z));
        net.minecraft.world.level.block.state.BlockState body   = world.getBlockState(new BlockPos(x, y, z));
        net.minecraft.world.level.block.state.BlockState head = world.getBlockState(new BlockPos(x, y + 1, z));
        // The floor must be solid with no fluid, which also rules out waterlogged blocks, and the
        // feet and head blocks must both be air.
        return foot.isSolid()
                && foot.getFluidState().isEmpty()
                && body.isAir()
                && head.isAir();
    }

    /**
     * 给每个玩家分配各自独立的复活/传送点，防止多人出生点重叠。
     * - 混战: 从 playingSpawn 沿 X 轴按间距排开，且与上一点保持最小距离
     * - 团队: 红蓝各一个点（相距 ≥240 格）；文明模式先都用 playingSpawn 占位
     */
    private void assignRespawnPoints(MinecraftServer server, net.minecraft.server.level.ServerLevel world) {
        // Earlier points are dropped, so only players online during setup get their own point;
        // others fall back to playingSpawn.
        respawnPoints.clear();
        List<ServerPlayer> all = new ArrayList<>(server.getPlayerList().getPlayers());
        if (isTeamMode()) {
            BlockPos redSpawn, blueSpawn;
            // In the civilization style both teams start at the center until later setup replaces
            // their points.
            if (isCivilization()) {
                // 文明：临时用中心点，之后由基地初始化覆盖
                redSpawn = playingSpawn; blueSpawn = playingSpawn;
                com.dorvobex.DorvoBex.LOGGER.info("Civilization team spawns: temporary center {} (will be overridden by HQ init)", playingSpawn);
            } else {
                // Red is placed near a point 120 blocks along +Z from the spawn. Blue is searched
                // for 240 blocks lower on Z from red and must be at least 240 blocks away
                // horizontally, unless the fallback is reached.
                redSpawn  = findSafeNear(world, playingSpawn.offset(0, 0, 120));
                // 两队至少相距 240 格
                blueSpawn = findSafeAtMinDistance(world, redSpawn.getX(), redSpawn.getZ() - 240, redSpawn, 240);
                com.dorvobex.DorvoBex.LOGGER.info("Team respawn points: red={} blue={} (>=240 blocks apart)", redSpawn, blueSpawn);
            }
            for (ServerPlayer p : all) {
                if (isLobbySpectator(p.getUUID())) continue;
                Team t = getPlayerTeam(p.getUUID());
                // Any team other than BLUE, NONE included, gets the red point.
                respawnPoints.put(p.getUUID(), t == Team.BLUE ? blueSpawn : redSpawn);
                com.dorvobex.DorvoBex.LOGGER.info("Respawn assign: {} team={} -> {}", p.getName().getString(), t, (t == Team.BLUE ? blueSpawn : redSpawn));
            }
        } else {
            // 偷渡者间距 80 格；其它玩法 32 格
            int spacing = isStowaway() ? 80 : 32;
            BlockPos prev = null;
            int n = 0;
            for (ServerPlayer p : all) {
                if (isLobbySpectator(p.getUUID())) continue;
                // Points step along +X from the spawn; with 32-block spacing the third player aims
                // at spawn + 64.
                BlockPos base = playingSpawn.offset(n * spacing, 0, 0);
                // Only the previous player's point is used as the distance anchor, so points
                // further apart in the list are not checked against each other.
                BlockPos pt = (prev == null) ? findSafeNear(world, base) : findSafeAtMinDistance(world, base.getX(), base.getZ(), prev, spacing);
                respawnPoints.put(p.getUUID(), pt);
                // n counts only non-spectators, so spectators leave no gaps in the row.
                prev = pt; n++;
            }
        }
    }

    /** 在 near 附近找一个安全地表点 */
    private static BlockPos findSafeNear(net.minecraft.server.level.ServerLevel world, BlockPos near) {
        // Searches out to 64 blocks in 8-block steps, then falls back to sanitizeSpawn at the
        // given column.
        BlockPos found = searchNear(world, near.getX(), near.getZ(), 64, 8);
        if (found != null) return found;
        forceLoadChunk(world, near.getX(), near.getZ());
        return sanitizeSpawn(world,near.getX(), world.getHeight(SPAWN_HEIGHTMAP, near.getX(), near.getZ()), near.getZ());
    }

    /**
     * 找一个与 anchor 水平距离 ≥ minDist 的安全地表点。
     * 先小范围细步长、再大范围粗步长搜索；都找不到则用 heightmap + sanitizeSpawn 兜底（距离可能不够）。
     */
    private static BlockPos findSafeAtMinDistance(net.minecraft.server.level.ServerLevel world,
            int cx, int cz, BlockPos anchor, int minDist) {
        // A fine search out to 96 blocks is followed by a coarse one out to 192 blocks, both
        // requiring the minimum distance from the anchor.
        BlockPos found = searchNearMinDistance(world, cx, cz, 96, 8, anchor, minDist);
        if (found != null) return found;
        found = searchNearMinDistance(world, cx, cz, 192, 16, anchor, minDist);
        if (found != null) return found;
        com.dorvobex.DorvoBex.LOGGER.warn("No safe team point >= {} from {} near ({},{}), heightmap fallback", minDist, anchor, cx, cz);
        forceLoadChunk(world, cx, cz);
        // This fallback does not check the distance, so the result may be closer than minDist.
        return sanitizeSpawn(world,cx, world.getHeight(SPAWN_HEIGHTMAP, cx, cz), cz);
    }

    /** 把出生点 (x,y,z) 收拾成一个安全站位：
     *  约束 y ∈ [minY+2, maxY-2]，先向上、再向下找能站的层；
     *  都找不到则在附近小范围搜索，最后退回 heightmap 高度。 */
    private static BlockPos sanitizeSpawn(net.minecraft.server.level.ServerLevel world,
            int x, int y, int z) {
        forceLoadChunk(world, x, z);
        // The y bounds are two blocks inside the world limits, and the starting y is clamped into
        // them before scanning.
        int min = world.getMinY() + 2, max = world.getMaxY() - 2;
        y = Math.max(min, Math.min(max, y)); // 先 clamp 防越界
        // 向上找第一个能站的层
        for (int vy = y; vy <= max; vy++) {
            if (isSafeSurface(world, x, vy, z)) return new BlockPos(x, vy, z);
        }
        // 再向下找
        for (int vy = y - 1; vy >= min; vy--) {
            if (isSafeSurface(world, x, vy, z)) return new BlockPos(x, vy, z);
        }
        // 实在找不到:附近另找,再兜底 y
        BlockPos near = searchNear(world, x, z, 16, 4);
        if (near != null) return near;
        int h = world.getHeight(SPAWN_HEIGHTMAP, x, z);
        com.dorvobex.DorvoBex.LOGGER.warn("sanitizeSpawn: no safe spot near ({},{}), fallback y={}", x, z, h);
        // The last resort is the heightmap y, raised to at least min; this position is not checked
        // for safety.
        return new BlockPos(x, Math.max(min, h), z);
    }
    /** 按环寻找一个与 anchor 水平距离 ≥ minDist 且安全的地表点（step 为步长）。 */
    private static BlockPos searchNearMinDistance(net.minecraft.server.level.ServerLevel world,
            int centerX, int centerZ, int maxRadius, int step, BlockPos anchor, int minDist) {
        // Comparing squared distances as longs avoids a square root and int overflow: a minimum of
        // 240 becomes 57600.
        long minDistSqr = (long) minDist * minDist;
        for (int radius = step; radius <= maxRadius; radius += step) {
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    int nx = centerX + dx, nz = centerZ + dz;
                    long ddx = (long) nx - anchor.getX();
                    long ddz = (long) nz - anchor.getZ();
                    // Points that are too close are skipped before any chunk is loaded, so
                    // rejected points cost no chunk loads.
                    if (ddx * ddx + ddz * ddz < minDistSqr) continue; // 距 anchor 不够远,跳过
                    forceLoadChunk(world, nx, nz);
                    int ny = world.getHeight(SPAWN_HEIGHTMAP, nx, nz);
                    if (isSafeSurface(world, nx, ny, nz)) return new BlockPos(nx, ny, nz);
                }
            }
        }
        return null;
    }

    public BlockPos getRespawnPoint(UUID playerId) {
        // Players without an assigned point fall back to the shared playing spawn.
        return respawnPoints.getOrDefault(playerId, playingSpawn);
    }

    /** Whether we have per-player start state. */
    public boolean hasPlayerState(UUID playerId) {
        // A player has start state exactly when they have an entry in the score map.
        return scores.containsKey(playerId);
    }

    public BlockPos getPlayingSpawn() { return playingSpawn; }

    public int getPlayingBorderRadius() { return playingBorderRadius; }

    public void setPlayingSpawn(BlockPos pos) { this.playingSpawn = pos; }

    public void setPlayingBorderRadius(int radius) { this.playingBorderRadius = radius; }

    /** Active rule ids. */
    public Set<String> getActiveRules() { return activeRules; }

    public int[] getEventInterval(String eventName) {
        int[] v = eventIntervals.get(eventName);
        // Events with no entry use {7, 10}, and a fresh array is always returned so callers cannot
        // change the stored pair.
        return v != null ? new int[]{v[0], v[1]} : new int[]{7, 10};
    }
    public void adjustEventInterval(String eventName, boolean adjustMin, int delta) {
        // Starts from the current pair or the default, and changes only the chosen end.
        int[] cur = getEventInterval(eventName);
        int min = cur[0] + (adjustMin ? delta : 0);
        int max = cur[1] + (adjustMin ? 0 : delta);
        // min is clamped to 0..15 and max to 5..20, then min is forced below max. Raising the
        // default min by 5 gives 12 against max 10, so min becomes 9; lowering max by 6 gives 4,
        // clamped to 5, and min 7 becomes 4.
        min = Math.max(0, Math.min(15, min));
        max = Math.max(5, Math.min(20, max));
        if (min >= max) min = max - 1;
        eventIntervals.put(eventName, new int[]{min, max});
    }
    /** 持久化用：事件间隔快照。 */
    public Map<String, int[]> getAllEventIntervals() {
        Map<String, int[]> copy = new HashMap<>();
        // Each pair is copied, so a saved snapshot cannot change the live intervals.
        eventIntervals.forEach((k, v) -> copy.put(k, new int[]{v[0], v[1]}));
        return copy;
    }
    /**
     * Replaces every interval and copies the first two numbers of each array, so each value needs
     * at least two elements.
     */
    public void setEventIntervals(Map<String, int[]> map) {
        eventIntervals.clear();
        map.forEach((k, v) -> eventIntervals.put(k, new int[]{v[0], v[1]}));
    }

    public int getDeathPenalty() { return deathPenalty; }
    /**
     * Clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
     */
    public void setDeathPenalty(int level) { this.deathPenalty = Math.max(0, Math.min(2, level)); }

    /** 赋予胜利玩家免罪次数 */
    public void grantVictoryImmunity(List<UUID> winners, int count) {
        // With no winners nothing is granted and nothing is saved.
        if (winners.isEmpty()) return;
        for (UUID id : winners) {
            // Grants add to any count the player already holds.
            victoryImmunities.merge(id, count, Integer::sum);
        }
        // 持久化
        SessionPersistence.saveImmunities(victoryImmunities);
    }
    public int getVictoryImmunity(UUID playerId) { return victoryImmunities.getOrDefault(playerId, 0); }
    public void consumeVictoryImmunity(UUID playerId) {
        // Uses are reduced by one, and the entry is removed when it would reach 0; a player with
        // no entry is unchanged, but the map is saved either way.
        victoryImmunities.computeIfPresent(playerId, (k, v) -> v <= 1 ? null : v - 1);
        // 持久化：消耗后立即写回
        SessionPersistence.saveImmunities(victoryImmunities);
    }
    /** 结算胜者：若有强制胜利者则用强制列表；
     *  否则按分数 —— 单人模式分数最高的玩家；团队模式分数更高的队伍全体成员。 */
    public List<UUID> getWinnersByScore() {
        // A non-empty forced list always overrides the score rules; a copy is returned.
        if (!forcedWinners.isEmpty()) return new ArrayList<>(forcedWinners);
        List<UUID> winners = new ArrayList<>();
        if (isTeamMode()) {
            int redScore = getTeamScore(Team.RED);
            int blueScore = getTeamScore(Team.BLUE);
            // Equal red and blue totals make every member of both teams a winner; players on NONE
            // are never included.
            if (redScore == blueScore) {
                // 平局：双方全体
                winners.addAll(getTeamMembers(Team.RED));
                winners.addAll(getTeamMembers(Team.BLUE));
            } else {
                winners.addAll(getTeamMembers(redScore > blueScore ? Team.RED : Team.BLUE));
            }
        } else {
            // 并列最高分全体获胜
            int max = Integer.MIN_VALUE;
            // Solo mode uses raw, unfloored scores, and every player tied at the maximum wins; an
            // empty score map gives an empty list.
            for (int s : scores.values()) max = Math.max(max, s);
            for (Map.Entry<UUID, Integer> e : scores.entrySet()) {
                if (e.getValue() == max) winners.add(e.getKey());
            }
        }
        return winners;
    }
    /** 读档用：批量加载胜利免罪次数 */
    public void loadVictoryImmunities(Map<UUID, Integer> map) {
        // Replaces every stored count with the loaded map.
        victoryImmunities.clear();
        victoryImmunities.putAll(map);
    }
    /** 读档用：设置单个玩家当前分数 */
    public void setScore(UUID playerId, int score) {
        // Writes the raw value directly: no broadcast, no elimination check and no win check.
        scores.put(playerId, score);
    }
    /** 持久化用：复活点快照 */
    public Map<UUID, BlockPos> getAllRespawnPoints() { return new HashMap<>(respawnPoints); }
    /** 读档用：设置单个玩家复活点 */
    public void setRespawnPoint(UUID playerId, BlockPos pos) { respawnPoints.put(playerId, pos); }

    /** 清本局运行时状态(分数/队伍/复活点/禁令/事件开关/保留书/风味选项/地形预设/职业标记) */
    public void clearRuntimeState() {
        // Phase, forced winners, envoy state, lobby spectators, group-level event toggles and
        // immunities are not cleared here.
        scores.clear(); playerTeams.clear(); respawnPoints.clear(); teamBans.clear();
        playerEnabledEvents.clear();
        deathKeptBooks.clear();
        styleOptions.clear(); addonStyleId = null;
        terrainPreset = TerrainPreset.OVERWORLD;
        com.dorvobex.profession.ProfessionManager.getInstance().clearPerkFlags();
    }

    // ===== Objective Tracking =====

    public boolean isEnderDragonKilled() { return enderDragonKilled; }
    /**
     * Only ever set to true here; resetFlags clears it for the next round.
     */
    public void markEnderDragonKilled() { this.enderDragonKilled = true; }

    public boolean isWitherKilled() { return witherKilled; }
    /**
     * Only ever set to true here; resetFlags clears it for the next round.
     */
    public void markWitherKilled() { this.witherKilled = true; }

    // ===== Win Condition Check =====

    /**
     * Check if the given final goal has been completed.
     */
    public boolean checkWinCondition(FinalGoal goal) {
        if (goal == null) return false;
        // ENDER_DRAGON and ENDER_END are both satisfied by the same dragon flag; a null goal
        // always returns false.
        return switch (goal) {
            case ENDER_DRAGON -> enderDragonKilled;
            case ENDER_END -> enderDragonKilled;
            case WITHER -> witherKilled;
        };
    }

    // ===== Game End =====

    /**
     * Signal the end of the game. goal==null means force-end (no final goal satisfied).
     */
    public void endGame(FinalGoal goal) {
        // A repeat call returns at once, so the first winning goal and the first forced winners
        // are kept.
        if (currentPhase == GamePhase.FINISHED) return;
        this.winningGoal = goal; // may be null for force-end
        currentPhase = GamePhase.FINISHED;
        // Resetting the start tick makes the freeze countdown read 0 from here on.
        gameStartTime = 0;
        com.dorvobex.DorvoBex.LOGGER.info("=== GAME ENDED: winning goal = {} ===",
            goal == null ? "none (force-ended or goal-less mode)" : goal.displayName);
    }
}
