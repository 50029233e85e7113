// Stand-in for Minecraft's SelectWorldScreen: one button per world under saves/, Create New World and Back.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.util.Arrays;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        File[] worlds = new File(minecraft.gameDirectory, "saves").listFiles(File::isDirectory);
        int y = 32;
        if (worlds != null) {
            // Every folder is listed, sorted by path. Minecraft lists only folders holding level
            // data and orders them by last played, newest first.
            Arrays.sort(worlds);
            for (File world : worlds) {
                addRenderableWidget(Button.builder(Component.literal(world.getName()),
                        b -> minecraft.createWorldOpenFlows().openWorld(world.getName(), () -> minecraft.setScreenAndShow(this)))
                        .bounds(width / 2 - 110, y, 220, 20).build());
                y += 24;
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"),
                b -> CreateWorldScreen.openCreateWorldScreen(minecraft, () -> minecraft.setScreenAndShow(this)))
                .bounds(width / 2 - 154, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 + 4, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
