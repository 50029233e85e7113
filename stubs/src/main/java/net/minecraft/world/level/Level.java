// Stand-in for Minecraft's Level: block states over the generator's flat ground, and entities by UUID.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final LevelStem stem;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    private final Scoreboard scoreboard = new Scoreboard();
    private final DamageSources damageSources = new DamageSources();
    private int topSetY = Integer.MIN_VALUE;
    private long gameTime;
    private long dayTime;

    public Level(ResourceKey<Level> dimension, LevelStem stem, boolean clientSide) {
        this.dimension = dimension;
        this.stem = stem != null ? stem : LevelStem.defaultFor(dimension);
        this.clientSide = clientSide;
    }

    public Level(boolean clientSide) {
        this(OVERWORLD, null, clientSide);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    /** Only a server level has a server. */
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.GLOBAL;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public LevelStem stem() {
        return stem;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---- time ----

    /** The level whose clocks this one shows: a server's overworld for all its levels, else the level itself. */
    private Level clock() {
        MinecraftServer server = getServer();
        Level overworld = server != null ? server.overworld() : null;
        return overworld != null ? overworld : this;
    }

    public long getGameTime() {
        Level clock = clock();
        return clock == this ? gameTime : clock.getGameTime();
    }

    public long getDayTime() {
        Level clock = clock();
        return clock == this ? dayTime : clock.getDayTime();
    }

    public void setDayTime(long dayTime) {
        Level clock = clock();
        if (clock == this) this.dayTime = dayTime;
        else clock.setDayTime(dayTime);
    }

    public long getOverworldClockTime() {
        return getDayTime();
    }

    /** Night, when a bed can be slept in: the second half of the day, 12000..23999. */
    public boolean isDarkOutside() {
        return getDayTime() % 24000L >= 12000L;
    }

    /** One tick of the clocks this level keeps (a server's other levels follow its overworld); day time only if allowed. */
    public void tickTime(boolean advanceDayTime) {
        if (clock() != this) return;
        gameTime++;
        if (advanceDayTime) dayTime++;
    }

    // ---- blocks ----

    public int getMinY() {
        return stem.type().minY();
    }

    public int getMaxY() {
        return stem.type().minY() + stem.type().height() - 1;
    }

    private boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private BlockState groundAt(int y) {
        List<BlockState> layers = stem.generator().layers();
        int i = y - getMinY();
        return i >= 0 && i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pack(pos.getX(), pos.getY(), pos.getZ()));
        return set != null ? set : groundAt(pos.getY());
    }

    /**
     * The flags are ignored in this stub: no neighbour updates, client sync or place and remove
     * callbacks run, unlike Minecraft, where the flags choose which of these happen.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        long k = pack(pos.getX(), pos.getY(), pos.getZ());
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        blocks.put(k, state);
        if (!state.isAir()) topSetY = Math.max(topSetY, pos.getY());
        if (old.getBlock() != state.getBlock()) blockEntities.remove(k);
        BlockEntity be = state.getBlock().newBlockEntity(pos.immutable(), state);
        if (be != null && !blockEntities.containsKey(k)) blockEntities.put(k, be);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block; with drops, an item of the block's own id (if there is one) falls where it stood. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || !removeBlock(pos, false)) return false;
        if (dropBlock && !clientSide) {
            // Drops come from the block's own item id in this stub, not from its loot table as in
            // Minecraft, so blocks whose loot differs from themselves drop the wrong thing or
            // nothing.
            Item item = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            if (item != Items.AIR) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item)));
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pack(pos.getX(), pos.getY(), pos.getZ()));
    }

    /** The y just above the highest block of the column that the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.min(getMaxY(), Math.max(topSetY, getMinY() + stem.generator().layers().size() - 1));
        for (int y = top; y >= getMinY(); y--) {
            BlockState s = blocks.get(pack(x, y, z));
            if (s == null) s = groundAt(y);
            if (type.counts(s)) return y + 1;
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Chunks are always there: the ground is computed, so loading one has nothing to do. */
    public void getChunk(int chunkX, int chunkZ) {
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // One biome for every position in this stub, whereas Minecraft looks the biome up by
        // position.
        return stem.generator().biome();
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        // An entity whose UUID is already present replaces the old one and true is still returned,
        // unlike Minecraft, which refuses a duplicate UUID and returns false.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities.values()) if (e.getId() == id) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) list.add(p);
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) list.add(type.cast(e));
        }
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    // ---- effects ----

    /**
     * An explosion: living entities within the radius take explosion damage, 5 per block nearer than
     * the radius, then air in a sphere of the radius around the centre; bedrock and obsidian stay.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Damage and block loss here are a plain sphere with a fixed 5-per-block falloff, unlike
        // Minecraft, where damage depends on exposure and blocks break along rays weakened by
        // blast resistance.
        var damage = damageSources.explosion(source, source instanceof LivingEntity ? source : null);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z));
            if (d < radius) e.hurt(damage, (float) (5 * (radius - d)));
        }
        if (interaction == ExplosionInteraction.NONE) return;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos p = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                    Block b = getBlockState(p).getBlock();
                    if (b != Blocks.BEDROCK && b != Blocks.OBSIDIAN && !getBlockState(p).isAir()) removeBlock(p, false);
                }
            }
        }
    }

    public enum ExplosionInteraction {
        NONE, TNT
    }
}
