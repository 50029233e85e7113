// Stand-in for Minecraft's Mob: a living entity with a target, a loot table, and AI/persistence flags (no AI runs).
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class Mob extends LivingEntity {
    private Optional<ResourceKey<LootTable>> lootTable = Optional.empty();
    private LivingEntity target;
    private boolean noAi, aggressive;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Only a table read from save data, else empty; Minecraft's Mob falls back to the entity
     * type's default loot table.
     */
    public Optional<ResourceKey<LootTable>> getLootTable() {
        return lootTable;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public LivingEntity getTargetUnchecked() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("NoAI", noAi);
        lootTable.ifPresent(k -> out.putString("DeathLootTable", k.identifier().toString()));
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noAi = tag.getBooleanOr("NoAI", false);
        String loot = tag.getStringOr("DeathLootTable", "");
        if (!loot.isEmpty()) lootTable = Optional.of(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                net.minecraft.resources.Identifier.parse(loot)));
    }
}
