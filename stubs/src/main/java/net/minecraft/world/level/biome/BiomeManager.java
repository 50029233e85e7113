// Stand-in for Minecraft's BiomeManager: only the seed hashing a level is built with.
package net.minecraft.world.level.biome;

public final class BiomeManager {
    private BiomeManager() {
    }

    /** A one-way mix of the world seed (a 64-bit finaliser), as levels keep it. */
    public static long obfuscateSeed(long seed) {
        long h = seed;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }
}
