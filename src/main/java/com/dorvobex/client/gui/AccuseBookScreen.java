/*
 * Shows a scrollable list of player rows taken from a server payload and lets the local player
 * pick one and send either an envoy-deduct or an accuse request. The constructor copies the
 * payload's players into rows. init derives the list area and scroll bounds from the screen height
 * and adds the confirm and cancel buttons. The mouse and key handlers change selected and
 * scrollOffset, and extractRenderState draws the header, rows, scrollbar and hint from those same
 * fields. The payload's envoy flag and remaining charges decide the button label, the texts shown
 * and which packet confirm sends.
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

import org.joml.Matrix3x2fStack;

/**
 * 指认书 GUI（双角色）。
 * <ul>
 *   <li>平民：点选一名存活玩家指认</li>
 *   <li>神的使者：点选一名玩家降罪</li>
 * </ul>
 * 标题、按钮与提示按本地玩家角色和剩余次数切换。
 */
public class AccuseBookScreen extends Screen {

    private static final int PANEL_W = 240;
    private static final int ROW_H = 24;
    private static final int HEADER_HEIGHT = 44;
    private static final int SCROLL_SPEED = 24;

    /** 指认书/降罪共用的状态消息（同布局复用）。 */
    private final NetworkRegistry.AccuseBookStatePayload state;

    /**
     * Selection compares rows by reference, so two rows with equal id and name are still distinct
     * entries.
     */
    private record BookRow(UUID id, String name) {}

    private final List<BookRow> rows = new ArrayList<>();
    private BookRow selected = null;
    private int scrollOffset = 0;
    private int maxScroll = 0;

    private int listTop;
    private int listHeight;

    public AccuseBookScreen(NetworkRegistry.AccuseBookStatePayload state) {
        super(ClientL10n.gui("accuse.title"));
        this.state = state;
        // Rows are copied once, in payload order. The screen never refreshes them while it is
        // open.
        for (NetworkRegistry.AccuseBookStatePayload.BookPlayerEntry e : state.players()) {
            rows.add(new BookRow(e.id(), e.name()));
        }
    }

    @Override
    protected void init() {
        // The list runs from below the header to 64 px above the bottom, which leaves room for the
        // buttons and hint. Example: a height of 300 gives listHeight 192, and ten rows give
        // content 240 and maxScroll 48.
        listTop = HEADER_HEIGHT;
        listHeight = this.height - HEADER_HEIGHT - 64;

        int contentHeight = rows.size() * ROW_H;
        maxScroll = Math.max(0, contentHeight - listHeight);
        // init runs again on resize, so the current offset is clamped to the new maximum rather
        // than reset.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        int btnY = listTop + listHeight + 8;
        int bw = 114;
        // 确认按钮文字按角色与剩余次数切换
        this.addRenderableWidget(Button.builder(Component.literal(confirmLabel()), btn -> confirm())
                .bounds((this.width - PANEL_W) / 2 + 4, btnY, bw, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.literal(ClientL10n.tr("survival-contract.gui.accuse.cancel", "取消")), btn -> onClose())
                .bounds((this.width - PANEL_W) / 2 + bw + 8, btnY, bw, 20).build());
    }

    private String confirmLabel() {
        // Having no charges takes precedence over role, so an envoy with zero charges sees the
        // same label as a civilian.
        if (state.charges() <= 0) {
            return ClientL10n.tr("survival-contract.gui.accuse.no_charge", "§8无可用次数");
        }
        return state.isEnvoy()
                ? ClientL10n.tr("survival-contract.gui.accuse.confirm_deduct", "确认降罪（扣 55 分）")
                : ClientL10n.tr("survival-contract.gui.accuse.confirm_accuse", "确认指认");
    }

    private void confirm() {
        // The confirm button is always clickable and Enter also calls this method. With no
        // selection or no charges it does nothing and the screen stays open.
        if (selected == null || state.charges() <= 0) {
            return;
        }
        // Exactly one packet is sent per confirm, and its type is chosen by the payload's envoy
        // flag.
        if (state.isEnvoy()) {
            ClientPlayNetworking.send(new NetworkRegistry.EnvoyDeductPayload(selected.id()));
        } else {
            ClientPlayNetworking.send(new NetworkRegistry.AccuseActionPayload(selected.id()));
        }
        minecraft.setScreenAndShow(null);
    }

    private int rowX() {
        return (this.width - PANEL_W) / 2;
    }

    private int rowY(int index) {
        // Row tops move up by scrollOffset. With offset 48, row 0 starts at 44 - 48 = -4 and is
        // partly clipped.
        return listTop + index * ROW_H - scrollOffset;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        int mx = (int) event.x();
        int my = (int) event.y();
        int panelX = rowX();

        // Clicks outside the list box, which include rows scrolled out of view, go to the
        // superclass so the buttons still work.
        if (mx < panelX || mx > panelX + PANEL_W || my < listTop || my > listTop + listHeight) {
            return super.mouseClicked(event, isDoubleClick);
        }

        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            // The last 2 px of each row are the gap between rows, and a click there selects
            // nothing. Clicking the selected row again clears the selection.
            if (my >= y && my <= y + ROW_H - 2) {
                selected = (selected == rows.get(i)) ? null : rows.get(i);
                return true;
            }
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0) {
            // A positive scrollY (wheel up) lowers the offset by 24 px per notch, and the result
            // is then clamped to 0..maxScroll.
            scrollOffset -= (int) (scrollY * SCROLL_SPEED);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 257 is GLFW's Enter key code. Enter confirms only when a row is selected; otherwise the
        // key goes to the superclass.
        if (event.key() == 257 && selected != null) {
            confirm();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = this.font;
        int w = this.width;
        int left = rowX();

        g.fillGradient(0, 0, w, this.height, 0x8C0F0C16, 0xB40F0C16);

        g.fill(left - 8, 6, left + PANEL_W + 8, HEADER_HEIGHT - 6, 0xE0140F1A);
        g.fill(left - 8, HEADER_HEIGHT - 8, left + PANEL_W + 8, HEADER_HEIGHT - 6, 0xFF8A4ABF);

        Matrix3x2fStack pose = g.pose();
        // The title is drawn at 1.3x scale around the screen centre. Pushing and popping the
        // matrix keeps that scale off everything drawn afterwards.
        pose.pushMatrix();
        pose.translate(w / 2.0f, 14);
        pose.scale(1.3f, 1.3f);
        g.centeredText(font, ClientL10n.gui("accuse.header"), 0, 0, 0xFFFFFFFF);
        pose.popMatrix();
        // 角色 + 剩余次数
        String roleDesc = state.isEnvoy()
                ? ClientL10n.tr("survival-contract.gui.accuse.role_envoy", "§d身份：§l神的使者")
                : ClientL10n.tr("survival-contract.gui.accuse.role_civilian", "§f身份：平民");
        // The translated charges text is used as a format string, so it needs one %s for the
        // count.
        String chargeDesc = String.format(
                ClientL10n.tr("survival-contract.gui.accuse.charges", "§a可用次数：%s"), state.charges());
        g.centeredText(font, Component.literal(roleDesc + "   " + chargeDesc), w / 2, 28, 0xFFFFFFFF);

        // The scissor clips partly visible rows to the list box. It is disabled before the
        // scrollbar and hint are drawn outside the box.
        g.enableScissor(left - 8, listTop, left + PANEL_W + 8, listTop + listHeight);
        g.fill(left - 8, listTop, left + PANEL_W + 8, listTop + listHeight, 0xC0100C14);

        if (rows.isEmpty()) {
            g.centeredText(font,
                    Component.literal(ClientL10n.tr("survival-contract.gui.accuse.no_players", "§7当前没有其他存活玩家")),
                    w / 2, listTop + 12, 0xFFFFFFFF);
        }

        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            // Rows wholly above or below the list area are skipped, while rows on the boundary are
            // drawn and then clipped.
            if (y + ROW_H < listTop || y > listTop + listHeight) {
                continue;
            }
            boolean sel = (selected == rows.get(i));
            // Hover highlighting is suppressed on the selected row so its selected colours always
            // show.
            boolean hovered = !sel && mouseX >= left + 4 && mouseX <= left + PANEL_W - 4
                    && mouseY >= y && mouseY <= y + ROW_H - 2;
            int bgColor = sel ? 0xFF4A2A5A : (hovered ? 0xFF3A3044 : 0xFF241C2C);
            g.fill(left + 4, y, left + PANEL_W - 4, y + ROW_H - 2, bgColor);

            int borderColor = sel ? 0xFFB070D0 : (hovered ? 0xFF8878A0 : 0xFF554460);
            g.fill(left + 4, y, left + PANEL_W - 4, y + 1, borderColor);
            g.fill(left + 4, y + ROW_H - 3, left + PANEL_W - 4, y + ROW_H - 2, borderColor);

            String marker = sel ? "§d▶ " : "§f";
            g.text(font, Component.literal(marker + rows.get(i).name()),
                    left + 12, y + 8, 0xFFFFFFFF, false);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int barX = left + PANEL_W + 2;
            // The thumb height is the visible share of the content, with a minimum of 20 px. With
            // listHeight 192 and maxScroll 48 it is 192*192/240 = 153, and barY moves from 44 to
            // 44 + 39 = 83 as the offset goes from 0 to 48. The maxScroll > 0 check keeps the
            // divisor from being zero.
            int barH = Math.max(20, listHeight * listHeight / (maxScroll + listHeight));
            int barY = listTop + (scrollOffset * (listHeight - barH)) / maxScroll;
            g.fill(barX, listTop, barX + 5, listTop + listHeight, 0x80555555);
            g.fill(barX, barY, barX + 5, barY + barH, 0xFFAAAAAA);
        }

        // Both no-charge hints use one translation key, and only the fallback text depends on the
        // role.
        String hint = state.charges() > 0
                ? ClientL10n.tr("survival-contract.gui.accuse.hint", "§7点选一名玩家后点击确认")
                : ClientL10n.tr("survival-contract.gui.accuse.hint_no_charge", state.isEnvoy()
                        ? "§7完成专属任务后获得降罪权"
                        : "§7完成专属任务后获得指认权");
        g.centeredText(font, Component.literal(hint), w / 2, this.height - 22, 0xFFC0C0C0);

        // The superclass draws the buttons last, so they appear on top of the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
