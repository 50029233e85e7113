// Stand-in for Minecraft's IronGolem.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    private boolean playerCreated;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 100.0F;
    }

    /**
     * Stored only; Minecraft's IronGolem also saves it as PlayerCreated.
     */
    public void setPlayerCreated(boolean playerCreated) {
        this.playerCreated = playerCreated;
    }
}
