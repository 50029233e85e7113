// Stand-in for Minecraft's ServerLevelData: a server level's saved data (respawn point and world name).
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    String getLevelName();
}
