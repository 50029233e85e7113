// Stand-in for Minecraft's BuiltInRegistries: the global registries, plus the data-driven ones by key.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<Identifier, Registry<?>> ALL = new ConcurrentHashMap<>();
    /** Class whose loading registers the entries of each registry (its vanilla constants). */
    private static final Map<Identifier, String> BOOTSTRAP = Map.ofEntries(
            Map.entry(Registries.ITEM.identifier(), "net.minecraft.world.item.Items"),
            Map.entry(Registries.BLOCK.identifier(), "net.minecraft.world.level.block.Blocks"),
            Map.entry(Registries.ENTITY_TYPE.identifier(), "net.minecraft.world.entity.EntityTypes"),
            Map.entry(Registries.MOB_EFFECT.identifier(), "net.minecraft.world.effect.MobEffects"),
            Map.entry(Registries.SOUND_EVENT.identifier(), "net.minecraft.sounds.SoundEvents"),
            Map.entry(Registries.POTION.identifier(), "net.minecraft.world.item.alchemy.Potions"),
            Map.entry(Registries.ATTRIBUTE.identifier(), "net.minecraft.world.entity.ai.attributes.Attributes"),
            Map.entry(Registries.PARTICLE_TYPE.identifier(), "net.minecraft.core.particles.ParticleTypes"),
            Map.entry(Registries.DATA_COMPONENT_TYPE.identifier(), "net.minecraft.core.component.DataComponents"),
            Map.entry(Registries.ENCHANTMENT.identifier(), "net.minecraft.world.item.enchantment.Enchantments"),
            Map.entry(Registries.BIOME.identifier(), "net.minecraft.world.level.biome.Biomes"),
            Map.entry(Registries.DAMAGE_TYPE.identifier(), "net.minecraft.world.damagesource.DamageTypes"),
            Map.entry(Registries.LEVEL_STEM.identifier(), "net.minecraft.world.level.dimension.LevelStem"),
            Map.entry(Registries.DIMENSION_TYPE.identifier(), "net.minecraft.world.level.dimension.BuiltinDimensionTypes"),
            Map.entry(Registries.WORLD_PRESET.identifier(), "net.minecraft.world.level.levelgen.presets.WorldPresets"),
            Map.entry(Registries.FLAT_LEVEL_GENERATOR_PRESET.identifier(),
                    "net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPresets"));

    public static final Registry<Item> ITEM = lookup(Registries.ITEM);
    public static final Registry<Block> BLOCK = lookup(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = lookup(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = lookup(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = lookup(Registries.SOUND_EVENT);
    public static final Registry<Potion> POTION = lookup(Registries.POTION);
    public static final Registry<Attribute> ATTRIBUTE = lookup(Registries.ATTRIBUTE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = lookup(Registries.PARTICLE_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = lookup(Registries.DATA_COMPONENT_TYPE);

    private BuiltInRegistries() {
    }

    /** The one registry for a key (built-in or data-driven), made on first use. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        // Any key gets a registry here, data-driven ones such as enchantment and biome included,
        // all kept in one global map; Minecraft keeps data-driven registries per server in its
        // registry access, not in BuiltInRegistries.
        return (Registry<T>) ALL.computeIfAbsent(key.identifier(), id -> new Registry<>(
                (ResourceKey<Registry<T>>) key, BOOTSTRAP.get(id), defaultId(id.getPath())));
    }

    private static Identifier defaultId(String registry) {
        return switch (registry) {
            case "item", "block" -> Identifier.withDefaultNamespace("air");
            case "entity_type" -> Identifier.withDefaultNamespace("pig");
            default -> null;
        };
    }
}
