/*
 * Keeps the lobby spawn point in memory and in a JSON file under the Fabric config folder, and
 * finds an optional lobby map zip. load creates the folder and a default file when needed, reads
 * the three coordinates and then always copies the result to LobbyManager.LOBBY_SPAWN. setSpawn
 * changes only the in-memory value, and save writes that value back to the file.
 */
package com.dorvobex.dimension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.dorvobex.DorvoBex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;

public class LobbyConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // 默认大厅出生点坐标
    public static final BlockPos DEFAULT_SPAWN = new BlockPos(9, -63, 7);
    /**
     * This field is mutable: it starts at DEFAULT_SPAWN and changes only through load and
     * setSpawn.
     */
    public static BlockPos spawn = DEFAULT_SPAWN;

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("survival-contract");
    }

    public static Path lobbyDir() {
        return configDir().resolve("lobby");
    }

    public static Path configFile() {
        return configDir().resolve("lobby-config.json");
    }

    public static void load() {
        try {
            // Creating lobby/ also creates the config folder above it, which the file write below
            // needs.
            Files.createDirectories(lobbyDir());

            Path cfg = configFile();
            if (!Files.exists(cfg)) {
                JsonObject def = new JsonObject();
                def.addProperty("spawnX", DEFAULT_SPAWN.getX());
                def.addProperty("spawnY", DEFAULT_SPAWN.getY());
                def.addProperty("spawnZ", DEFAULT_SPAWN.getZ());
                Files.writeString(cfg, GSON.toJson(def));
                DorvoBex.LOGGER.info("Generated lobby config: {}", cfg);
            }

            // The file is read back even right after the default is written, so both cases take
            // the same parsing path.
            JsonObject json = GSON.fromJson(Files.readString(cfg), JsonObject.class);
            // The coordinates are used only when all three keys exist; otherwise spawn keeps its
            // current value.
            if (json != null && json.has("spawnX") && json.has("spawnY") && json.has("spawnZ")) {
                spawn = new BlockPos(
                        json.get("spawnX").getAsInt(),
                        json.get("spawnY").getAsInt(),
                        json.get("spawnZ").getAsInt()
                );
                DorvoBex.LOGGER.info("Lobby spawn from config: {}", spawn);
            }
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to load lobby config, using default spawn {}",
                    DEFAULT_SPAWN, e);
            spawn = DEFAULT_SPAWN;
        }
        // 同步到 LobbyManager，确保 teleport 用的是最新值
        LobbyManager.LOBBY_SPAWN = spawn;
    }

    /** 扫描 config/survival-contract/lobby/ 目录，返回第一个 .zip；没有则 null */
    public static Path findLobbyZip() {
        try {
            if (!Files.isDirectory(lobbyDir())) return null;
            try (Stream<Path> list = Files.list(lobbyDir())) {
                // Only direct children are listed, and the .zip check ignores case. Sorting by
                // path makes the choice repeatable when several zips exist: a.zip wins over b.zip.
                return list
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".zip"))
                        .sorted()
                        .findFirst()
                        .orElse(null);
            }
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to scan lobby config folder", e);
            return null;
        }
    }

    public static void setSpawn(BlockPos pos) {
        // This changes only the in-memory value; LobbyManager.LOBBY_SPAWN is updated only by load.
        spawn = pos;
    }

    /** 持久化到 lobby-config.json */
    public static void save() {
        try {
            // The whole file is rewritten with just the three coordinates.
            JsonObject json = new JsonObject();
            json.addProperty("spawnX", spawn.getX());
            json.addProperty("spawnY", spawn.getY());
            json.addProperty("spawnZ", spawn.getZ());
            Files.writeString(configFile(), GSON.toJson(json));
        } catch (IOException e) {
            DorvoBex.LOGGER.warn("Failed to save lobby config", e);
        }
    }
}
