// Stand-in for Minecraft's LayeredRegistryAccess: registries grouped in layers (the stand-in has one global set).
package net.minecraft.core;

import java.util.List;

public class LayeredRegistryAccess<T> {
    private final List<T> layers;

    public LayeredRegistryAccess(List<T> layers) {
        this.layers = List.copyOf(layers);
    }

    @Override
    public String toString() {
        return "LayeredRegistryAccess" + layers;
    }
}
