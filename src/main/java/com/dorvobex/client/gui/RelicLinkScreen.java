/*
 * Shows a client-side list of players taken from a RelicLinkStatePayload and sends a
 * ConfirmRelicLinkPayload with the id of the player the user picks. init sizes the list and places
 * the confirm and cancel buttons. mouseClicked and mouseScrolled update the selection and scroll
 * offset, and extractRenderState draws the panel from those same fields. The click, scroll and
 * render code reads listTop, listHeight and maxScroll, which init sets. Sending or cancelling
 * closes the screen.
 */
package com.dorvobex.client.gui;

import com.dorvobex.client.ClientL10n;
import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Relic link picker: choose one player from the list and confirm to link with them. */
public class RelicLinkScreen extends Screen {

    /**
     * A shorter header than the prosecution screen's, since only a title and one line sit above
     * the list.
     */
    private static final int HEADER_HEIGHT = 44;
    private static final int PANEL_W = 240;
    private static final int ROW_H = 24;
    private static final int SCROLL_SPEED = 24;

    private final NetworkRegistry.RelicLinkStatePayload state;
    private record LinkRow(UUID id, String name) {}
    private final List<LinkRow> rows = new ArrayList<>();
    /**
     * Compared by reference against elements of rows; null means nothing is picked.
     */
    private LinkRow selected = null;

    private int scrollOffset = 0, maxScroll = 0;
    private int listTop, listHeight;

    public RelicLinkScreen(NetworkRegistry.RelicLinkStatePayload state) {
        super(ClientL10n.gui("relic.title"));
        this.state = state;
        // Entries use the accuse-book entry type; only id and name are copied, and every row is
        // selectable.
        for (NetworkRegistry.AccuseBookStatePayload.BookPlayerEntry e : state.players())
            rows.add(new LinkRow(e.id(), e.name()));
    }

    @Override
    protected void init() {
        listTop = HEADER_HEIGHT;
        // Reserves 64 pixels under the list; a height of 240 gives listHeight 132, so six rows
        // (144 pixels) scroll by 12.
        listHeight = this.height - HEADER_HEIGHT - 64;
        int contentH = rows.size() * ROW_H;
        maxScroll = Math.max(0, contentH - listHeight);
        // init runs again on resize, so the offset is clamped to the new limit.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        int btnY = listTop + listHeight + 8;
        // Buttons start 4 and 122 pixels from the panel's left edge, so two 114-wide buttons leave
        // a 4-pixel margin on each side of the 240-wide panel.
        int bw = 114;
        // The confirm button is always enabled; confirm itself ignores presses when nothing is
        // selected.
        Button confirmBtn = Button.builder(Component.literal(
                        ClientL10n.tr("survival-contract.gui.relic.confirm", "确认链接")),
                        btn -> confirm())
                .bounds((this.width - PANEL_W) / 2 + 4, btnY, bw, 20).build();
        this.addRenderableWidget(confirmBtn);
        this.addRenderableWidget(Button.builder(Component.literal(
                        ClientL10n.tr("survival-contract.gui.accuse.cancel", "取消")),
                        btn -> onClose())
                .bounds((this.width - PANEL_W) / 2 + bw + 8, btnY, bw, 20).build());
    }

    private void confirm() {
        // With no pick, nothing is sent and the screen stays open.
        if (selected == null) return;
        ClientPlayNetworking.send(new NetworkRegistry.ConfirmRelicLinkPayload(selected.id()));
        minecraft.setScreenAndShow(null);
    }

    private int rowX() { return (this.width - PANEL_W) / 2; }
    private int rowY(int i) { return listTop + i * ROW_H - scrollOffset; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        int mx = (int) event.x(), my = (int) event.y();
        // Only clicks inside the visible list area are matched against rows.
        if (mx >= rowX() && mx <= rowX() + PANEL_W && my >= listTop && my <= listTop + listHeight) {
            for (int i = 0; i < rows.size(); i++) {
                int y = rowY(i);
                // Rows are hit over ROW_H - 2 pixels; with scrollOffset 0, row 1 covers listTop +
                // 24 to listTop + 46.
                if (my >= y && my <= y + ROW_H - 2) {
                    // Clicking the selected row again clears it.
                    selected = (selected == rows.get(i)) ? null : rows.get(i);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (maxScroll > 0) {
            // A positive sy lowers the offset by 24 pixels per notch; the next line clamps it into
            // 0..maxScroll.
            scrollOffset -= (int)(sy * SCROLL_SPEED);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The shortcut needs a selection; otherwise normal key handling runs.
        if (event.key() == 257 && selected != null) { confirm(); return true; } // ENTER
        return super.keyPressed(event);
    }

    @Override
    public void onClose() { minecraft.setScreenAndShow(null); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = this.font;
        int panelW = PANEL_W, left = rowX();

        g.fillGradient(0, 0, this.width, this.height, 0x8C16100A, 0xB416100A);
        g.fill(left - 8, 6, left + panelW + 8, HEADER_HEIGHT - 6, 0xE01A140A);
        g.fill(left - 8, HEADER_HEIGHT - 8, left + panelW + 8, HEADER_HEIGHT - 6, 0xFFBF8A4A);

        var ms = g.pose();
        ms.pushMatrix();
        ms.translate(this.width / 2f, 14);
        ms.scale(1.3f, 1.3f);
        g.centeredText(font, ClientL10n.gui("relic.header"), 0, 0, 0xFFFFFFFF);
        ms.popMatrix();
        String roleLine = ClientL10n.tr("survival-contract.gui.relic.role_line", "§7选择一名玩家建立链接（每局一次）");
        g.centeredText(font, Component.literal(roleLine), width / 2, 28, 0xFFFFFFFF);

        // Clips rows to the list area so scrolled rows are cut at its edges.
        g.enableScissor(left - 8, listTop, left + panelW + 8, listTop + listHeight);
        g.fill(left - 8, listTop, left + panelW + 8, listTop + listHeight, 0xC014100A);

        if (rows.isEmpty()) {
            g.centeredText(font, Component.literal(
                    ClientL10n.tr("survival-contract.gui.accuse.no_players", "§7当前没有其他存活玩家")),
                    width / 2, listTop + 12, 0xFFFFFFFF);
        }
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            // Skips rows lying wholly outside the visible area.
            if (y + ROW_H < listTop || y > listTop + listHeight) continue;
            boolean sel = selected == rows.get(i);
            // The selected row gets no hover highlight.
            boolean hovered = !sel && mouseX >= left + 4 && mouseX <= left + panelW - 4 && mouseY >= y && mouseY <= y + ROW_H - 2;
            int bg = sel ? 0xFF5A4218 : hovered ? 0xFF443620 : 0xFF2C2416;
            g.fill(left + 4, y, left + panelW - 4, y + ROW_H - 2, bg);
            int border = sel ? 0xFFD0A040 : hovered ? 0xFFA08850 : 0xFF665533;
            g.fill(left + 4, y, left + panelW - 4, y + 1, border);
            g.fill(left + 4, y + ROW_H - 3, left + panelW - 4, y + ROW_H - 2, border);
            String mark = sel ? "§6▶ " : "§f";
            g.text(font, Component.literal(mark + rows.get(i).name()), left + 12, y + 8, 0xFFFFFFFF, false);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int barX = left + panelW + 2;
            // With listHeight 132 and maxScroll 12 the thumb is 17424 / 144 = 121 pixels, and at
            // offset 12 it sits 12 * 11 / 12 = 11 pixels down.
            int thH = Math.max(20, listHeight * listHeight / (maxScroll + listHeight));
            int thY = listTop + scrollOffset * (listHeight - thH) / maxScroll;
            g.fill(barX, listTop, barX + 5, listTop + listHeight, 0x80555555);
            g.fill(barX, thY, barX + 5, thY + thH, 0xFFAAAAAA);
        }

        String hint = ClientL10n.tr("survival-contract.gui.relic.hint",
                "§7点选一名玩家后点击确认：首次被指认时，链接效果触发");
        g.centeredText(font, Component.literal(hint), width / 2, this.height - 22, 0xFFC0C0C0);
        // Called last so the buttons from init are drawn over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
