// Stand-in for Minecraft's RegistryLayer: the layers a world's registries are built in.
package net.minecraft.server;

public enum RegistryLayer {
    STATIC, WORLDGEN, DIMENSIONS, RELOADABLE
}
