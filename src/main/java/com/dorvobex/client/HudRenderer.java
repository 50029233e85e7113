/*
 * Draws six HUD layers each frame from ClientState.INSTANCE: loading bar, challenge/event icon
 * column, scoreboard, timer, profession/task lines and the smuggle lists. Most layers return early
 * unless the phase is exactly "PLAYING". The loading bar and scoreboard use their own visibility
 * checks instead. Item ids arrive as strings and are resolved through the item registry, with
 * "minecraft" as the default namespace. Failures fall back to an empty stack, "???" or a barrier
 * icon. Every layout is recomputed on each call from font widths and the current GUI size, so
 * nothing is cached except the star icon.
 */
package com.dorvobex.client;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.client.gui.ChallengeBookScreen;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Registers and draws the mod's HUD elements.
 */
public class HudRenderer {

    public static void register() {
        Identifier bingoId = Identifier.fromNamespaceAndPath("survival-contract", "left_bingo");
        Identifier scoreboardId = Identifier.fromNamespaceAndPath("survival-contract", "right_scoreboard");
        Identifier timerId = Identifier.fromNamespaceAndPath("survival-contract", "top_timer");
        Identifier bottomId = Identifier.fromNamespaceAndPath("survival-contract", "bottom_prof_task");
        Identifier smuggleId = Identifier.fromNamespaceAndPath("survival-contract", "smuggle_items");
        Identifier loadingId = Identifier.fromNamespaceAndPath("survival-contract", "loading_bar");

        // Layers added with addLast are appended in this call order, so later ones draw over
        // earlier ones where they overlap.
        HudElementRegistry.addLast(loadingId, (ctx, tickCounter) -> renderLoadingBar(ctx));
        HudElementRegistry.addLast(bingoId, (ctx, tickCounter) -> renderBingoLeft(ctx));
        // The scoreboard alone is placed at the front of the layer order, so it is drawn before,
        // and beneath, layers added later.
        HudElementRegistry.addFirst(scoreboardId, (ctx, tickCounter) -> renderScoreboardRight(ctx));
        HudElementRegistry.addLast(timerId, (ctx, tickCounter) -> renderTimerTop(ctx));
        HudElementRegistry.addLast(bottomId, (ctx, tickCounter) -> renderBottomInfo(ctx));
        HudElementRegistry.addLast(smuggleId, (ctx, tickCounter) -> renderSmuggleList(ctx));
    }

    private static void renderLoadingBar(GuiGraphicsExtractor ctx) {
        ClientState cs = ClientState.INSTANCE;
        if (!cs.loadingVisible) return;
        float p = cs.loadingProgress;
        // Progress at or above 0.999 counts as finished and hides the bar, even while
        // loadingVisible is still true.
        if (p >= 0.999f) return; // done
        Font font = Minecraft.getInstance().font;
        int sw = ctx.guiWidth();
        int barW = 100;
        int barH = 4;
        int x = (sw - barW) / 2;
        int y = 6;
        // Draws a 1 px white frame, then a translucent dark track, then a white fill proportional
        // to p. With p = 0.42 the fill is 42 px wide and the label reads "42%".
        ctx.fill(x - 1, y - 1, x + barW + 1, y + barH + 1, 0xFFFFFFFF);
        ctx.fill(x, y, x + barW, y + barH, 0x66000000);
        ctx.fill(x, y, x + (int) (barW * p), y + barH, 0xFFFFFFFF);
        String pct = ((int) (p * 100)) + "%";
        ctx.text(font, Component.literal(pct), (sw - font.width(pct)) / 2, y + barH + 4, 0xFFFFFFFF, true);
    }

    /** Top-center list + countdown just under the timer for the STOWAWAY's private smuggle wishlist. */
    private static void renderSmuggleList(GuiGraphicsExtractor ctx) {
        ClientState cs = ClientState.INSTANCE;
        if (!"PLAYING".equals(cs.currentPhase)) return;
        if (!"STOWAWAY".equalsIgnoreCase(cs.playStyleKey)) return;
        // Shown only to the STOWAWAY play style (case-insensitive) during PLAYING, and only when
        // the player has wishlist entries.
        if (cs.smuggleOwn.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        int count = cs.smuggleOwn.size();
        int gap = 16;
        // Compute layout so the whole list is centered on screen.
        int[] widths = new int[count];
        int totalW = 0;
        for (int i = 0; i < count; i++) {
            var e = cs.smuggleOwn.get(i);
            String name = itemDisplayName(e.itemId());
            // The first pass measures each entry as icon 16 + spacing 8 + name + 4 + score text. A
            // 40 px name and a 12 px score give 80 px, used both for centering and for advancing
            // x.
            widths[i] = 16 + 8 + font.width(name) + 4 + font.width("§6+" + e.score());
            totalW += widths[i];
        }
        // Gaps sit only between entries, so three entries add 32 px. totalW wider than the screen
        // makes x negative and clips the left end.
        totalW += gap * (count - 1);
        int x = (ctx.guiWidth() - totalW) / 2;
        // y = 42 sits just below the timer box, which spans y = 4 to 38.
        int y = 42;
        for (int i = 0; i < count; i++) {
            var e = cs.smuggleOwn.get(i);
            String name = itemDisplayName(e.itemId());
            ItemStack stack = iconForItemId(e.itemId());
            if (!stack.isEmpty()) ctx.item(stack, x, y, 0);
            int tx = x + 20;
            ctx.text(font, Component.literal(name), tx, y + 4, 0xFFFFFFFF, true);
            tx += 4 + font.width(name);
            ctx.text(font, Component.literal("§6+" + e.score()), tx, y + 4, 0xFFFFFFFF, true);
            x += widths[i] + gap;
        }
        // Batch countdown, measured from the last sync.
        int elapsed = (int) ((System.currentTimeMillis() - cs.smuggleSyncAtMillis) / 1000);
        int remain = Math.max(0, cs.smuggleBatchRemain - elapsed);
        String batch = ClientL10n.guiText("smuggle.batch", remain / 60, remain % 60);
        ctx.text(font, Component.literal(batch), (ctx.guiWidth() - font.width(batch)) / 2, y + 18, 0xFFFFFFFF, true);

        // Second row: the enemy smuggle list; unknown items show as ???.
        if (!cs.smuggleEnemy.isEmpty()) {
            int y2 = y + 32;
            int eCount = cs.smuggleEnemy.size();
            int[] eWidths = new int[eCount];
            int eTotal = 0;
            for (int i = 0; i < eCount; i++) {
                var e = cs.smuggleEnemy.get(i);
                // An empty itemId marks an enemy entry whose item is hidden. It gets a dark "???"
                // label and no icon.
                String name = e.itemId().isEmpty() ? "§8???" : itemDisplayName(e.itemId());
                eWidths[i] = 16 + 4 + font.width(name);
                eTotal += eWidths[i];
            }
            String label = ClientL10n.guiText("smuggle.enemy");
            // The row's width adds the label plus 6 px so that label and entries are centered
            // together.
            eTotal += font.width(label) + 6 + gap * (eCount - 1);
            int ex = (ctx.guiWidth() - eTotal) / 2;
            ctx.text(font, Component.literal(label), ex, y2 + 4, 0xFFFFFFFF, true);
            ex += font.width(label) + 6;
            for (int i = 0; i < eCount; i++) {
                var e = cs.smuggleEnemy.get(i);
                if (!e.itemId().isEmpty()) {
                    ItemStack stack = iconForItemId(e.itemId());
                    if (!stack.isEmpty()) ctx.item(stack, ex, y2, 0);
                }
                // The 20 px icon slot is reserved even when no icon is drawn, keeping hidden and
                // known entries the same shape.
                ex += 20;
                String name = e.itemId().isEmpty() ? "§8???" : itemDisplayName(e.itemId());
                ctx.text(font, Component.literal(name), ex, y2 + 4, 0xFFFFFFFF, true);
                ex += font.width(name) + gap;
            }
        }
    }

    /**
     * Unresolvable ids render as plain "???". Resolvable ones use the stack's hover name.
     */
    private static String itemDisplayName(String itemId) {
        ItemStack stack = iconForItemId(itemId);
        return stack.isEmpty() ? "???" : stack.getHoverName().getString();
    }

    /**
     * "namespace:path" is split at the first colon. A bare id such as "stone" is looked up as
     * minecraft:stone. Any exception, for example from characters that are invalid in an
     * identifier, yields ItemStack.EMPTY.
     */
    private static ItemStack iconForItemId(String itemId) {
        try {
            if (itemId == null || itemId.isEmpty()) return ItemStack.EMPTY;
            String ns = itemId.contains(":") ? itemId.substring(0, itemId.indexOf(':')) : "minecraft";
            String path = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
            var item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(ns, path));
            return item != null ? new ItemStack(item) : ItemStack.EMPTY;
        } catch (Exception e) { return ItemStack.EMPTY; }
    }

    /** Bottom-center two-line info: profession and task. */
    private static void renderBottomInfo(GuiGraphicsExtractor ctx) {
        ClientState state = ClientState.INSTANCE;
        if (!"PLAYING".equals(state.currentPhase)) return;
        Font font = Minecraft.getInstance().font;
        int sh = ctx.guiHeight();

        // Profession line
        String profLine;
        try {
            // valueOf throws for a null or unknown profession key. The catch then shows the raw
            // key through a separate text key instead of failing the frame.
            var prof = ProfessionManager.Profession.valueOf(state.professionKey);
            // The enum's chineseName and hudDesc fields are passed alongside the translation keys.
            profLine = ClientL10n.guiText("hud.profession", ClientL10n.professionName(state.professionKey, prof.chineseName), ClientL10n.tr("survival-contract.profession." + state.professionKey + ".hud", prof.hudDesc));
        } catch (Exception e) {
            profLine = ClientL10n.guiText("hud.profession_raw", state.professionKey);
        }
        // Task line
        String taskLine = ClientL10n.guiText("hud.task", state.taskText);
        int y1 = sh - 59;
        ctx.text(font, Component.literal(profLine), (ctx.guiWidth() - font.width(profLine)) / 2, y1, 0xFFFFFFFF, true);
        ctx.text(font, Component.literal(taskLine), (ctx.guiWidth() - font.width(taskLine)) / 2, y1 - 11, 0xFFFFFFFF, true);
    }

    /** Left-side vertical list of icons for enabled challenges and events. */
    private static void renderBingoLeft(GuiGraphicsExtractor ctx) {
        ClientState state = ClientState.INSTANCE;
        if (!"PLAYING".equals(state.currentPhase)) return;
        // The column is hidden while the rule preview screen reports itself open.
        if (state.rulePreviewOpen) return; // hidden while rule preview is open

        List<String> enabled = state.enabledChallengeIds();
        List<RandomEventManager.EventType> events = new ArrayList<>();
        for (String evId : state.enabledEvents) {
            // Event ids that do not match an EventType constant are skipped silently rather than
            // drawn.
            try { events.add(RandomEventManager.EventType.valueOf(evId)); } catch (Exception ignored) {}
        }
        int total = enabled.size() + events.size();
        if (total == 0) return;

        int sh = ctx.guiHeight();
        int cell = 18;
        // The rows that fit are (screen height - 100) / 18, at least 1. With sh = 240 that is 7
        // rows, so 10 entries show 7 icons and a "+3" line below them.
        int maxRows = Math.max(1, (sh - 100) / cell);
        int visible = Math.min(total, maxRows);
        int startX = 4;
        int startY = 56;
        Minecraft mc = Minecraft.getInstance();

        for (int i = 0; i < visible; i++) {
            int y = startY + i * cell;
            // Indices cover enabled challenges first, then events, offset by the challenge count.
            if (i < enabled.size()) {
                String id = enabled.get(i);
                ItemStack icon = iconForChallenge(id);
                if (!icon.isEmpty()) ctx.item(icon, startX, y, 0);
                // Small nether star over cards that carry a base or penalty score.
                if (isScoringChallenge(id)) {
                    // The push/pop pair confines the 0.45 scale to the star. This draws it about 7
                    // px wide at the icon's top-left corner without shrinking later icons.
                    ctx.pose().pushMatrix();
                    ctx.pose().translate(startX, y);
                    ctx.pose().scale(0.45f);
                    ctx.item(starStack(), 0, 0, 0);
                    ctx.pose().popMatrix();
                }
            } else {
                RandomEventManager.EventType ev = events.get(i - enabled.size());
                // The event's icon id comes from the book screen's mapping, and an unresolved id
                // simply draws nothing in that row.
                ItemStack icon = iconForId(ChallengeBookScreen.eventIconItem(ev));
                if (!icon.isEmpty()) ctx.item(icon, startX, y, 0);
            }
        }
        int hidden = total - visible;
        if (hidden > 0) {
            ctx.text(mc.font, Component.literal("§7+" + hidden), startX, startY + visible * cell, 0xFFFFFFFF, true);
        }
    }

    /**
     * Resolves ids the same way as iconForItemId but also treats the AIR item as empty, so such
     * ids leave the row blank.
     */
    private static ItemStack iconForId(String id) {
        if (id == null || id.isEmpty()) return ItemStack.EMPTY;
        try {
            var item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
                    id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
                    id.contains(":") ? id.substring(id.indexOf(':') + 1) : id));
            return (item == null || item == Items.AIR) ? ItemStack.EMPTY : new ItemStack(item);
        } catch (Exception e) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Built on the first call to starStack() and reused by every later frame.
     */
    private static ItemStack starStack;
    /** Cached nether-star stack for the scoring indicator. */
    private static ItemStack starStack() { if (starStack == null) starStack = new ItemStack(Items.NETHER_STAR); return starStack; }

    /** True when a non-rule card has a non-zero base or penalty score. */
    private static boolean isScoringChallenge(String id) {
        // Cards whose id starts with "rule_" never get the star. An unknown id returns false as
        // well.
        if (id.startsWith("rule_")) return false;
        var c = ChallengeManager.getInstance().getChallenge(id);
        return c != null && (c.getBaseScore() != 0 || c.getPenaltyScore() != 0);
    }

    /** Compact scoreboard panel on the right side (dynamic size, color by team, medals). */
    private static void renderScoreboardRight(GuiGraphicsExtractor ctx) {
        List<NetworkRegistry.ScoreSyncPayload.ScoreEntry> scores = ClientState.INSTANCE.scores;
        // Not gated on phase: the panel appears whenever any scores are held.
        if (scores.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        int sw = ctx.guiWidth();
        int sh = ctx.guiHeight();
        int rowH = 12;

        record ScoreRow(String label, String scoreText, int color) {}
        List<ScoreRow> rows = new ArrayList<>();
        String title;
        // The team layout is chosen when gameModeKey equals "teams" ignoring case; any other value
        // gets the individual ranking.
        if ("teams".equalsIgnoreCase(ClientState.INSTANCE.gameModeKey)) {
            title = ClientL10n.guiText("scoreboard.team_title");
            List<NetworkRegistry.ScoreSyncPayload.ScoreEntry> reds = new ArrayList<>();
            List<NetworkRegistry.ScoreSyncPayload.ScoreEntry> blues = new ArrayList<>();
            int red = 0, blue = 0;
            // Entries on neither RED nor BLUE are left out of both the team sums and the player
            // lists.
            for (var e : scores) {
                if (e.team() == GameStateManager.Team.RED) {
                    reds.add(e);
                    red += e.score();
                } else if (e.team() == GameStateManager.Team.BLUE) {
                    blues.add(e);
                    blue += e.score();
                }
            }
            reds.sort((a, b) -> Integer.compare(b.score(), a.score()));
            blues.sort((a, b) -> Integer.compare(b.score(), a.score()));
            // On a tie the star goes to red. The team rows are always listed red first; only the
            // star marks the leader.
            boolean redFirst = red >= blue;
            String redLabel = ClientL10n.guiText("team.red");
            String blueLabel = ClientL10n.guiText("team.blue");
            rows.add(new ScoreRow(redFirst ? "★ " + redLabel : "  " + redLabel, String.valueOf(red), 0xFFFF5555));
            // At most 8 players per team are listed, highest score first after the sorts above.
            for (int i = 0, max = Math.min(8, reds.size()); i < max; i++) {
                var e = reds.get(i);
                rows.add(new ScoreRow("  " + e.playerName(), String.valueOf(e.score()), 0xFFCCCCCC));
            }
            rows.add(new ScoreRow(redFirst ? "  " + blueLabel : "★ " + blueLabel, String.valueOf(blue), 0xFF5555FF));
            for (int i = 0, max = Math.min(8, blues.size()); i < max; i++) {
                var e = blues.get(i);
                rows.add(new ScoreRow("  " + e.playerName(), String.valueOf(e.score()), 0xFFCCCCCC));
            }
        } else {
            title = ClientL10n.guiText("scoreboard.title");
            // Up to 16 entries are listed in the order received. Medal color and symbol follow
            // list position: first, second, third, then plain.
            for (int i = 0, max = Math.min(16, scores.size()); i < max; i++) {
                var e = scores.get(i);
                int teamColor = switch (e.team().name()) {
                    case "RED" -> 0xFFFF5555;
                    case "BLUE" -> 0xFF5555FF;
                    default -> 0xFFFFFFFF;
                };
                String medal = i == 0 ? "§6" : i == 1 ? "§e" : i == 2 ? "§a" : "§7";
                String prefix = i == 0 ? "★ " : i == 1 ? "♦ " : i == 2 ? "● " : "  ";
                rows.add(new ScoreRow(medal + prefix + e.playerName(), "§f" + e.score(), teamColor));
            }
        }

        int maxLabelW = 0;
        int maxScoreW = 0;
        for (var row : rows) {
            maxLabelW = Math.max(maxLabelW, font.width(row.label()));
            maxScoreW = Math.max(maxScoreW, font.width(row.scoreText()));
        }
        // The panel is at least 90 px wide, otherwise label width + score width + 18. A 60 px
        // label and a 20 px score give 98.
        int panelW = Math.max(90, maxLabelW + maxScoreW + 18);
        // A 17 px header offset, 12 px per row and 3 px bottom padding. Five rows give a height of
        // 80.
        int panelH = 17 + rows.size() * rowH + 3;
        int right = sw - 4;
        int left = right - panelW;
        // Vertically centered, but never above y = 56, which keeps it below the timer area.
        int top = Math.max(56, (sh - panelH) / 2);
        // Translucent body, then a darker header strip.
        ctx.fill(left, top, right, top + panelH, 0x66000000);
        ctx.fill(left, top, right, top + 14, 0x884A1A1A);
        ctx.text(font, Component.literal(title), left + 4, top + 2, 0xFFFFFFFF, true);
        int y = top + 17;
        for (var row : rows) {
            ctx.text(font, Component.literal(row.label()), left + 4, y, row.color(), true);
            // Scores start at a shared column set by the widest score, 4 px from the right edge.
            ctx.text(font, Component.literal(row.scoreText()), right - maxScoreW - 4, y, 0xFFFFFFFF, true);
            y += rowH;
        }
    }

    private static void renderTimerTop(GuiGraphicsExtractor ctx) {
        if (!"PLAYING".equals(ClientState.INSTANCE.currentPhase)) return;
        int secs = ClientState.INSTANCE.remainingSeconds;
        int total = ClientState.INSTANCE.totalDurationSeconds;
        // Zero remaining seconds hides the timer completely, including the goal line.
        if (secs == 0) return;

        Font font = Minecraft.getInstance().font;
        float progress = 1.0f;
        String timeText;
        // The -1 sentinel shows an unlimited label and keeps the progress bar full.
        if (secs == -1) {
            timeText = ClientL10n.tr("survival-contract.gui.unlimited", "§6§l⏱ 无限制");
        } else {
            timeText = String.format("§6§l⏱ %02d:%02d", secs / 60, secs % 60);
            // Progress is clamped to 0 to 1. 300 of 1200 seconds gives 0.25, which falls in the
            // orange band below. A non-positive total keeps the bar full.
            progress = total > 0 ? Math.min(1.0f, Math.max(0f, (float) secs / total)) : 1.0f;
        }
        String goalKey = ClientState.INSTANCE.finalGoalKey;
        boolean hasGoal = goalKey != null && !goalKey.isEmpty();
        String goalName = goalDisplayName(goalKey);
        String goalText = hasGoal ? ClientL10n.guiText("hud.goal", goalName) : "";

        // The box width is the larger of twice the time text width plus 32, or the goal text width
        // plus 48 when a goal is set.
        int w = Math.max(font.width(timeText) * 2 + 32, hasGoal ? font.width(goalText) + 48 : 0);
        int x = (ctx.guiWidth() - w) / 2;
        int y = 4;
        int h = 34;
        if (hasGoal) ctx.text(font, Component.literal(goalText), x + (w - font.width(goalText)) / 2, y + 4, 0xFFFFFFFF, true);
        ctx.text(font, Component.literal(timeText), x + (w - font.width(timeText)) / 2, y + 15, 0xFFFFFFFF, true);
        // Progress bar
        int barW = w - 8;
        ctx.fill(x + 4, y + h - 6, x + 4 + barW, y + h - 3, 0xFF333333);
        // The bar is green above 30% remaining, orange above 10%, and red at 10% or less.
        int color = progress > 0.3f ? 0xFF00FF55 : (progress > 0.1f ? 0xFFFFAA00 : 0xFFFF3333);
        ctx.fill(x + 4, y + h - 6, x + 4 + (int) (barW * progress), y + h - 3, color);
    }

    private static String goalDisplayName(String key) {
        // The three known goal keys get built-in fallback names. Any other key falls back to the
        // key itself.
        String fallback = switch (key == null ? "" : key) {
            case "ENDER_DRAGON" -> "解放末地";
            case "ENDER_END" -> "结束了";
            case "WITHER" -> "凋零山庄";
            default -> key;
        };
        return ClientL10n.tr("survival-contract.gui.goal." + key, fallback);
    }

    private static ItemStack iconForChallenge(String challengeId) {
        // The challenge registry is made ready before lookup, since this may run before anything
        // else has populated it.
        ChallengeManager.getInstance().ensureRegistered();
        var c = ChallengeManager.getInstance().getChallenge(challengeId);
        // Unknown challenges, and icon ids that fail to parse, both show a barrier icon, so a bad
        // id stays visible in the column instead of leaving a gap.
        if (c == null) return new ItemStack(Items.BARRIER);
        try {
            String id = c.getIconItemId();
            var ident = Identifier.fromNamespaceAndPath(
                    id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
                    id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
            var item = BuiltInRegistries.ITEM.getValue(ident);
            return item != null ? new ItemStack(item) : new ItemStack(Items.BARRIER);
        } catch (Exception e) {
            return new ItemStack(Items.BARRIER);
        }
    }
}
