// Stand-in for Minecraft's EntityType: a factory for one kind of entity, with its size; keyed in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width, height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // No feature-flag check is made here; Minecraft's create returns null for a type that is
        // not enabled in the level.
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public String getDescriptionId() {
        Identifier id = getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    /** Makes a new entity of the type from saved data (see Entity.save) and hands it to the function. */
    public static Entity loadEntityRecursive(EntityType<?> type, CompoundTag tag, Level level, EntitySpawnReason reason,
            Function<Entity, Entity> then) {
        Entity e = type.create(level, reason);
        if (e == null) return null;
        // Passengers saved in the tag are not loaded or mounted in this stub, unlike Minecraft's
        // loadEntityRecursive.
        e.load(tag);
        return then.apply(e);
    }

    @Override
    public String toString() {
        return "entity/" + getKey(this);
    }
}
