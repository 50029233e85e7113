// Stand-in for Minecraft's RenderPipelines: named draw pipelines (names only, nothing is drawn).
package net.minecraft.client.renderer;

public final class RenderPipelines {
    /**
     * A plain name string here, while Minecraft's constant is a RenderPipeline object.
     */
    public static final String GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {
    }
}
