// Stand-in for Minecraft's ChunkGenerator: the ground a level has (its layers from the bottom up) and its biome.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkGenerator {
    private final List<BlockState> layers;
    private final Holder<Biome> biome;

    public ChunkGenerator(List<BlockState> layers, Holder<Biome> biome) {
        this.layers = List.copyOf(layers);
        this.biome = biome;
    }

    /** One state per y, from the level's lowest y up; above them is air. */
    public List<BlockState> layers() {
        return layers;
    }

    public Holder<Biome> biome() {
        return biome;
    }
}
