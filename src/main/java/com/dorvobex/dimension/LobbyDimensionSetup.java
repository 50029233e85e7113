/*
 * Hooks server startup to install and then attach the lobby dimension when lobby mode is on. While
 * the server is starting, it decides the mode, loads the lobby config and overwrites the lobby map
 * files. Once the server has started, it looks up the lobby level and hands it, or the overworld,
 * to LobbyManager.
 */
package com.dorvobex.dimension;

import com.dorvobex.DorvoBex;

import java.io.File;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class LobbyDimensionSetup {

    /**
     * This key's namespace and path must match the folder that inject writes to,
     * dimensions/survival-contract/lobby, so that the loaded level reads those files.
     */
    public static final ResourceKey<Level> LOBBY_LEVEL_KEY = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("survival-contract", "lobby")
    );

    private static final String LOBBY_RESOURCE_PREFIX = "data/survival-contract/lobby/";

    // 相对世界根目录的固定维度路径（使用 File.separator 兼容各系统）
    private static final String LOBBY_DIM_REL_PATH = "dimensions"
            + File.separator + "survival-contract"
            + File.separator + "lobby";

    // 各子目录的固定文件名白名单（必须与 jar 内实际有的文件一致；新增图时换这里即可）
    private static final String[][] MCA_FILES = {
            {"r.0.0.mca", "r.0.-1.mca", "r.0.1.mca", "r.-1.0.mca", "r.-1.-1.mca", "r.-1.1.mca"},
            {"r.0.0.mca", "r.0.-1.mca", "r.-1.0.mca", "r.-1.-1.mca"},
            {"r.0.0.mca", "r.0.-1.mca", "r.0.1.mca", "r.-1.0.mca", "r.-1.-1.mca", "r.-1.1.mca"},
    };
    private static final String[] MCA_SUBDIRS = {"region", "entities", "poi"};

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // 先判定大厅模式总开关：未激活则不注入、不加载大厅维度
            LobbyMode.init(server);
            // init has to run first, because isActive stays false until init has run.
            if (!LobbyMode.isActive()) {
                DorvoBex.LOGGER.info("Lobby mode disabled: skip lobby dimension injection.");
                return;
            }
            // The config is loaded before injection, so LobbyManager.LOBBY_SPAWN already holds the
            // configured spawn when the SERVER_STARTED handler logs it.
            LobbyConfig.load();

            // 每次起服都覆盖——不保留玩家修改。
            injectRegionFiles(server);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (!LobbyMode.isActive()) return;
            try {
                ServerLevel lobby = server.getLevel(LOBBY_LEVEL_KEY);
                // The injection result is never checked here; when the level is missing, the
                // overworld is used instead.
                if (lobby != null) {
                    LobbyManager.getInstance().setLobbyLevel(lobby);
                    DorvoBex.LOGGER.info("Custom lobby dimension loaded successfully! Spawn at {} {}",
                            LobbyManager.LOBBY_SPAWN, lobby.dimension());
                } else {
                    DorvoBex.LOGGER.warn("Could not load custom lobby dimension, using overworld as fallback.");
                    LobbyManager.getInstance().setLobbyLevel(server.overworld());
                }
            } catch (Exception e) {
                DorvoBex.LOGGER.error("Failed to load lobby dimension", e);
                LobbyManager.getInstance().setLobbyLevel(server.overworld());
            }
        });
    }

    /**
     * 把大厅地图注入到 <world>/dimensions/survival-contract/lobby/。
     * 统一走 FixedMapInjector 公共工具；
     * 本方法只负责提供大厅地图专属的资源前缀、白名单与外部覆盖入口。
     */
    public static void injectRegionFiles(MinecraftServer server) {
        // The folder override is the same lobby/ folder that is scanned for zips, so a zip placed
        // there takes priority over region/, entities/ and poi/ subfolders beside it. The label is
        // only used in log lines.
        FixedMapInjector.inject(server,
                "survival-contract", "lobby",
                LOBBY_RESOURCE_PREFIX,
                MCA_FILES,
                LobbyConfig.findLobbyZip(),     // zip 覆盖入口（config/.../lobby/*.zip）
                LobbyConfig.lobbyDir(),         // 文件夹覆盖入口（config/.../lobby/）
                "\u5927\u5385\u5730\u56fe");
    }
}
