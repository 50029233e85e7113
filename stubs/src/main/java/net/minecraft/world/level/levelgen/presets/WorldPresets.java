// Stand-in for Minecraft's WorldPresets: the registered vanilla world types.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only normal and flat are registered, as empty presets with no dimensions.
 */
public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = register("normal");
    public static final ResourceKey<WorldPreset> FLAT = register("flat");

    private WorldPresets() {
    }

    private static ResourceKey<WorldPreset> register(String name) {
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.<WorldPreset>lookup(Registries.WORLD_PRESET), key, new WorldPreset());
        return key;
    }
}
