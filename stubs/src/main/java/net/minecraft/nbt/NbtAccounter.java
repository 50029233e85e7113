// Stand-in for Minecraft's NbtAccounter: a read size limit (the stand-in reads without one).
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {
    }

    /**
     * Nothing here limits size or nesting, unlike Minecraft's unlimited accounter, which still
     * caps depth.
     */
    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
