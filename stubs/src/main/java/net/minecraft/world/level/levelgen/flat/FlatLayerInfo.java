// Stand-in for Minecraft's FlatLayerInfo: one layer of a flat world, a block repeated some blocks high.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLayerInfo {
    private final int height;
    private final BlockState blockState;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.blockState = block.defaultBlockState();
    }

    public int getHeight() {
        return height;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public String toString() {
        return height + "*" + blockState;
    }
}
