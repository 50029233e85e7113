package com.dorvobex.api;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 自定义玩法接入点（公开 SPI）。
 *
 * <p>接入方式（Fabric Entrypoint）：在自己的 mod {@code fabric.mod.json} 声明
 * {@code "entrypoints": { "survival-contract:playstyle": [...] }}，
 * {@link PlayStyleRegistry} 会通过 {@code FabricLoader.getEntrypointContainers(...)} 自动发现。
 * 也可在代码中手动 {@link PlayStyleRegistry#register(ScPlayStyleProvider)}。
 * 所有钩子默认为空实现。
 */
public interface ScPlayStyleProvider {

    /** 唯一 id（注册与查找时不区分大小写）。 */
    String id();

    /** 展示名本地化 key。 */
    String displayNameKey();

    /** 无本地化时的展示名兜底。 */
    default String displayNameFallback() { return id(); }

    /** 是否强制团队模式。 */
    default boolean forceTeamMode() { return false; }

    /** 声明式 UI 能力位。默认全部不抑制。 */
    default StyleUi ui() { return StyleUi.NONE; }

    /** 自定义开关/微调数值定义。默认无。 */
    default List<StyleOption> options() { return List.of(); }

    // ---- 生命周期钩子 ----

    /** 对局开始。 */
    default void onGameStart(MinecraftServer server, List<ServerPlayer> participants) {}

    /** 每个 server tick。 */
    default void onServerTick(MinecraftServer server) {}

    /** 对局结束。 */
    default void onGameEnd(MinecraftServer server) {}

    /** 玩家加入服务器。 */
    default void onPlayerJoin(ServerPlayer player) {}

    /**
     * 旁观者加入。
     *
     * @return 是否由本方法接管了处理；false 则由引擎走默认流程。
     */
    default boolean onSpectatorJoin(MinecraftServer server, ServerPlayer spectator) {
        // Returning false by default hands spectator handling back to the engine's standard flow.
        return false;
    }
}
