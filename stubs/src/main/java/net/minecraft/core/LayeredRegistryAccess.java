// Stand-in for Minecraft's LayeredRegistryAccess: registries grouped in layers (the stand-in has one global set).
package net.minecraft.core;

public class LayeredRegistryAccess<T> {
}
