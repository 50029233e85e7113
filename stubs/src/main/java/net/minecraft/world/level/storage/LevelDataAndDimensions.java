// Stand-in for Minecraft's LevelDataAndDimensions: a world's data as loaded for opening it.
package net.minecraft.world.level.storage;

public final class LevelDataAndDimensions {
    public record WorldDataAndGenSettings() {
    }
}
