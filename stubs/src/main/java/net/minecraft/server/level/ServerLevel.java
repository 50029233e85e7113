// Stand-in for Minecraft's ServerLevel: a Level run by the server, with its players, seed, spawn, rules, dragon fight and tick.
package net.minecraft.server.level;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * Ticks only time and entities held in memory; Minecraft's also loads and saves chunks and ticks
 * weather, blocks and mob spawning.
 */
public class ServerLevel extends Level {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final EnderDragonFight dragonFight;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final WeatherData weatherData = new WeatherData();

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean isDebug,
                       long seed, List<CustomSpawner> customSpawners, boolean tickTime) {
        // The executor, storage, debug flag, seed, custom spawners and tickTime arguments are all
        // ignored, unlike in Minecraft's.
        super(dimension, stem, false);
        this.server = server;
        this.levelData = levelData;
        this.dragonFight = stem.type() == BuiltinDimensionTypes.END ? new EnderDragonFight() : null;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The world seed (ServerLevelSeedMixin answers the arena's own seed for the arena levels). */
    public long getSeed() {
        return server.getWorldSeed();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    public ServerScoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    public boolean isPvpAllowed() {
        return getGameRules().get(GameRules.PVP);
    }

    public LevelData.RespawnData getRespawnData() {
        return levelData.getRespawnData();
    }

    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    public RegistryAccess.Frozen registryAccess() {
        return server.registryAccess();
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Particles are only seen by clients; the count sent is what is returned. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Minecraft's returns how many players the particles were sent to, not the particle count.
        return players().isEmpty() ? 0 : count;
    }

    // ---- entities: every add fires ServerEntityEvents.ENTITY_LOAD ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void addRespawnedPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason is ignored; Minecraft's removes the player with it.
        removeEntity(player);
    }

    /** One tick: the level's own clocks (day time only while ADVANCE_TIME is on), then every entity still in the level. */
    public void tick() {
        tickTime(getGameRules().get(GameRules.ADVANCE_TIME));
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) {
                removeEntity(e);
            } else {
                e.tick();
                if (e.isRemoved()) removeEntity(e);
            }
        }
    }

    /** Drops the level's entities; its folder on disk stays. */
    public void close() throws IOException {
        for (Entity e : getAllEntities()) if (!(e instanceof ServerPlayer)) removeEntity(e);
    }

    /** The level's weather: rain and thunder flags and their timers (no weather is simulated). */
    public static final class WeatherData {
        private boolean raining;
        private boolean thundering;
        private int clearWeatherTime;
        private int rainTime;
        private int thunderTime;


        public void setRaining(boolean raining) {
            this.raining = raining;
        }


        public void setThundering(boolean thundering) {
            this.thundering = thundering;
        }

        public void setClearWeatherTime(int ticks) {
            this.clearWeatherTime = ticks;
        }

        public void setRainTime(int ticks) {
            this.rainTime = ticks;
        }

        public void setThunderTime(int ticks) {
            this.thunderTime = ticks;
        }
    }

    @Override
    public String toString() {
        // Minecraft's shows the world's level name here, not the dimension.
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
