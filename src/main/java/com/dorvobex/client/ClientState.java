/*
 * Keeps the client's copy of the game state that the server sends, in one shared instance whose
 * public fields the GUI reads directly. registerNetworkHandlers must run once so that each payload
 * type gets a receiver. Each receiver overwrites its group of fields from the payload, and some of
 * them open a screen or rebuild the challenge book. The challenge-sync receiver also remembers the
 * previous phase so it can detect phase changes, which trigger waypoint cleanup and close the
 * challenge book when play begins.
 */
package com.dorvobex.client;

import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class ClientState {
    /**
     * Single shared instance; its fields are public and mutable and are read and written without
     * locking.
     */
    public static final ClientState INSTANCE = new ClientState();

    // 任务书数据
    public List<NetworkRegistry.ChallengeSyncPayload.Entry> challengeEntries = new ArrayList<>();
    /**
     * The same set object is kept for the life of the instance and is cleared and refilled on each
     * challenge sync rather than replaced.
     */
    public final Set<String> enabledEvents = new HashSet<>();
    // 游戏模式 key
    public String gameModeKey  = "solo";
    public String finalGoalKey  = "ENDER_DRAGON";
    public String professionKey = "CHEF";
    public int initialScore = 0;
    public int gameDurationMinutes = 120;  // 游戏时长（分钟），供任务书显示

    // Savings Accounts：排行榜数据
    public List<NetworkRegistry.ScoreSyncPayload.ScoreEntry> scores = new ArrayList<>();

    // 游戏阶段（如 LOBBY / PLAYING）
    public String currentPhase = "LOBBY";
    public boolean rulePreviewOpen = false;
    public boolean loadingVisible = false;
    public float loadingProgress = 0.0f;
    /**
     * Stays null until the first challenge sync, so that first sync never counts as a phase change
     * for waypoint cleanup.
     */
    private String lastPhase = null;

    // 时间系统
    public int totalDurationSeconds = 7200;
    public int remainingSeconds = 0;
    public int freezeSeconds    = 0;

    // 禁选与死亡惩罚
    public String myTeamBan = "";
    public String enemyBan = "";
    public int deathPenalty = 0;

    // 事件开关快照 + 间隔
    public final java.util.Map<String, int[]> eventIntervals = new java.util.HashMap<>();

    /** 获取某事件的间隔配置，不存在返回 {7,10} */
    public int[] getEventInterval(String eventId) {
        // Returns the stored array itself, so writing into it changes the map entry. A missing id
        // gets a new {7, 10} array on every call.
        int[] r = eventIntervals.get(eventId);
        return r != null ? r : new int[]{7, 10};
    }

    /**
     * Counts the same entries that enabledChallengeIds collects, so the two always agree on size.
     */
    public int enabledCount() {
        int n = 0;
        for (var e : challengeEntries) if (e.enabled()) n++;
        return n;
    }

    public List<String> enabledChallengeIds() {
        List<String> out = new ArrayList<>();
        for (var e : challengeEntries) if (e.enabled()) out.add(e.challengeId());
        return out;
    }
    
    /** 当前风格是否为已注册的扩展风格 */
    public boolean isAddonStyle() {
        // True only when playStyleKey, which defaults to "NORMAL", is found in PlayStyleRegistry.
        return com.dorvobex.api.PlayStyleRegistry.byId(playStyleKey) != null;
    }

    /** 取当前风格选项值（无则 defaultValue） */
    public int styleOption(String key, int defaultValue) {
        // Options come from the latest lobby sync; a key that sync did not send yields the
        // caller's default.
        return styleOptions.getOrDefault(key, defaultValue);
    }

    // 初始化时注册网络包接收
    public void registerNetworkHandlers() {

        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.ChallengeSyncPayload.TYPE, (payload, context) -> {
                // 更新挑战数据
                challengeEntries = new ArrayList<>(payload.entries());
                // The entry list is copied, so it does not share the payload's list object.
                currentPhase = payload.phase();
                // 更新时间
                remainingSeconds = payload.remainingSeconds();
                freezeSeconds = payload.freezeSeconds();

                // 更新事件开关快照
                enabledEvents.clear();
                enabledEvents.addAll(payload.enabledEvents());
                gameModeKey = payload.currentGameMode();
                // Upper-cased so it matches keys written like the "ENDER_DRAGON" default whatever
                // case the server sends.
                finalGoalKey = payload.finalGoalKey().toUpperCase();
                professionKey = payload.professionKey();
                initialScore = payload.initialScore();
                // Null bans become empty strings so readers can use them without null checks.
                myTeamBan = payload.myTeamBan() == null ? "" : payload.myTeamBan();
                enemyBan = payload.enemyBan() == null ? "" : payload.enemyBan();
                gameDurationMinutes = payload.gameDurationMinutes();
                deathPenalty = payload.deathPenalty();                
                // 解析事件间隔配置
                eventIntervals.clear();
                // Each entry has the form id:min:max, so "storm:5:12" stores {5, 12}. Entries that
                // do not split into three parts, or have non-integer numbers, are dropped
                // silently. Because the map is cleared first, an event missing from this payload
                // falls back to {7, 10}.
                for (String s : payload.eventIntervals()) {
                    // 格式 eventId:min:max
                    String[] parts = s.split(":");
                    if (parts.length == 3) {
                        try {
                            eventIntervals.put(parts[0], new int[]{
                                Integer.parseInt(parts[1]), Integer.parseInt(parts[2])
                            });
                        } catch (NumberFormatException ignored) {}
                    }
                }

                // PLAYING 阶段：总长取 原总长 与 剩余+1 中的较大者
                if ("PLAYING".equals(currentPhase)) 
                    totalDurationSeconds = Math.max(totalDurationSeconds, payload.remainingSeconds() + 1);
                
                // 阶段切换的路标清理逻辑
                if (lastPhase != null && !lastPhase.equals(currentPhase)) {
                    // Runs only on a real change from a known earlier phase. Entering LOBBY
                    // schedules cleanup for after the game, entering PLAYING cleans arena
                    // waypoints at once, and any other new phase does nothing.
                    if ("LOBBY".equals(currentPhase)) {
                        XaeroWaypointCleaner.scheduleCleanAfterGameEnd();
                    } else if ("PLAYING".equals(currentPhase)) {
                        XaeroWaypointCleaner.cleanArenaWaypoints();
                    }
                }
                // Must be computed before lastPhase is overwritten. Because null is not "PLAYING",
                // a first sync already in PLAYING also counts as just started.
                boolean justStarted = "PLAYING".equals(currentPhase) && !"PLAYING".equals(lastPhase);
                lastPhase = currentPhase;

                // 进入 PLAYING 立刻关掉任务书
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // When play starts, the book is closed and the method returns, so a screen that is
                // going away is not rebuilt.
                if (justStarted && mc.gui.screen() instanceof com.dorvobex.client.gui.ChallengeBookScreen) {
                    mc.setScreenAndShow(null);
                    return;
                }
                // 刷新界面
                if (mc.gui.screen() instanceof com.dorvobex.client.gui.ChallengeBookScreen screen) {
                    screen.rebuildWidgets();
                }
            }
        );

        // Savings Accounts：排行榜同步
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.ScoreSyncPayload.TYPE, (payload, context) -> {
                // 按分数降序排序
                scores = new ArrayList<>(payload.scores());
                // Highest score first. List.sort is stable, so tied scores keep the order the
                // payload sent.
                scores.sort((a, b) -> Integer.compare(b.score(), a.score()));
            }
        );

        // Mission Intel：当前任务更新
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.TaskSyncPayload.TYPE, (payload, context) -> {
                taskText = payload.taskText();
            }
        );

        // 大厅阶段同步：双确认
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.LobbyStatePayload.TYPE, (payload, context) -> {
                lobbyStage = payload.stage();
                lobbyConfirmCount = payload.confirmCount();
                lobbyConfirmNeed = payload.confirmNeed();
                lobbyStartCount = payload.startCount();
                lobbyStartNeed = payload.startNeed();
                // Null style or terrain values fall back to the same defaults the fields start
                // with.
                playStyleKey = payload.playStyle() == null ? "NORMAL" : payload.playStyle();
                envoyCount = payload.envoyCount();
                terrainPreset = payload.terrainPreset() == null ? "OVERWORLD" : payload.terrainPreset();
                // 设置风格选项
                styleOptions.clear();
                // Cleared first so options dropped by the server stop applying and styleOption
                // returns the caller's default for them.
                if (payload.styleOptions() != null) 
                    styleOptions.putAll(payload.styleOptions());
                // 已打开的任务书随之刷新
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc.gui.screen() instanceof com.dorvobex.client.gui.ChallengeBookScreen screen)
                    screen.rebuildWidgets();
            }
        );

        // 指控书：打开界面
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.AccuseBookStatePayload.TYPE, (payload, context) -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // The new screen is handed to the client's main thread through execute, and it
                // replaces whatever screen is open.
                mc.execute(() -> mc.setScreenAndShow(
                    new com.dorvobex.client.gui.AccuseBookScreen(payload)));
            }
        );

        // Relic Link：全量快照
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.RelicLinkStatePayload.TYPE, (payload, context) -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Each snapshot opens a fresh screen built from the payload, replacing any one
                // already shown.
                mc.execute(() -> mc.setScreenAndShow(
                    new com.dorvobex.client.gui.RelicLinkScreen(payload)));
            }
        );

        // Border Tax：运力快照
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.SmuggleSyncPayload.TYPE, (payload, context) -> {
                // Both lists are copied from the payload, and the whole snapshot is replaced at
                // once.
                smuggleOwn = new ArrayList<>(payload.own());
                smuggleEnemy = new ArrayList<>(payload.enemy());
                smuggleBatchRemain = payload.batchRemainSeconds();
                // Local receive time used for the countdown. A remain of 60 read 2500 ms later
                // shows about 57.5 seconds.
                smuggleSyncAtMillis = System.currentTimeMillis();
            }
        );

        // Border Tax：开袋——把当前容器记为贿赂袋或价值袋
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.BagOpenPayload.TYPE, (payload, context) -> {
                // The player's currently open container, or null when no player is available.
                net.minecraft.world.inventory.AbstractContainerMenu menu =
                        context.player() == null ? null : context.player().containerMenu;
                // Exactly one slot receives the menu and the other is set to null, so marking a
                // bribe bag clears any value bag and the reverse.
                com.dorvobex.smuggle.SmuggleManager.clientBribeBagMenu = payload.bribe() ? menu : null;
                com.dorvobex.smuggle.SmuggleManager.clientValueBagMenu = payload.bribe() ? null : menu;
            }
        );

        // 起诉界面：事件快照
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.ProsecuteStatePayload.TYPE, (payload, context) -> {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Opens the prosecute screen on the main thread using the event snapshot in the
                // payload.
                mc.execute(() -> mc.setScreenAndShow(
                    new com.dorvobex.client.gui.ProsecuteScreen(payload)));
            }
        );

        // 大厅生成进度
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
            NetworkRegistry.LoadingProgressPayload.TYPE, (payload, context) -> {
                // Progress and visibility are taken as sent, and neither depends on the other.
                loadingProgress = payload.progress();
                loadingVisible = payload.show();
            }
        );
    }

    // Mission Intel：当前对局任务文本
    public Component taskText = Component.translatable("survival-contract.gui.hud.no_task");

    // 大厅阶段：双确认状态
    public int lobbyStage = 0;
    public int lobbyConfirmCount = 0;
    /**
     * Both confirmation thresholds start at 2 until the first lobby sync arrives.
     */
    public int lobbyConfirmNeed = 2;
    public int lobbyStartCount = 0;
    public int lobbyStartNeed = 2;
    // 大厅参数：风格 key + 使者数 + 地形预设
    public String playStyleKey = "NORMAL";
    /**
     * Replaced on each lobby sync along with the rest of the lobby fields.
     */
    public int envoyCount = 1;
    public String terrainPreset = "OVERWORLD";
    // 风格选项
    public final java.util.Map<String, Integer> styleOptions = new java.util.HashMap<>();
    // Border Tax：己方 + 敌方条目 + 批次剩余秒数
    public List<NetworkRegistry.SmuggleSyncPayload.SmuggleEntry> smuggleOwn = new ArrayList<>();
    /**
     * Replaced as a new list on every smuggle sync, never changed in place here.
     */
    public List<NetworkRegistry.SmuggleSyncPayload.SmuggleEntry> smuggleEnemy = new ArrayList<>();
    public int smuggleBatchRemain = 0;
    // smuggleBatchRemain 是收到那一刻的快照；本地按毫秒时差实时折算显示
    public long smuggleSyncAtMillis = 0L;
}
