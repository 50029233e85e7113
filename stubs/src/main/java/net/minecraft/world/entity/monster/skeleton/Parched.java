// Stand-in for Minecraft's Parched: a desert skeleton.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Parched extends Monster {
    public Parched(EntityType<? extends Parched> type, Level level) {
        super(type, level);
    }
}
