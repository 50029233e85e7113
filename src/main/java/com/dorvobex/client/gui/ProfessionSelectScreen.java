/*
 * Shows a centred panel with one button per profession in two columns, and sends the clicked
 * choice to the server. init filters the professions, sizes the buttons to the window height and
 * records each button's profession in buttonProfessions. extractRenderState uses that map to show
 * a wrapped description tooltip for the hovered button. A click sends ProfessionSelectPayload,
 * stores the key on the parent screen and closes. The back button, Esc and the click path all
 * return through onClose, which rebuilds the parent's widgets before showing it again.
 */
package com.dorvobex.client.gui;

import com.dorvobex.DorvoBex;
import com.dorvobex.client.ClientL10n;
import com.dorvobex.client.ClientState;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;

/**
 * 职业选择界面。
 *
 *   - 列出所有职业（文明玩法下不含 JESTER），两列排布。
 *   - 玩家点击某一项后通过 ClientPlayNetworking 把 ProfessionSelectPayload(key) 发到服务端，
 *     并记录到父界面。
 *   - 点按钮、返回按钮或 Esc 都会回到父界面。
 */
public class ProfessionSelectScreen extends Screen {

    private final ChallengeBookScreen parent;
    /**
     * Cleared at the start of init because the buttons are recreated on every init, for example
     * after a resize.
     */
    private final Map<Button, ProfessionManager.Profession> buttonProfessions = new HashMap<>();

    /** 面板布局常量（根据实际屏幕尺寸动态计算真实坐标）。 */
    private static final int PANEL_W = 244;
    private static final int HEADER_H = 30;
    private static final int HINT_H = 16;
    private static final int BTN_H = 22;
    private static final int BTN_GAP = 5;
    private static final int BACK_H = 20;

    private int panelX;
    private int panelY;
    private int panelH;
    /**
     * Actual button height, recalculated in init between 16 and BTN_H.
     */
    private int btnH = BTN_H;

    public ProfessionSelectScreen(ChallengeBookScreen parent) {
        super(ClientL10n.gui("select_profession_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        buttonProfessions.clear();
        var all = ProfessionManager.Profession.values();
        // JESTER is left out of the list only for the CIVILIZATION play style, matched
        // case-insensitively.
        if ("CIVILIZATION".equalsIgnoreCase(ClientState.INSTANCE.playStyleKey)) {
            List<ProfessionManager.Profession> enabled = new ArrayList<>();
            for (var p : all) {
                if (p != ProfessionManager.Profession.JESTER) enabled.add(p);
            }
            all = enabled.toArray(new ProfessionManager.Profession[0]);
        }
        // 2 列布局
        int btnW = (PANEL_W - 12 * 2 - 8) / 2;
        int cols = 2;
        // Ceiling division; 7 professions give -floorDiv(-7, 2) = 4 rows.
        int rows = -Math.floorDiv(-all.length, cols);

        // 动态计算总面板高度，并裁剪到实际可视范围
        int availListH = Math.max(rows * 16, height - 8 - 90);
        // With height 240 and 4 rows, (142 - 15) / 4 = 31, which is capped at 22; with height 120
        // the result is 12, which is raised to the 16 px minimum.
        btnH = Math.max(16, Math.min(BTN_H, (availListH - (rows - 1) * BTN_GAP) / rows));
        int listH = rows * btnH + (rows - 1) * BTN_GAP;
        // Header, hint, 6 px gap, list, 8 px gap, back button and 10 px bottom margin; 4 rows of
        // 22 px give a panel 193 px tall.
        panelH = HEADER_H + HINT_H + 6 + listH + 8 + BACK_H + 10;

        // 动态计算 panelX/panelY 使面板居中（面板宽压根不滚动）
        panelX = (width - PANEL_W) / 2;
        // The top edge never goes above 4 px, so a panel taller than the window runs off the
        // bottom instead.
        panelY = Math.max(4, (height - panelH) / 2);

        int y = panelY + HEADER_H + HINT_H + 6;
        for (int i = 0; i < all.length; i++) {
            var p = all[i];
            int col = i % cols;
            int row = i / cols;
            int btnX = panelX + 12 + col * (btnW + 8);
            int btnY = y + row * (btnH + BTN_GAP);
            // The profession the parent currently holds gets a green check mark.
            boolean selected = p.name().equals(parent.getProfessionKey());
            String label = (selected ? "§a✔ " : "§f")
                    + ClientL10n.professionName(p.name(), p.chineseName);
            // If sending fails, the error is logged and the parent key is not updated, but the
            // screen still closes.
            Button btn = Button.builder(Component.literal(label), b -> {
                // 发回服务端
                try {
                    ClientPlayNetworking.send(new NetworkRegistry.ProfessionSelectPayload(p.name()));
                    parent.setProfessionKey(p.name());
                } catch (Exception e) {
                    DorvoBex.LOGGER.error("profession select failed", e);
                }
                onClose();
            }).bounds(btnX, btnY, btnW, btnH).build();
            buttonProfessions.put(btn, p);
            addRenderableWidget(btn);
        }
        // 返回按钮
        addRenderableWidget(Button.builder(ClientL10n.gui("back_btn"), b -> onClose())
                .bounds(panelX + 12, panelY + panelH - BACK_H - 8, PANEL_W - 24, BACK_H).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {

        // 背景遮罩
        graphics.fill(0, 0, width, height, 0x8C0C0C12);

        // 面板背景
        graphics.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, 0xF01A1A20);
        // 面板边框（上/下/左/右）
        graphics.fill(panelX, panelY, panelX + PANEL_W, panelY + 1, 0xFF5A5A5A);
        graphics.fill(panelX, panelY + panelH - 1, panelX + PANEL_W, panelY + panelH, 0xFF3A3A3A);
        graphics.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF4A4A4A);
        graphics.fill(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + panelH, 0xFF3A3A3A);

        // 主标题区底色
        graphics.fill(panelX + 1, panelY + 1, panelX + PANEL_W - 1, panelY + HEADER_H,
                0xFF202020);
        // 主标题区底边分隔
        graphics.fill(panelX + 1, panelY + HEADER_H - 1,
                panelX + PANEL_W - 1, panelY + HEADER_H, 0xFF8A6D1B);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(panelX + PANEL_W / 2f, panelY + 8);
        pose.scale(1.4f, 1.4f);
        graphics.centeredText(font, ClientL10n.gui("select_profession_title"), 0, 0, 0xFFFFFFFF);
        pose.popMatrix();

        // 子标题/提示行
        String hint = ClientL10n.tr("survival-contract.gui.select_profession_hint",
                "§7鼠标悬停查看职业效果，点击选择");
        int hintW = font.width(hint);
        graphics.text(font, Component.literal(hint),
                panelX + (PANEL_W - hintW) / 2, panelY + HEADER_H, 0xFFA0A0A0, false);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // 自绘 Tooltip：鼠标悬停在某个按钮上时，先绘制按钮（上方），再弹出职业描述
        for (var entry : buttonProfessions.entrySet()) {
            var btn = entry.getKey();
            if (!btn.isMouseOver(mouseX, mouseY)) continue;
            var p = entry.getValue();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("§e" + ClientL10n.professionName(p.name(), p.chineseName)));
            String desc = ClientL10n.professionDesc(p.name(), p.description);
            // The description is split on line breaks first, then each piece is wrapped to 170 px.
            for (String rawLine : desc.split("\n")) {
                for (Component line : wrapText(rawLine, 170)) {
                    lines.add(Component.literal("§7" + line.getString()));
                }
            }
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            // Only the first hovered button gets a tooltip.
            break;
        }
    }

    /** 按中文标点断行。 */
    private List<Component> wrapText(String text, int maxWidth) {
        List<Component> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        // The lookbehind keeps each punctuation mark at the end of its segment; a segment wider
        // than maxWidth is never split further and stays on its own over-wide line.
        for (String seg : text.split("(?<=，|。|；|、)")) {
            // The length check makes sure the first segment is always placed, even when it alone
            // is too wide.
            if (line.length() > 0 && font.width(line + seg) > maxWidth) {
                out.add(Component.literal(line.toString()));
                line = new StringBuilder();
            }
            line.append(seg);
        }
        if (line.length() > 0) out.add(Component.literal(line.toString()));
        return out;
    }

    @Override
    public void onClose() {
        // Does nothing while minecraft is unset.
        if (minecraft != null) {
            parent.rebuildWidgets();
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc is handled here to return to the parent screen.
        if (event.key() == GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // 不暂停游戏
        return false;
    }
}
