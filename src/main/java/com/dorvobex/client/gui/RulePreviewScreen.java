/*
 * Shows a read-only grid of the enabled challenges followed by the enabled random events, each
 * drawn as an item icon, with a tooltip giving name, description and score. init reads
 * ClientState, builds the Cell list and sizes a centred panel, and the render pass draws from
 * those cached positions. Only the grid area scrolls, by whole row heights from the keys or by
 * wheel-scaled pixels, and scrollOffset is always clamped to [0, maxScroll]. The rulePreviewOpen
 * flag on ClientState is set in init and cleared in removed.
 */
package com.dorvobex.client.gui;

import com.dorvobex.client.ClientL10n;
import com.dorvobex.client.ClientState;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * 规则预览面板: 以格子展示当前启用的挑战与事件,
 * 悬停时以 tooltip 显示名称 + 描述 + 分数.
 */
public class RulePreviewScreen extends Screen {
    /**
     * Side length of a square cell; CELL + CELL_GAP (30) is the row pitch used for layout,
     * scrolling and key steps.
     */
    private static final int CELL = 26;
    private static final int CELL_GAP = 4;
    private static final int HEADER_H = 26;
    private static final int FOOTER_H = 20;

    /** 格子条目: 要么是挑战, 要么是事件 (二选一). */
    private record Cell(int col, int row,
            NetworkRegistry.ChallengeSyncPayload.Entry entry,
            RandomEventManager.EventType event) {
        /**
         * Exactly one of entry and event is non-null; isEvent relies on that to pick the icon and
         * tooltip branch.
         */
        static Cell of(int col, int row, NetworkRegistry.ChallengeSyncPayload.Entry e) {
            return new Cell(col, row, e, null);
        }
        static Cell event(int col, int row, RandomEventManager.EventType ev) {
            return new Cell(col, row, null, ev);
        }
        boolean isEvent() { return event != null; }
    }
    private final List<Cell> cells = new ArrayList<>();
    private int panelX, panelY, panelW, panelH;
    private int viewRows;
    /**
     * Pixels by which the content is taller than the visible grid; 0 disables scrolling and hides
     * the scrollbar.
     */
    private int maxScroll = 0;
    /**
     * Not reset in init, so a resize keeps the scroll position after it is clamped to the new
     * maxScroll.
     */
    private int scrollOffset = 0;
    private int gridTop() { return panelY + HEADER_H + 2; }
    private int gridBottom() { return panelY + panelH - FOOTER_H - 2; }

    private ItemStack starStack;

    public RulePreviewScreen() {
        super(ClientL10n.gui("rule_preview.title"));
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the list is cleared first to avoid duplicate cells.
        cells.clear();
        ClientState.INSTANCE.rulePreviewOpen = true;
        // 只展示 enabled 的规则.
        List<NetworkRegistry.ChallengeSyncPayload.Entry> enabled = new ArrayList<>();
        for (NetworkRegistry.ChallengeSyncPayload.Entry e : ClientState.INSTANCE.challengeEntries) {
            if (e.enabled()) enabled.add(e);
        }
        // 事件预览
        List<RandomEventManager.EventType> events = new ArrayList<>();
        for (String evId : ClientState.INSTANCE.enabledEvents) {
            // Event ids that are not constants of EventType make valueOf throw and are skipped.
            try { events.add(RandomEventManager.EventType.valueOf(evId)); }
            catch (Exception ignored) {}
        }
        int total = enabled.size() + events.size();
        // Column count grows with the item count: 7 items give 3 columns, 15 give 4, 25 give 5.
        int cols = total <= 9 ? 3 : total <= 20 ? 4 : 5;
        // Ceiling division with a floor of one row, so an empty list still lays out a single empty
        // row.
        int neededRows = Math.max(1, (total + cols - 1) / cols);
        int rowH = CELL + CELL_GAP;
        // Visible rows are capped by the screen height minus 120 px; at height 360 that is
        // (360-120)/30 = 8 rows.
        viewRows = Math.min(neededRows, Math.max(1, (this.height - 120) / rowH));

        // The trailing gap after the last row is not part of the content. With 10 rows needed and
        // 8 visible, contentH 296 and viewH 236 give maxScroll 60.
        int contentH = neededRows * rowH - CELL_GAP;
        int viewH = viewRows * rowH - CELL_GAP;
        maxScroll = Math.max(0, contentH - viewH);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // With 4 columns the grid is 4*26 + 3*4 = 116 px wide, so the panel is 140 px.
        int gridW = cols * CELL + (cols - 1) * CELL_GAP;
        panelW = gridW + 24;
        panelH = viewH + HEADER_H + FOOTER_H + 4;
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;

        // Cells fill row by row, challenges first and then events, so an event's index is offset
        // by the challenge count.
        for (int i = 0; i < total; i++) {
            int col = i % cols;
            int row = i / cols;
            if (i < enabled.size()) {
                cells.add(Cell.of(col, row, enabled.get(i)));
            } else {
                cells.add(Cell.event(col, row, events.get(i - enabled.size())));
            }
        }
    }

    private int cellX(Cell c) { return panelX + 8 + c.col() * (CELL + CELL_GAP); }
    /**
     * scrollOffset shifts every cell up; cells that land outside the grid band are culled and
     * clipped while drawing.
     */
    private int cellY(Cell c) { return gridTop() + c.row() * (CELL + CELL_GAP) - scrollOffset; }

    @Override
    public void removed() {
        ClientState.INSTANCE.rulePreviewOpen = false;
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // 背景模糊 + 半透明遮罩
        try { this.extractBlurredBackground(graphics); } catch (IllegalStateException ignored) {}
        graphics.fill(0, 0, this.width, this.height, 0x660C0C12);
        // panel frame
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF01A1A20);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 1, 0xFF5A5A5A);
        graphics.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF3A3A3A);
        graphics.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF4A4A4A);
        graphics.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, 0xFF3A3A3A);

        // header
        graphics.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + HEADER_H, 0xFF202020);
        graphics.fill(panelX + 1, panelY + HEADER_H - 1, panelX + panelW - 1, panelY + HEADER_H, 0xFF8A6D1B);
        // The header text is scaled 1.4x about the translated point; push and pop keep that scale
        // off everything drawn later.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(panelX + panelW / 2f, panelY + 8);
        pose.scale(1.4f, 1.4f);
        graphics.centeredText(font, ClientL10n.gui("rule_preview.header"), 0, 0, 0xFFFFFFFF);
        pose.popMatrix();

        // grid
        graphics.enableScissor(panelX + 1, gridTop(), panelX + panelW - 1, gridBottom());
        for (Cell c : cells) {
            int cx = cellX(c);
            int cy = cellY(c);
            // Cells wholly above or below the visible band are skipped before any drawing.
            if (cy + CELL < gridTop() || cy > gridBottom()) continue;
            boolean hovered = mouseX >= cx && mouseX < cx + CELL
                    && mouseY >= cy && mouseY < cy + CELL;
            graphics.fill(cx, cy, cx + CELL, cy + CELL,
                    hovered ? 0xFF3E5E3E : 0xFF262630);
            if (hovered) {
                graphics.fill(cx, cy, cx + CELL, cy + 1, 0xFF81C784);
                graphics.fill(cx, cy + CELL - 1, cx + CELL, cy + CELL, 0xFF81C784);
                graphics.fill(cx, cy, cx + 1, cy + CELL, 0xFF81C784);
                graphics.fill(cx + CELL - 1, cy, cx + CELL, cy + CELL, 0xFF81C784);
            }
            // icon (事件用 eventIconItem, 挑战用 iconItemId)
            ItemStack icon = c.isEvent()
                    ? iconForId(ChallengeBookScreen.eventIconItem(c.event()))
                    : iconFor(c.entry());
            // An empty stack (no icon id, unknown id or a parse failure) falls back to a centred
            // question mark.
            if (!icon.isEmpty()) {
                graphics.item(icon, cx + 5, cy + 5, 0);
            } else {
                String q = "\u00A78?";
                graphics.text(font, Component.literal(q), cx + (CELL - font.width(q)) / 2,
                        cy + 9, 0xFFFFFFFF, false);
            }
            // 计分标记 下界之星 (只有挑战 + baseScore/penaltyScore != 0)
            if (!c.isEvent() && isScoring(c.entry())) {
                pose.pushMatrix();
                pose.translate(cx + 1, cy + 1);
                pose.scale(0.45f, 0.45f);
                graphics.item(starStack(), 0, 0, 0);
                pose.popMatrix();
            }
        }
        graphics.disableScissor();

        // 滚动条
        if (maxScroll > 0) {
            int trackX = panelX + panelW - 7;
            int trackTop = gridTop() + 2;
            int trackBottom = gridBottom() - 2;
            int trackH = trackBottom - trackTop;
            graphics.fill(trackX, trackTop, trackX + 3, trackBottom, 0xFF2A2A34);
            // Content height is rebuilt as maxScroll plus the visible band height, so the thumb
            // matches the true ratio.
            int contentH = maxScroll + (gridBottom() - gridTop());
            // The thumb length is view/content of the view height, with a 14 px minimum: a 236 px
            // view over 296 px of content gives 236*236/296 = 188.
            int thumbH = Math.max(14, (int) ((gridBottom() - gridTop()) * (gridBottom() - gridTop()) / (float) contentH));
            // The thumb moves linearly with scrollOffset/maxScroll; the maxScroll > 0 guard keeps
            // the division safe.
            int thumbY = trackTop + (int) ((trackH - thumbH) * scrollOffset / (float) maxScroll);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF81C784);
        }

        // footer hint
        String hint = ClientL10n.guiText("rule_preview.hint");
        graphics.text(font, Component.literal(hint),
                panelX + (panelW - font.width(hint)) / 2, panelY + panelH - 14, 0xFFA0A0A0, false);

        // Widgets are drawn after the panel, and the tooltip is queued after them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // tooltip
        for (Cell c : cells) {
            int cx = cellX(c), cy = cellY(c);
            // Uses the same half-open bounds as the hover highlight.
            if (mouseX < cx || mouseX >= cx + CELL || mouseY < cy || mouseY >= cy + CELL) continue;
            List<Component> lines = new ArrayList<>();
            if (c.isEvent()) {
                // 事件 tooltip: 本地化名 + 分档 / 分数 + 完整描述
                RandomEventManager.EventType ev = c.event();
                lines.add(Component.literal("\u00A7b" + ev.icon + " "
                        + ClientL10n.eventName(ev.name(), ev.displayName)
                        + " " + ClientL10n.guiText("rule_preview.event_score", ev.tier, ev.score)));
                String evDesc = ClientL10n.eventDesc(ev.name(), ev.description);
                for (String raw : evDesc.split("\n")) {
                    for (Component line : wrapText(raw, 160))
                        lines.add(Component.literal("\u00A77" + line.getString()));
                }
            } else {
                // 挑战 tooltip
                NetworkRegistry.ChallengeSyncPayload.Entry e = c.entry();
                // A negative baseScore marks a red rule: the title is coloured differently and the
                // score line shows the negated, positive value.
                boolean red = e.baseScore() < 0;
                lines.add(Component.literal((red ? "\u00A7c" : "\u00A7e")
                        + ClientL10n.challengeName(e.challengeId(), e.displayName())));
                // A null description becomes an empty string, which splits into one empty piece
                // that wrapText turns into no lines.
                String desc = e.description() == null ? ""
                        : ClientL10n.challengeDesc(e.challengeId(), e.description());
                for (String raw : desc.split("\n")) {
                    for (Component line : wrapText(raw, 160))
                        lines.add(Component.literal("\u00A77" + line.getString()));
                }
                if (red) {
                    lines.add(ClientL10n.gui("rule_preview.red_rule", -e.baseScore()));
                } else if (!e.challengeId().startsWith("rule_") && e.penaltyScore() > 0) {
                    lines.add(ClientL10n.gui("rule_preview.score_penalty", e.baseScore(), e.penaltyScore()));
                } else if (!e.challengeId().startsWith("rule_")) {
                    lines.add(ClientL10n.gui("rule_preview.score_only", e.baseScore()));
                }
            }
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            // Only the first cell under the cursor gets a tooltip.
            break;
        }
    }

    /**
     * Resolves "ns:path" by splitting at the first colon; a bare id such as "stone" gets the
     * minecraft namespace. Null, empty, air or any exception gives an empty stack.
     */
    private ItemStack iconForId(String id) {
        if (id == null || id.isEmpty()) return ItemStack.EMPTY;
        try {
            Item item =
                    BuiltInRegistries.ITEM.getValue(Identifier
                            .fromNamespaceAndPath(
                                    id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
                                    id.contains(":") ? id.substring(id.indexOf(':') + 1) : id));
            return item == null || item == Items.AIR ? ItemStack.EMPTY
                    : new ItemStack(item);
        } catch (Exception e) { return ItemStack.EMPTY; }
    }

    /**
     * Same id parsing as iconForId, reading the id from the challenge entry; any exception returns
     * an empty stack.
     */
    private ItemStack iconFor(NetworkRegistry.ChallengeSyncPayload.Entry e) {
        try {
            String id = e.iconItemId();
            if (id == null || id.isEmpty()) return ItemStack.EMPTY;
            Identifier ident = Identifier
                    .fromNamespaceAndPath(
                            id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
                            id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
            Item item =
                    BuiltInRegistries.ITEM.getValue(ident);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (Exception ex) {
            return ItemStack.EMPTY;
        }
    }

    /** 是否计分 (除 rule_ 外, baseScore / penaltyScore 任一非 0 即算). */
    private boolean isScoring(NetworkRegistry.ChallengeSyncPayload.Entry e) {
        // rule_ entries never count as scoring, whatever their score fields hold.
        if (e.challengeId().startsWith("rule_")) return false;
        return e.baseScore() != 0 || e.penaltyScore() != 0;
    }

    private ItemStack starStack() {
        // Created on first use and reused every frame after that.
        if (starStack == null) starStack = new ItemStack(Items.NETHER_STAR);
        return starStack;
    }

    /**
     * Greedy wrap on segments that end after a Chinese comma, full stop, semicolon or enumeration
     * comma; the lookbehind keeps each mark with its segment. A segment wider than maxWidth on its
     * own is never split, and the first segment of a line is always taken.
     */
    private List<Component> wrapText(String text, int maxWidth) {
        List<Component> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        for (String seg : text.split("(?<=，|。|；|、)")) {
            // A break happens only once a line holds text, so an empty line is never emitted
            // between segments.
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
    public boolean keyPressed(KeyEvent event) {
        // O or Escape closes the screen and consumes the key.
        if (event.key() == GLFW.GLFW_KEY_O || event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_DOWN && maxScroll > 0) {
            // Arrow keys move one row pitch (30 px), clamped at the ends.
            scrollOffset = Math.min(maxScroll, scrollOffset + (CELL + CELL_GAP));
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_UP && maxScroll > 0) {
            scrollOffset = Math.max(0, scrollOffset - (CELL + CELL_GAP));
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel scrolls only while the cursor is inside the panel, edges included.
        if (maxScroll > 0 && mouseX >= panelX && mouseX <= panelX + panelW
                && mouseY >= panelY && mouseY <= panelY + panelH) {
            // Positive vertical (wheel up) lowers the offset; 1.0 moves 30 px and 0.5 moves 15,
            // because the cast truncates.
            scrollOffset -= (int) (vertical * (CELL + CELL_GAP));
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void onClose() {
        // Clears the current screen instead of returning to a parent.
        if (this.minecraft != null) this.minecraft.setScreenAndShow(null);
    }

    @Override
    public boolean isInGameUi() { return true; }

    /**
     * The game keeps running while this preview is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
