// Stand-in for Minecraft's RegistryAccess: the registries a server or level reads.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen GLOBAL = new Frozen() {
    };

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return net.minecraft.core.registries.BuiltInRegistries.lookup(key);
    }

    interface Frozen extends RegistryAccess {
    }
}
