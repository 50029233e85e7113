// Stand-in for Minecraft's PhantomSpawner: an overworld custom spawner (spawning is not rebuilt).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.CustomSpawner;

public class PhantomSpawner implements CustomSpawner {
}
