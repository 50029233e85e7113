// Stand-in for Minecraft's PathfinderMob: a mob that walks (no pathfinding is rebuilt).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
