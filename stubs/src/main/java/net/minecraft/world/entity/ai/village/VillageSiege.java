// Stand-in for Minecraft's VillageSiege: a level's zombie-siege spawner (no mob spawning is rebuilt).
package net.minecraft.world.entity.ai.village;

import net.minecraft.world.level.CustomSpawner;

public class VillageSiege implements CustomSpawner {
}
