// Stand-in for Minecraft's EndPlatformFeature: the 5x5 obsidian platform with room above it at the End spawn.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class EndPlatformFeature {
    private EndPlatformFeature() {
    }

    /**
     * dropBlocks is ignored; Minecraft drops replaced blocks.
     */
    public static void createEndPlatform(Level level, BlockPos pos, boolean dropBlocks) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy < 3; dy++) {
                    BlockPos p = pos.offset(dx, dy, dz);
                    level.setBlock(p, dy == -1 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }
}
