// Stand-in for Minecraft's BuiltinDimensionTypes: the overworld, nether and end heights, registered.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * These fields hold the types themselves and put them in a built-in registry; in Minecraft they
 * are ResourceKeys and the types come from data.
 */
public final class BuiltinDimensionTypes {
    public static final DimensionType OVERWORLD = register("overworld", new DimensionType(-64, 384));
    public static final DimensionType NETHER = register("the_nether", new DimensionType(0, 256));
    public static final DimensionType END = register("the_end", new DimensionType(0, 256));

    private BuiltinDimensionTypes() {
    }

    private static DimensionType register(String name, DimensionType type) {
        return Registry.register(BuiltInRegistries.<DimensionType>lookup(Registries.DIMENSION_TYPE),
                ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace(name)), type);
    }
}
