/*
 * A mixin accessor that gives read access to three MinecraftServer fields: the map of levels by
 * dimension key, its executor and its level storage access. Callers cast a MinecraftServer to this
 * interface to use it.
 */
package com.dorvobex.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> sc$getLevels();

    @Accessor("executor")
    Executor sc$getExecutor();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess sc$getStorageSource();
}
