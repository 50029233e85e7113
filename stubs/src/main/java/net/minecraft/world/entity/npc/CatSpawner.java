// Stand-in for Minecraft's CatSpawner: a level's cat spawner (no mob spawning is rebuilt).
package net.minecraft.world.entity.npc;

import net.minecraft.world.level.CustomSpawner;

public class CatSpawner implements CustomSpawner {
}
