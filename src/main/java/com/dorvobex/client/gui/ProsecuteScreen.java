/*
 * Shows a client-side prosecution panel built from a ProsecuteStatePayload and answers the server
 * with a ProsecuteActionPayload that carries a chosen player id and an action code. The payload's
 * pending flag and bribe total select one of three layouts. init builds the buttons for that
 * layout, mouseClicked handles row picks only outside the pending phase, and extractRenderState
 * draws the texts for the same layout. init sets listTop, listHeight and maxScroll, which the
 * click, scroll and render handlers read, so those handlers rely on init having run first. Every
 * path that sends a payload also closes the screen.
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

/**
 * Prosecution screen.
 * Not pending: pick a non-friend player from the list as the inspector, then confirm.
 * Pending with a bribe total: accept the bribe or inspect.
 * Pending without a bribe total: wait for the inspector's decision.
 */
public class ProsecuteScreen extends Screen {
    /**
     * Vertical space kept for the title, description and status lines; the player list starts
     * directly below it.
     */
    private static final int HEADER_HEIGHT = 60;
    private static final int PANEL_W = 250;
    private static final int ROW_H = 24;
    /**
     * Pixels moved per scroll-wheel notch, equal to one row height.
     */
    private static final int SCROLL_SPEED = 24;

    /**
     * Server snapshot read by every phase check; it is final, so the layout chosen for this screen
     * never changes while it is open.
     */
    private final NetworkRegistry.ProsecuteStatePayload state;
    /**
     * Local copy of each listed player; friend rows are drawn dimmed and cannot be selected.
     */
    private record BookRow(UUID id, String name, boolean friend) {}
    private final List<BookRow> rows = new ArrayList<>();
    /**
     * Id source for every send; it is compared by reference against rows, so it must be an element
     * of rows or null.
     */
    private BookRow selected = null;
    /**
     * Pixels the list is scrolled down, kept between 0 and maxScroll.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int listTop, listHeight;
    private Button confirmBtn, bribeBtn, inspectBtn;

    public ProsecuteScreen(NetworkRegistry.ProsecuteStatePayload state) {
        super(ClientL10n.gui("prosecute.title"));
        this.state = state;
        for (NetworkRegistry.ProsecuteStatePayload.ProsecuteEntry e : state.players())
            rows.add(new BookRow(e.id(), e.name(), e.friend()));
        // While a check is pending, a single listed player is preselected as the counterpart.
        if (state.pendingPhase() && rows.size() == 1) {
            // With zero or several rows in a pending phase, selected stays null and both
            // sendAction buttons send nothing.
            this.selected = rows.get(0);
        }
    }

    /**
     * A bribe total of zero or more gives the decision layout and a negative total gives the
     * waiting layout; both also need the pending flag, otherwise the selection layout applies.
     */
    private boolean decisionPhase() { return state.pendingPhase() && state.bribeTotal() >= 0; }
    private boolean waitingPhase()  { return state.pendingPhase() && state.bribeTotal() < 0; }

    @Override
    protected void init() {
        listTop = HEADER_HEIGHT;
        // Leaves 60 pixels under the list for buttons and hint; a 240-high screen gives listTop 60
        // and listHeight 120.
        listHeight = this.height - HEADER_HEIGHT - 60;
        int contentH = rows.size() * ROW_H;
        // Ten rows make 240 pixels of content, so with listHeight 120 the list can scroll 120
        // pixels; rows that all fit give 0 and turn scrolling off.
        maxScroll = Math.max(0, contentH - listHeight);
        // init runs again on resize, so an old offset is clamped to the new limit rather than
        // reset.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Two 119-wide buttons with an 8-pixel gap take 246 pixels, which fits inside the 250-wide
        // panel when starting 4 pixels in.
        int bx = (this.width - PANEL_W) / 2 + 4;
        int btnY = listTop + listHeight + 16;
        int bw = 119;

        if (decisionPhase()) {
            // Accept sends action code 0 and inspect sends action code 1, both for the selected
            // counterpart.
            bribeBtn = Button.builder(Component.literal(
                            ClientL10n.tr("survival-contract.gui.prosecute.accept_bribe", "§a受贿")),
                            btn -> sendAction(0))
                    .bounds(bx, btnY, bw, 20).build();
            this.addRenderableWidget(bribeBtn);

            inspectBtn = Button.builder(Component.literal(
                            ClientL10n.tr("survival-contract.gui.prosecute.inspect", "§6进行检查")),
                            btn -> sendAction(1))
                    .bounds(bx + bw + 8, btnY, bw, 20).build();
            this.addRenderableWidget(inspectBtn);
        } else if (waitingPhase()) {
            // Waiting for inspector
            this.addRenderableWidget(Button.builder(Component.literal(
                            ClientL10n.tr("survival-contract.gui.prosecute.close", "§7关闭")),
                            btn -> onClose())
                    .bounds(bx + bw / 2, btnY, bw, 20).build());
        } else {
            // Phase 1: select + confirm
            confirmBtn = Button.builder(Component.literal(
                            ClientL10n.tr("survival-contract.gui.prosecute.confirm", "§b确认发起检查")),
                            btn -> confirm())
                    .bounds(bx, btnY, bw, 20).build();
            // Starts disabled unless a row is already selected; mouseClicked keeps it in step with
            // each pick.
            confirmBtn.active = selected != null;
            this.addRenderableWidget(confirmBtn);

            this.addRenderableWidget(Button.builder(Component.literal(
                            ClientL10n.tr("survival-contract.gui.prosecute.cancel", "取消")),
                            btn -> onClose())
                    .bounds(bx + bw + 8, btnY, bw, 20).build());
        }
    }

    /**
     * Confirming is allowed only before a check is pending.
     */
    private boolean canConfirm() { return !state.pendingPhase() && selected != null; }

    private void confirm() {
        if (!canConfirm()) return;
        // Action code 0 here starts a check against the chosen player, the same code the accept
        // button uses in the decision layout.
        ClientPlayNetworking.send(new NetworkRegistry.ProsecuteActionPayload(selected.id(), 0));
        minecraft.setScreenAndShow(null);
    }

    private void sendAction(int action) {
        if (selected == null) return;
        ClientPlayNetworking.send(new NetworkRegistry.ProsecuteActionPayload(selected.id(), action));
        minecraft.setScreenAndShow(null);
    }

    private int rowX() { return (this.width - PANEL_W) / 2; }
    private int rowY(int i) { return listTop + i * ROW_H - scrollOffset; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        int mx = (int) event.x(), my = (int) event.y();
        // While a check is pending the list is display-only, so clicks go straight to the widgets.
        if (state.pendingPhase()) return super.mouseClicked(event, isDouble);

        // Rows are matched only inside the visible list area, so rows scrolled outside it cannot
        // be picked.
        if (mx >= rowX() && mx <= rowX() + PANEL_W && my >= listTop && my <= listTop + listHeight) {
            for (int i = 0; i < rows.size(); i++) {
                int y = rowY(i);
                // Each row is hit over ROW_H - 2 pixels, which leaves a 2-pixel gap; with listTop
                // 60 and scrollOffset 30, row 2 starts at 78 and is hit from 78 to 100.
                if (my >= y && my <= y + ROW_H - 2) {
                    BookRow row = rows.get(i);
                    if (!row.friend()) {
                        // Clicking the selected row again clears the selection.
                        selected = (selected == row) ? null : row;
                        // confirmBtn exists only in the selection layout.
                        if (confirmBtn != null) confirmBtn.active = selected != null;
                    }
                    // Friend rows still consume the click, so it does not fall through to the
                    // widgets.
                    return true;
                }
            }
        }
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (maxScroll > 0) {
            // A positive sy (wheel up) lowers the offset by 24 pixels per notch before clamping,
            // so an offset of 10 becomes 0.
            scrollOffset -= (int)(sy * SCROLL_SPEED);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // When canConfirm fails, the key falls through to the default handling.
        if (event.key() == 257 && canConfirm()) { confirm(); return true; } // ENTER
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
        g.fillGradient(0, 0, this.width, this.height, 0x8C0C1218, 0xB40C1218);
        g.fill(left - 8, 6, left + panelW + 8, HEADER_HEIGHT - 6, 0xE00E161C);
        g.fill(left - 8, HEADER_HEIGHT - 8, left + panelW + 8, HEADER_HEIGHT - 6, 0xFF4A8ABF);

        var ms = g.pose();
        ms.pushMatrix();
        // The header is scaled around the screen centre so it grows without shifting; popMatrix
        // restores the transform before the other texts are drawn.
        ms.translate(this.width / 2f, 14);
        ms.scale(1.3f, 1.3f);
        g.centeredText(font, ClientL10n.gui("prosecute.header"), 0, 0, 0xFFFFFFFF);
        ms.popMatrix();

        String desc1, desc2;
        if (decisionPhase()) {
            // The decision text names the first listed row as the counterpart, or ? when the list
            // is empty, together with the bribe total.
            desc1 = String.format(ClientL10n.tr("survival-contract.gui.prosecute.desc_decision1",
                    "§e「%s」的贿赂袋价值：§l%d §r§e分"),
                    rows.isEmpty() ? "?" : rows.get(0).name(), state.bribeTotal());
            desc2 = ClientL10n.tr("survival-contract.gui.prosecute.desc_decision2",
                    "§7受贿=收下贿赂袋放行（其货物袋同步兑换）；检查=有走私品没收全部，无则赔货款 1/4");
        } else if (waitingPhase()) {
            desc1 = ClientL10n.tr("survival-contract.gui.prosecute.desc_wait1", "§7检查进行中：等待检察官定夺…");
            desc2 = ClientL10n.tr("survival-contract.gui.prosecute.desc_wait2",
                    "§7受贿=交出贿赂袋放行，货物袋同步兑换成分；最长 2 分钟");
        } else {
            desc1 = ClientL10n.tr("survival-contract.gui.prosecute.desc_go1",
                    "§7选择一名非友方玩家作为自己的检察官");
            desc2 = ClientL10n.tr("survival-contract.gui.prosecute.desc_go2",
                    "§7双方 3 秒倒计时后进入检查室，由对方定夺（受贿 / 检查）");
        }
        g.centeredText(font, Component.literal(desc1), width / 2, 26, 0xFFC0C0C0);
        g.centeredText(font, Component.literal(desc2), width / 2, 36, 0xFFC0C0C0);

        String statusLine = decisionPhase()
                ? ClientL10n.tr("survival-contract.gui.prosecute.decision_window",
                        "§e请在 §l2 分钟§e 内定夺，超时自动视为受贿")
                : waitingPhase()
                ? ClientL10n.tr("survival-contract.gui.prosecute.wait_line", "§a检察官定夺后自动结算回归")
                : ClientL10n.tr("survival-contract.gui.prosecute.ready_line", "§a可以发起检查（无冷却时间）");
        g.centeredText(font, Component.literal(statusLine), width / 2, 48, 0xFFFFFFFF);

        // Clips row drawing to the list area, so partly scrolled rows are cut at its edges.
        g.enableScissor(left - 8, listTop, left + panelW + 8, listTop + listHeight);
        g.fill(left - 8, listTop, left + panelW + 8, listTop + listHeight, 0xC00C141C);

        if (rows.isEmpty()) {
            g.centeredText(font, Component.literal(
                    ClientL10n.tr("survival-contract.gui.prosecute.no_players", "§7当前没有其他玩家")),
                    width / 2, listTop + 12, 0xFFFFFFFF);
        }
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            // Skips rows lying wholly above or below the visible area.
            if (y + ROW_H < listTop || y > listTop + listHeight) continue;
            BookRow row = rows.get(i);
            boolean sel = selected == row;
            boolean hoverable = !row.friend();
            // Friend rows and the selected row get no hover highlight.
            boolean hovered = hoverable && !sel && mouseX >= left + 4 && mouseX <= left + panelW - 4 && mouseY >= y && mouseY <= y + ROW_H - 2;
            // Background priority is selected, then hovered, then friend or plain.
            int bg = sel ? 0xFF2A4A5A : hovered ? 0xFF303C44 : (row.friend() ? 0xFF181C20 : 0xFF1C242C);
            g.fill(left + 4, y, left + panelW - 4, y + ROW_H - 2, bg);
            int border = sel ? 0xFF70B0D0 : hovered ? 0xFF7888A0 : 0xFF445060;
            g.fill(left + 4, y, left + panelW - 4, y + 1, border);
            g.fill(left + 4, y + ROW_H - 3, left + panelW - 4, y + ROW_H - 2, border);
            String mark = sel ? "§b▶ " : (row.friend() ? "§8" : "§f");
            String suffix = row.friend() ? ClientL10n.tr("survival-contract.gui.prosecute.friend", " §7(友方)") : "";
            g.text(font, Component.literal(mark + row.name() + suffix), left + 12, y + 8,
                    row.friend() ? 0xFF707870 : 0xFFFFFFFF, false);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int barX = left + panelW + 2;
            // Thumb length follows the visible share of the content, with a 20-pixel minimum;
            // listHeight 120 and maxScroll 120 give 14400 / 240 = 60.
            int thH = Math.max(20, listHeight * listHeight / (maxScroll + listHeight));
            // Maps the offset onto the free track; with those numbers, offset 60 gives 60 * 60 /
            // 120 = 30 pixels below listTop.
            int thY = listTop + scrollOffset * (listHeight - thH) / maxScroll;
            g.fill(barX, listTop, barX + 5, listTop + listHeight, 0x80555555);
            g.fill(barX, thY, barX + 5, thY + thH, 0xFFAAAAAA);
        }

        // The hint follows the same pending split, and outside it also depends on whether a row is
        // selected.
        String hint = state.pendingPhase()
                ? ClientL10n.tr("survival-contract.gui.prosecute.hint_pending", "§7检查室期间双方无法丢弃物品")
                : selected == null
                ? ClientL10n.tr("survival-contract.gui.prosecute.hint_select", "§7点选一名非友方玩家作为你的检察官后确认")
                : String.format(ClientL10n.tr("survival-contract.gui.prosecute.hint_confirm",
                        "§7已选「%s」——确认后 3 秒倒计时进入检查室"), selected.name());
        g.centeredText(font, Component.literal(hint), width / 2, this.height - 22, 0xFFC0C0C0);
        // Called last so the buttons added in init are drawn over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
