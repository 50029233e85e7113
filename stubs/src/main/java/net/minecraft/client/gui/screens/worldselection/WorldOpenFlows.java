// Stand-in for Minecraft's WorldOpenFlows: creates or opens a world under saves/ and joins it on an integrated server.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final Path savesDir;

    public WorldOpenFlows(Minecraft minecraft, Path savesDir) {
        this.minecraft = minecraft;
        this.savesDir = savesDir;
    }

    /** The folder saves/<levelId>. */
    public LevelStorageSource.LevelStorageAccess access(String levelId) {
        return new LevelStorageSource.LevelStorageAccess(levelId, savesDir.resolve(levelId));
    }

    /** Makes the world folder and joins the world in it. */
    public void createLevelFromExistingSettings(LevelStorageSource.LevelStorageAccess access, ReloadableServerResources resources,
            LayeredRegistryAccess<RegistryLayer> registries, LevelDataAndDimensions.WorldDataAndGenSettings data,
            Optional<GameRules> gameRules) {
        try {
            // Only the folder is made; unlike Minecraft, no level data is written here.
            Files.createDirectories(access.getLevelPath(LevelResource.ROOT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft.joinIntegratedServer(access);
    }

    /** Joins the world saved in saves/<levelId>; runs onCancel if there is none. */
    public void openWorld(String levelId, Runnable onCancel) {
        LevelStorageSource.LevelStorageAccess access = access(levelId);
        if (Files.isDirectory(access.getLevelPath(LevelResource.ROOT))) {
            minecraft.joinIntegratedServer(access);
        } else {
            onCancel.run();
        }
    }
}
