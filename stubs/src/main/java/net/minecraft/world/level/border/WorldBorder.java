// Stand-in for Minecraft's WorldBorder: a square centred on x/z that bounds a level.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * The border's size changes at once, with no moving border and no listeners told, unlike
 * Minecraft's, which can grow or shrink over time.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 59999968.0;
    private int absoluteMaxSize = 29999984;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = Math.min(size, absoluteMaxSize * 2.0);
    }

    public void setAbsoluteMaxSize(int absoluteMaxSize) {
        this.absoluteMaxSize = absoluteMaxSize;
    }

    private double getMinX() {
        return centerX - size / 2;
    }

    private double getMaxX() {
        return centerX + size / 2;
    }

    private double getMinZ() {
        return centerZ - size / 2;
    }

    private double getMaxZ() {
        return centerZ + size / 2;
    }

    public BlockPos clampToBounds(double x, double y, double z) {
        double cx = Math.max(getMinX(), Math.min(getMaxX() - 1, x));
        double cz = Math.max(getMinZ(), Math.min(getMaxZ() - 1, z));
        return BlockPos.containing(cx, y, cz);
    }
}
