/*
 * Replaces end-portal destinations for the arena and arena-end pair of dimensions and leaves every
 * other dimension to vanilla. From ARENA_END, players go to their own respawn position and other
 * entities go to ARENA's respawn point. From ARENA, entities land on a newly built obsidian
 * platform at the end spawn point, facing west. If the target level is not loaded, no value is set
 * and the vanilla destination is used.
 */
package com.dorvobex.mixin;

import com.dorvobex.dimension.ArenaWorldManager;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin: EndPortalBlock.getPortalDestination
 *
 * アリーナ ↔ アリーナEND の往復先をアリーナ側のディメンションに差し替える。
 * それ以外のディメンションからの移動は素通しする。
 */
@Mixin(EndPortalBlock.class)
public class EndPortalBlockMixin {

    @Inject(
      method = "getPortalDestination",
      at = @At("HEAD"),
      cancellable = true
    )
    private void dorvobex$arenaEndRedirect(
        ServerLevel fromLevel, Entity entity, BlockPos portalPos,
        CallbackInfoReturnable<TeleportTransition> cir
    ) {
        // アリーナEND → プレイヤーはリスポーン地点、それ以外はアリーナのスポーン地点へ
        if (fromLevel.dimension() == ArenaWorldManager.ARENA_END) {
            if (entity instanceof ServerPlayer sp) {
                // Players use their own respawn lookup instead of the arena spawn, so they leave
                // the arena end the way a normal respawn would send them.
                cir.setReturnValue(sp.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING));
            } else {
                ServerLevel target = fromLevel.getServer().getLevel(ArenaWorldManager.ARENA);
                if (target == null) return;
                LevelData.RespawnData rd = target.getRespawnData();
                // The arena's stored respawn position is adjusted for this entity and then placed
                // at the bottom centre of that block.
                Vec3 spawnPos = Vec3.atBottomCenterOf(entity.adjustSpawnLocation(target, rd.pos()));
                Set<Relative> r = Relative.union(Relative.DELTA, Relative.ROTATION);
                cir.setReturnValue(new TeleportTransition(target, spawnPos, Vec3.ZERO, rd.yaw(), rd.pitch(), r, TeleportTransition.PLAY_PORTAL_SOUND));
            }
            return;
        }
        if (fromLevel.dimension() != ArenaWorldManager.ARENA) return;

        // アリーナ → アリーナEND の黒曜石プラットフォーム上へ
        ServerLevel target = fromLevel.getServer().getLevel(ArenaWorldManager.ARENA_END);
        if (target == null) return;
        Vec3 spawnPos = Vec3.atBottomCenterOf(ServerLevel.END_SPAWN_POINT);
        // The platform is rebuilt on every crossing, one block below the end spawn point, so there
        // is always ground to land on.
        EndPlatformFeature.createEndPlatform(target, BlockPos.containing(spawnPos).below(), true);
        float yaw = Direction.WEST.toYRot();
        float pitch = 0F;
        // Only pitch is relative, so a pitch of 0 leaves the entity's pitch unchanged while yaw is
        // set to face west.
        Set<Relative> r = Relative.union(Relative.DELTA, Set.of(Relative.X_ROT));
        // Players are placed one block lower than other entities.
        Vec3 teleportPos = entity instanceof ServerPlayer ? spawnPos.subtract(0, 1, 0) : spawnPos;
        // A portal ticket is added only on this ARENA to ARENA_END trip, along with the portal
        // sound.
        cir.setReturnValue(new TeleportTransition(target, teleportPos, Vec3.ZERO, yaw, pitch, r,
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET)));
    }
}
