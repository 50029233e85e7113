/*
 * Casting an EnderDragonFight to this interface gives read access to its dragonEvent field, a
 * ServerBossEvent, through sc$getDragonEvent.
 */
package com.dorvobex.mixin;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * EnderDragonFight.dragonEvent への参照を取り出すための accessor。
 */
@Mixin(EnderDragonFight.class)
public interface EnderDragonFightAccessor {
    @Accessor("dragonEvent")
    ServerBossEvent sc$getDragonEvent();
}
