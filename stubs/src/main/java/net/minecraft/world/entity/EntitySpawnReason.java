// Stand-in for Minecraft's EntitySpawnReason: why an entity was created.
package net.minecraft.world.entity;

/**
 * Only three reasons here; Minecraft's enum has many more, such as NATURAL and COMMAND.
 */
public enum EntitySpawnReason {
    EVENT, TRIGGERED, LOAD
}
