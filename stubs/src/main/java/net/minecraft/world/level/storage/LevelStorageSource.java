// Stand-in for Minecraft's LevelStorageSource: access to one world folder (its files and dimension folders).
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    public static class LevelStorageAccess {
        private final String levelId;
        private final Path levelDirectory;

        public LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id()).normalize();
        }

        /** Where a dimension keeps its files: the world folder, DIM-1, DIM1, or dimensions/ns/path. */
        public Path getDimensionPath(ResourceKey<Level> dimension) {
            if (dimension == Level.OVERWORLD) return levelDirectory;
            if (dimension == Level.NETHER) return levelDirectory.resolve("DIM-1");
            if (dimension == Level.END) return levelDirectory.resolve("DIM1");
            return levelDirectory.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                    .resolve(dimension.identifier().getPath());
        }
    }
}
