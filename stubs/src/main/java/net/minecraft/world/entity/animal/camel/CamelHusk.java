// Stand-in for Minecraft's CamelHusk: the undead camel.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.PathfinderMob;

public class CamelHusk extends PathfinderMob {
    public CamelHusk(EntityType<? extends CamelHusk> type, Level level) {
        super(type, level);
    }
}
