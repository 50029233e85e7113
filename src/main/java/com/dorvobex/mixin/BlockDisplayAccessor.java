package com.dorvobex.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Sets the block a BlockDisplay shows, which the wool mining glow outlines.
 */
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {

    @Invoker("setBlockState")
    void sc$setBlockState(BlockState state);
}
