// Stand-in for Minecraft's LevelDataAndDimensions: a world's data as loaded for opening it.
package net.minecraft.world.level.storage;

public record LevelDataAndDimensions(WorldData worldData) {
    public record WorldDataAndGenSettings(WorldData data) {
    }
}
