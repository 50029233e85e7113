// Stand-in for Minecraft's LootTable: named by a ResourceKey where mobs refer to it (no loot is rolled).
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
