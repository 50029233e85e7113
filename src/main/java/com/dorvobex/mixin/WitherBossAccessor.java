/*
 * Casting a WitherBoss to this accessor returns its own boss bar event, so changes made to it show
 * on that wither's bar.
 */
package com.dorvobex.mixin;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 暴露 Wither 的 ServerBossEvent。
 *
 * 用法：
 * ((WitherBossAccessor) wither).sc$getBossEvent() .setName(...)
 */
@Mixin(WitherBoss.class)
public interface WitherBossAccessor {
    @Accessor("bossEvent")
    ServerBossEvent sc$getBossEvent();
}
