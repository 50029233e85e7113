// Stand-in for Minecraft's Biome: a named climate; levels report one per generator.
package net.minecraft.world.level.biome;

public class Biome {
}
