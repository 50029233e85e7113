// Stand-in for Minecraft's ServerLevelData: a server level's saved data that can be changed.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setRespawnData(RespawnData respawnData);

    String getLevelName();
}
