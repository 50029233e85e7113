// Stand-in for Minecraft's EndPortalBlock: the portal between a world and its End (EndPortalBlockMixin hooks it).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public class EndPortalBlock extends Block {
    public EndPortalBlock(Properties properties) {
        super(properties);
    }

    /** Into the End onto a fresh obsidian platform; out of the End to the respawn point. Null if the target is not loaded. */
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toEnd = level.dimension() != Level.END;
        ServerLevel target = level.getServer().getLevel(toEnd ? Level.END : Level.OVERWORLD);
        if (target == null) return null;
        if (toEnd) {
            Vec3 spawn = Vec3.atBottomCenterOf(ServerLevel.END_SPAWN_POINT);
            EndPlatformFeature.createEndPlatform(target, BlockPos.containing(spawn).below(), true);
            Vec3 at = entity instanceof ServerPlayer ? spawn.subtract(0, 1, 0) : spawn;
            return new TeleportTransition(target, at, Vec3.ZERO, Direction.WEST.toYRot(), 0F,
                    Relative.union(Relative.DELTA, Set.of(Relative.X_ROT)),
                    TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
        }
        if (entity instanceof ServerPlayer sp) return sp.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        LevelData.RespawnData rd = target.getRespawnData();
        // Non-players land on the respawn point as stored; the game first passes it through the
        // entity's adjustSpawnLocation.
        return new TeleportTransition(target, Vec3.atBottomCenterOf(rd.pos()), Vec3.ZERO, rd.yaw(), rd.pitch(),
                Relative.union(Relative.DELTA, Relative.ROTATION), TeleportTransition.PLAY_PORTAL_SOUND);
    }
}
