// Stand-in for Minecraft's AbstractArrow: a shot projectile with an owner; hitting an entity hurts it and uses the arrow up.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Entity {
    private Entity owner;
    private final double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Damage is the speed times the base damage, rounded up; a hit arrow is discarded. */
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        // Unlike Minecraft, speed is floored at 1 and crits add nothing.
        float damage = (float) Math.ceil(Math.max(getDeltaMovement().length(), 1.0) * baseDamage);
        if (target instanceof LivingEntity living && level() instanceof ServerLevel sl) {
            living.hurtServer(sl, damageSources().arrow(this, owner), damage);
        }
        discard();
    }
}
