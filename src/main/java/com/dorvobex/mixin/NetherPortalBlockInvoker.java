/*
 * Casting a NetherPortalBlock to this interface lets callers invoke its getExitPortal and get back
 * the resulting TeleportTransition. The call takes the source level, the entity, the entry portal
 * position, an exit-position hint, the inNether flag and the world border.
 */
package com.dorvobex.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * NetherPortalBlock の getExitPortal を外部から呼び出すための Invoker。
 */
@Mixin(NetherPortalBlock.class)
public interface NetherPortalBlockInvoker {

    @Invoker("getExitPortal")
    TeleportTransition dorvobex$getExitPortal(
        ServerLevel sourceLevel, Entity entity, BlockPos portalPos,
        BlockPos exitPosHint, boolean inNether, WorldBorder worldBorder
    );
}
