// Stand-in for Minecraft's WanderingTraderSpawner: a level's trader spawner (no mob spawning is rebuilt).
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class WanderingTraderSpawner implements CustomSpawner {
    public WanderingTraderSpawner(DimensionDataStorage storage) {
    }
}
