// Stand-in for Minecraft's Entity: anything that lives in a level, with id, position, rotation and flags.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private final int id = nextId++;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible, glowing, invulnerable, silent, noGravity, invisible;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public double fallDistance;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public int getId() {
        return id;
    }

    /** One server tick: counters run down; subclasses add their own. */
    public void tick() {
        // Fire only counts down here and deals no damage. The game's base tick hurts a burning
        // entity every 20 ticks.
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** Moving down adds to the fall distance, moving up clears it. */
    public void setPos(double x, double y, double z) {
        // Fall distance changes on every position set here. The game works it out while moving and
        // leaves setPos alone, so a teleport downward counts as falling unless the caller clears
        // it.
        fallDistance = y < this.y ? fallDistance + this.y - y : y > this.y ? 0 : fallDistance;
        this.x = x;
        this.y = y;
        this.z = z;
        for (Entity p : passengers) p.setPos(x, y + getBbHeight(), z);
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.x, e.y, e.z);
    }

    public float distanceTo(Entity e) {
        return (float) Math.sqrt(distanceToSqr(e));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.x + dx, deltaMovement.y + dy, deltaMovement.z + dz);
    }

    /** Standing on something solid: the block just below the feet is not air. */
    public boolean onGround() {
        // Computed from the block just below each time. The game keeps a flag that its movement
        // collision sets.
        return !level.getBlockState(new BlockPos(getBlockX(), (int) Math.floor(y - 0.01), getBlockZ())).isAir();
    }

    public boolean isInWater() {
        // Only a water block at the feet counts here. The game tracks fluid contact over the
        // bounding box, so waterlogged blocks count too.
        return level.getBlockState(blockPosition()).is(Blocks.WATER);
    }

    public boolean isUnderWater() {
        return level.getBlockState(new BlockPos(getBlockX(), (int) Math.floor(getEyeY()), getBlockZ())).is(Blocks.WATER);
    }

    // ---- moving between levels ----

    /** Moves the entity (into another level if needed); relative flags add the value to the current one. */
    public boolean teleportTo(ServerLevel dest, double nx, double ny, double nz, Set<Relative> rel, float ry, float rx,
            boolean resetCamera) {
        double tx = rel.contains(Relative.X) ? x + nx : nx;
        double ty = rel.contains(Relative.Y) ? y + ny : ny;
        double tz = rel.contains(Relative.Z) ? z + nz : nz;
        float tyr = rel.contains(Relative.Y_ROT) ? yRot + ry : ry;
        float txr = rel.contains(Relative.X_ROT) ? xRot + rx : rx;
        stopRiding();
        // The same object moves to the other level here. In the game, a non-player changing
        // dimension is replaced by a new entity and the old one is removed.
        if (dest != level) {
            level.removeEntity(this);
            level = dest;
            snapTo(tx, ty, tz, tyr, txr);
            dest.addDuringTeleport(this);
        } else {
            snapTo(tx, ty, tz, tyr, txr);
        }
        fallDistance = 0;
        if (!rel.contains(Relative.DELTA_X) && !rel.contains(Relative.DELTA_Y) && !rel.contains(Relative.DELTA_Z)) {
            deltaMovement = new Vec3(0, 0, 0);
        }
        return true;
    }

    // ---- removal ----

    public enum RemovalReason {
        /**
         * The game has more reasons, such as UNLOADED_TO_CHUNK and CHANGED_DIMENSION.
         */
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER
    }

    public void remove(RemovalReason reason) {
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        level.removeEntity(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    /** Damage through the server path; see hurtServer. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return level instanceof ServerLevel sl && hurtServer(sl, source, amount);
    }

    public boolean hurtOrSimulate(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return hurt(source, amount);
    }

    public boolean isInvulnerableTo(ServerLevel level, net.minecraft.world.damagesource.DamageSource source) {
        // The source is ignored here. In the game, invulnerability gives way to creative players
        // and to types tagged bypasses_invulnerability, and fire-immune entities also resist fire
        // types.
        return isRemoved() || invulnerable;
    }

    /** Entities without health take no damage; LivingEntity overrides this. */
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    /** Where a non-player arriving through a portal lands: on top of the ground at that column. */
    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) {
        return level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos);
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- names and flags ----

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // There is no limit here. The game refuses a new tag once an entity has 1024.
        return tags.add(tag);
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }


    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }


    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSpectator() {
        return false;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void extinguishFire() {
        remainingFireTicks = 0;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Sounds are only heard by clients; the stand-in plays none. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    // ---- riding ----

    public boolean startRiding(Entity mount) {
        // Nothing here stops a loop of riders or a mount that cannot take more passengers. The
        // game refuses both.
        if (mount == this || mount == vehicle) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        setPos(mount.x, mount.y + mount.getBbHeight(), mount.z);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    // ---- saved data ----

    /** Writes the entity's id and data; loadEntityRecursive reads it back. */
    public boolean save(ValueOutput out) {
        // Keys and shapes differ from the game's entity data, which uses lists such as Pos and
        // Rotation, an int-array UUID, a Tags list and a saved Passengers list. Passengers are not
        // written here at all.
        out.putString("id", EntityType.getKey(type).toString());
        out.putDouble("X", x);
        out.putDouble("Y", y);
        out.putDouble("Z", z);
        out.putFloat("YRot", yRot);
        out.putFloat("XRot", xRot);
        out.putString("UUID", uuid.toString());
        out.putString("Tags", String.join(",", tags));
        out.putInt("Fire", remainingFireTicks);
        out.putBoolean("Invulnerable", invulnerable);
        out.putBoolean("Silent", silent);
        out.putBoolean("Glowing", glowing);
        // Only the plain text is kept, and load turns it back into a literal. Formatting or a
        // translatable name does not survive a save.
        if (customName != null) out.putString("CustomName", customName.getString());
        out.putBoolean("CustomNameVisible", customNameVisible);
        addAdditionalSaveData(out);
        return true;
    }

    protected void addAdditionalSaveData(ValueOutput out) {
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        setPos(tag.getDoubleOr("X", x), tag.getDoubleOr("Y", y), tag.getDoubleOr("Z", z));
        yRot = tag.getFloatOr("YRot", yRot);
        xRot = tag.getFloatOr("XRot", xRot);
        String id = tag.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        for (String t : tag.getStringOr("Tags", "").split(",")) if (!t.isEmpty()) tags.add(t);
        remainingFireTicks = tag.getIntOr("Fire", 0);
        invulnerable = tag.getBooleanOr("Invulnerable", false);
        silent = tag.getBooleanOr("Silent", false);
        glowing = tag.getBooleanOr("Glowing", false);
        String name = tag.getStringOr("CustomName", "");
        if (!name.isEmpty()) customName = Component.literal(name);
        customNameVisible = tag.getBooleanOr("CustomNameVisible", false);
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + x + ", " + y + ", " + z + "]";
    }
}
