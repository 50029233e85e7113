// Stand-in for Minecraft's Gui: the open screen and the HUD elements drawn over the world each frame.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /** One frame: the HUD when in a world, then the open screen. */
    public void extractRenderState(GuiGraphicsExtractor graphics, boolean inWorld, int mouseX, int mouseY) {
        if (inWorld) HudElementRegistry.extractAll(graphics, DeltaTracker.ONE);
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 1.0F);
    }
}
