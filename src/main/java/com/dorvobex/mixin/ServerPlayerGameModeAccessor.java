/*
 * Mixin accessor exposing ServerPlayerGameMode's block-breaking flag and position; casting a game
 * mode to this interface gives generated getters and setters that read and write those fields
 * directly.
 */
package com.dorvobex.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 读写 ServerPlayerGameMode 的挖掘状态字段（isDestroyingBlock、destroyPos）。
 */
@Mixin(ServerPlayerGameMode.class)
public interface ServerPlayerGameModeAccessor {

    @Accessor("isDestroyingBlock")
    boolean sc$isDestroyingBlock();

    @Accessor("destroyPos")
    BlockPos sc$getDestroyPos();

    @Accessor("isDestroyingBlock")
    void sc$setDestroying(boolean destroying);

    @Accessor("destroyPos")
    void sc$setDestroyPos(BlockPos pos);
}
