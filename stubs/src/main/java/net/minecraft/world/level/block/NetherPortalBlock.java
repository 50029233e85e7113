// Stand-in for Minecraft's NetherPortalBlock: the portal between a world and its Nether (NetherPortalBlockMixin hooks it, NetherPortalBlockInvoker calls getExitPortal).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class NetherPortalBlock extends Block {
    public NetherPortalBlock(Properties properties) {
        super(properties);
    }

    /** Overworld to the Nether (x and z divided by 8) and back (multiplied by 8); null if the target is not loaded. */
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toNether = level.dimension() != Level.NETHER;
        ServerLevel target = level.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        if (target == null) return null;
        double scale = toNether ? 1.0 / 8 : 8;
        WorldBorder border = target.getWorldBorder();
        BlockPos hint = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        return getExitPortal(target, entity, pos, hint, toNether, border);
    }

    /**
     * The exit in the target level: a portal block at the hint (kept inside the border), else a
     * new two-high portal on the ground of that column.
     */
    private TeleportTransition getExitPortal(ServerLevel level, Entity entity, BlockPos portalPos, BlockPos exitPosHint,
                                             boolean inNether, WorldBorder worldBorder) {
        BlockPos exit = worldBorder.clampToBounds(exitPosHint.getX(), exitPosHint.getY(), exitPosHint.getZ());
        // Checks only the hint block and sets two frameless portal blocks; Minecraft searches
        // nearby for a portal or builds a framed one.
        if (!(level.getBlockState(exit).getBlock() instanceof NetherPortalBlock)) {
            exit = exit.atY(level.getHeight(Heightmap.Types.MOTION_BLOCKING, exit.getX(), exit.getZ()));
            level.setBlock(exit, defaultBlockState(), 3);
            level.setBlock(exit.above(), defaultBlockState(), 3);
        }
        return new TeleportTransition(level, Vec3.atBottomCenterOf(exit), Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                Set.of(), TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
    }
}
