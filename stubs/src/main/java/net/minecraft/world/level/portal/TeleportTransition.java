// Stand-in for Minecraft's TeleportTransition: where a teleport puts an entity, and what runs after it.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };
    /** Sounds are not played by the stand-in. */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = DO_NOTHING;
    /** Chunk tickets are not kept by the stand-in; every chunk is always there. */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = DO_NOTHING;

    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
