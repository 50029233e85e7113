// Stand-in for Minecraft's Display entities: BlockDisplay, a shown block (nothing is rendered).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        /**
         * Held in a plain field here; Minecraft keeps it in synced entity data.
         */
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setBlockState(BlockState blockState) {
            this.blockState = blockState;
        }
    }
}
