// Stand-in for Minecraft's CreateWorldScreen: the world type button and Create New World, which makes the world under saves/.
package net.minecraft.client.gui.screens.worldselection;

import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class CreateWorldScreen extends Screen {
    private final Runnable onClose;
    private final WorldCreationUiState uiState;
    private final CreateWorldCallback createWorldCallback;

    public CreateWorldScreen(Minecraft minecraft, Runnable onClose, WorldCreationContext settings,
            Optional<ResourceKey<WorldPreset>> preset, OptionalLong seed, CreateWorldCallback createWorldCallback) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
        this.uiState = new WorldCreationUiState(settings, preset);
        this.createWorldCallback = createWorldCallback;
    }

    /** Opens the screen with the default world type (normal); Create New World makes and joins the world. */
    public static void openCreateWorldScreen(Minecraft minecraft, Runnable onClose) {
        // This opens at once on the global registries. Minecraft first loads the data packs and
        // world generation settings before showing the screen.
        minecraft.setScreenAndShow(new CreateWorldScreen(minecraft, onClose, new WorldCreationContext(RegistryAccess.GLOBAL),
                Optional.of(WorldPresets.NORMAL), OptionalLong.empty(), CreateWorldScreen::createNewWorld));
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        // This cycles the normal presets only. Minecraft's world type button also offers the
        // extended preset list while Alt is held.
        addRenderableWidget(new CycleButton<>(width / 2 - 155, 60, 310, 20, Component.translatable("selectWorld.mapType"),
                uiState.getNormalPresetList(), uiState.getWorldType(), WorldCreationUiState.WorldTypeEntry::describePreset,
                (button, type) -> uiState.setWorldType(type)));
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"),
                b -> createWorld())
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    /** What Create New World does: the callback with the folder saves/<name>. */
    public void createWorld() {
        // The world name is used as the folder name as is. Minecraft derives a file-safe folder
        // name from it and adds a suffix when that folder already exists.
        createWorldCallback.create(this, minecraft.createWorldOpenFlows().access(uiState.getName()));
    }

    private void createNewWorld(LevelStorageSource.LevelStorageAccess access) {
        minecraft.createWorldOpenFlows().createLevelFromExistingSettings(access, new ReloadableServerResources(),
                new LayeredRegistryAccess<>(), new LevelDataAndDimensions.WorldDataAndGenSettings(), Optional.empty());
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
