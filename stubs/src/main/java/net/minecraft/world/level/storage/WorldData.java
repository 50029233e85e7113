// Stand-in for Minecraft's WorldData: the saved data of a whole world (its overworld's data and name).
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();

    String getLevelName();
}
