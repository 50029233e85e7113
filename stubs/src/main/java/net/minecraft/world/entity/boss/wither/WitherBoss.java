// Stand-in for Minecraft's WitherBoss, with the boss bar that WitherBossAccessor exposes.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private final ServerBossEvent bossEvent;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        bossEvent = new ServerBossEvent(getUUID(), getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    }

    @Override
    protected float defaultMaxHealth() {
        return 300.0F;
    }

    @Override
    public void setHealth(float value) {
        super.setHealth(value);
        // Progress follows each setHealth call here; Minecraft's WitherBoss updates it in its
        // server AI step.
        if (bossEvent != null) bossEvent.setProgress(getHealth() / getMaxHealth());
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        bossEvent.removeAllPlayers();
    }
}
