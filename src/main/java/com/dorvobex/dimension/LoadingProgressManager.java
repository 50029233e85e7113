/*
 * Drives a client loading bar from the server tick count and, once the bar fills, has LobbyManager
 * teleport players to the arena. begin starts a run, then tick must be called every server tick,
 * and tick calls finish itself. All state lives in one lazily created instance.
 */
package com.dorvobex.dimension;

import com.dorvobex.DorvoBex;
import com.dorvobex.network.NetworkRegistry;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 传送前读条管理：服务端用单调递增的 tick 数驱动客户端进度条，读满（或超时）后把玩家传入竞技场。
 *
 * 生命周期：
 *  1. begin(server)：录 startTick、广播开头 0%
 *  2. tick(server)：按节流间隔（或到完成时）广播当前进度
 *  3. finish(server)：广播完成态 + 触发 LobbyManager 实际传送玩家
 *
 * 线性进度曲线：0%→100% 在 LINEAR_FULL_TICKS 内线性充满。
 *
 * 实现上不用定时器/线程——直接依赖 MinecraftServer.getTickCount() 的单调性。
 */
public final class LoadingProgressManager {

    /** 进度在这段 tick 内从 0 线性涨到 100%。 */
    private static final int LINEAR_FULL_TICKS = 80;

    /** 读条时间上限，到达即强制传送。 */
    private static final int TIMEOUT_TICKS = LINEAR_FULL_TICKS * 2;

    private static LoadingProgressManager INSTANCE;
    public static LoadingProgressManager getInstance() {
        // The instance is created on first use.
        if (INSTANCE == null) INSTANCE = new LoadingProgressManager();
        return INSTANCE;
    }

    private boolean active = false;
    private long startTick = 0;
    private long lastBroadcastTick = 0;

    private LoadingProgressManager() {}

    /** 是否正在读条。 */
    public boolean isActive() { return active; }

    /** 开始读条：记录起始 tick 并广播 0%。 */
    public void begin(MinecraftServer server) {
        active = true;
        startTick = server.getTickCount();
        // This resets to 0 rather than to startTick, so the first tick() after begin already
        // passes the 10-tick throttle and broadcasts.
        lastBroadcastTick = 0;
        broadcast(server, 0.0f, true);
        DorvoBex.LOGGER.info("[Loading] Loading progress started at tick {}", startTick);
    }

    /** 每服务器 tick 调用。 */
    public void tick(MinecraftServer server) {
        if (!active) return;
        long now = server.getTickCount();
        // Example: 40 ticks after begin give 40/80 = 0.5, and from 80 ticks on the value stays
        // capped at 1.0.
        float progress = Math.min(1.0f, (float) (now - startTick) / LINEAR_FULL_TICKS);
        // With whole ticks, the first tick counted as done is 80 ticks after begin, where progress
        // is exactly 1.0.
        boolean done = progress >= 0.999f;
        boolean timeout = (now - startTick) >= TIMEOUT_TICKS;

        // 节流到最多每 10 tick 广播一次以节省网络
        if (now - lastBroadcastTick >= 10 || done) {
            broadcast(server, done ? 1.0f : progress, true);
            lastBroadcastTick = now;
        }

        if (done || timeout) {
            if (timeout) {
                DorvoBex.LOGGER.warn("[Loading] Timeout ({}) reached, force-teleporting",
                        TIMEOUT_TICKS);
            }
            finish(server);
        }
    }

    private void broadcast(MinecraftServer server, float progress, boolean show) {
        NetworkRegistry.LoadingProgressPayload payload =
                new NetworkRegistry.LoadingProgressPayload(progress, show);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Every online player gets the packet, not only the players being moved.
            ServerPlayNetworking.send(p, payload);
        }
    }

    private void finish(MinecraftServer server) {
        // active is cleared before the teleport so later tick calls return at once; the final
        // packet carries show=false after the 1.0 packet sent from tick.
        active = false;
        broadcast(server, 1.0f, false);
        DorvoBex.LOGGER.info("[Loading] Loading complete, teleporting players");
        LobbyManager.getInstance().teleportAllToArena(server);
    }
}
