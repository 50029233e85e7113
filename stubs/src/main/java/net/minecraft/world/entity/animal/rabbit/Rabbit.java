// Stand-in for Minecraft's Rabbit, with its variant (RabbitAccessor invokes setVariant).
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Rabbit extends PathfinderMob {
    /**
     * Only two of Minecraft's rabbit variants exist here.
     */
    public enum Variant {
        BROWN, EVIL
    }

    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }


    private void setVariant(Variant variant) {
        this.variant = variant;
    }
}
