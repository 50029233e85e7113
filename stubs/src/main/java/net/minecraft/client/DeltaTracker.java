// Stand-in for Minecraft's DeltaTracker: frame timing handed to HUD elements (frames are whole ticks here).
package net.minecraft.client;

public final class DeltaTracker {
    public static final DeltaTracker ONE = new DeltaTracker();

    private DeltaTracker() {
    }
}
