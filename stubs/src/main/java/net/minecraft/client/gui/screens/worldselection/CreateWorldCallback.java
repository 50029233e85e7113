// Stand-in for Minecraft's CreateWorldCallback: what the Create New World button does with the world folder.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.world.level.storage.LevelStorageSource;

@FunctionalInterface
public interface CreateWorldCallback {
    void create(CreateWorldScreen screen, LevelStorageSource.LevelStorageAccess access);
}
