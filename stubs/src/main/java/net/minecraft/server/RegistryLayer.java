// Stand-in for Minecraft's RegistryLayer: the layers a world's registries are built in (only named as a type).
package net.minecraft.server;

/**
 * No constants here, unlike the game's enum.
 */
public enum RegistryLayer {
}
