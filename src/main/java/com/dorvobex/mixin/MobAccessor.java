/*
 * Lets callers replace a Mob's loot table by casting it to this interface and passing an Optional
 * resource key to sc$setLootTable. An empty Optional is stored as given.
 */
package com.dorvobex.mixin;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mob.lootTable (Optional) を書き換えるための accessor。
 */
@Mixin(Mob.class)
public interface MobAccessor {

    @Accessor("lootTable")
    void sc$setLootTable(Optional<ResourceKey<LootTable>> table);
}
