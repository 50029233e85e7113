// Stand-in for Minecraft's FlatLevelGeneratorPresets: the registered flat presets (the "Overworld" one).
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

public final class FlatLevelGeneratorPresets {
    public static final ResourceKey<FlatLevelGeneratorPreset> OVERWORLD = ResourceKey.create(
            Registries.FLAT_LEVEL_GENERATOR_PRESET, Identifier.withDefaultNamespace("overworld"));

    static {
        // This is the only preset registered, and it has no structure overrides, while Minecraft
        // registers several presets and gives this one structure sets.
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(59, Blocks.STONE),
                new FlatLayerInfo(3, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)),
                BuiltInRegistries.<Biome>lookup(Registries.BIOME).getOrThrow(Biomes.PLAINS), Optional.empty());
        Registry.register(BuiltInRegistries.<FlatLevelGeneratorPreset>lookup(Registries.FLAT_LEVEL_GENERATOR_PRESET),
                OVERWORLD, new FlatLevelGeneratorPreset(settings));
    }

    private FlatLevelGeneratorPresets() {
    }
}
