// Stand-in for Minecraft's MinecraftServer: levels, players, scoreboard, rules, commands, a task queue and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    public static final int ABSOLUTE_MAX_WORLD_SIZE = 29999984;
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    protected final Executor executor = this::execute;
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final boolean dedicated;
    private final WorldData worldData;
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    /**
     * Room for 20 players is fixed here; the dedicated game reads the limit from
     * server.properties.
     */
    private final PlayerList playerList = new PlayerList(this, 20);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    /**
     * Fixed at NORMAL with no setter, while the game takes the difficulty from the world's data.
     */
    private Difficulty difficulty = Difficulty.NORMAL;
    private Commands commands;
    private Thread serverThread;
    private volatile boolean running = true;
    private boolean stopped;
    private int tickCount;
    /**
     * A new random seed on each start, where the game keeps the seed in the world's saved data.
     */
    private final long worldSeed = new java.util.Random().nextLong();

    /** A server over the world folder `worldDir`; a dedicated server reads its lobby switch from config/. */
    public MinecraftServer(Path worldDir, boolean dedicated) {
        this.storageSource = new LevelStorageSource.LevelStorageAccess(worldDir.getFileName().toString(), worldDir);
        this.dedicated = dedicated;
        this.worldData = new PrimaryLevelData(worldDir.getFileName().toString());
        this.dataStorage = new DimensionDataStorage(storageSource.getLevelPath(LevelResource.ROOT).resolve("data"));
    }

    /** SERVER_STARTING, then the levels (vanilla and datapack dimensions) and commands, then SERVER_STARTED. */
    public void startServer() {
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        createLevels();
        LOGGER.info("Done: {} levels {}", levels.size(), levels.keySet());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** The overworld, nether and end, then each dimension a mod's data/<ns>/dimension/<id>.json declares. */
    private void createLevels() {
        Registry<LevelStem> stems = registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
        ServerLevelData overworldData = worldData.overworldData();
        Map<ResourceKey<Level>, LevelStem> wanted = new LinkedHashMap<>();
        wanted.put(Level.OVERWORLD, stems.getValue(LevelStem.OVERWORLD));
        wanted.put(Level.NETHER, stems.getValue(LevelStem.NETHER));
        wanted.put(Level.END, stems.getValue(LevelStem.END));
        for (Map.Entry<Identifier, LevelStem> e : DatapackDimensions.read().entrySet()) {
            Registry.register(stems, e.getKey(), e.getValue());
            wanted.put(ResourceKey.create(Registries.DIMENSION, e.getKey()), e.getValue());
        }
        for (Map.Entry<ResourceKey<Level>, LevelStem> e : wanted.entrySet()) {
            boolean overworld = e.getKey() == Level.OVERWORLD;
            ServerLevelData data = overworld ? overworldData : new DerivedLevelData(worldData, overworldData);
            levels.put(e.getKey(), new ServerLevel(this, executor, storageSource, data, e.getKey(), e.getValue(),
                    false, BiomeManager.obfuscateSeed(worldSeed), List.of(), overworld));
        }
    }

    /** Runs queued tasks, then one tick: START_SERVER_TICK, every level, END_SERVER_TICK. */
    public void tickServer() {
        // Queued tasks run only here, once per tick. The game also runs them while it waits for
        // the next tick.
        runAllTasks();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * Sleeps until 50 ms after {@code next}, the next tick's start, and returns it; a tick that
     * ran late starts the count anew from now. Shared by the server's and the client's loops.
     */
    public static long sleepUntilNextTick(long next) throws InterruptedException {
        next += 50_000_000L;
        long wait = next - System.nanoTime();
        if (wait <= 0) return System.nanoTime();
        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        return next;
    }

    /** Starts, ticks 20 times a second until halt(), then stops. */
    public void runServer() {
        startServer();
        long next = System.nanoTime();
        while (running) {
            tickServer();
            try {
                next = MinecraftServer.sleepUntilNextTick(next);
            } catch (InterruptedException e) {
                running = false;
            }
        }
        stopServer();
    }

    /** SERVER_STOPPING, players leave, levels close, SERVER_STOPPED. Runs once. */
    public void stopServer() {
        if (stopped) return;
        stopped = true;
        running = false;
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        // Players are removed and each level is closed with no save pass of its own, where the
        // game saves players and all levels while stopping.
        for (var p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            try {
                level.close();
            } catch (IOException e) {
                LOGGER.warn("Failed to close {}", level.dimension(), e);
            }
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Asks the tick loop to end; with wait, blocks until the server thread has stopped. */
    public void halt(boolean wait) {
        running = false;
        if (wait && serverThread != null && Thread.currentThread() != serverThread) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Queues a task; it runs on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.GLOBAL;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public int getAbsoluteMaxWorldSize() {
        return ABSOLUTE_MAX_WORLD_SIZE;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public PermissionSet getProfilePermissions(java.util.UUID id) {
        return playerList.isOp(id) ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
    }

    /** The console: the overworld at its spawn, every permission. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        var spawn = level.getRespawnData().pos();
        return new CommandSourceStack(this, level, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), null,
                PermissionSet.ALL_PERMISSIONS, "Server");
    }
}
