// Stand-in for Minecraft's RegistryAccess: the registries a server or level reads.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen GLOBAL = new Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}
