// Stand-in for Minecraft's LevelStem: a dimension's type and generator; the vanilla three are registered.
package net.minecraft.world.level.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The type is held directly, not as a Holder as in Minecraft, and the three stems are registered
 * here with flat ground, where Minecraft builds stems from world presets.
 */
public record LevelStem(DimensionType type, ChunkGenerator generator) {
    public static final ResourceKey<LevelStem> OVERWORLD = key("overworld");
    public static final ResourceKey<LevelStem> NETHER = key("the_nether");
    public static final ResourceKey<LevelStem> END = key("the_end");

    static {
        // The overworld ground is 128 flat layers (1 + 123 + 3 + 1) from y -64, so grass tops it
        // at y 63, instead of Minecraft's noise terrain.
        register(OVERWORLD, BuiltinDimensionTypes.OVERWORLD, Biomes.PLAINS,
                Blocks.BEDROCK, 1, Blocks.STONE, 123, Blocks.DIRT, 3, Blocks.GRASS_BLOCK, 1);
        register(NETHER, BuiltinDimensionTypes.NETHER, Biomes.NETHER_WASTES, Blocks.BEDROCK, 1, Blocks.NETHERRACK, 31);
        register(END, BuiltinDimensionTypes.END, Biomes.THE_END, Blocks.END_STONE, 41);
    }

    private static ResourceKey<LevelStem> key(String path) {
        return ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace(path));
    }

    /** Registers a plain stem whose ground is the given (block, height) pairs from the bottom up. */
    private static void register(ResourceKey<LevelStem> key, DimensionType type, ResourceKey<Biome> biome, Object... layers) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < layers.length; i += 2) {
            states.addAll(Collections.nCopies((Integer) layers[i + 1], ((Block) layers[i]).defaultBlockState()));
        }
        ChunkGenerator generator = new ChunkGenerator(states, BuiltInRegistries.<Biome>lookup(Registries.BIOME).getOrThrow(biome));
        Registry.register(BuiltInRegistries.<LevelStem>lookup(Registries.LEVEL_STEM), key, new LevelStem(type, generator));
    }

    /** The registered stem named like the dimension, else the overworld's. */
    public static LevelStem defaultFor(ResourceKey<Level> dimension) {
        Registry<LevelStem> stems = BuiltInRegistries.lookup(Registries.LEVEL_STEM);
        return stems.getOptional(dimension.identifier()).orElseGet(() -> stems.getValue(OVERWORLD));
    }
}
