// Stand-in for Minecraft's FogRenderer: works out the frame's FogData from the render distance (no drawing).
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    /** Plain daylight fog that ends at the render distance (in chunks). */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker deltaTracker, float partialTick, ClientLevel level) {
        FogData data = new FogData();
        float end = renderDistance * 16.0F;
        data.color.set(0.75F, 0.85F, 1.0F, 1.0F);
        data.environmentalStart = end * 0.9F;
        data.environmentalEnd = end;
        data.renderDistanceStart = end * 0.9F;
        data.renderDistanceEnd = end;
        data.skyEnd = end;
        data.cloudEnd = end;
        return data;
    }
}
