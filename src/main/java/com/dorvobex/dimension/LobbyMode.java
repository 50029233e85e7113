/*
 * Decides once per server start whether lobby mode is on and keeps the answer in static fields.
 * isActive can return true only after init has run. In init, a forced test flag wins; a dedicated
 * server reads a JSON switch under the config folder; any other server checks for a marker file in
 * the world folder. reset clears the answer so init can decide again.
 */
package com.dorvobex.dimension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.dorvobex.DorvoBex;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 大厅模式总开关：决定"进世界时是走大厅中转还是直接进原版"。
 *
 * <p><b>判定</b>（{@link #init} 调用一次固化）：
 * <ul>
 *   <li><b>专用服务器</b>：读 {@code config/survival-contract/lobby-mode.json} 的 {@code enabled}</li>
 *   <li><b>单人/局域网</b>：世界存档目录下存在 {@value #MARKER_DIR}/{@value #MARKER_FILE}</li>
 * </ul>
 */
public final class LobbyMode {

    private LobbyMode() {}

    /** 世界存档根(ROOT)下的标记目录。 */
    public static final String MARKER_DIR = "survival-contract";
    /** 单人大厅世界的标记文件名：存在 = 该世界为大厅模式。 */
    public static final String MARKER_FILE = "lobby-world.marker";

    /**
     * HTML escaping is turned off so characters such as = in the generated _comment text are
     * written as they are rather than as Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** 自测强制开启。 */
    private static boolean forceActiveForTests = false;

    /**
     * isActive reads both flags together, so active alone never turns the mode on.
     */
    private static boolean initialized = false;
    private static boolean active = false;

    /** 自测用：强制判定为开启（须在 init 之前调用）。 */
    public static void forceActiveForTests() {
        // reset does not clear this flag, so a forced test stays forced through reset and the next
        // init.
        forceActiveForTests = true;
    }

    /**
     * 按服务器类型 + 世界标记判定大厅模式并固化。
     * 调用点：服务器启动事件。
     */
    public static synchronized void init(MinecraftServer server) {
        // The mode is marked decided and off first, so an exception below leaves it decided and
        // off.
        initialized = true;
        active = false;
        try {
            if (forceActiveForTests) {
                active = true;
                DorvoBex.LOGGER.info("[LobbyMode] \u5927\u5385\u6a21\u5f0f\uff1a\u5f00\u542f\uff08\u81ea\u6d4b\u5f3a\u5236\uff09");
                return;
            }
            if (server.isDedicatedServer()) {
                active = readDedicatedServerConfig();
                DorvoBex.LOGGER.info("[LobbyMode] \u5927\u5385\u6a21\u5f0f\uff08\u4e13\u7528\u670d\u52a1\u5668\uff09\uff1a{}",
                        active ? "\u5f00\u542f" : "\u5173\u95ed");
            } else {
                Path marker = server.getWorldPath(LevelResource.ROOT)
                        .resolve(MARKER_DIR).resolve(MARKER_FILE);
                // The marker must be a regular file; a folder with that name does not count.
                active = Files.isRegularFile(marker);
                DorvoBex.LOGGER.info("[LobbyMode] \u5927\u5385\u6a21\u5f0f\uff08\u5355\u4eba\u5b58\u6863\uff09\uff1a{}\uff08\u6807\u8bb0\u6587\u4ef6 {}\uff09",
                        active ? "\u5f00\u542f" : "\u5173\u95ed", marker);
            }
        } catch (Exception e) {
            // 判定失败安全侧：按关闭处理（不中转、不注入）
            active = false;
            DorvoBex.LOGGER.warn("[LobbyMode] \u5224\u5b9a\u5931\u8d25\uff0c\u5927\u5385\u6a21\u5f0f\u9ed8\u8ba4\u5173\u95ed", e);
        }
    }

    /** 大厅模式是否开启。加载/注入/传送等一切大厅子流程的第一道闸。 */
    public static boolean isActive() {
        return initialized && active;
    }

    /** 仅自测/重置用：清空固化状态。 */
    public static synchronized void reset() {
        initialized = false;
        active = false;
    }

    /**
     * 专用服务器大厅模式开关，读 {@code config/survival-contract/lobby-mode.json} 的
     * {@code enabled} 字段；文件不存在则生成一份带说明的模板并按开启处理。
     * 字段缺失或读写失败也按开启处理。
     */
    private static boolean readDedicatedServerConfig() {
        try {
            // MARKER_DIR doubles as the config subfolder name, so the file is
            // config/survival-contract/lobby-mode.json.
            Path dir = FabricLoader.getInstance().getConfigDir().resolve(MARKER_DIR);
            Files.createDirectories(dir);
            Path file = dir.resolve("lobby-mode.json");
            if (!Files.exists(file)) {
                JsonObject def = new JsonObject();
                def.addProperty("_comment", "\u5927\u5385\u6a21\u5f0f\u603b\u5f00\u5173\uff08\u4ec5\u5bf9\u4e13\u7528\u670d\u52a1\u5668\u751f\u6548\uff1b\u5355\u4eba\u6e38\u620f\u7531\u521b\u5efa\u4e16\u754c\u65f6\u7684\u300csc\u5927\u5385\u300d\u4e16\u754c\u7c7b\u578b\u51b3\u5b9a\uff09\u3002"
                        + "false=\u5173\u95ed\uff1a\u73a9\u5bb6\u4e0d\u8fdb\u5927\u5385\u3001\u4e0d\u53d1\u6311\u6218\u4e66\u3001\u4e0d\u6ce8\u5165\u5927\u5385\u7ef4\u5ea6\uff0c\u7b49\u540c\u539f\u7248\u751f\u5b58\u3002\u6539\u540e\u91cd\u542f\u670d\u52a1\u5668\u751f\u6548\u3002");
                def.addProperty("enabled", true);
                // A missing file is written as a template with enabled set to true, and the mode
                // is on for this start.
                Files.writeString(file, GSON.toJson(def));
                DorvoBex.LOGGER.info("[LobbyMode] \u5df2\u751f\u6210\u5927\u5385\u6a21\u5f0f\u914d\u7f6e\uff08\u9ed8\u8ba4\u5f00\u542f\uff09\uff1a{}", file);
                return true;
            }
            JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (json != null && json.has("enabled")) {
                // A non-boolean primitive is read through its text, so only "true" in any case
                // enables the mode. A non-primitive value throws and ends in the catch below,
                // which returns true.
                return json.get("enabled").getAsBoolean();
            }
            DorvoBex.LOGGER.warn("[LobbyMode] {} \u7f3a\u5c11 enabled \u5b57\u6bb5\uff0c\u6309\u9ed8\u8ba4\u5f00\u542f\u5904\u7406", file);
            return true;
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("[LobbyMode] \u8bfb\u53d6\u5927\u5385\u6a21\u5f0f\u914d\u7f6e\u5931\u8d25\uff0c\u6309\u9ed8\u8ba4\u5f00\u542f\u5904\u7406", e);
            // Any read or parse failure here turns the mode on. A failure caught in init turns it
            // off instead.
            return true;
        }
    }
}
