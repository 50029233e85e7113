// Stand-in for Minecraft's PrimaryLevelData: a world's own saved data (name and overworld respawn point).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    /**
     * The respawn point is fixed and has no setter, unlike Minecraft's, which can be changed.
     */
    private final RespawnData respawnData = RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0F, 0F);

    public PrimaryLevelData(String levelName) {
        this.levelName = levelName;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public RespawnData getRespawnData() {
        return respawnData;
    }
}
