/*
 * Manages a set of three extra dimensions (an overworld, a nether and an end) that are built
 * directly as ServerLevel objects and placed into the server's level map through the accessor.
 * createArenaWorlds closes and deletes any earlier arena levels and their folders, draws a fresh
 * random seed and calls buildArenaLevels. restoreArenaWorlds only unregisters the levels and keeps
 * their folders, so it can rebuild them with a saved seed. The seed lives in a static field that
 * is reset to 0 on a failed create or on teardown, and 0 is read as meaning there is no saved
 * seed. Which generator the arena overworld uses depends on the GameStateManager singleton.
 */
package com.dorvobex.dimension;

import com.dorvobex.DorvoBex;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.mixin.MinecraftServerAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.VillageSiege;
import net.minecraft.world.entity.npc.CatSpawner;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.PatrolSpawner;
import net.minecraft.world.level.levelgen.PhantomSpawner;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPresets;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * 沙盒竞技场大地图：独立的三维度（主世界 / 下界 / 末地），世界种子与玩家出生世界种子隔离。
 *
 * 实现策略：直接用 ServerLevel 构造函数创建三个新 ResourceKey 维度，
 * 并通过 {@link MinecraftServerAccessor} 注入 MinecraftServer.levels 注册表。
 *
 *   1. 世界种子与玩家世界种子隔离 — 新建时取得随机 seed，每局不同
 *   2. 每个竞技场维度添加为 worldborder listener
 *   3. 战斗后重置 — teardownArenaWorlds() 直接 close() 三维度并删除存档目录，
 *      下一局新建时会使用新 seed
 */
public class ArenaWorldManager {
    /**
     * getNetherDestination compares keys with ==, so it matches these constant instances.
     */
    public static final ResourceKey<Level> ARENA = createKey("arena");
    public static final ResourceKey<Level> ARENA_NETHER = createKey("arena_nether");
    public static final ResourceKey<Level> ARENA_END = createKey("arena_end");

    /**
     * Set.of gives no fixed iteration order, so the order in which levels are closed and folders
     * deleted is unspecified.
     */
    private static final Set<ResourceKey<Level>> ARENA_KEYS = Set.of(ARENA, ARENA_NETHER, ARENA_END);

    /**
     * 本局竞技场世界种子。新建时由 UUID + nanoTime 生成；恢复竞技场世界时复用存档种子。
     */
    private static long currentSeed = 0L;

    private ArenaWorldManager() {
    }

    private static ResourceKey<Level> createKey(String path) {
        // All three keys share the "survival-contract" namespace, and getDimensionPath resolves
        // each key's folder from it.
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("survival-contract", path));
    }

    public static boolean isArenaLevel(ResourceKey<Level> key) {
        // Accepts null and returns false for it.
        return key != null && ARENA_KEYS.contains(key);
    }

    public static long currentSeed() {
        return currentSeed;
    }

    /**
     * Returns null while the arena is not built or after teardown, and the same holds for the two
     * getters below.
     */
    public static ServerLevel getArenaOverworld(MinecraftServer server) {
        return server.getLevel(ARENA);
    }

    public static ServerLevel getArenaNether(MinecraftServer server) {
        return server.getLevel(ARENA_NETHER);
    }

    public static ServerLevel getArenaEnd(MinecraftServer server) {
        return server.getLevel(ARENA_END);
    }

    /**
     * 竞技场内的下界传送目标映射：主世界 ↔ 下界，其他维度返回 null。
     */
    public static ResourceKey<Level> getNetherDestination(ResourceKey<Level> current) {
        // ARENA_END and any non-arena key give null, so the end arena has no nether link.
        if (current == ARENA) return ARENA_NETHER;
        if (current == ARENA_NETHER) return ARENA;
        return null;
    }

    /**
     * 创建竞技场世界。每局生成新的随机种子，保证地形与玩家真实世界隔离。
     *
     * 步骤：
     *   1. 清理上一局遗留的竞技场维度（注册表中的 ServerLevel 与存档目录）
     *   2. 若存档目录仍残留则中止
     *   3. 生成新的随机种子
     *   4. 通过 Mixin accessor 向 MinecraftServer.levels 注册三个新维度
     *   5. 把每个新维度添加为 worldborder listener
     */
    public static boolean createArenaWorlds(MinecraftServer server) {
        // Closing, unregistering and deleting first frees the three keys in the level map and
        // clears old chunks before new levels are created.
        removeArenaLevels(server);

        LevelStorageSource.LevelStorageAccess storage = ((MinecraftServerAccessor) server).sc$getStorageSource();
        for (ResourceKey<Level> key : ARENA_KEYS) {
            Path folder = storage.getDimensionPath(key);
            // A folder can survive removeArenaLevels when all ten delete attempts fail. Building
            // on top of it would mix old chunks with the new seed and preset, so the method
            // returns false with currentSeed left untouched.
            if (Files.exists(folder)) {
                DorvoBex.LOGGER.error("[Arena] Arena save folder still exists after cleanup: {} —— 中止开局（旧区块会让地形预设失效）", folder);
                return false;
            }
        }

        // Mixes the random high 64 bits of a UUID with nanoTime by XOR, so each match gets a
        // different seed.
        currentSeed = UUID.randomUUID().getMostSignificantBits() ^ System.nanoTime();
        DorvoBex.LOGGER.info("[Arena] Creating arena worlds with random seed: {}", currentSeed);

        boolean ok = buildArenaLevels(server, currentSeed);
        // removeArenaLevels also deletes any folders the partly built levels may have created, and
        // resetting the seed makes currentSeed() report that no arena exists.
        if (!ok) {
            // 构建失败：把已经注册的（半成品的）维度撕掉并删除存档
            removeArenaLevels(server);
            currentSeed = 0L;
        }
        return ok;
    }

    /**
     * 用存档种子恢复竞技场世界，保留存档目录；种子为 0 时退回新建。
     */
    public static boolean restoreArenaWorlds(MinecraftServer server, long savedSeed) {
        // 0 is the "no arena" value, so this falls back to a full create, which deletes any
        // existing arena folders.
        if (savedSeed == 0) {
            DorvoBex.LOGGER.warn("[Arena] restoreArenaWorlds called with seed 0, falling back to new random seed");
            return createArenaWorlds(server);
        }

        // 只从注册表移除已有的竞技场维度，不删除存档。
        removeArenaLevelsFromRegistryOnly(server);

        // The seed is stored before building. Unlike createArenaWorlds, a false result here leaves
        // it set to savedSeed.
        currentSeed = savedSeed;
        DorvoBex.LOGGER.info("[Arena] Restoring arena worlds from saved seed: {} (save kept)", savedSeed);

        // Rebuilding with the saved seed keeps the seed the same as the one used when the kept
        // chunks were generated.
        return buildArenaLevels(server, savedSeed);
    }

    /**
     * 核心构建逻辑：构造三个维度 ServerLevel 并注入 MinecraftServer.levels。
     * 供 createArenaWorlds 和 restoreArenaWorlds 共享。
     */
    private static boolean buildArenaLevels(MinecraftServer server, long seed) {
        // The hashed form, not the raw seed, is passed to all three ServerLevel constructors.
        long hashed = BiomeManager.obfuscateSeed(seed);

        Registry<LevelStem> stemRegistry = server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
        // The nether and end take the server's own registered stems and are never replaced by a
        // flat preset.
        LevelStem netherStem = stemRegistry.getValue(LevelStem.NETHER);
        LevelStem endStem = stemRegistry.getValue(LevelStem.END);
        // 文明盟约模式：竞技场主世界用超平坦地形预设；其他模式用默认 OVERWORLD stem。
        GameStateManager gsm = GameStateManager.getInstance();
        boolean civ = gsm.isCivilization();
        // terrain is read here only for the log, because terrainStem fetches the preset again
        // itself.
        GameStateManager.TerrainPreset terrain = gsm.getTerrainPreset();
        DorvoBex.LOGGER.info("[Arena] buildArenaLevels phase1: playStyle={}, isCivilization={}, terrainPreset={}",
                gsm.getPlayStyle(), civ, terrain);
        // Civilization mode goes through terrainStem, and every other play style reuses the
        // server's OVERWORLD stem unchanged.
        LevelStem overworldStem = civ
                ? terrainStem(server, stemRegistry)
                : stemRegistry.getValue(LevelStem.OVERWORLD);
        DorvoBex.LOGGER.info("[Arena] buildArenaLevels owStem.generator={}",
                overworldStem.generator().getClass().getSimpleName());

        // 派生维度数据：以服务器 worldData 为基础，主世界 overworldData 为衍生源。
        ServerLevelData worldData = server.getWorldData().overworldData();
        // The executor, storage and levels map come from the server's private fields through the
        // accessor, so the arena levels share the server's executor and save storage.
        Executor executor = ((MinecraftServerAccessor) server).sc$getExecutor();
        LevelStorageSource.LevelStorageAccess storage = ((MinecraftServerAccessor) server).sc$getStorageSource();
        Map<ResourceKey<Level>, ServerLevel> levels = ((MinecraftServerAccessor) server).sc$getLevels();

        // CustomSpawner 列表：主世界用 OW 的刷怪器；下界末地用空列表。
        List<CustomSpawner> overworldSpawners = List.of(
                new PhantomSpawner(),
                new PatrolSpawner(),
                new CatSpawner(),
                new VillageSiege(),
                new WanderingTraderSpawner(server.getDataStorage())
        );

        ServerLevel arenaOverworld;
        ServerLevel arenaNether;
        ServerLevel arenaEnd;
        try {
            // Each level gets its own DerivedLevelData wrapping the same server world data and
            // overworld data.
            arenaOverworld = new ServerLevel(
                    server,
                    executor,
                    storage,
                    new DerivedLevelData(server.getWorldData(), worldData),
                    ARENA,
                    overworldStem,
                    false,
                    hashed,
                    overworldSpawners,
                    false
            );
            // Each level is put into the map as soon as it is built, so if a later constructor
            // throws, the rollback can find and close the ones already registered.
            levels.put(ARENA, arenaOverworld);

            arenaNether = new ServerLevel(
                    server,
                    executor,
                    storage,
                    new DerivedLevelData(server.getWorldData(), worldData),
                    ARENA_NETHER,
                    netherStem,
                    false,
                    hashed,
                    List.of(),
                    false
            );
            levels.put(ARENA_NETHER, arenaNether);

            arenaEnd = new ServerLevel(
                    server,
                    executor,
                    storage,
                    new DerivedLevelData(server.getWorldData(), worldData),
                    ARENA_END,
                    endStem,
                    false,
                    hashed,
                    List.of(),
                    false
            );
            levels.put(ARENA_END, arenaEnd);
        } catch (Exception exc) {
            // The rollback clears the registry only. createArenaWorlds then deletes the folders
            // through its own failure path, and restoreArenaWorlds keeps them.
            DorvoBex.LOGGER.error("[Arena] Failed to construct arena levels, rolling back", exc);
            removeArenaLevelsFromRegistryOnly(server);
            return false;
        }

        // 把每个竞技场维度加入 worldborder 监听。
        for (ServerLevel level : List.of(arenaOverworld, arenaNether, arenaEnd)) {
            // Gives each arena border the server's absolute size cap and registers it with the
            // player list, the same setup the server does for its own levels.
            level.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
            server.getPlayerList().addWorldborderListener(level);
        }

        DorvoBex.LOGGER.info("[Arena] Arena worlds ready: {}, {}, {} (seed={})",
                ARENA, ARENA_NETHER, ARENA_END, seed);
        // Checks each key through server.getLevel, which confirms the map the accessor returned is
        // the one the server reads from.
        boolean ok = server.getLevel(ARENA) != null
                && server.getLevel(ARENA_NETHER) != null
                && server.getLevel(ARENA_END) != null;
        if (!ok) {
            DorvoBex.LOGGER.error("[Arena] Arena worlds registration incomplete (arena={}, nether={}, end={})",
                    server.getLevel(ARENA) != null,
                    server.getLevel(ARENA_NETHER) != null,
                    server.getLevel(ARENA_END) != null);
        }
        return ok;
    }

    /**
     * 文明盟约地形预设：根据 GameStateManager 当前选定的预设，
     * 生成对应地形 LevelStem（基于原版超平坦 OVERWORLD 预设定制：自定义 biome + 地层）。
     */
    public static LevelStem terrainStem(MinecraftServer server, Registry<LevelStem> stemRegistry) {
        GameStateManager.TerrainPreset preset = GameStateManager.getInstance().getTerrainPreset();
        // Only SNOW, DESERT and MINER get custom layers, and every other preset falls to the flat
        // preset with structures removed.
        return switch (preset) {
            // 这些预设不生成结构。
            case SNOW -> customFlatStem(server, stemRegistry, "minecraft:snowy_plains", "雪之王国",
                    layer(Blocks.BEDROCK, 1), layer(Blocks.STONE, 90), layer(Blocks.DIRT, 3), layer(Blocks.SNOW_BLOCK, 1));
            case DESERT -> customFlatStem(server, stemRegistry, "minecraft:desert", "沙漠",
                    layer(Blocks.BEDROCK, 1), layer(Blocks.STONE, 90), layer(Blocks.SANDSTONE, 8), layer(Blocks.SAND, 4));
            case MINER -> customFlatStem(server, stemRegistry, "minecraft:plains", "挖掘工的梦想",
                    layer(Blocks.BEDROCK, 1), layer(Blocks.STONE, 10), layer(Blocks.EMERALD_ORE, 2), layer(Blocks.DIAMOND_ORE, 4),
                    layer(Blocks.LAPIS_ORE, 3), layer(Blocks.REDSTONE_ORE, 4), layer(Blocks.STONE, 6), layer(Blocks.GOLD_ORE, 4),
                    layer(Blocks.COPPER_ORE, 4), layer(Blocks.STONE, 8), layer(Blocks.IRON_ORE, 5), layer(Blocks.STONE, 8),
                    layer(Blocks.COAL_ORE, 4), layer(Blocks.STONE, 20), layer(Blocks.DIRT, 3), layer(Blocks.GRASS_BLOCK, 1));
            default -> flatOverworldStem(server, stemRegistry);
        };
    }

    private static FlatLayerInfo layer(Block block, int height) {
        // FlatLayerInfo takes the height first, so this helper swaps the argument order to read
        // block-then-height at the call sites.
        return new FlatLayerInfo(height, block);
    }

    /**
     * 基于原版 FlatLevelGeneratorPresets.OVERWORLD 预设替换 biome 和 layer，
     * 并通过 structureOverrides=empty 做到无结构。
     */
    private static LevelStem customFlatStem(MinecraftServer server, Registry<LevelStem> stemRegistry,
                                            String biomeId, String presetName, FlatLayerInfo... newLayers) {
        RegistryAccess.Frozen reg = server.registryAccess();
        FlatLevelGeneratorSettings base =
                reg.lookupOrThrow(Registries.FLAT_LEVEL_GENERATOR_PRESET)
                        .getOrThrow(FlatLevelGeneratorPresets.OVERWORLD)
                        .value()
                        .settings();
        // getOrThrow fails if the biome id is not in the registry, and that exception reaches
        // buildArenaLevels before its try block, with nothing registered yet.
        Holder.Reference<Biome> biome = reg.lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(biomeId)));
        // Replaces the layers and biome of the vanilla flat overworld preset, and an empty
        // structure holder set means no structures generate.
        FlatLevelGeneratorSettings settings = base.withBiomeAndLayers(List.of(newLayers), Optional.of(HolderSet.empty()), biome);
        FlatLevelSource generator = new FlatLevelSource(settings);
        DorvoBex.LOGGER.info("[Arena] Civilization terrain preset: {} (biome={}, layers={})",
                presetName, biomeId, newLayers.length);
        // Reuses the overworld's dimension type, so height limits, sky and lighting match the
        // normal overworld while only the generator changes.
        return new LevelStem(stemRegistry.getValue(LevelStem.OVERWORLD).type(), generator);
    }

    /**
     * 用原版 FlatLevelGeneratorPresets.OVERWORLD 预设的地层和 biome 作为地形，
     * 但去掉所有结构生成（structureOverrides = HolderSet.empty()）。
     */
    public static LevelStem flatOverworldStem(MinecraftServer server, Registry<LevelStem> stemRegistry) {
        RegistryAccess.Frozen reg = server.registryAccess();
        FlatLevelGeneratorSettings base =
                reg.lookupOrThrow(Registries.FLAT_LEVEL_GENERATOR_PRESET)
                        .getOrThrow(FlatLevelGeneratorPresets.OVERWORLD)
                        .value()
                        .settings();
        // Keeps the preset's own layers and biome and swaps only the structure set for an empty
        // one.
        FlatLevelGeneratorSettings noStructure = base.withBiomeAndLayers(
                base.getLayersInfo(),
                Optional.of(HolderSet.empty()),
                base.getBiome()
        );
        FlatLevelSource generator = new FlatLevelSource(noStructure);
        DorvoBex.LOGGER.info("[Arena] Civilization mode: arena overworld uses SUPERFLAT 'Overworld' preset (no structures)");
        return new LevelStem(stemRegistry.getValue(LevelStem.OVERWORLD).type(), generator);
    }

    /**
     * 精简版清理：从注册表移除并关闭竞技场维度，不删除存档目录。
     */
    private static void removeArenaLevelsFromRegistryOnly(MinecraftServer server) {
        Map<ResourceKey<Level>, ServerLevel> levels = ((MinecraftServerAccessor) server).sc$getLevels();
        for (ResourceKey<Level> key : ARENA_KEYS) {
            // Removes before closing, so a level that fails to close is already out of the map.
            ServerLevel existing = levels.remove(key);
            if (existing == null) continue;
            try {
                existing.close();
            } catch (IOException exc) {
                // A failed close is only logged, and the loop goes on to the other keys.
                DorvoBex.LOGGER.warn("[Arena] Failed to close arena level {} during restore: {}", key, exc.getMessage());
            }
        }
    }

    /**
     * 战斗结束后的竞技场维度存档清理。
     * 关闭并删除三维度所有存档文件，下一局重新生成。
     */
    public static void teardownArenaWorlds(MinecraftServer server) {
        removeArenaLevels(server);
        // Resetting to 0 marks that there is no arena to restore.
        currentSeed = 0L;
        DorvoBex.LOGGER.info("[Arena] Arena worlds torn down and saves deleted.");
    }

    private static void removeArenaLevels(MinecraftServer server) {
        Map<ResourceKey<Level>, ServerLevel> levels = ((MinecraftServerAccessor) server).sc$getLevels();
        boolean removedAny = false;
        for (ResourceKey<Level> key : ARENA_KEYS) {
            // Unlike the registry-only variant, this closes first and removes afterwards, and
            // removal happens whether or not the close succeeded.
            ServerLevel existing = levels.get(key);
            if (existing == null) continue;
            removedAny = true;
            try {
                existing.close();
            } catch (IOException exc) {
                DorvoBex.LOGGER.warn("[Arena] Failed to close arena level {}: {}", key, exc.getMessage());
            }
            levels.remove(key);
        }
        if (removedAny) {
            DorvoBex.LOGGER.info("[Arena] Existing arena levels closed and removed from registry.");
        }

        // 删除存档文件，确保下次 createArenaWorlds 生成全新地形。
        LevelStorageSource.LevelStorageAccess storage = ((MinecraftServerAccessor) server).sc$getStorageSource();
        // Folder deletion runs even when no level was registered, so folders left by an earlier
        // run are cleared as well.
        for (ResourceKey<Level> key : ARENA_KEYS) {
            Path folder = storage.getDimensionPath(key);
            if (!Files.exists(folder)) continue;
            deleteRecursiveWithRetry(folder);
        }
    }

    private static void deleteRecursiveWithRetry(Path folder) {
        Exception lastError = null;
        // Up to 10 attempts with a 200 ms pause after each failure except the last, which is at
        // most 9 pauses or about 1.8 s of waiting.
        for (int attempt = 1; attempt <= 10; attempt++) {
            try (Stream<Path> walk = Files.walk(folder)) {
                // Reverse path order lists every child before its parent directory, for example
                // world/a/b.mca before world/a, so each directory is empty when it is deleted.
                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException exc) {
                        // Wraps the checked IOException so it can leave the lambda. The outer
                        // catch then starts another attempt, which walks only what is still left
                        // on disk.
                        throw new RuntimeException(exc);
                    }
                });
                DorvoBex.LOGGER.info("[Arena] Deleted arena save folder: {}", folder);
                return;
            } catch (Exception exc) {
                lastError = exc;
                // After the last failure this only logs. createArenaWorlds then finds the folder
                // still present and aborts.
                if (attempt == 10) {
                    DorvoBex.LOGGER.error("[Arena] Failed to delete arena save folder {} after 10 attempts", folder, lastError);
                } else {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException interruptedException) {
                        // Restores the interrupt flag, which makes each later sleep throw at once,
                        // so any remaining attempts run back to back.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
