// Stand-in for Minecraft's CustomSpawner: a level's extra spawner (no mob spawning is rebuilt).
package net.minecraft.world.level;

public interface CustomSpawner {
}
