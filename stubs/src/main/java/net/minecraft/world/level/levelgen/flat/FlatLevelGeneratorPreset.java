// Stand-in for Minecraft's FlatLevelGeneratorPreset: a named set of flat world settings.
package net.minecraft.world.level.levelgen.flat;

public record FlatLevelGeneratorPreset(FlatLevelGeneratorSettings settings) {
}
