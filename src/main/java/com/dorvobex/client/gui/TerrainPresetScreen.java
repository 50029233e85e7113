/*
 * Presents a fixed list of four terrain presets as buttons and marks the one matching
 * ClientState.terrainPreset, upper-cased with null read as OVERWORLD. Clicking a preset sends
 * SetTerrainPresetPayload with its key, stores the key locally and closes. Closing always returns
 * to the parent challenge book and rebuilds its widgets. buttonPresets maps each preset button to
 * its row so the render pass can find the hovered one for its tooltip.
 */
package com.dorvobex.client.gui;

import com.dorvobex.client.ClientL10n;
import com.dorvobex.client.ClientState;
import com.dorvobex.network.NetworkRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/** 地形预设切换面板, 关闭后返回挑战书界面. */
public class TerrainPresetScreen extends Screen {

    /**
     * key is both the value sent to the server and the value compared with the current preset; the
     * other two are localization keys for the label and tooltip.
     */
    private record PresetRow(String key, String labelKey, String descKey) {}
    private static final PresetRow[] PRESETS = {
        new PresetRow("OVERWORLD", "terrain.preset_overworld", "terrain.preset_overworld_desc"),
        new PresetRow("MINER",     "terrain.preset_miner",     "terrain.preset_miner_desc"),
        new PresetRow("SNOW",      "terrain.preset_snow",      "terrain.preset_snow_desc"),
        new PresetRow("DESERT",    "terrain.preset_desert",    "terrain.preset_desert_desc"),
    };

    private final ChallengeBookScreen parent;
    /**
     * Filled afresh in each init because the widgets are recreated there.
     */
    private final Map<Button, PresetRow> buttonPresets = new HashMap<>();

    private static final int PANEL_W = 260;

    public TerrainPresetScreen(ChallengeBookScreen parent) {
        super(ClientL10n.gui("terrain.title"));
        this.parent = parent;
    }

    private static final int HEADER_H = 30;
    private static final int HINT_H   = 16;
    private static final int BTN_H    = 22;
    private static final int BTN_GAP  = 5;
    private static final int BACK_H   = 20;
    private int panelX, panelY, panelH;

    @Override
    protected void init() {
        super.init();
        buttonPresets.clear();
        // Four 22 px buttons with three 5 px gaps make 103 px, so the panel is 30+16+6+103+8+20+10
        // = 193 px tall.
        int listH = PRESETS.length * BTN_H + (PRESETS.length - 1) * BTN_GAP;
        panelH = HEADER_H + HINT_H + 6 + listH + 8 + BACK_H + 10;
        panelX = (this.width - PANEL_W) / 2;
        // On short screens the panel is pinned 4 px from the top instead of going above it.
        panelY = Math.max(4, (this.height - panelH) / 2);
        int y = panelY + HEADER_H + HINT_H + 6;

        // Upper-cased with the root locale so a lower-case stored value still matches the
        // upper-case keys.
        String current = ClientState.INSTANCE.terrainPreset == null
                ? "OVERWORLD" : ClientState.INSTANCE.terrainPreset.toUpperCase(Locale.ROOT);
        for (int i = 0; i < PRESETS.length; i++) {
            final PresetRow row = PRESETS[i];
            int btnY = y + i * (BTN_H + BTN_GAP);
            boolean selected = row.key().equals(current);
            String label = (selected ? "§a✔ " : "§f") + ClientL10n.guiText(row.labelKey());
            Button btn = Button.builder(
                    Component.literal(label),
                    b -> {
                        // The local state is set at once, so the parent, rebuilt in onClose,
                        // already shows the new preset.
                        ClientPlayNetworking.send(new NetworkRegistry.SetTerrainPresetPayload(row.key()));
                        ClientState.INSTANCE.terrainPreset = row.key();
                        onClose();
                    }).bounds(panelX + 12, btnY, PANEL_W - 24, BTN_H).build();
            buttonPresets.put(btn, row);
            this.addRenderableWidget(btn);
        }

        // The back button sits 8 px above the panel bottom, below the preset list.
        this.addRenderableWidget(Button.builder(ClientL10n.gui("back_btn"), b -> onClose())
                .bounds(panelX + 12, panelY + panelH - BACK_H - 8, PANEL_W - 24, BACK_H)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x8C0C0C12);
        // panel frame
        graphics.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, 0xF01A1A20);
        graphics.fill(panelX, panelY, panelX + PANEL_W, panelY + 1, 0xFF5A5A5A);
        graphics.fill(panelX, panelY + panelH - 1, panelX + PANEL_W, panelY + panelH, 0xFF3A3A3A);
        graphics.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF4A4A4A);
        graphics.fill(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + panelH, 0xFF3A3A3A);
        graphics.fill(panelX + 1, panelY + 1, panelX + PANEL_W - 1, panelY + HEADER_H, 0xFF202020);
        graphics.fill(panelX + 1, panelY + HEADER_H - 1, panelX + PANEL_W - 1, panelY + HEADER_H, 0xFF8A6D1B);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(panelX + PANEL_W / 2f, panelY + 8f);
        pose.scale(1.4f, 1.4f);
        graphics.centeredText(font, ClientL10n.gui("terrain.header"), 0, 0, 0xFFFFFFFF);
        pose.popMatrix();

        graphics.centeredText(font, ClientL10n.gui("terrain.hint"),
                panelX + PANEL_W / 2, panelY + HEADER_H + 5, 0xFFC0C0C0);

        // hover tooltip
        for (Map.Entry<Button, PresetRow> e : buttonPresets.entrySet()) {
            // Each hovered button queues its own tooltip from its row's label and description
            // keys.
            if (e.getKey().isHovered()) {
                PresetRow row = e.getValue();
                graphics.setComponentTooltipForNextFrame(font, List.of(
                        Component.literal("§e" + ClientL10n.guiText(row.labelKey())),
                        Component.literal("§7" + ClientL10n.guiText(row.descKey()))),
                        mouseX, mouseY);
            }
        }
        graphics.centeredText(font, ClientL10n.gui("esc_back"),
                panelX + PANEL_W / 2, panelY + panelH - 4, 0xFF808080);
        // Buttons are drawn after the panel so they sit on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // The parent is shown again and then rebuilt, so it re-reads state that may have changed
        // here.
        this.minecraft.setScreenAndShow(parent);
        parent.rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
