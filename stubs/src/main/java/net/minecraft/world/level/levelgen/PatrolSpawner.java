// Stand-in for Minecraft's PatrolSpawner: an overworld custom spawner (spawning is not rebuilt).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.CustomSpawner;

public class PatrolSpawner implements CustomSpawner {
}
