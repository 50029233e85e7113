// Stand-in for Minecraft's FlatLevelGeneratorSettings: a flat world's layers, biome and structure choice.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * No decoration or lakes flags are kept, and getLayers builds a new list on each call, where
 * Minecraft keeps those flags and a cached layer list.
 */
public class FlatLevelGeneratorSettings {
    private final List<FlatLayerInfo> layersInfo;
    private final Holder<Biome> biome;
    private final Optional<HolderSet<StructureSet>> structureOverrides;

    public FlatLevelGeneratorSettings(List<FlatLayerInfo> layersInfo, Holder<Biome> biome,
                                      Optional<HolderSet<StructureSet>> structureOverrides) {
        this.layersInfo = List.copyOf(layersInfo);
        this.biome = biome;
        this.structureOverrides = structureOverrides;
    }

    public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers,
                                                         Optional<HolderSet<StructureSet>> structureOverrides,
                                                         Holder<Biome> biome) {
        return new FlatLevelGeneratorSettings(layers, biome, structureOverrides);
    }

    public List<FlatLayerInfo> getLayersInfo() {
        return layersInfo;
    }

    public Optional<HolderSet<StructureSet>> structureOverrides() {
        return structureOverrides;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    /** The layers spelt out, one state per block of height from the bottom. */
    public List<BlockState> getLayers() {
        List<BlockState> out = new ArrayList<>();
        for (FlatLayerInfo l : layersInfo) for (int i = 0; i < l.getHeight(); i++) out.add(l.getBlockState());
        return out;
    }
}
