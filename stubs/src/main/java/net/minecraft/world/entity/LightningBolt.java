// Stand-in for Minecraft's LightningBolt: a short-lived strike that sets what it hits alight (no fire blocks are placed).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** On its first tick it burns and hurts living entities within 3 blocks; after 2 ticks it is gone. */
    @Override
    public void tick() {
        super.tick();
        if (tickCount == 1 && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3))) {
                e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 160));
                // No thunderHit here, unlike Minecraft: nothing gets transformed or charged.
                e.hurtServer(sl, damageSources().lightningBolt(), 5.0F);
            }
        }
        if (tickCount >= 2) discard();
    }
}
