/*
 * Takes over getPortalDestination at its head when ArenaWorldManager pairs the source dimension
 * with a nether destination. It scales the entity's X and Z between the two levels, clamps that
 * point to the target's world border, and hands it to the invoker to find or build the exit
 * portal. If there is no pairing or the target level is not loaded, it returns without a value and
 * vanilla runs as usual.
 */
package com.dorvobex.mixin;

import com.dorvobex.dimension.ArenaWorldManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin: NetherPortalBlock.getPortalDestination
 *
 * Sends nether portals in ARENA to ARENA_NETHER and back (ArenaWorldManager.getNetherDestination).
 * Portals in every other dimension fall through to vanilla.
 */
@Mixin(NetherPortalBlock.class)
public class NetherPortalBlockMixin {

    @Inject(
      method = "getPortalDestination",
      at = @At("HEAD"),
      cancellable = true
    )
    private void dorvobex$arenaNetherRedirect(
        ServerLevel fromLevel, Entity entity, BlockPos portalPos,
        CallbackInfoReturnable<TeleportTransition> cir
    ) {
        // A null key means the source dimension has no arena pairing.
        ResourceKey<Level> targetKey = ArenaWorldManager.getNetherDestination(fromLevel.dimension());
        if (targetKey == null) return;
        ServerLevel target = fromLevel.getServer().getLevel(targetKey);
        if (target == null) return;
        // Travelling into ARENA_NETHER shrinks coordinates; any other paired target grows them.
        boolean inNether = targetKey == ArenaWorldManager.ARENA_NETHER;
        // A block in the nether is eight blocks in the world.
        double scale = inNether ? 1.0 / 8 : 8;
        WorldBorder border = target.getWorldBorder();
        // Y is kept as is. Example: x=800, z=-160 into the nether gives a hint of x=100, z=-20,
        // which clampToBounds then pulls inside the target border if needed.
        BlockPos hint = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        // Setting the return value on the cancellable callback skips the vanilla body.
        cir.setReturnValue(((NetherPortalBlockInvoker) this).dorvobex$getExitPortal(target, entity, portalPos, hint, inNether, border));
    }
}
