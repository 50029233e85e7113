/*
 * Holds a static, process-wide list of play-style providers in registration order, filled from
 * Fabric entrypoints under ENTRYPOINT_KEY and from direct register calls. Ids are compared
 * case-insensitively, so the first provider registered under an id keeps it. selected() joins this
 * list with GameStateManager's addon style id to find the active style. The list is a plain
 * ArrayList without locking.
 */
package com.dorvobex.api;

import com.dorvobex.DorvoBex;
import com.dorvobex.game.GameStateManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * 外部玩法注册表：统一收集所有 {@link ScPlayStyleProvider} 实现，
 * 同时来源于：
 *   1. Fabric Entrypoint 自动发现：在实现方 fabric.mod.json 中声明
 *      {@code "entrypoints": { "survival-contract:playstyle": ["你的类全名"] }}；
 *   2. 代码手动注册：{@link #register(ScPlayStyleProvider)}。
 */
public final class PlayStyleRegistry {
    public static final String ENTRYPOINT_KEY = "survival-contract:playstyle";

    private static final List<ScPlayStyleProvider> PROVIDERS = new ArrayList<>();

    private PlayStyleRegistry() {}

    /** 注册一个自定义玩法（空 id 与重复 id 被静默忽略）。 */
    public static void register(ScPlayStyleProvider provider) {
        // A null provider, a null id or a whitespace-only id is rejected without a log line.
        if (provider == null || provider.id() == null || provider.id().isBlank()) return;
        // Example: once "Foo" is registered, a later "foo" is dropped silently.
        if (byId(provider.id()) != null) {
            return;
        }
        PROVIDERS.add(provider);
        DorvoBex.LOGGER.info("Registered addon play style: {} ({})", provider.id(), provider.displayNameKey());
    }

    /** 通过 Fabric Entrypoint 发现所有自定义玩法（在 mod 初始化早期调用）。 */
    public static void loadEntrypoints() {
        try {
            // The try wraps the whole loop, so a Throwable from one entrypoint stops the remaining
            // ones. Providers registered before it stay in the list.
            for (EntrypointContainer<ScPlayStyleProvider> ep :
                    FabricLoader.getInstance().getEntrypointContainers(ENTRYPOINT_KEY, ScPlayStyleProvider.class)) {
                register(ep.getEntrypoint());
            }
        } catch (Throwable t) {
            DorvoBex.LOGGER.warn("Failed to load addon play style entrypoints", t);
        }
    }

    public static List<ScPlayStyleProvider> all() {
        // The copy is unmodifiable and does not change with later register or clear calls.
        // List.copyOf rejects null elements, but register never adds a null provider.
        return List.copyOf(PROVIDERS);
    }

    public static ScPlayStyleProvider byId(String id) {
        if (id == null) return null;
        for (ScPlayStyleProvider p : PROVIDERS) {
            // This is a linear scan that calls id() on each provider for every lookup.
            if (p.id().equalsIgnoreCase(id)) return p;
        }
        return null;
    }

    /** 当前对局选中的自定义玩法（未选/内建时为 null）。 */
    public static ScPlayStyleProvider selected() {
        GameStateManager gsm = GameStateManager.getInstance();
        // This is null outside addon mode, and also when the stored addon id matches no registered
        // provider.
        return gsm.isAddon() ? byId(gsm.getAddonStyleId()) : null;
    }

    /** 清空已注册的玩法。 */
    public static void clear() {
        // After clearing, byId and selected return null for every id until providers are
        // registered again.
        PROVIDERS.clear();
    }
}
