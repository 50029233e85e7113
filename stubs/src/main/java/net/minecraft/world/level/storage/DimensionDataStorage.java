// Stand-in for Minecraft's DimensionDataStorage: the data/ folder where a level's saved data lives.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class DimensionDataStorage {
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

}
