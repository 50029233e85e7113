// Stand-in for Minecraft's WorldPreset: a world type offered when creating a world.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
