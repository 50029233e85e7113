/*
 * Builds the client screen where players configure a match during the lobby. Each change to a
 * rule, random event, custom value, profession, goal, duration, death penalty or play-style option
 * is applied to local state and sent to the server as a payload. On every init the card list is
 * first seeded from the local challenge manager when it is empty, then overwritten from the shared
 * ClientState. At lobby stage 0 a separate initial menu is built instead, with mode, rule and
 * style buttons, a player list and a confirm button. Otherwise buildBookLayout computes a
 * scrollable grid of sections, cards and event rows, and both drawing and click handling recompute
 * it so their positions agree. A locally held initial score is adjusted incrementally by each
 * toggle and value change.
 */
package com.dorvobex.client.gui;

import static com.dorvobex.client.ClientL10n.tr;

import com.dorvobex.DorvoBex;
import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.api.StyleOption;
import com.dorvobex.api.StyleUi;
import com.dorvobex.client.ClientL10n;
import com.dorvobex.client.ClientState;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ChallengeBookScreen extends Screen {
    /**
     * One challenge shown as a card. section picks the book section it is placed in, and
     * customValue is the fallback used whenever customValues has no entry for this id.
     */
    private record ChallengeCard(String id, String displayName, String description,
                                 int baseScore, int penaltyScore,
                                 boolean customizable, int customValue, String iconItemId,
                                 String section) {}

    /**
     * Card order matters: BookRow.index stores positions in this list, so the list must not change
     * between building a layout and using its rows. It is rebuilt by loadFromLocal and
     * restoreFromClientState and extended by applySync.
     */
    private final List<ChallengeCard> cards = new ArrayList<>();
    /**
     * Ids of enabled challenges. It also holds global rule ids such as rule_pvp, rule_team_chest
     * and rule_task_rush, which the footer and stage-0 buttons toggle even though no card exists
     * for them.
     */
    private final Set<String> enabled = new HashSet<>();
    /**
     * Chosen value per challenge id. Every read falls back to the card's own customValue when the
     * id is absent.
     */
    private final Map<String, Integer> customValues = new HashMap<>();
    /**
     * Holds RandomEventManager.EventType names, matched by ev.name() in drawing and toggling.
     */
    private final Set<String> enabledEvents = new HashSet<>(); // 已启用事件
    /**
     * These four defaults are replaced on every init by restoreFromClientState, so they only hold
     * before the first init.
     */
    private String gameModeKey = "solo";
    private String finalGoalKey = "ENDER_DRAGON";
    private String professionKey = "CHEF";
    /**
     * Local copy of the score shown in the header. Toggles and value changes add or subtract their
     * own deltas here, and applySync and restoreFromClientState overwrite it with the synced
     * value.
     */
    private int initialScore = 0;

    /**
     * Pixels the grid content is shifted upward. init, header clicks, the wheel and arrow keys
     * each clamp it to the range 0 to maxScroll.
     */
    private int scrollOffset = 0;

    // 布局常量
    private static final int HEADER_HEIGHT = 44;
    /**
     * The footer holds two rows of buttons: the first row starts 12 px below the footer top, the
     * second 26 px lower, and each is 20 px tall, so 12 + 26 + 20 = 58 px fits inside 76.
     */
    private static final int FOOTER_HEIGHT = 76;
    private static final int CARD_MAX_WIDTH = 150;
    private static final int CARD_HEIGHT = 40;
    private static final int CARD_GAP = 8;
    private static final int CARD_ICON_SIZE = 20;
    /**
     * Pixels moved per wheel unit or per arrow-key press, for both the grid and the stage-0 player
     * list.
     */
    private static final int SCROLL_SPEED = 40;
    private static final int EVENT_HEADER_H = 20;
    /**
     * Event rows are spaced EVENT_ROW_H + 2 = 28 px apart in both buildBookLayout and
     * computeContentHeight, so the two stay consistent.
     */
    private static final int EVENT_ROW_H = 26;
    private static final int EVENT_ICON_SIZE = 16;

    // 网格布局（在 init 中计算）
    private int gridLeft;
    /**
     * gridTop and gridHeight define the vertical band used for clipping, scrolling and click
     * hit-testing. At stage 0 both are set to 0, so that band collapses to the single row y = 0.
     */
    private int gridTop;
    private int gridWidth;
    private int gridHeight;
    /**
     * Always set to 3 in init; every row count in the layout divides by it.
     */
    private int columns;
    private int cardW;
    private int cardsStartX;
    /**
     * Every button added through addFooterButton, so that outside the LOBBY phase init can disable
     * and grey all of them in one pass. init clears it before adding buttons again.
     */
    private final List<Button> footerButtons = new ArrayList<>();

    /**
     * contentHeight is the full height of the laid-out grid. maxScroll is how far it can scroll
     * beyond the visible gridHeight, and is never negative.
     */
    private int contentHeight = 0;
    private int maxScroll = 0;

    private static final int SECTION_HEADER_H = 22;
    /**
     * Section ids whose cards are hidden. The set is not cleared by init, so collapsed sections
     * stay collapsed across rebuildWidgets.
     */
    private final Set<String> collapsedSections = new HashSet<>();
    /**
     * A header row carries a title and index -1. A card row's index points into cards, and an
     * event row's index points into EventType.values(). x and y are content coordinates before
     * scrollOffset is subtracted.
     */
    private record BookRow(boolean header, String sectionId, String title, int x, int y, int index) {}

    /** 神的谎言：隐藏规则面板，改为显示说明文字。 */
    private boolean godsLiesStage1 = false;
    /** addon 玩法：隐藏自选规则，面板改为显示说明文字。 */
    private boolean addonHideRules = false;

    /** 按分区排布卡片，遭遇事件固定在最后一个分区。 */
    private List<BookRow> buildBookLayout() {
        List<BookRow> rows = new ArrayList<>();
        // With the rules panel hidden, the layout is empty, so mouseClicked finds no rows and
        // ignores clicks inside the grid.
        if (godsLiesStage1 || addonHideRules) return rows;
        // The civilization style shows only the shared environment section. Every other style
        // shows contract, disease and environment, in that order.
        boolean civilization = "CIVILIZATION".equalsIgnoreCase(ClientState.INSTANCE.playStyleKey);

        int y = gridTop;
        String[][] secs = civilization ? new String[][]{
                {"environment", tr("survival-contract.gui.section.environment", "§a✦ 环境恶化 §7(全员共享)")}
        } : new String[][]{
                {"contract", tr("survival-contract.gui.section.contract", "§b✦ 与神合约 §7(常规规则)")},
                {"disease", tr("survival-contract.gui.section.disease", "§d✦ 久病成患 §7(疾病规则)")},
                {"environment", tr("survival-contract.gui.section.environment", "§a✦ 环境恶化 §7(全员共享)")}
        };

        // Each section adds its header row and advances y by the header height. Unless the section
        // is collapsed, it then places its cards left to right and top to bottom in the column
        // grid.
        for (String[] sec : secs) {
            rows.add(new BookRow(true, sec[0], sec[1], gridLeft, y, -1));
            y += SECTION_HEADER_H;
            // A collapsed section keeps its header but adds no card rows and no card height.
            if (collapsedSections.contains(sec[0])) continue;
            // 该分区的卡片 -> 自适应排布
            List<Integer> idxs = new ArrayList<>();
            // A card is placed only if its section string equals one of the listed ids. A card
            // with any other section, or a null one, gets no row.
            for (int i = 0; i < cards.size(); i++) if (sec[0].equals(cards.get(i).section())) idxs.add(i);
            int n = 0;
            for (int idx : idxs) {
                int col = n % columns, row = n / columns;
                // For example, the fifth card (n = 4) with 3 columns lands at col 1, row 1: x =
                // cardsStartX + cardW + 8 and y = section top + 48.
                rows.add(new BookRow(false, sec[0], null, cardsStartX + col * (cardW + CARD_GAP), y + row * (CARD_HEIGHT + CARD_GAP), idx));
                n++;
            }
            // The negated floorDiv of the negated count is a ceiling division. For 7 cards in 3
            // columns, floorDiv(-7, 3) = -3, so 3 rows are added: y grows by 3 × 48 = 144. An
            // empty section adds 0.
            y += -Math.floorDiv(-idxs.size(), columns) * (CARD_HEIGHT + CARD_GAP);
        }

        // 遭遇事件分区
        rows.add(new BookRow(true, "events", tr("survival-contract.gui.section.events", "§6✦ 遭遇事件 §7(点击行勾选，开启即加分，游戏期间触发)"), gridLeft, y, -1));
        y += SECTION_HEADER_H;
        if (!collapsedSections.contains("events")) {
            RandomEventManager.EventType[] evs = RandomEventManager.EventType.values();
            for (int i = 0; i < evs.length; i++) {
                // Event rows start at gridLeft rather than cardsStartX. There is one row per enum
                // constant, and the index is the constant's position in values().
                rows.add(new BookRow(false, "events", null, gridLeft, y, i));
                y += EVENT_ROW_H + 2;
            }
        }
        return rows;
    }

    /**
     * Sums the contract, disease and environment sections in fixed order with the same ceiling-row
     * formula, then adds the events header and every event row. It does not read collapsedSections
     * or the play style, so it counts every section as expanded. For example, 9, 4 and 6 cards in
     * 3 columns give (22 + 144) + (22 + 96) + (22 + 96), and the 11 event constants add 22 + 11 ×
     * 28 = 330.
     */
    private int computeContentHeight() {
        int y = gridTop;
        for (int i = 0; i < 3; i++) {
            y += SECTION_HEADER_H;
            List<Integer> idxs = new ArrayList<>();
            String sec = i == 0 ? "contract" : (i == 1 ? "disease" : "environment");
            for (BookRow r : probeRows(sec)) idxs.add(r.index());
            y += -Math.floorDiv(-idxs.size(), columns) * (CARD_HEIGHT + CARD_GAP);
        }
        y += SECTION_HEADER_H;
        y += RandomEventManager.EventType.values().length * (EVENT_ROW_H + 2);
        return y - gridTop;
    }

    // 用于算高度：临时收集分区卡片位置，不必真渲染
    private List<BookRow> probeRows(String sec) {
        // Only the number of rows returned is used, so the positions are left at 0.
        List<BookRow> out = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) if (sec.equals(cards.get(i).section())) out.add(new BookRow(false, sec, null, 0, 0, i));
        return out;
    }

    public ChallengeBookScreen() {
        // The title component is the same one drawn in the header bar.
        super(ClientL10n.gui("title"));
    }

    /** 应用服务端同步的挑战数据。 */
    @Deprecated(forRemoval = false)
    public void applySync(NetworkRegistry.ChallengeSyncPayload payload) {
        // Replaces enabled, customValues and enabledEvents entirely from the payload. Disabled
        // entries still record their custom value.
        enabled.clear();
        customValues.clear();
        for (NetworkRegistry.ChallengeSyncPayload.Entry e : payload.entries()) {
            if (e.enabled()) enabled.add(e.challengeId());
            customValues.put(e.challengeId(), e.customValue());
        }
        enabledEvents.clear();
        enabledEvents.addAll(payload.enabledEvents());

        // 把 payload 中尚未出现的挑战补进卡片列表
        for (NetworkRegistry.ChallengeSyncPayload.Entry e : payload.entries()) {
            // Ids with the rule_ prefix never become cards. A card already present keeps its old
            // name, description and scores, because only unknown ids are appended.
            if (e.challengeId().startsWith("rule_")) continue;
            // 检查是否已在 cards 中
            boolean known = cards.stream().anyMatch(c -> c.id().equals(e.challengeId()));
            if (!known) {
                cards.add(new ChallengeCard(
                        e.challengeId(), ClientL10n.challengeName(e.challengeId(), e.displayName()),
                        ClientL10n.challengeDesc(e.challengeId(), e.description()),
                        e.baseScore(), e.penaltyScore(),
                        e.customizable(), e.customValue(), e.iconItemId(), e.section() == null ? "contract" : e.section()));
            }
        }
        // The goal key is upper-cased so that it matches the upper-case names in the goal button's
        // cycle and in finalGoalDisplayName.
        this.professionKey = payload.professionKey();
        this.initialScore = payload.initialScore();
        this.gameModeKey = payload.currentGameMode();
        this.finalGoalKey = payload.finalGoalKey().toUpperCase();
    }

    /**
     * Only widgets are rebuilt. Fields such as collapsedSections, scrollOffset and cards survive,
     * and init then re-reads ClientState.
     */
    public void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /** 从 ChallengeManager 加载挑战列表，保证 GUI 快速可见。 */
    public void loadFromLocal() {
        // If the manager throws while listing challenges, the method returns before clearing
        // cards, so any existing cards stay.
        com.dorvobex.challenge.ChallengeManager cm =
                com.dorvobex.challenge.ChallengeManager.getInstance();
        java.util.Collection<com.dorvobex.challenge.Challenge> all;
        try {
            all = cm.getAllChallenges();
        } catch (Exception e) {
            return; // 尚未初始化
        }
        // Unlike the server-data paths, the section is copied as-is, without defaulting to
        // contract, so a card with a null section gets no place in the layout.
        cards.clear();
        for (com.dorvobex.challenge.Challenge c : all) {
            if (c.getId().startsWith("rule_")) continue;
            cards.add(new ChallengeCard(c.getId(), c.getDisplayName(), c.getDescription(),
                    c.getBaseScore(), c.getPenaltyScore(), c.isCustomizable(), c.getCustomValue(), c.getIconItemId(), c.getSection()));
        }
    }

    /** 从 ClientState 恢复（服务端 payload 数据）。 */
    private void restoreFromClientState() {
        // enabled and customValues are rebuilt even when cs.challengeEntries is empty, so before
        // any sync every card appears disabled.
        ClientState cs = ClientState.INSTANCE;
        // 恢复状态
        enabled.clear();
        customValues.clear();
        for (NetworkRegistry.ChallengeSyncPayload.Entry e : cs.challengeEntries) {
            if (e.enabled()) enabled.add(e.challengeId());
            customValues.put(e.challengeId(), e.customValue());
        }
        // ClientState 有数据时用它重建 cards
        if (!cs.challengeEntries.isEmpty()) {
            cards.clear();
            for (NetworkRegistry.ChallengeSyncPayload.Entry e : cs.challengeEntries) {
                if (e.challengeId().startsWith("rule_")) continue;
                cards.add(new ChallengeCard(
                        e.challengeId(), ClientL10n.challengeName(e.challengeId(), e.displayName()),
                        ClientL10n.challengeDesc(e.challengeId(), e.description()),
                        e.baseScore(), e.penaltyScore(), e.customizable(),
                        e.customValue(), e.iconItemId(), e.section() == null ? "contract" : e.section()));
            }
        }
        enabledEvents.clear();
        enabledEvents.addAll(cs.enabledEvents);
        gameModeKey = cs.gameModeKey;
        finalGoalKey = cs.finalGoalKey;
        // The local professionKey is overwritten here from ClientState, so anything that should
        // survive a rebuild must also be written to ClientState.
        professionKey = cs.professionKey;
        initialScore = cs.initialScore;
    }

    public String getProfessionKey() { return professionKey; }
    /**
     * Writes both copies, because init copies cs.professionKey back into this field and
     * professionDisplayName reads ClientState.
     */
    public void setProfessionKey(String key) {
        this.professionKey = key;
        ClientState.INSTANCE.professionKey = key;
    }

    @Override
    protected void init() {
        // Order matters: local cards are loaded only when none exist, and ClientState is applied
        // afterwards so that server data takes precedence.
        super.init();
        // 先用本地数据立即显示，再用服务端 ClientState 覆盖
        if (cards.isEmpty()) loadFromLocal();
        restoreFromClientState();

        ClientState cs = ClientState.INSTANCE;

        // 大厅阶段 0：只构建初始菜单（模式、玩法、玩家列表）
        if ("LOBBY".equalsIgnoreCase(cs.currentPhase) && cs.lobbyStage == 0) {
            godsLiesStage1 = false;
            addonHideRules = false;
            // No rules grid at stage 0: a book rebuilt from stage 1 must not keep its grid area.
            gridTop = gridHeight = 0;
            buildLobbyInitialMenu();
            return;
        }

        // 神的谎言：大厅阶段 ≥1 或游戏进行中时隐藏规则面板
        godsLiesStage1 = "GODS_LIES".equalsIgnoreCase(cs.playStyleKey)
                && (("LOBBY".equalsIgnoreCase(cs.currentPhase) && cs.lobbyStage >= 1)
                || "PLAYING".equalsIgnoreCase(cs.currentPhase));
        boolean godsLies = "GODS_LIES".equalsIgnoreCase(cs.playStyleKey);
        boolean stowaway = "STOWAWAY".equalsIgnoreCase(cs.playStyleKey);
        boolean civilization = "CIVILIZATION".equalsIgnoreCase(cs.playStyleKey);
        // A registered addon style returns a provider, and a built-in style returns null.
        // StyleUi.NONE stands in when there is no provider, so the addonUi calls need no null
        // checks.
        ScPlayStyleProvider addonProvider = PlayStyleRegistry.byId(cs.playStyleKey);
        boolean addonStyle = addonProvider != null;
        StyleUi addonUi = addonStyle ? addonProvider.ui() : StyleUi.NONE;
        // addon 玩法：隐藏自选规则面板；职业、团队箱、最终目标按其 StyleUi 锁定
        addonHideRules = addonStyle;
        // These three flags choose between locked and live footer buttons. stowaway locks all
        // three, civilization and gods lies only remove the final goal, and an addon decides
        // through its StyleUi.
        boolean noGoalStyle = godsLies || stowaway || civilization || (addonStyle && addonUi.noFinalGoal());
        boolean lockProfession = stowaway || (addonStyle && addonUi.lockProfession());
        boolean disableTeamChest = stowaway || (addonStyle && addonUi.disableTeamChest());

        int padding = 16;
        gridLeft = padding;
        gridTop = HEADER_HEIGHT;
        gridWidth = this.width - padding * 2;
        gridHeight = this.height - HEADER_HEIGHT - FOOTER_HEIGHT - padding;

        columns = 3;
        // For example, at width 480, gridWidth is 448 and (448 - 16) / 3 = 144, so cardW = 144. At
        // width 854 the quotient 268 is capped to 150 and the block is centered at 16 + (822 -
        // 466) / 2 = 194. At width 300 the quotient 84 is raised to 96, the block (304) is wider
        // than the grid, and the max(0, …) pins it to gridLeft.
        cardW = Math.max(96, Math.min(CARD_MAX_WIDTH, (gridWidth - CARD_GAP * 2) / columns));
        int blockW = columns * cardW + (columns - 1) * CARD_GAP;
        cardsStartX = gridLeft + Math.max(0, (gridWidth - blockW) / 2); // 居中
        // Recomputed on each init because window size changes alter gridHeight. scrollOffset is
        // clamped so that a shrink cannot leave it past the end.
        contentHeight = computeContentHeight();
        maxScroll = Math.max(0, contentHeight - gridHeight);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // 底部按钮（4 列 × 两行）
        footerButtons.clear();
        int footerY = this.height - FOOTER_HEIGHT + 12;
        int startBtnW = 130;
        int startBtnX = this.width - startBtnW - padding;
        int leftZoneRight = startBtnX - 8;
        int leftZoneLeft = padding;
        // Four left-side buttons share the space left of the start button, with three 8 px gaps.
        // At width 854, startBtnX = 708, leftZoneRight = 700 and leftBtnW = (700 - 16 - 24) / 4 =
        // 165.
        int leftBtnW = (leftZoneRight - leftZoneLeft - 24) / 4;
        int btnX = leftZoneLeft;

        // Locked buttons have no-op actions and are also set inactive, so they render greyed and
        // ignore clicks.
        if (lockProfession) {
            Button lockedProf = Button.builder(Component.literal(tr("survival-contract.gui.stowaway.profession_locked", "§8无职业（已锁定）")), b -> {})
                    .bounds(btnX, footerY, leftBtnW, 20).build();
            lockedProf.active = false;
            addFooterButton(lockedProf);
        } else {
            addFooterButton(Button.builder(Component.literal(professionDisplayName()), b -> {
                // The profession screen receives this screen, so it can return to it and call
                // setProfessionKey.
                if (minecraft != null) minecraft.setScreenAndShow(new ProfessionSelectScreen(this));
            }).bounds(btnX, footerY, leftBtnW, 20).build());
        }
        btnX += leftBtnW + 8;

        if (godsLies) {
            addFooterButton(Button.builder(Component.literal(envoyCountLabel()), b -> {
                int next = (ClientState.INSTANCE.envoyCount % 4) + 1; // 1→2→3→4→1
                // ClientState is updated before the label is refreshed, because envoyCountLabel
                // reads the count from ClientState.
                ClientState.INSTANCE.envoyCount = next;
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.SetEnvoyCountPayload(next));
                b.setMessage(Component.literal(envoyCountLabel()));
            }).bounds(btnX, footerY, leftBtnW, 20).build());
        } else if (disableTeamChest) {
            // 团队箱已关闭（按钮灰色禁用）
            Button lockedChest = Button.builder(Component.literal(tr("survival-contract.gui.stowaway.chest_locked", "§8团队箱（已关闭）")), b -> {})
                    .bounds(btnX, footerY, leftBtnW, 20).build();
            lockedChest.active = false;
            addFooterButton(lockedChest);
        } else {
            addFooterButton(Button.builder(Component.literal(ruleButtonLabel("团队箱", "rule_team_chest")), b -> {
                // The toggle is applied to enabled first, then sent, and the label is recomputed
                // from enabled, so the button shows the local state without waiting for the
                // server.
                boolean newState = !enabled.contains("rule_team_chest");
                if (newState) enabled.add("rule_team_chest");
                else enabled.remove("rule_team_chest");
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.ChallengeTogglePayload("rule_team_chest", newState));
                b.setMessage(Component.literal(ruleButtonLabel("团队箱", "rule_team_chest")));
            }).bounds(btnX, footerY, leftBtnW, 20).build());
        }
        btnX += leftBtnW + 8;

        // With at least two addon options, the second one takes the goal slot. An addon with one
        // or no option falls through to the no-goal check.
        if (addonStyle && addonProvider.options().size() >= 2) {
            // addon 风格把此处槽位让给第二个开局选项
            buildStyleOptionButton(addonProvider.options().get(1), addonProvider, btnX, footerY, leftBtnW);
        } else if (noGoalStyle) {
            Button noGoal = Button.builder(Component.literal(ClientL10n.tr("survival-contract.gui.godslies.no_goal_btn", "§8无最终目标")), b -> {})
                    .bounds(btnX, footerY, leftBtnW, 20).build();
            noGoal.active = false;
            addFooterButton(noGoal);
        } else {
            addFooterButton(Button.builder(Component.literal(finalGoalDisplayName()), b -> {
                try {
                    String[] goals = {"ENDER_DRAGON", "ENDER_END", "WITHER", "RANDOM"};
                    // An unknown key gives index -1, which is reset to 0, so the next goal is
                    // ENDER_END. WITHER (index 2) advances to RANDOM, and RANDOM (index 3) wraps
                    // to ENDER_DRAGON. Only this screen's finalGoalKey field is changed here;
                    // ClientState is not written.
                    int idx = Arrays.asList(goals).indexOf(finalGoalKey);
                    if (idx < 0) idx = 0;
                    finalGoalKey = goals[(idx + 1) % goals.length];
                    net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                            new NetworkRegistry.SetFinalGoalPayload(finalGoalKey));
                    b.setMessage(Component.literal(finalGoalDisplayName()));
                } catch (Exception e) {
                    DorvoBex.LOGGER.error("goal button failed", e);
                }
            }).bounds(btnX, footerY, leftBtnW, 20).build());
        }

        // 第二行：三个全局规则开关（civilization 锁定 PVP）+ 双禁/地形预设/addon 选项
        int ruleBtnY = footerY + 26;
        // Each entry pairs a rule id with the fallback name used by ruleButtonLabel when no
        // translation exists.
        String[][] ruleDefs = {
                {"rule_pvp", "PVP"},
                {"rule_night_vision", "夜视"},
                {"rule_keep_inventory", "保留物品"}
        };

        btnX = leftZoneLeft;
        for (String[] def : ruleDefs) {
            String ruleId = def[0];
            // The civilization style shows PVP as a disabled button but still advances btnX, so
            // the next rule buttons keep their slots.
            if (civilization && "rule_pvp".equals(ruleId)) {
                Button lockedPvp = Button.builder(Component.literal(tr("survival-contract.gui.civilization.pvp_locked", "§aPVP: §l已锁定开启")), b -> {})
                        .bounds(btnX, ruleBtnY, leftBtnW, 20).build();
                lockedPvp.active = false;
                addFooterButton(lockedPvp);
                btnX += leftBtnW + 8;
                continue;
            }
            // The lambda captures ruleId and def from this iteration, so each button toggles and
            // relabels its own rule.
            addFooterButton(Button.builder(Component.literal(ruleButtonLabel(def[1], ruleId)), b -> {
                boolean newState = !enabled.contains(ruleId);
                if (newState) enabled.add(ruleId);
                else enabled.remove(ruleId);
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.ChallengeTogglePayload(ruleId, newState));
                b.setMessage(Component.literal(ruleButtonLabel(def[1], ruleId)));
            }).bounds(btnX, ruleBtnY, leftBtnW, 20).build());
            btnX += leftBtnW + 8;
        }

        // 双禁按钮（仅组队时可用）。addon 风格的第一个开局选项按钮放在此处。
        if (!godsLies) {
            // In the gods-lies style this fourth slot of the second row stays empty. Otherwise an
            // addon's first option, the civilization terrain preset, or the double-ban button goes
            // here, at the same x as the duration button above it.
            if (addonStyle && !addonProvider.options().isEmpty()) {
                buildStyleOptionButton(addonProvider.options().get(0), addonProvider, btnX, ruleBtnY, leftBtnW);
            } else if (civilization) {
                addFooterButton(Button.builder(Component.literal(tr("survival-contract.gui.terrain_preset", "§3自定义地形")),
                        b -> minecraft.setScreenAndShow(new TerrainPresetScreen(this))).bounds(btnX, ruleBtnY, leftBtnW, 20).build());
            } else {
                // The team check is taken once at init and captured, so until the screen is
                // rebuilt a click in a non-team mode does nothing.
                boolean isTeamMode = "teams".equalsIgnoreCase(ClientState.INSTANCE.gameModeKey);
                addFooterButton(Button.builder(Component.literal(isTeamMode ? tr("survival-contract.gui.double_ban", "§d双禁") : tr("survival-contract.gui.double_ban_locked", "§8双禁(仅团队)")), b -> {
                    if (!isTeamMode) return;
                    minecraft.setScreenAndShow(new DoubleBanScreen(this));
                }).bounds(btnX, ruleBtnY, leftBtnW, 20).build());
            }
        }

        // 赛程按钮：30/60/90/120 分钟（部分玩法可选不限）
        int durationBtnX = leftZoneLeft + 3 * (leftBtnW + 8);
        addFooterButton(Button.builder(Component.literal(durationButtonLabel()), b -> {
            // 无最终目标的玩法不开放不限赛程
            int[] cycle = noGoalStyle ? new int[]{30, 60, 90, 120} : new int[]{30, 60, 90, 120, -1};
            int cur = ClientState.INSTANCE.gameDurationMinutes;
            int idx = 0;
            for (int i = 0; i < cycle.length; i++) if (cycle[i] == cur) { idx = i; break; }
            // A value not in the cycle leaves idx at 0, so the next value is 60. -1 forces idx to
            // -1 so the next value is 30. For example, 120 becomes -1 in the full cycle but wraps
            // to 30 in the four-step cycle.
            if (cur == -1) idx = -1;
            int next = cycle[(idx + 1) % cycle.length];
            ClientState.INSTANCE.gameDurationMinutes = next;
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new NetworkRegistry.GameDurationPayload(next));
            b.setMessage(Component.literal(durationButtonLabel()));
        }).bounds(durationBtnX, footerY, leftBtnW, 20).build());

        // 右下角：上行为死亡惩罚与返回，下行为开始
        int splitBtnW = (startBtnW - 6) / 2;
        addFooterButton(Button.builder(Component.literal(deathPenaltyLabel()), b -> {
            // Cycles through 0, 1 and 2, writing ClientState first so that deathPenaltyLabel shows
            // the new value.
            int next = (ClientState.INSTANCE.deathPenalty + 1) % 3;
            ClientState.INSTANCE.deathPenalty = next;
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new NetworkRegistry.SetDeathPenaltyPayload(next));
            b.setMessage(Component.literal(deathPenaltyLabel()));
        }).bounds(startBtnX, footerY, splitBtnW, 22).build());
        // Back sends vote value 2, start sends 1 and the stage-0 confirm sends 0. Send failures
        // are only logged.
        addFooterButton(Button.builder(ClientL10n.gui("back"), b -> {
            try {
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.LobbyVotePayload(2));
            } catch (Exception e) {
                DorvoBex.LOGGER.error("back button failed", e);
            }
        }).bounds(startBtnX + splitBtnW + 6, footerY, splitBtnW, 22).build());

        // The label is computed once at init from the start counts in ClientState; clicking does
        // not change it.
        addFooterButton(Button.builder(Component.literal(startButtonLabel()), b -> {
            try {
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.LobbyVotePayload(1));
            } catch (Exception e) {
                DorvoBex.LOGGER.error("start button failed", e);
            }
        }).bounds(startBtnX, footerY + 24, startBtnW, 22).build());

        // 仅在协商期可交互；其他阶段禁用全部底部按钮并置灰
        if (!"LOBBY".equalsIgnoreCase(ClientState.INSTANCE.currentPhase)) {
            for (Button b : footerButtons) {
                b.active = false;
                // 轻度变暗：把现有消息替换为灰色版本
                String plain = b.getMessage().getString().replaceAll("§[0-9a-fk-or]", "");
                b.setMessage(Component.literal("§8" + plain));
            }
        }
    }

    /** 登记底部按钮，以便非协商期统一禁用。 */
    private void addFooterButton(Button b) {
        // Every footer button must come through here to be registered both as a widget and in
        // footerButtons.
        this.addRenderableWidget(b);
        this.footerButtons.add(b);
    }

    // ===== 大厅初始菜单：玩家列表 =====
    private record LobbyPlayerEntry(java.util.UUID id, String name, net.minecraft.world.item.ItemStack head) {}
    /**
     * Entries are rebuilt by collectLobbyPlayers and drawn in a five-column grid.
     */
    private final List<LobbyPlayerEntry> lobbyListPlayers = new ArrayList<>();
    /**
     * Set by buildLobbyInitialMenu and read by both drawing and wheel scrolling. They stay 0 until
     * the stage-0 menu is built.
     */
    private int lobbyPanelX, lobbyPanelY, lobbyPanelW, lobbyPanelH;
    private int lobbyListScroll = 0;
    private static final int LOBBY_ROW_H = 26;
    /**
     * Kept as fields so that renderInitialMenuTooltips can hit-test them. They are null until the
     * stage-0 menu has been built once.
     */
    private Button rushButton;
    private Button hunterButton;
    // tooltip 的换行宽度
    public static final int TOOLTIP_WRAP_WIDTH = 170;

    // 仅在协商前（LOBBY/stage0）构建的"初始菜单"：模式切换 + 规则开关 + 玩法选择 + 玩家列表 + 确认按钮。
    private void buildLobbyInitialMenu() {
        // Two 150 px columns with a 16 px gap are centered: totalW = 316, so at width 854 startX =
        // 269. These buttons bypass addFooterButton, which is fine because the non-LOBBY greying
        // pass is never reached on this path.
        ClientState cs = ClientState.INSTANCE;
        int padding = 16;
        int btnW = 150, btnY = HEADER_HEIGHT + 12;
        int totalW = btnW * 2 + 16;
        int startX = (this.width - totalW) / 2;
        boolean solo = !"teams".equalsIgnoreCase(cs.gameModeKey);
        // Each mode button writes ClientState locally, sends the choice and rebuilds, so the
        // hunter lock and style locks are recomputed for the new mode.
        this.addRenderableWidget(Button.builder(Component.literal(solo ? ClientL10n.guiText("mode_solo") : ClientL10n.guiText("mode_solo_off")), b -> {
            cs.gameModeKey = "solo";
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new NetworkRegistry.SetGameModePayload("solo"));
            rebuildWidgets();
        }).bounds(startX, btnY, btnW, 24).build());
        this.addRenderableWidget(Button.builder(Component.literal(solo ? ClientL10n.guiText("mode_teams_off") : ClientL10n.guiText("mode_teams")), b -> {
            cs.gameModeKey = "teams";
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new NetworkRegistry.SetGameModePayload("teams"));
            rebuildWidgets();
        }).bounds(startX + btnW + 16, btnY, btnW, 24).build());

        // Reserves 100 px below the mode row for the rule row (btnY + 28) and the style row (btnY
        // + 56).
        int panelGap = 100; // 预留模式按钮+规则开关+玩法按钮
        lobbyPanelX = padding + 20;
        lobbyPanelY = btnY + panelGap;
        lobbyPanelW = this.width - (padding + 20) * 2;
        // 面板高度自适应到底部按钮上方
        int maxPanelBottom = this.height - 64; // 给底部按钮留空间
        // For example, at height 360, btnY = 56, the panel starts at 156 and maxPanelBottom is
        // 296, so lobbyPanelH = 140, and the confirm button is placed from y = 309 to 335. On very
        // short windows the height stays at least 26.
        lobbyPanelH = Math.max(26, maxPanelBottom - lobbyPanelY);

        int panelBottom = lobbyPanelY + lobbyPanelH;
        // 两个规则开关：任务抢夺 + 猎人游戏，放在模式按钮下方
        int rowY2 = btnY + 28;
        boolean rushOn = enabled.contains("rule_task_rush");
        // The label is recomputed from newState rather than from enabled; the two are the same
        // because enabled has just been updated.
        rushButton = Button.builder(Component.literal(rushOn ? ClientL10n.guiText("task_rush") : ClientL10n.guiText("task_rush_off")), b -> {
            boolean newState = !enabled.contains("rule_task_rush");
            if (newState) enabled.add("rule_task_rush"); else enabled.remove("rule_task_rush");
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new NetworkRegistry.ChallengeTogglePayload("rule_task_rush", newState));
            b.setMessage(Component.literal(newState ? ClientL10n.guiText("task_rush") : ClientL10n.guiText("task_rush_off")));
        }).bounds(startX, rowY2, btnW, 24).build();
        addRenderableWidget(rushButton);
        // 猎人游戏：单人模式下锁定
        boolean hunterUsable = !"solo".equalsIgnoreCase(cs.gameModeKey);
        // In solo mode the button shows the locked label regardless of enabled, and clicking it
        // only rebuilds the widgets.
        boolean hunterOn = hunterUsable && enabled.contains("rule_hunter_game");
        hunterButton = Button.builder(Component.literal(hunterUsable
                ? (hunterOn ? ClientL10n.guiText("hunter_game") : ClientL10n.guiText("hunter_game_off"))
                : ClientL10n.guiText("hunter_game_locked")), b -> {
            if (!"solo".equalsIgnoreCase(cs.gameModeKey)) {
                boolean newState = !enabled.contains("rule_hunter_game");
                if (newState) enabled.add("rule_hunter_game"); else enabled.remove("rule_hunter_game");
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.ChallengeTogglePayload("rule_hunter_game", newState));
                b.setMessage(Component.literal(newState ? ClientL10n.guiText("hunter_game") : ClientL10n.guiText("hunter_game_off")));
            } else rebuildWidgets();
        }).bounds(startX + btnW + 16, rowY2, btnW, 24).build();
        addRenderableWidget(hunterButton);

        // ===== 游戏风格切换（一行按钮）=====
        int styleRowY = btnY + 56;
        // Built-in styles come first in fixed order, followed by every registered addon style. The
        // anonymous ArrayList subclass is filled in its initializer and then turned into an array.
        String[][] styleDefs = new java.util.ArrayList<String[]>() {{
            add(new String[]{"NORMAL", tr("survival-contract.gui.playstyle_normal", "常规模式")});
            add(new String[]{"GODS_LIES", tr("survival-contract.gui.playstyle_godslies", "神的谎言")});
            add(new String[]{"STOWAWAY", tr("survival-contract.gui.playstyle_stowaway", "走私犯与检察官")});
            add(new String[]{"CIVILIZATION", tr("survival-contract.gui.playstyle_civilization", "文明时代")});
            // addon 注册的风格追加在内置风格之后
            for (com.dorvobex.api.ScPlayStyleProvider p : com.dorvobex.api.PlayStyleRegistry.all()) {
                String name = net.minecraft.network.chat.Component.translatable(
                        p.displayNameKey(), p.displayNameFallback()).getString();
                // If the translation returns the key itself, the key has no entry, so the
                // provider's fallback name is used instead.
                if (name.equals(p.displayNameKey())) name = p.displayNameFallback();
                add(new String[]{p.id(), name});
            }
        }}.toArray(new String[0][]);
        int styleCount = styleDefs.length;
        int styleGap = 8;
        // 风格按钮动态布局：宽度自适应屏幕
        int availW = Math.max(200, this.width - 32);
        // Width is capped between 64 and 110. For example, five styles at width 854 give availW =
        // 822 and (822 - 32) / 5 = 158, capped to 110; the row is 582 px wide and starts at (854 -
        // 582) / 2 = 136.
        int styleW = Math.max(64, Math.min(110, (availW - (styleCount - 1) * styleGap) / styleCount));
        int styleH = 24;
        int styleStartX = (this.width - (styleCount * styleW + (styleCount - 1) * styleGap)) / 2;
        for (int i = 0; i < styleDefs.length; i++) {
            final String styleKey = styleDefs[i][0];
            final String styleName = styleDefs[i][1];
            boolean sel = styleKey.equalsIgnoreCase(cs.playStyleKey);
            // A null game mode is treated as solo. Civilization is then locked because it requires
            // teams, and gods lies is locked outside solo.
            String gmKey = cs.gameModeKey == null ? "SOLO" : cs.gameModeKey.toUpperCase();
            boolean teamsMode = "TEAMS".equals(gmKey);
            boolean soloMode = "SOLO".equals(gmKey);
            boolean lockedCivilization = "CIVILIZATION".equalsIgnoreCase(styleKey) && !teamsMode;
            boolean lockedGodsLies = "GODS_LIES".equalsIgnoreCase(styleKey) && !soloMode;
            boolean styleLocked = lockedCivilization || lockedGodsLies;
            String styleLabel = lockedCivilization ? styleName + " §8(仅团队)" : (lockedGodsLies ? styleName + " §8(仅单人)" : styleName);
            // The selected style gets a green check prefix. Locked styles are also set inactive,
            // and their action returns early.
            Button b = Button.builder(Component.literal((sel ? "§a✔ " : "§8") + styleLabel), btn -> {
                if (styleLocked) return;
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                        new NetworkRegistry.SetPlayStylePayload(styleKey));
                // Only the server is told. cs.playStyleKey is not written here, so the highlight
                // after the rebuild follows whatever ClientState holds at that moment.
                rebuildWidgets();
            }).bounds(styleStartX + i * (styleW + styleGap), styleRowY, styleW, styleH).build();
            b.active = !styleLocked;
            addRenderableWidget(b);
        }

        collectLobbyPlayers();
        // Resets the list scroll because the player list was just rebuilt.
        lobbyListScroll = 0;

        // 确认按钮（玩家列表面板下方）
        addRenderableWidget(Button.builder(Component.literal(confirmLabel()),
                b -> net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new NetworkRegistry.LobbyVotePayload(0)))
                .bounds((this.width - 220) / 2, panelBottom + 13, 220, 26).build());
    }

    /**
     * The tab list comes first, de-duplicated by UUID. The loaded level's players are used only
     * when that yields nobody. Spectators are skipped in both passes, but a tab-list entry is
     * checked only when its player entity is present in the level.
     */
    private void collectLobbyPlayers() {
        lobbyListPlayers.clear();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
        // 优先：tab 列表中的在线玩家
        if (mc.getConnection() != null) {
            for (net.minecraft.client.multiplayer.PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                try {
                    com.mojang.authlib.GameProfile profile = info.getProfile();
                    // seen.add returns false for a UUID already taken, so a duplicate entry is
                    // skipped.
                    if (profile == null || profile.id() == null || !seen.add(profile.id())) continue;
                    // 跳过当前世界中的旁观者
                    net.minecraft.world.entity.player.Player entity = mc.level != null
                            ? mc.level.getPlayerByUUID(profile.id()) : null;
                    if (entity != null && entity.isSpectator()) continue;
                    net.minecraft.world.item.ItemStack head = new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.PLAYER_HEAD);
                    // If attaching the profile fails, the entry keeps a plain player head instead
                    // of being dropped.
                    try {
                        head.set(net.minecraft.core.component.DataComponents.PROFILE,
                                net.minecraft.world.item.component.ResolvableProfile.createResolved(profile));
                    } catch (Exception ignored) {}
                    String name = profile.name() == null ? "玩家" : profile.name();
                    lobbyListPlayers.add(new LobbyPlayerEntry(profile.id(), name, head));
                } catch (Exception ignored) {}
            }
        }
        // 如果为空，降级到 level.players
        if (lobbyListPlayers.isEmpty() && mc.level != null) {
            // Heads built in this fallback carry no profile.
            for (net.minecraft.client.player.AbstractClientPlayer p : mc.level.players()) {
                if (!seen.add(p.getUUID())) continue;
                if (p.isSpectator()) continue;
                lobbyListPlayers.add(new LobbyPlayerEntry(p.getUUID(), p.getName().getString(), new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PLAYER_HEAD)));
            }
        }
    }

    private String confirmLabel() {
        ClientState cs = ClientState.INSTANCE;
        // The count is clamped to the need, so 5 confirmations out of 4 needed show as 4/4.
        return ClientL10n.guiText("confirm_ready", Math.min(cs.lobbyConfirmCount, cs.lobbyConfirmNeed) + "/" + cs.lobbyConfirmNeed);
    }

    private String startButtonLabel() {
        ClientState cs = ClientState.INSTANCE;
        // The need is raised to at least 1, so a need of 0 with no votes shows 0/1 rather than the
        // done label.
        int need = Math.max(1, cs.lobbyStartNeed);
        if (cs.lobbyStartCount >= need) return ClientL10n.guiText("start_game_done");
        return ClientL10n.guiText("start_game", Math.min(cs.lobbyStartCount, need) + "/" + need);
    }

    private void renderLobbyInitialMenu(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ClientState cs = ClientState.INSTANCE;
        // Re-collects on any frame where the list is empty, so players who join after the menu was
        // built appear once the list first fills.
        if (lobbyListPlayers.isEmpty()) collectLobbyPlayers();

        // 标题
        g.fill(0, 0, this.width, HEADER_HEIGHT, 0xFF202020);
        g.text(this.font, ClientL10n.gui("title"), 16, 10, 0xFFFFFFFF, false);
        g.fill(0, HEADER_HEIGHT - 1, this.width, HEADER_HEIGHT, 0xFF555555);
        String hint = ClientL10n.guiText("mode_hint");
        g.text(this.font, Component.literal(hint), (this.width - this.font.width(hint)) / 2, 140, 0xFFFFFFFF, false);

        // ===== 玩家列表面板 =====
        g.fill(lobbyPanelX, lobbyPanelY, lobbyPanelX + lobbyPanelW, lobbyPanelY + lobbyPanelH, 0x80202028);
        g.fill(lobbyPanelX, lobbyPanelY, lobbyPanelX + lobbyPanelW, lobbyPanelY + 1, 0xFF6A5A2A);
        g.fill(lobbyPanelX, lobbyPanelY + lobbyPanelH - 1, lobbyPanelX + lobbyPanelW, lobbyPanelY + lobbyPanelH, 0xFF6A5A2A);

        int cols = 5;
        int colW = lobbyPanelW / cols;
        // Ceiling division into rows of five: 12 players make 3 rows, or 78 px. With lobbyPanelH =
        // 140 the limit is max(0, 78 - 140 + 8) = 0, so no scrolling.
        int rows = -Math.floorDiv(-lobbyListPlayers.size(), cols);
        int contentH = rows * LOBBY_ROW_H;
        int maxListScroll = Math.max(0, contentH - lobbyPanelH + 8);
        // Clamped again every frame because the wheel handler computes its own upper bound.
        lobbyListScroll = Math.min(lobbyListScroll, maxListScroll);

        // Clips rows scrolled past either panel edge.
        g.enableScissor(lobbyPanelX, lobbyPanelY, lobbyPanelX + lobbyPanelW, lobbyPanelY + lobbyPanelH);
        for (int i = 0; i < lobbyListPlayers.size(); i++) {
            LobbyPlayerEntry e = lobbyListPlayers.get(i);
            int col = i % cols;
            int row = i / cols;
            int x = lobbyPanelX + 10 + col * colW;
            int y = lobbyPanelY + 6 + row * LOBBY_ROW_H - lobbyListScroll;
            if (!e.head().isEmpty()) g.item(e.head(), x, y, 0);
            // 按队伍染色名字
            int color = 0xFFFFFFFF;
            try {
                var mc = net.minecraft.client.Minecraft.getInstance();
                if (mc.level != null) {
                    // Team membership is looked up by player name. Only the two named teams change
                    // the colour; any other team keeps white.
                    var team = mc.level.getScoreboard().getPlayersTeam(e.name());
                    if (team != null) {
                        String tn = team.getName();
                        if ("survival_red".equals(tn)) color = 0xFFFF5555;
                        else if ("survival_blue".equals(tn)) color = 0xFF5555FF;
                    }
                }
            } catch (Exception ignored) {}
            g.text(this.font, Component.literal(e.name()), x + 22, y + 4, color, false);
        }
        g.disableScissor();

        // 已就绪计数
        String progress = ClientL10n.guiText("confirm_progress",
                Math.min(cs.lobbyConfirmCount, cs.lobbyConfirmNeed), cs.lobbyConfirmNeed);
        // The progress line sits 2 px below the panel, above the confirm button placed 13 px below
        // it.
        int panelBottom = lobbyPanelY + lobbyPanelH;
        g.text(this.font, Component.literal(progress), (this.width - this.font.width(progress)) / 2, panelBottom + 2, 0xFFA0A0A0, false);
    }

    private String ruleButtonLabel(String name, String ruleId) {
        // The translation key drops the first five characters, the rule_ prefix: rule_team_chest
        // looks up survival-contract.gui.rule.team_chest, with name as fallback.
        String resolved = tr("survival-contract.gui.rule." + ruleId.substring("rule_".length()), name);
        return resolved + ": " + (enabled.contains(ruleId) ? tr("survival-contract.gui.on", "§a开") : tr("survival-contract.gui.off", "§c关"));
    }

    private String envoyCountLabel() {
        // The translated text is used as a format string with one %s slot for the count.
        return String.format(tr("survival-contract.gui.envoy_count", "§d使者数量：%s"), ClientState.INSTANCE.envoyCount);
    }

    private void renderInitialMenuTooltips(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Only the two stage-0 rule buttons have tooltips; each call returns at once unless its
        // button is hovered.
        renderRuleTooltip(g, mouseX, mouseY, rushButton, "rule_task_rush", "任务抢夺",
                "开启后全员共享同一专属任务：任意玩家完成后，所有人立刻刷新为同一个新任务");
        renderRuleTooltip(g, mouseX, mouseY, hunterButton, "rule_hunter_game", "猎人游戏",
                "（仅团队模式）主动击杀其他玩家夺取其2分；误杀队友则全队每人扣除2分（仅PVP开启后有效）");
    }

    /** 鼠标悬停在按钮上时显示规则名称与说明。 */
    private void renderRuleTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY, Button btn, String ruleId, String fallbackName, String fallbackDesc) {
        // A null button means the stage-0 menu has not been built yet.
        if (btn == null || !btn.isMouseOver(mouseX, mouseY)) return;
        String name = ClientL10n.challengeName(ruleId, fallbackName);
        String desc = ClientL10n.challengeDesc(ruleId, fallbackDesc);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("§e" + name));
        if (!desc.isEmpty()) {
            // Each wrapped line is re-created with a grey prefix, so the name line stays visually
            // distinct.
            for (Component l : wrapText(this.font, desc, TOOLTIP_WRAP_WIDTH)) lines.add(Component.literal("§7" + l.getString()));
        }
        g.setComponentTooltipForNextFrame(this.font, lines, mouseX, mouseY);
    }

    private String durationButtonLabel() {
        int m = ClientState.INSTANCE.gameDurationMinutes;
        // Any negative duration, as set by the -1 step of the cycle, is shown as unlimited.
        return m < 0
                ? ClientL10n.guiText("duration_unlimited")
                : ClientL10n.guiText("duration", m);
    }

    /** 职业按钮的显示文字。 */
    private String professionDisplayName() {
        // valueOf throws for a null or unknown key; the catch then shows this screen's raw
        // professionKey instead of a translated name.
        try {
            String key = ClientState.INSTANCE.professionKey;
            String name = ClientL10n.professionName(key, ProfessionManager.Profession.valueOf(key).chineseName);
            return ClientL10n.guiText("profession_label", name);
        } catch (Exception e) {
            return ClientL10n.guiText("profession_label", professionKey);
        }
    }

    /** 给一个 addon 开局选项做按钮：点击循环切换并发送 StyleOptionPayload。 */
    private void buildStyleOptionButton(StyleOption opt, ScPlayStyleProvider provider, int x, int y, int w) {
        // The current value is read from ClientState with the option's default. opt.next chooses
        // the successor, which is stored locally before sending, so the relabel shows the new
        // value at once.
        addFooterButton(Button.builder(Component.literal(styleOptionLabel(opt)), b -> {
            int cur = ClientState.INSTANCE.styleOption(opt.key(), opt.defaultValue());
            int next = opt.next(cur);
            ClientState.INSTANCE.styleOptions.put(opt.key(), next);
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new NetworkRegistry.StyleOptionPayload(provider.id(), opt.key(), next));
            b.setMessage(Component.literal(styleOptionLabel(opt)));
        }).bounds(x, y, w, 20).build());
    }

    /**
     * With a value-label key, the translated value name is inserted into the option label.
     * Otherwise the raw integer is. In both cases an untranslated label key is detected by
     * getString returning the key itself, and the fallback is then filled by replacing %s.
     */
    private String styleOptionLabel(StyleOption opt) {
        int v = ClientState.INSTANCE.styleOption(opt.key(), opt.defaultValue());
        String valueLabel = opt.valueLabelKey(v);
        if (valueLabel != null) {
            net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.translatable(valueLabel);
            String nameText = name.getString();
            String s = net.minecraft.network.chat.Component.translatable(opt.labelKey(), name).getString();
            if (s.equals(opt.labelKey())) s = opt.labelFallback().replace("%s", nameText);
            return s;
        }
        String s = net.minecraft.network.chat.Component.translatable(opt.labelKey(), v).getString();
        if (s.equals(opt.labelKey())) s = opt.labelFallback().replace("%s", String.valueOf(v));
        return s;
    }

    private String finalGoalDisplayName() {
        String key = finalGoalKey.toUpperCase();
        String name;
        // RANDOM has no FinalGoal constant, so it is handled before the valueOf call that would
        // throw for it.
        if ("RANDOM".equals(key)) {
            name = tr("survival-contract.gui.goal.RANDOM", "§d随机");
        } else {
            try {
                // 优先使用资源包翻译的描述
                name = tr("survival-contract.gui.goal." + key,
                        com.dorvobex.game.GameStateManager.FinalGoal.valueOf(key).displayName);
            } catch (Exception e) {
                // An unknown goal key shows the raw key rather than failing the label.
                return ClientL10n.guiText("goal_label", finalGoalKey);
            }
        }
        return ClientL10n.guiText("goal_label", name);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ClientState cs = ClientState.INSTANCE;

        // 大厅阶段 0：绘制初始菜单
        if ("LOBBY".equalsIgnoreCase(cs.currentPhase) && cs.lobbyStage == 0 && lobbyListPlayers != null) {
            renderLobbyInitialMenu(graphics, mouseX, mouseY);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            renderInitialMenuTooltips(graphics, mouseX, mouseY);
            return;
        }

        // 背景
        graphics.fill(0, 0, this.width, this.height, 0xF0100010);

        // 标题栏
        graphics.fill(0, 0, this.width, HEADER_HEIGHT, 0xFF202020);
        graphics.text(this.font, ClientL10n.gui("title"), 16, 10, 0xFFFFFFFF, false);
        graphics.text(this.font, ClientL10n.gui("grid_hint"), 16, 28, 0xFF808080, false);

        // Reads the locally adjusted score rather than asking the server.
        String scoreText = ClientL10n.guiText("initial_score", calculateInitialScore());
        int scoreW = this.font.width(scoreText);
        graphics.text(this.font, Component.literal(scoreText), this.width - scoreW - 16, 10, 0xFFFFFFFF, false);

        graphics.fill(0, HEADER_HEIGHT - 1, this.width, HEADER_HEIGHT, 0xFF555555);

        // 底部按钮区
        graphics.fill(0, this.height - FOOTER_HEIGHT - 1, this.width, this.height - FOOTER_HEIGHT, 0xFF555555);

        // 滚动区域（只允许卡片滚动）
        graphics.enableScissor(0, gridTop, this.width, gridTop + gridHeight);
        renderCardContent(graphics, mouseX, mouseY);
        graphics.disableScissor();

        // 底部遮罩
        graphics.fill(0, this.height - FOOTER_HEIGHT, this.width, this.height, 0xFF202020);

        // 滚动条
        renderScrollBar(graphics);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderCardContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The hidden-rules text is centered in the grid: with 4 lines the block is 56 px tall, so
        // it starts at gridTop + max(16, (gridHeight - 56) / 2).
        if (godsLiesStage1) {
            String[] lines = {
                    tr("survival-contract.gui.godslies.hidden_title", "§d§l✦ 神的谎言 ✦"),
                    tr("survival-contract.gui.godslies.hidden_desc", "§7所有规则与奇遇事件已隐藏且不可自选"),
                    tr("survival-contract.gui.godslies.hidden_desc2", "§7系统已为每位玩家随机分配总分恰好 §f100 §7分的规则——§c开局后也不可查看"),
                    tr("survival-contract.gui.godslies.hidden_desc3", "§5玩家中隐藏着「神的使者」——他们免疫所有规则，完成任务可指定玩家扣 55 分")
            };
            int y = gridTop + Math.max(16, (gridHeight - lines.length * 14) / 2);
            for (String line : lines) {
                graphics.centeredText(this.font, Component.literal(line), this.width / 2, y, 0xFFFFFFFF);
                y += 14;
            }
            return;
        }
        // For an addon style, the provider is looked up again at draw time. If it is missing, a
        // default name from the translations is shown.
        if (addonHideRules) {
            ScPlayStyleProvider provider = PlayStyleRegistry.byId(ClientState.INSTANCE.playStyleKey);
            String title = provider != null
                    ? Component.translatable(provider.displayNameKey(), provider.displayNameFallback()).getString()
                    : ClientL10n.guiText("addon.default_name");
            String[] lines = {
                    "§6§l✦ " + title + " ✦",
                    tr("survival-contract.gui.addon.hidden_desc", "§7本玩法无自选规则、职业锁定为「无」、团队箱关闭"),
                    tr("survival-contract.gui.addon.hidden_desc2", "§7下方仍可调整 PVP / 夜视 / 保留物品栏三个全局开关")
            };
            int y = gridTop + Math.max(16, (gridHeight - lines.length * 14) / 2);
            for (String line : lines) {
                graphics.centeredText(this.font, Component.literal(line), this.width / 2, y, 0xFFFFFFFF);
                y += 14;
            }
            return;
        }
        // The layout is rebuilt every frame, so collapsing a section or getting new cards shows up
        // at once without a rebuild.
        for (BookRow r : buildBookLayout()) {
            int y = r.y() - scrollOffset;
            int h = r.header() ? SECTION_HEADER_H : ("events".equals(r.sectionId()) ? EVENT_ROW_H : CARD_HEIGHT);
            // Rows that lie entirely above or below the visible band are skipped. Rows partly
            // inside are drawn and clipped by the scissor.
            if (y + h < gridTop || y > gridTop + gridHeight) continue; // 视口外剔除
            if (r.header()) {
                drawSectionHeader(graphics, r, y);
                continue;
            }
            if ("events".equals(r.sectionId())) {
                RandomEventManager.EventType ev = RandomEventManager.EventType.values()[r.index()];
                drawEventRow(graphics, ev, r.x(), y, gridWidth);
            } else {
                // The index comes from the layout built this frame from the same cards list.
                drawCard(graphics, cards.get(r.index()), r.x(), y, mouseX, mouseY);
            }
        }
    }

    private void drawSectionHeader(GuiGraphicsExtractor g, BookRow r, int y) {
        boolean collapsed = collapsedSections.contains(r.sectionId());
        // The header spans the whole grid width from gridLeft, and 2 px are left below it,
        // matching the SECTION_HEADER_H - 2 hit area in mouseClicked.
        g.fill(r.x(), y, r.x() + gridWidth, y + SECTION_HEADER_H - 2, 0xFF3A3226);
        g.fill(r.x(), y, r.x() + gridWidth, y + 1, 0xFF8A6D1B);
        g.text(this.font, Component.literal((collapsed ? "§e▶ " : "§e▼ ") + r.title()), r.x() + 6, y + 5, 0xFFFFFFFF, false);
        String tip = collapsed ? tr("survival-contract.gui.expand_hint", "§8点击展开") : tr("survival-contract.gui.collapse_hint", "§8点击收起");
        g.text(this.font, Component.literal(tip), r.x() + gridWidth - this.font.width(tip) - 8, y + 5, 0xFF808080, false);
    }

    private void drawCard(GuiGraphicsExtractor g, ChallengeCard card, int x, int y, int mouseX, int mouseY) {
        boolean active = enabled.contains(card.id());
        // The hover test is inclusive on all edges, like the card hit test in mouseClicked.
        boolean hovered = mouseX >= x && mouseX <= x + cardW && mouseY >= y && mouseY <= y + CARD_HEIGHT;

        int bgColor = active ? 0xFF1F4A1F : 0xFF333333;
        if (hovered) bgColor = active ? 0xFF2A5E2A : 0xFF444444;
        g.fill(x, y, x + cardW, y + CARD_HEIGHT, bgColor);

        int borderColor = active ? 0xFF66BB6A : 0xFF666666;
        if (hovered) borderColor = active ? 0xFF81C784 : 0xFFAAAAAA;
        g.fill(x, y, x + cardW, y + 1, borderColor);
        g.fill(x, y + CARD_HEIGHT - 1, x + cardW, y + CARD_HEIGHT, borderColor);
        g.fill(x, y, x + 1, y + CARD_HEIGHT, borderColor);
        g.fill(x + cardW - 1, y, x + cardW, y + CARD_HEIGHT, borderColor);

        int iconX = x + 7;
        int iconY = y + (CARD_HEIGHT - CARD_ICON_SIZE) / 2;
        drawIconSafe(g, resolveIcon(card.iconItemId()), iconX, iconY, CARD_ICON_SIZE);

        int textX = iconX + CARD_ICON_SIZE + 6;
        // Space is reserved for the icon and the toggle box: with cardW = 150 the name gets 150 -
        // 20 - 40 = 90 px before it is shortened.
        int maxNameWidth = cardW - CARD_ICON_SIZE - 40;
        String displayName = this.shorten(card.displayName(), maxNameWidth, this.font);

        // 红规则（负分）字红显示，避免与普通分值混淆
        boolean redRule = card.baseScore() < 0;
        String namePrefix = redRule ? "§c" : (active ? "§a" : "");
        g.text(this.font, Component.literal(namePrefix + displayName), textX, y + 4, 0xFFFFFFFF, false);

        // 分值显示；inv_slot_lock 特例：27=4分、18=8分、其余=16分
        if (!card.id().startsWith("rule_")) {
            if (redRule) {
                g.text(this.font, ClientL10n.gui("red_rule_cost", -card.baseScore()), textX, y + 15, 0xFFFFFFFF, false);
            } else if ("inv_slot_lock".equals(card.id())) {
                int v = customValues.getOrDefault(card.id(), card.customValue());
                // This mapping is the same as lockTierScore, which the switch button uses to
                // adjust the score.
                int pts = (v == 27) ? 4 : (v == 18) ? 8 : 16;
                g.text(this.font, Component.literal(ClientL10n.guiText("score_only", pts) + " / " + ClientL10n.guiText("slots_short", v)), textX, y + 15, 0xFFFFFFFF, false);
            } else {
                // The points shown follow the current custom value, so they equal what toggleCard
                // adds when the card is enabled.
                int shown = weightedScore(card, customValues.getOrDefault(card.id(), card.customValue()));
                g.text(this.font, card.penaltyScore() > 0 ? ClientL10n.gui("score_with_penalty", shown, card.penaltyScore()) : ClientL10n.gui("score_only", shown), textX, y + 15, 0xFFFFFFFF, false);
            }
        }

        // The slot switch is drawn only on an enabled inv_slot_lock card, and its 34×12 box at
        // textX + 64 must match the hit box in mouseClicked.
        if ("inv_slot_lock".equals(card.id()) && active) {
            int v = customValues.getOrDefault(card.id(), card.customValue());
            g.text(this.font, ClientL10n.gui("lock_slots", v), textX, y + 27, 0xFFFFFFFF, false);
            int bx = textX + 64, by = y + CARD_HEIGHT - 16;
            g.fill(bx, by, bx + 34, by + 12, 0xFF555555);
            g.text(this.font, ClientL10n.gui("switch"), bx + 5, by + 3, 0xFFFFFFFF, false);
        } else if (card.customizable()) {
            // The minus box at textX + 56 and the plus box at textX + 72, each 12×12, must match
            // the hit boxes in mouseClicked. The plus sign is the minus bar with a vertical bar
            // added.
            int v = customValues.getOrDefault(card.id(), card.customValue());
            g.text(this.font, ClientL10n.gui("custom_value", v + "%"), textX, y + 27, 0xFFFFFFFF, false);
            int btnY = y + CARD_HEIGHT - 16;
            int minusX = textX + 56, plusX = textX + 72;
            g.fill(minusX, btnY, minusX + 12, btnY + 12, 0xFF555555);
            g.fill(minusX + 2, btnY + 5, minusX + 10, btnY + 7, 0xFFFFFFFF);
            g.fill(plusX, btnY, plusX + 12, btnY + 12, 0xFF555555);
            g.fill(plusX + 2, btnY + 5, plusX + 10, btnY + 7, 0xFFFFFFFF);
            g.fill(plusX + 5, btnY + 2, plusX + 7, btnY + 10, 0xFFFFFFFF);
        } else {
            g.text(this.font, ClientL10n.gui("not_customizable"), textX, y + 27, 0xFF808080, false);
        }

        // The top-right box only shows state; clicking anywhere on the card outside the value
        // controls toggles it.
        int toggleX = x + cardW - 16;
        int toggleY = y + 5;
        g.fill(toggleX, toggleY, toggleX + 10, toggleY + 10, active ? 0xFF4CAF50 : 0xFF616161);
        if (active) g.text(this.font, Component.literal("✓"), toggleX + 2, toggleY + 1, 0xFFFFFFFF, false);

        // 悬浮详情：手动按宽度换行成 Component 列表，走带背景的系统提示框
        if (hovered && !card.description().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("§e" + card.displayName()));
            for (Component l : wrapText(this.font, card.description(), TOOLTIP_WRAP_WIDTH)) lines.add(Component.literal("§7" + l.getString()));
            g.setComponentTooltipForNextFrame(this.font, lines, mouseX, mouseY);
        }
    }

    /**
     * 按字符宽度换行（中文友好），不拆分连续的 ASCII 单词。
     */
    public static java.util.List<Component> wrapText(net.minecraft.client.gui.Font font, String text, int maxWidth) {
        // Greedy per character: before appending c, the current line is emitted if adding c would
        // exceed maxWidth, unless c continues an ASCII word run. A single long word such as a
        // 40-letter identifier therefore stays on one line and can overflow, and a character wider
        // than maxWidth still starts a new line alone. Empty or null text gives an empty list.
        java.util.List<Component> out = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean asciiRun = isAsciiWordChar(c) && !line.isEmpty() && isAsciiWordChar(line.charAt(line.length() - 1));
            if (!line.isEmpty() && !asciiRun && font.width(line.toString() + c) > maxWidth) {
                out.add(Component.literal(line.toString()));
                line.setLength(0);
            }
            line.append(c);
        }
        if (!line.isEmpty()) out.add(Component.literal(line.toString()));
        return out;
    }

    /**
     * Letters, digits, underscore and hyphen count as word characters, so a space or any CJK
     * character is a point where a line can break.
     */
    private static boolean isAsciiWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    /** 绘制一个事件行：图标 + 名称 + 分值 + 描述 + 间隔调整 + 复选框。 */
    private void drawEventRow(GuiGraphicsExtractor g, RandomEventManager.EventType ev, int x, int y, int rowWidth) {
        // The row is capped at 400 px; mouseClicked applies the same cap, so the control positions
        // agree.
        int rowW = Math.min(rowWidth, 400);
        boolean on = enabledEvents.contains(ev.name());
        g.fill(x, y, x + rowW, y + EVENT_ROW_H, on ? 0xFF3A3320 : 0xFF2A2A33);
        g.fill(x, y, x + rowW, y + 1, on ? 0xFF8A7A3A : 0xFF444444);

        ItemStack icon = resolveIcon(eventIconItem(ev));
        drawIconSafe(g, icon, x + 5, y + 5, EVENT_ICON_SIZE);

        // 名字（含 S/A/B 等级）
        String tierColor = switch (ev.tier) { case S -> "§c"; case A -> "§6"; case B -> "§7"; };
        int textX = x + EVENT_ICON_SIZE + 12;
        String evName = ClientL10n.eventName(ev.name(), ev.displayName);
        g.text(this.font, Component.literal(tierColor + "[" + ev.tier + "] " + evName + " " + ClientL10n.guiText("event_score", ev.score)), textX, y + 3, 0xFFFFFFFF, false);
        g.text(this.font, Component.literal("§8" + ClientL10n.eventDesc(ev.name(), ev.description)), textX, y + 14, 0xFFFFFFFF, false);

        // 右侧复选框
        int cbX = x + rowW - 18;
        int cbY = y + 8;
        g.fill(cbX, cbY, cbX + 10, cbY + 10, on ? 0xFFFBC02D : 0xFF616161);
        if (on) g.text(this.font, Component.literal("✓"), cbX + 2, cbY + 1, 0xFF000000, false);

        // 逐事件的间隔 +/- 控件，调整本事件最小/最大间隔（分钟）
        int[] interval = ClientState.INSTANCE.getEventInterval(ev.name());
        int ctrlY = y + 7;
        int maxPlusX = cbX - 14, maxMinusX = cbX - 28;   // 最大间隔 +/-
        int minPlusX = cbX - 82, minMinusX = cbX - 96;   // 最小间隔 +/-
        g.fill(maxPlusX,  ctrlY, maxPlusX + 12,  ctrlY + 12, 0xFF3A3A4A);
        g.fill(maxMinusX, ctrlY, maxMinusX + 12, ctrlY + 12, 0xFF3A3A4A);
        g.fill(minPlusX,  ctrlY, minPlusX + 12,  ctrlY + 12, 0xFF3A3A4A);
        g.fill(minMinusX, ctrlY, minMinusX + 12, ctrlY + 12, 0xFF3A3A4A);
        g.text(this.font, Component.literal("§f+"), maxPlusX + 4, ctrlY + 2, 0xFFFFFFFF, false);
        g.text(this.font, Component.literal("§f-"), maxMinusX + 4, ctrlY + 2, 0xFFFFFFFF, false);
        g.text(this.font, Component.literal("§f+"), minPlusX + 4, ctrlY + 2, 0xFFFFFFFF, false);
        g.text(this.font, Component.literal("§f-"), minMinusX + 4, ctrlY + 2, 0xFFFFFFFF, false);
        // The interval text is drawn 42 px left of the max-minus box, between the two pairs of
        // controls.
        g.text(this.font, Component.literal("§e" + ClientL10n.guiText("minutes_short", interval[0], interval[1])), maxMinusX - 42, ctrlY + 2, 0xFFFFFFFF, false);
    }

    // 事件 -> 图标 item id
    public static String eventIconItem(RandomEventManager.EventType ev) {
        // The switch expression has no default, so every EventType constant needs a case here or
        // the code does not compile. The ids are resolved by resolveIcon.
        return switch (ev) {
            case LIGHTNING -> "minecraft:lightning_rod";
            case PILLAGER_SQUAD -> "minecraft:crossbow";
            case CAMEL_RIDER -> "minecraft:camel_husk_spawn_egg";
            case ZOMBIE_HORSE_CAVALRY -> "minecraft:zombie_horse_spawn_egg";
            case SKELETON_HORSE_TRAP -> "minecraft:skeleton_horse_spawn_egg";
            case SILENT_CREEPER -> "minecraft:gunpowder";
            case SKELETON_ELITE_SQUAD -> "minecraft:bow";
            case KILLER_RABBIT -> "minecraft:rabbit_foot";
            case FOUR_BROTHERS -> "minecraft:wolf_spawn_egg";
            case HUNGER_BOMB -> "minecraft:rotten_flesh";
            case CRIMSON_INVASION -> "minecraft:zoglin_spawn_egg";
        };
    }

    private void renderScrollBar(GuiGraphicsExtractor g) {
        // The early return keeps maxScroll positive before it is used as a divisor below.
        if (maxScroll <= 0) return;
        int barWidth = 6;
        int barX = this.width - barWidth - 6;
        int barTotalHeight = gridHeight;
        // The thumb shrinks as content grows but is at least 20 px. With gridHeight = 240 and
        // maxScroll = 240 it is 240 × 240 / 480 = 120 px, and at scrollOffset 120 its top sits at
        // gridTop + 120 × 120 / 240 = gridTop + 60.
        int thumbHeight = Math.max(20, barTotalHeight * barTotalHeight / (maxScroll + barTotalHeight));
        int thumbY = gridTop + (scrollOffset * (barTotalHeight - thumbHeight)) / maxScroll;
        g.fill(barX, gridTop, barX + barWidth, gridTop + barTotalHeight, 0x80555555);
        g.fill(barX, thumbY, barX + barWidth, thumbY + thumbHeight, 0xFFAAAAAA);
    }

    /**
     * An id without a colon is taken in the minecraft namespace, so "gunpowder" and
     * "minecraft:gunpowder" resolve alike. Empty ids, AIR results and identifiers that throw all
     * give null, which drawIconSafe shows as a question mark.
     */
    private ItemStack resolveIcon(String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            net.minecraft.resources.Identifier ident =
                    net.minecraft.resources.Identifier.fromNamespaceAndPath(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft", id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(ident);
            return item == null || item == Items.AIR ? null : new ItemStack(item);
        } catch (Exception e) { return null; }
    }

    private void drawIconSafe(GuiGraphicsExtractor g, ItemStack icon, int x, int y, int size) {
        // The item is drawn at its normal size. size only positions the fallback mark: for 20, the
        // mark is centered at x + 10, y + 6.
        if (icon != null) g.item(icon, x, y, 0);
        else g.centeredText(this.font, Component.literal("§7?"), x + size / 2, y + (size - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Removes one trailing character at a time until the text plus an ellipsis fits, keeping at
     * least one character, so the result can still be wider than maxWidth.
     */
    private String shorten(String text, int maxWidth, Font font) {
        if (font.width(text) <= maxWidth) return text;
        while (font.width(text + "…") > maxWidth && text.length() > 1) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    /**
     * The header reads this local value, which the click handlers keep adjusting between syncs.
     */
    private int calculateInitialScore() { return initialScore; }

    // ===== 事件 =====

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDoubleClick) {
        // Outside the LOBBY phase, grid clicks go straight to the widgets, so nothing in the book
        // can be changed.
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        if (!"LOBBY".equalsIgnoreCase(ClientState.INSTANCE.currentPhase)) {
            return super.mouseClicked(event, isDoubleClick);
        }
        // 只处理网格区域内的点击：分区标题折叠、事件行、卡片
        if (mouseY < gridTop || mouseY > gridTop + gridHeight) {
            return super.mouseClicked(event, isDoubleClick);
        }
        // The layout is rebuilt with the same inputs as drawing, so each row's scrolled position
        // matches what is on screen. The first row hit wins.
        for (BookRow r : buildBookLayout()) {
            int y = r.y() - scrollOffset;
            if (r.header()) {
                // After a header is toggled, the height and scroll limits are recomputed and the
                // offset is clamped, as init does.
                if (mouseX >= r.x() && mouseX <= r.x() + gridWidth && mouseY >= y && mouseY <= y + SECTION_HEADER_H - 2) {
                    if (collapsedSections.contains(r.sectionId())) collapsedSections.remove(r.sectionId());
                    else collapsedSections.add(r.sectionId());
                    // The layout height changes when a section is collapsed, so contentHeight and
                    // maxScroll are recomputed here.
                    contentHeight = computeContentHeight();
                    maxScroll = Math.max(0, contentHeight - gridHeight);
                    scrollOffset = Math.min(scrollOffset, maxScroll);
                    return true;
                }
                continue;
            }
            if ("events".equals(r.sectionId())) {
                int rowW = Math.min(gridWidth, 400);
                // Only the row's own area counts, capped at 400 px wide like the drawing.
                if (mouseX >= r.x() && mouseX <= r.x() + rowW && mouseY >= y && mouseY <= y + EVENT_ROW_H) {
                    RandomEventManager.EventType ev = RandomEventManager.EventType.values()[r.index()];
                    int cbXm = r.x() + rowW - 18;
                    int ctrlYm = y + 7;
                    int maxPlusXm = cbXm - 14, maxMinusXm = cbXm - 28;
                    int minPlusXm = cbXm - 82, minMinusXm = cbXm - 96;
                    // The four interval boxes are tested first. A click elsewhere on the row,
                    // including the interval text and the checkbox, toggles the event.
                    if (mouseY >= ctrlYm && mouseY <= ctrlYm + 12) {
                        if (mouseX >= maxPlusXm && mouseX <= maxPlusXm + 12)  { adjustEventInterval(ev.name(), false,  1); return true; }
                        if (mouseX >= maxMinusXm && mouseX <= maxMinusXm + 12) { adjustEventInterval(ev.name(), false, -1); return true; }
                        if (mouseX >= minPlusXm && mouseX <= minPlusXm + 12)   { adjustEventInterval(ev.name(), true,   1); return true; }
                        if (mouseX >= minMinusXm && mouseX <= minMinusXm + 12)  { adjustEventInterval(ev.name(), true,  -1); return true; }
                    }
                    toggleEvent(ev);
                    return true;
                }
                continue;
            }
            // The card's own value controls are tested first. A click anywhere else on the card
            // toggles it.
            if (mouseX >= r.x() && mouseX <= r.x() + cardW && mouseY >= y && mouseY <= y + CARD_HEIGHT) {
                ChallengeCard card = cards.get(r.index());
                if (card.customizable()) {
                    // Recomputes the same textX as drawCard: card x + 7 px icon inset + 20 px icon
                    // + 6 px gap.
                    int textX = r.x() + 7 + CARD_ICON_SIZE + 6;
                    int minusX = textX + 56, plusX = textX + 72;
                    int btnY = y + CARD_HEIGHT - 16;
                    if (mouseX >= minusX && mouseX <= minusX + 12 && mouseY >= btnY && mouseY <= btnY + 12) { adjustCustomValue(card, -1); return true; }
                    if (mouseX >= plusX && mouseX <= plusX + 12 && mouseY >= btnY && mouseY <= btnY + 12) { adjustCustomValue(card, 1); return true; }
                }
                // The slot switch is only clickable while the card is enabled, matching when
                // drawCard shows it.
                if ("inv_slot_lock".equals(card.id()) && enabled.contains(card.id())) {
                    int textX = r.x() + 7 + CARD_ICON_SIZE + 6;
                    int bx = textX + 64, by = y + CARD_HEIGHT - 16;
                    if (mouseX >= bx && mouseX <= bx + 34 && mouseY >= by && mouseY <= by + 12) {
                        int v = customValues.getOrDefault(card.id(), card.customValue());
                        // Cycles 27 → 18 → 9 → 27; any other value goes to 27. The score moves by
                        // the tier difference, so 27 → 18 adds 8 - 4 = 4, and 9 → 27 subtracts 12.
                        int next = v == 27 ? 18 : (v == 18 ? 9 : 27);
                        customValues.put(card.id(), next);
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new NetworkRegistry.ChallengeValuePayload(card.id(), next));
                        initialScore += lockTierScore(next) - lockTierScore(v);
                        return true;
                    }
                }
                toggleCard(card);
                return true;
            }
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    /**
     * Any value other than 27 or 18 scores 16, so 9 and unexpected values share the top tier.
     */
    private static int lockTierScore(int v) { return v == 27 ? 4 : (v == 18 ? 8 : 16); }

    /**
     * Flips the event locally, sends it, and adds or removes the event's score, so each enable and
     * disable pair cancels out.
     */
    private void toggleEvent(RandomEventManager.EventType ev) {
        boolean newState = !enabledEvents.contains(ev.name());
        if (newState) enabledEvents.add(ev.name());
        else enabledEvents.remove(ev.name());
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new NetworkRegistry.EventTogglePayload(ev.name(), newState));
        initialScore += newState ? ev.score : -ev.score;
    }

    private String deathPenaltyLabel() {
        // Shows the raw 0–2 value cycled by the death-penalty button.
        return ClientL10n.guiText("death_penalty", ClientState.INSTANCE.deathPenalty);
    }

    /** 调整事件 eventId 的最小/最大间隔（分钟）：本地夹紧到 min 0–15、max 5–20，且 min<max。 */
    private void adjustEventInterval(String eventId, boolean adjustMin, int delta) {
        // Only the chosen end moves by delta, then both are clamped and min is forced below max.
        // For example, {14, 15} with min +1 becomes min 15, which is not below 15, so min drops
        // back to 14. {3, 5} with max -1 stays {3, 5} because max cannot go under 5.
        ClientState cs = ClientState.INSTANCE;
        int[] cur = cs.getEventInterval(eventId);
        int minM = cur[0] + (adjustMin ? delta : 0);
        int maxM = cur[1] + (adjustMin ? 0 : delta);
        minM = Math.max(0, Math.min(15, minM));
        maxM = Math.max(5, Math.min(20, maxM));
        if (minM >= maxM) minM = maxM - 1;
        cs.eventIntervals.put(eventId, new int[]{minM, maxM});
        // Only the end adjusted and the delta are sent, not the clamped pair written locally.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new NetworkRegistry.EventIntervalPayload(eventId, adjustMin, delta));
    }

    /**
     * Flips the card locally and sends it. For ids without the rule_ prefix, the weighted score
     * for the current custom value is added on enable and subtracted on disable.
     */
    private void toggleCard(ChallengeCard card) {
        boolean newState = !enabled.contains(card.id());
        if (newState) enabled.add(card.id());
        else enabled.remove(card.id());
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new NetworkRegistry.ChallengeTogglePayload(card.id(), newState));

        if (!card.id().startsWith("rule_")) {
            initialScore += newState
                    ? weightedScore(card, customValues.getOrDefault(card.id(), card.customValue()))
                    : -weightedScore(card, customValues.getOrDefault(card.id(), card.customValue()));
        }
    }

    /** 可自定义规则按自选值折算初始分：Round(base × value/50)。 */
    private int weightedScore(ChallengeCard card, int value) {
        // A non-customizable card or a non-positive value uses the base score unchanged. With base
        // 10, value 70 gives 14 and value 30 gives 6; with base 7, value 30 gives 4.2, rounded to
        // 4.
        if (!card.customizable() || value <= 0) return card.baseScore();
        return Math.round(card.baseScore() * value / 50.0f);
    }

    private void adjustCustomValue(ChallengeCard card, int direction) {
        int cur = customValues.getOrDefault(card.id(), card.customValue());
        // Moves in steps of 10 within 10 to 90, so +1 at 90 gives 100, clamped back to 90.
        int next = Math.max(10, Math.min(90, cur + direction * 10));
        if (next == cur) return; // 无变化则不发包、不改分
        customValues.put(card.id(), next);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new NetworkRegistry.ChallengeValuePayload(card.id(), next));
        // 仅已开启规则调整数值才改初始分；增量 = 新按值折算分 − 旧按值折算分
        if (enabled.contains(card.id())) {
            // For example, with base 10, going from 50 to 60 changes the weighted score from 10 to
            // 12, adding 2.
            initialScore += weightedScore(card, next) - weightedScore(card, cur);
        }
    }

    // ===== 滚动 =====

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // At stage 0, the wheel over the player panel scrolls the list, clamped to its own bound.
        // renderLobbyInitialMenu clamps the offset again every frame with its five-column bound.
        if ("LOBBY".equalsIgnoreCase(ClientState.INSTANCE.currentPhase)
                && ClientState.INSTANCE.lobbyStage == 0
                && mouseX >= lobbyPanelX && mouseX <= lobbyPanelX + lobbyPanelW
                && mouseY >= lobbyPanelY && mouseY <= lobbyPanelY + lobbyPanelH) {
            int maxListScroll = Math.max(0, -Math.floorDiv(-lobbyListPlayers.size(), 2) * LOBBY_ROW_H - lobbyPanelH + 8);
            // A positive vertical amount, scrolling up, lowers the offset; one unit moves 40 px.
            lobbyListScroll -= (int) (vertical * SCROLL_SPEED);
            lobbyListScroll = Math.max(0, Math.min(lobbyListScroll, maxListScroll));
            return true;
        }
        // Wheel input inside the grid band scrolls the cards and is consumed even when there is
        // nothing to scroll.
        if (mouseY >= gridTop && mouseY <= gridTop + gridHeight) {
            scrollOffset -= (int) (vertical * SCROLL_SPEED);
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // 方向键 下/上（GLFW 264/265）滚动网格
        if (event.key() == 264) { // DOWN
            // Arrow keys scroll the grid in every phase and stage, clamped the same way as the
            // wheel.
            scrollOffset += SCROLL_SPEED;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            return true;
        }
        if (event.key() == 265) { // UP
            scrollOffset -= SCROLL_SPEED;
            if (scrollOffset < 0) scrollOffset = 0;
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    public boolean isPauseScreen() { return false; }
}
