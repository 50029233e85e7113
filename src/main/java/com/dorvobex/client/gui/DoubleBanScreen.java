/*
 * Lets the player pick one ban from a scrollable list of challenges and random events, sending the
 * choice to the server. The constructor fills the rows once. Challenges come from entries synced
 * into ClientState, or from the local ChallengeManager when none are synced, and ids starting with
 * "rule_" are skipped. Each event type then follows under its own header. init derives the list
 * height and scroll limit from the window size. Click handling and drawing both place rows through
 * rowY with the shared scrollOffset, so a click always hits the row drawn under the cursor. Clicks
 * stop working once the own team's ban in ClientState is set, and the bottom strip shows both
 * teams' bans.
 */
package com.dorvobex.client.gui;

import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.client.ClientL10n;
import com.dorvobex.client.ClientState;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UP;

/**
 * 双禁选择页面：
 * 在一个可滚动列表中列出挑战与随机事件两类条目，
 * 己方只能禁用一项，且不能与对手的禁用相同。
 */
public class DoubleBanScreen extends Screen {

    private static final int HEADER_HEIGHT = 48;
    private static final int PANEL_W = 300;
    private static final int ROW_H = 30;
    private static final int ROW_GAP = 4;
    private static final int ICON_SIZE = 20;
    /**
     * Pixels moved per wheel notch or per arrow-key press.
     */
    private static final int SCROLL_SPEED = 32;

    private final ChallengeBookScreen parent;

    /**
     * Header rows carry an empty id, null icon and empty description, and are only drawn as
     * section titles; clicks skip them.
     */
    private record BanRow(String id, String displayName, String description, String iconItemId, boolean header) {}

    private final List<BanRow> rows = new ArrayList<>();

    /**
     * Pixel distance the list is scrolled down, kept within 0..maxScroll by every handler that
     * changes it.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int listTop;
    private int listHeight;

    public DoubleBanScreen(ChallengeBookScreen parent) {
        super(ClientL10n.gui("double_ban.title"));
        this.parent = parent;

        ClientState cs = ClientState.INSTANCE;

        rows.add(new BanRow("", ClientL10n.tr("survival-contract.gui.section.rules_short", "挑战规则"), "", null, true));
        // Falls back to the local challenge list when nothing has been synced; any exception there
        // is swallowed, so the screen still opens with the headers and event rows.
        if (cs.challengeEntries.isEmpty()) {
            try {
                for (Challenge c : ChallengeManager.getInstance().getAllChallenges()) {
                    // 跳过规则类条目
                    if (c.getId().startsWith("rule_")) continue;
                    rows.add(new BanRow(c.getId(), c.getDisplayName(), c.getDescription(), c.getIconItemId(), false));
                }
            } catch (Exception ignored) {}
        } else {
            for (NetworkRegistry.ChallengeSyncPayload.Entry e : cs.challengeEntries) {
                if (e.challengeId().startsWith("rule_")) continue;
                rows.add(new BanRow(e.challengeId(), ClientL10n.challengeName(e.challengeId(), e.displayName()),
                        ClientL10n.challengeDesc(e.challengeId(), e.description()), e.iconItemId(), false));
            }
        }

        rows.add(new BanRow("", ClientL10n.tr("survival-contract.gui.section.events_short", "遭遇事件"), "", null, true));
        // Event ids get the "event:" prefix, which drawRow uses to choose a glyph icon and a name
        // prefix instead of an item icon.
        for (RandomEventManager.EventType ev : RandomEventManager.EventType.values()) {
            // The description is the localized grade text for the event's tier, followed by the
            // event description.
            rows.add(new BanRow("event:" + ev.name(), ClientL10n.eventName(ev.name(), ev.displayName),
                    ClientL10n.guiText("double_ban.event_grade", ev.tier) + ClientL10n.eventDesc(ev.name(), ev.description), ev.icon, false));
        }
    }

    @Override
    protected void init() {
        int panelX = (this.width - PANEL_W) / 2;
        this.listTop = HEADER_HEIGHT;
        // Reserves 56 px below the list for the ban summary strip and the back hint; for example,
        // a window height of 300 gives listHeight 196.
        this.listHeight = this.height - HEADER_HEIGHT - 56;
        int contentHeight = rows.size() * (ROW_H + ROW_GAP);
        // Each row takes 34 px, so 10 rows give 340 px of content and, with listHeight 196,
        // maxScroll 144; short lists give 0, which disables scrolling.
        this.maxScroll = Math.max(0, contentHeight - listHeight);
        // Re-clamps after a resize so the old offset cannot exceed the new limit.
        this.scrollOffset = Math.min(this.scrollOffset, maxScroll);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(parent);
        parent.rebuildWidgets();
    }

    private int rowX() { return (this.width - PANEL_W) / 2; }
    private int rowY(int index) { return listTop + index * (ROW_H + ROW_GAP) - scrollOffset; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        ClientState cs = ClientState.INSTANCE;
        String myBan = cs.myTeamBan;

        // Clicks outside the list rectangle fall through to the default handling.
        if (mouseX < rowX() || mouseX > rowX() + PANEL_W || mouseY < listTop || mouseY > listTop + listHeight) {
            return super.mouseClicked(event, isDoubleClick);
        }

        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            // Uses the same visibility test as rendering, so rows scrolled above or below the list
            // area cannot be clicked.
            if (y + ROW_H < listTop || y > listTop + listHeight) continue;
            if (mouseX < rowX() + 4 || mouseX > rowX() + PANEL_W - 4) continue;
            if (mouseY < y || mouseY > y + ROW_H) continue;
            BanRow row = rows.get(i);
            if (row.header()) continue;
            String cid = row.id();

            // 已选过禁用 / 对手同一个禁用 → 不允许点
            if (!myBan.isEmpty()) return true;
            if (cid.equals(ClientState.INSTANCE.enemyBan)) return true;

            ClientPlayNetworking.send(new NetworkRegistry.DoubleBanPayload(cid));
            // Closes immediately after sending; the chosen ban appears only after
            // ClientState.myTeamBan is updated.
            onClose();
            return true;
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (maxScroll > 0) {
            // A positive vertical value moves the list back toward the top, and one notch moves 32
            // px.
            scrollOffset -= (int) (vertical * SCROLL_SPEED);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW_KEY_DOWN && maxScroll > 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + SCROLL_SPEED);
            return true;
        }
        if (event.key() == GLFW_KEY_UP && maxScroll > 0) {
            scrollOffset = Math.max(0, scrollOffset - SCROLL_SPEED);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = this.font;
        int left = rowX();
        ClientState cs = ClientState.INSTANCE;

        graphics.fillGradient(0, 0, this.width, this.height, 0x8C0C0C12, 0xB40C0C12);

        graphics.fill(left - 8, 6, left + PANEL_W + 8, HEADER_HEIGHT - 6, 0xE0151518);
        graphics.fill(left - 8, HEADER_HEIGHT - 8, left + PANEL_W + 8, HEADER_HEIGHT - 6, 0xFFC8A028);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(this.width / 2.0f, 15);
        pose.scale(1.3f, 1.3f);
        graphics.centeredText(font, ClientL10n.gui("double_ban.header"), 0, 0, 0xFFFFFFFF);
        pose.popMatrix();
        graphics.centeredText(font, ClientL10n.gui("double_ban.hint"), this.width / 2, 30, 0xFFC0C0C0);

        // Clips partially visible rows at the list edges.
        graphics.enableScissor(left - 8, listTop, left + PANEL_W + 8, listTop + listHeight);
        graphics.fill(left - 8, listTop, left + PANEL_W + 8, listTop + listHeight, 0xC0101014);
        for (int i = 0; i < rows.size(); i++) {
            int y = rowY(i);
            if (y + ROW_H < listTop || y > listTop + listHeight) continue;
            drawRow(graphics, rows.get(i), left, y, mouseX, mouseY, cs);
        }
        graphics.disableScissor();

        if (maxScroll > 0) {
            int barX = left + PANEL_W + 2;
            // Thumb length is proportional to the visible fraction, with a minimum of 20 px; with
            // listHeight 196 and maxScroll 144, that gives 196*196/340 = 112.
            int thumbH = Math.max(20, listHeight * listHeight / (maxScroll + listHeight));
            // Maps the offset onto the free track; at offset 144 the thumb starts 84 px down, so
            // its bottom meets the list bottom.
            int thumbY = listTop + scrollOffset * (listHeight - thumbH) / maxScroll;
            graphics.fill(barX, listTop, barX + 5, listTop + listHeight, 0x80555555);
            graphics.fill(barX, thumbY, barX + 5, thumbY + thumbH, 0xFFAAAAAA);
        }

        int bottomY = listTop + listHeight + 6;
        graphics.fill(left - 8, bottomY, left + PANEL_W + 8, this.height - 10, 0xE0151518);
        // Shows the stored id's row name, or the raw id when no row matches.
        String myText = cs.myTeamBan.isEmpty() ? ClientL10n.guiText("double_ban.not_selected") : "§d" + displayNameOf(cs.myTeamBan);
        String enemyText = cs.enemyBan.isEmpty() ? ClientL10n.guiText("double_ban.not_selected") : "§c" + displayNameOf(cs.enemyBan);
        graphics.text(font, ClientL10n.gui("double_ban.my_banned", myText), left + 2, bottomY + 5, 0xFFFFFFFF, false);
        graphics.text(font, ClientL10n.gui("double_ban.enemy_banned", enemyText), left + 2, bottomY + 17, 0xFFFFFFFF, false);
        graphics.centeredText(font, ClientL10n.gui("esc_back"), this.width / 2, this.height - 20, 0xFF808080);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawRow(GuiGraphicsExtractor g, BanRow row, int left, int y, int mouseX, int mouseY, ClientState cs) {
        if (row.header()) {
            g.fill(left + 4, y, left + PANEL_W - 4, y + ROW_H, 0x66C8A028);
            g.text(font, Component.literal("§6§l" + row.displayName()), left + 10, y + 9, 0xFFFFFFFF, false);
            return;
        }
        boolean isEvent = row.id().startsWith("event:");
        boolean isMine = row.id().equals(cs.myTeamBan);
        boolean isEnemy = row.id().equals(cs.enemyBan);
        // Every row is locked once the own ban exists; before that, only the enemy's banned row is
        // locked.
        boolean locked = !cs.myTeamBan.isEmpty() || isEnemy;
        // Only rows that can still be clicked get hover styling and a tooltip.
        boolean hovered = !locked && !isMine && mouseX >= left + 4 && mouseX <= left + PANEL_W - 4 && mouseY >= y && mouseY <= y + ROW_H;

        // The state priority is own ban, then enemy ban, then hover, then idle; the border and
        // name colours follow the same order.
        int bg = isMine ? 0xFF1F4A2A
                : isEnemy ? 0xFF3A2020
                : hovered ? 0xFF404048
                : 0xFF2A2A30;
        g.fill(left + 4, y, left + PANEL_W - 4, y + ROW_H, bg);

        int border = isMine ? 0xFF66BB6A
                : isEnemy ? 0xFFBB5555
                : hovered ? 0xFFAAAAAA
                : 0xFF555560;
        g.fill(left + 4, y, left + PANEL_W - 4, y + 1, border);
        g.fill(left + 4, y + ROW_H - 1, left + PANEL_W - 4, y + ROW_H, border);

        if (isEvent) {
            // For events, the icon field is drawn as text, with a star when it is missing.
            String icon = (row.iconItemId() != null && !row.iconItemId().isEmpty()) ? row.iconItemId() : "★";
            g.text(font, Component.literal("§e" + icon), left + 11, y + 8, 0xFFFFFFFF, false);
        } else {
            ItemStack icon = resolveIcon(row.iconItemId());
            if (icon != null) {
                g.item(icon, left + 11, y + 5, 0);
            } else {
                g.centeredText(font, Component.literal("§7?"), left + 11 + ICON_SIZE / 2, y + 11, 0xFFFFFFFF);
            }
        }

        int textX = left + 11 + ICON_SIZE + 8;
        String nameColor = isMine ? "§a" : isEnemy ? "§7" : locked ? "§8" : "§f";
        // Falls back to the id when the row has no display name.
        String rawName = row.displayName() != null && !row.displayName().isEmpty() ? row.displayName() : row.id();
        // The name plus any event prefix is cut to 170 px so it does not run into the tag drawn 86
        // px from the right edge.
        String displayName = shorten((isEvent ? ClientL10n.guiText("double_ban.event_prefix") : "") + rawName, 170, font);
        g.text(font, Component.literal(nameColor + displayName), textX, y + 9, 0xFFFFFFFF, false);

        String tag = isMine ? ClientL10n.guiText("double_ban.tag_mine")
                : isEnemy ? ClientL10n.guiText("double_ban.tag_enemy")
                : locked ? ClientL10n.guiText("double_ban.tag_locked")
                : ClientL10n.guiText("double_ban.tag_select");
        g.text(font, Component.literal(tag), left + PANEL_W - 86, y + 9, 0xFFFFFFFF, false);

        if (hovered && !row.description().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("§e" + row.displayName()));
            for (Component l : ChallengeBookScreen.wrapText(font, row.description(), ChallengeBookScreen.TOOLTIP_WRAP_WIDTH)) {
                lines.add(Component.literal("§7" + l.getString()));
            }
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }

    /**
     * A linear search over the rows; when no row has this id, the id itself is returned.
     */
    private String displayNameOf(String id) {
        for (var r : rows) if (r.id().equals(id)) return r.displayName();
        return id;
    }

    /**
     * Splits at the first colon into namespace and path, and uses "minecraft" when there is no
     * colon; "diamond_sword" becomes minecraft:diamond_sword. Air, a null item or any exception
     * gives null, and the caller then draws a question mark.
     */
    private ItemStack resolveIcon(String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            var ident = Identifier.fromNamespaceAndPath(
                    id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
                    id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
            Item item = BuiltInRegistries.ITEM.getValue(ident);
            return item != null && item != Items.AIR
                    ? new ItemStack(item) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits, stopping at one
     * character even if it still overflows.
     */
    private String shorten(String text, int maxWidth, Font font) {
        if (font.width(text) <= maxWidth) return text;
        while (font.width(text + "…") > maxWidth && text.length() > 1) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
