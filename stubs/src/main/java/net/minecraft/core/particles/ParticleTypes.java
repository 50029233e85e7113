// Stand-in for Minecraft's ParticleTypes: the vanilla particles, registered under minecraft:<name>.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    /**
     * Only explosion is registered, unlike Minecraft's full particle list.
     */
    public static final SimpleParticleType EXPLOSION = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            Identifier.withDefaultNamespace("explosion"), new SimpleParticleType());

    private ParticleTypes() {
    }
}
