// Stand-in for Minecraft's MagmaCube: a cube whose size sets its box and its health (size squared).
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class MagmaCube extends Mob implements Enemy {
    private int size = 1;

    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 1.0F;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size, boolean resetHealth) {
        // Unclamped here, and only max health follows it; Minecraft clamps size to 1–127 and
        // scales more attributes.
        this.size = size;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(size * size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override
    public float getBbWidth() {
        return super.getBbWidth() * size;
    }

    @Override
    public float getBbHeight() {
        return super.getBbHeight() * size;
    }
}
