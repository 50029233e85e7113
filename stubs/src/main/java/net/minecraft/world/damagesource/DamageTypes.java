// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types; loading this registers them and their tags.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;

public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire");
    public static final ResourceKey<DamageType> LAVA = register("lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
    public static final ResourceKey<DamageType> DROWN = register("drown");
    public static final ResourceKey<DamageType> CACTUS = register("cactus");
    public static final ResourceKey<DamageType> FALL = register("fall");
    public static final ResourceKey<DamageType> GENERIC = register("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    public static final ResourceKey<DamageType> MAGIC = register("magic");
    public static final ResourceKey<DamageType> WITHER = register("wither");
    public static final ResourceKey<DamageType> FREEZE = register("freeze");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player");
    public static final ResourceKey<DamageType> ARROW = register("arrow");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom");

    static {
        Registry<DamageType> reg = BuiltInRegistries.lookup(Registries.DAMAGE_TYPE);
        // Only these four types are put in is_fire here. The game's tag also holds others, such as
        // fireball and campfire.
        for (ResourceKey<DamageType> k : new ResourceKey[] {IN_FIRE, ON_FIRE, LAVA, HOT_FLOOR})
            reg.addToTag(DamageTypeTags.IS_FIRE, reg.getValue(k));
    }

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String name) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        // Registering in a static initializer means these types exist only once this class has
        // loaded. Until then, DamageSources lookups by these keys fail.
        Registry.register(BuiltInRegistries.lookup(Registries.DAMAGE_TYPE), key, new DamageType());
        return key;
    }
}
