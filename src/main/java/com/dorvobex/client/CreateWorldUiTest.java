/*
 * Drives the vanilla title, world-select and create-world screens, one step per client tick, so
 * that a world of the default preset and a world of the normal preset get created and checked in
 * turn. register hooks tick onto the end-of-client-tick event only when the environment variable
 * is present. tick delegates to tickStage, a state machine over Stage whose progress lives in
 * static fields that gotoStage resets on every transition. Buttons are found by their translated
 * label and clicked through clickWidget by sending a synthetic mouse press at their centre. Each
 * stage either advances, times out into FAILED, or passes or fails assertions on dimension,
 * inventory and a save-folder marker file.
 */
package com.dorvobex.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一次性 UI 端到端测试：启动时自动导航创建世界界面。
 * 通过环境变量 SC_UITEST 启用（不设置则完全不生效）。
 *
 * 流程：标题 → 单人 → 创建新世界 → 等待默认页(sc大厅地图) → 命名 →
 *       点创建 → 建图完成进大厅 → 断言 维度+挑战书 → 退回主菜单 →
 *       选世界 → 创建 → 把世界类型切回「默认」→ 创建 → 断言 正常起服 + 无入口
 */
public class CreateWorldUiTest {
    private static final Logger LOGGER = LoggerFactory.getLogger("survival-contract-uitest");
    /**
     * Read once at class load. Any value of the variable turns the test on, because only its
     * presence is tested.
     */
    private static final boolean ENABLED = System.getenv("SC_UITEST") != null;

    /**
     * Save folder names are passed to setName and then probed by markerExists, so the marker path
     * depends on these names being used verbatim as directory names.
     */
    private static final String WORLD_LOBBY = "uitest-lobby";
    private static final String WORLD_NORMAL = "uitest-normal";

    private enum Stage {
        TITLE, SELECT1, CREATE1, LOADING1, VERIFY1,
        BACK_TITLE, SELECT2, CREATE2_CYCLE, LOADING2, VERIFY2, DONE, FAILED
    }

    /**
     * All progress is held in static state because the tick callback is a static method reference
     * and keeps nothing between calls.
     */
    private static Stage stage = Stage.TITLE;
    /**
     * Counts every tick since the last gotoStage, including ticks spent in FAILED and DONE. At the
     * client's 20 ticks per second, a limit of 400 is about 20 seconds.
     */
    private static int stageTick = 0;
    /**
     * Unlike stageTick, this only advances on ticks where a CreateWorldScreen is actually showing.
     * Its counts therefore measure time on that screen, not time since the click that opened it.
     */
    private static int screenTick = 0;
    /**
     * Reset together with cyclePresses when SELECT2 leaves for CREATE2_CYCLE.
     */
    private static CycleButton<?> typeButton;
    private static int cyclePresses = 0;

    /**
     * Returns before registering anything when disabled, so a normal launch gets no listeners and
     * no log output from this class.
     */
    public static void register() {
        if (!ENABLED) return;
        LOGGER.info("[UITEST] enabled (SC_UITEST env var present)");
        // The join listener only logs the stage, which helps line up the connection moment with
        // the state machine in the log.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                LOGGER.info("[UITEST] joined world, stage={}", stage));
        ClientTickEvents.END_CLIENT_TICK.register(CreateWorldUiTest::tick);
    }

    /**
     * Only switches to FAILED and does not stop the client; tick handles the shutdown after a
     * grace period.
     */
    private static void fail(String msg) {
        LOGGER.error("[UITEST] FAILED at {}: {}", stage, msg);
        stage = Stage.FAILED;
    }

    /**
     * Every stage's timeouts are measured against stageTick, and the create screens' one-shot
     * checks against screenTick, so each change must go through here to restart both counts at 0.
     */
    private static void gotoStage(Stage s) {
        stage = s;
        stageTick = 0;
        screenTick = 0;
        LOGGER.info("[UITEST] -> {}", s);
    }

    private static void tick(Minecraft client) {
        stageTick++;
        // FAILED and DONE both wait 60 ticks (about 3 seconds) before stopping the client, which
        // gives the disconnect and logging time to finish. Because stageTick keeps rising, stop is
        // requested on every tick after 60.
        if (stage == Stage.FAILED) {
            if (stageTick > 60) client.stop();
            return;
        }
        if (stage == Stage.DONE) {
            if (stageTick > 60) client.stop();
            return;
        }
        // Any exception from the stage logic is logged with its stack trace and turned into
        // FAILED, so a broken step ends the run through the normal shutdown path and no later
        // stage acts on a half-finished screen.
        try {
            tickStage(client);
        } catch (Exception e) {
            LOGGER.error("[UITEST] exception at {}", stage, e);
            fail(e.toString());
        }
    }

    private static void tickStage(Minecraft client) {
        Screen screen = client.gui.screen();
        switch (stage) {
            case TITLE -> {
                // The time limit only counts down while the expected screen is absent. Once the
                // screen appears, the click and the transition happen on that same tick.
                if (screen instanceof TitleScreen) {
                    if (!clickKey(client, "menu.singleplayer")) { fail("title: no singleplayer button"); return; }
                    gotoStage(Stage.SELECT1);
                } else if (stageTick > 400) fail("title screen timeout");
            }
            case SELECT1 -> {
                if (screen instanceof SelectWorldScreen) {
                    if (!clickKey(client, "selectWorld.create")) { fail("select: no create button"); return; }
                    gotoStage(Stage.CREATE1);
                } else if (stageTick > 200) fail("select world screen timeout");
            }
            case CREATE1 -> {
                if (screen instanceof CreateWorldScreen cws) {
                    screenTick++;
                    // The preset check and the naming run once, on the first tick the screen is
                    // visible. The check reads the UI state instead of a button label, and
                    // compares it against the translated name of the mod's preset, so it works in
                    // any loaded language.
                    if (screenTick == 1) {
                        // 不依赖按钮，直接读 uiState
                        String label = cws.getUiState().getWorldType().describePreset().getString();
                        String expect = Component.translatable("generator.survival-contract.sc_lobby").getString();
                        LOGGER.info("[UITEST] default world type label='{}' expect='{}'", label, expect);
                        if (!expect.equals(label)) {
                            fail("默认世界类型不是 sc大厅，实际=" + label);
                            return;
                        }
                        cws.getUiState().setName(WORLD_LOBBY);
                    }
                    // The click waits until the 9th tick on this screen (screenTick 9 > 8), which
                    // leaves the screen a few ticks to settle after the name is set.
                    if (screenTick > 8) {
                        if (!clickKey(client, "selectWorld.create")) { fail("create1: create button"); return; }
                        gotoStage(Stage.LOADING1);
                    }
                } else if (stageTick > 400) fail("create world screen 1 timeout");
            }
            case LOADING1 -> {
                // Loading counts as done as soon as both a player and a level exist. The
                // assertions then wait in VERIFY1 for server-side effects to arrive.
                if (client.player != null && client.level != null) {
                    gotoStage(Stage.VERIFY1);
                } else if (stageTick > 600) fail("loading world 1 timeout");
            }
            case VERIFY1 -> {
                // Equality with 60 makes the assertions run exactly once, about 3 seconds after
                // loading. A later tick cannot re-check, so the outcome is fixed on that one tick.
                if (stageTick == 60) { // 等新手书/传送发出
                    ResourceKey<Level> dim = client.level.dimension();
                    boolean hasBook = hasChallengeBook(client);
                    boolean marker = markerExists(WORLD_LOBBY);
                    LOGGER.info("[UITEST] world1: dim={} hasBook={} marker={}",
                            dim.identifier(), hasBook, marker);
                    // The lobby world must put the player in the survival-contract:lobby
                    // dimension, hold the challenge book, and have written the marker file. All
                    // three must hold; any single miss fails with every flag logged.
                    boolean dimOk = dim.identifier()
                            .equals(Identifier.fromNamespaceAndPath("survival-contract", "lobby"));
                    if (dimOk && hasBook && marker) {
                        LOGGER.info("[UITEST] VERIFIED 1/2: sc大厅建图 → 大厅 + 挑战书 + marker");
                        client.disconnectFromWorld(Component.literal("uitest"));
                        gotoStage(Stage.BACK_TITLE);
                    } else {
                        fail("world1 断言失败 dimOk=" + dimOk + " hasBook=" + hasBook + " marker=" + marker);
                    }
                }
            }
            case BACK_TITLE -> {
                if (screen instanceof TitleScreen) {
                    if (!clickKey(client, "menu.singleplayer")) { fail("back title: no button"); return; }
                    gotoStage(Stage.SELECT2);
                } else if (stageTick > 600) fail("back to title timeout");
            }
            case SELECT2 -> {
                if (screen instanceof SelectWorldScreen) {
                    if (!clickKey(client, "selectWorld.create")) { fail("select2: no create button"); return; }
                    // Clears the helper fields before entering the second create screen so nothing
                    // carries over from the earlier pass.
                    typeButton = null;
                    cyclePresses = 0;
                    gotoStage(Stage.CREATE2_CYCLE);
                } else if (stageTick > 200) fail("select world screen 2 timeout");
            }
            case CREATE2_CYCLE -> {
                // 直接把 uiState 世界类型设回默认
                if (screen instanceof CreateWorldScreen cws) {
                    screenTick++;
                    String normal = Component.translatable("generator.minecraft.normal").getString();
                    String current = cws.getUiState().getWorldType().describePreset().getString();
                    // While the type already reads as normal, the name is reset every tick and the
                    // click comes once screenTick passes 6. If the switch on tick 2 takes effect,
                    // tick 3 sees normal and tick 7 clicks.
                    if (normal.equals(current)) {
                        cws.getUiState().setName(WORLD_NORMAL);
                        if (screenTick > 6) {
                            if (!clickKey(client, "selectWorld.create")) { fail("create2: create button"); return; }
                            gotoStage(Stage.LOADING2);
                        }
                        return;
                    }
                    // The preset is replaced only on the second tick on the screen, through the
                    // holder looked up in the world-gen registry. This avoids cycling the type
                    // button through an unknown number of presets.
                    if (screenTick == 2) {
                        // 通过注册表找 normal 预设的 holder
                        var ctx = cws.getUiState().getSettings().worldgenLoadContext();
                        var registry = ctx.lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET);
                        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.level.levelgen.presets.WorldPreset>> normalHolder =
                                registry.get(net.minecraft.world.level.levelgen.presets.WorldPresets.NORMAL);
                        // A missing normal preset fails the test at once instead of creating a
                        // world of the wrong type.
                        if (normalHolder.isEmpty()) { fail("注册表中找不到 minecraft:normal 预设"); return; }
                        cws.getUiState().setWorldType(new net.minecraft.client.gui.screens.worldselection.WorldCreationUiState.WorldTypeEntry(normalHolder.get()));
                        LOGGER.info("[UITEST] 第二个世界世界类型程序化切为：{}",
                                cws.getUiState().getWorldType().describePreset().getString());
                    }
                } else if (stageTick > 400) fail("create world screen 2 timeout");
            }
            case LOADING2 -> {
                if (client.player != null && client.level != null) {
                    gotoStage(Stage.VERIFY2);
                } else if (stageTick > 600) fail("loading world 2 timeout");
            }
            case VERIFY2 -> {
                if (stageTick == 60) {
                    ResourceKey<Level> dim = client.level.dimension();
                    boolean hasBook = hasChallengeBook(client);
                    boolean marker = markerExists(WORLD_NORMAL);
                    LOGGER.info("[UITEST] world2: dim={} hasBook={} marker={}",
                            dim.identifier(), hasBook, marker);
                    // The second world is the negative case. It must land in minecraft:overworld
                    // with no challenge book and no marker file, so any lobby behaviour leaking
                    // into normal worlds fails here.
                    boolean dimOk = dim.identifier().equals(Identifier.withDefaultNamespace("overworld"));
                    if (dimOk && !hasBook && !marker) {
                        LOGGER.info("[UITEST] VERIFIED 2/2: 默认类型建图 → 主世界 + 无挑战书 + 无 marker");
                        LOGGER.info("[UITEST] UITEST COMPLETE");
                        client.disconnectFromWorld(Component.literal("uitest"));
                        gotoStage(Stage.DONE);
                    } else {
                        fail("world2 断言失败 dimOk=" + dimOk + " hasBook=" + hasBook + " marker=" + marker);
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * Walks every container slot and returns true on the first enchanted book whose display name
     * contains the challenge-book text. A book with another name, or that text on another item,
     * does not count.
     */
    private static boolean hasChallengeBook(Minecraft client) {
        Inventory inv = client.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (stack != null && !stack.isEmpty() && stack.is(Items.ENCHANTED_BOOK)) {
                if (stack.getHoverName().getString().contains("挑战书")) return true;
            }
        }
        return false;
    }

    /**
     * Resolves <game dir>/saves/<worldName>/survival-contract/lobby-world.marker and tests only
     * that the file exists, not what it contains.
     */
    private static boolean markerExists(String worldName) {
        Path p = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("saves").resolve(worldName).resolve("survival-contract").resolve("lobby-world.marker");
        return Files.exists(p);
    }

    /**
     * Depth-first walk over nested containers that appends each cycle button's label, wrapped in
     * brackets and quotes, to texts in traversal order.
     */
    private static void collectCycleButtons(Object node, List<String> texts) {
        if (node instanceof CycleButton<?> cb) {
            texts.add("['" + cb.getMessage().getString() + "']");
        }
        if (node instanceof ContainerEventHandler ceh) {
            for (GuiEventListener child : ceh.children()) collectCycleButtons(child, texts);
        }
    }

    /**
     * Depth-first search that returns the first visible cycle button whose label contains
     * currentLabel, or null. Containment rather than equality matches labels with a prefix, such
     * as "World Type: X".
     */
    private static CycleButton<?> findTypeButton(Object root, String currentLabel) {
        if (root instanceof CycleButton<?> cb) {
            if (cb.visible && cb.getMessage().getString().contains(currentLabel)) return cb;
        }
        if (root instanceof ContainerEventHandler ceh) {
            for (GuiEventListener child : ceh.children()) {
                CycleButton<?> found = findTypeButton(child, currentLabel);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Recursive version of the label click. It descends into nested containers and clicks the
     * first visible, active widget whose label equals text exactly.
     */
    private static boolean clickWidgetByText(Minecraft client, Object root, String text) {
        if (root instanceof AbstractWidget w) {
            if (w.visible && w.active && text.equals(w.getMessage().getString())) {
                clickWidget(client, w);
                return true;
            }
        }
        if (root instanceof ContainerEventHandler ceh) {
            for (GuiEventListener child : ceh.children()) {
                if (clickWidgetByText(client, child, text)) return true;
            }
        }
        return false;
    }

    /**
     * Only the screen's top-level children are searched, and only plain Buttons that are visible
     * and active. A button inside a nested container or a disabled one is reported as not found.
     */
    private static boolean clickKey(Minecraft client, String translationKey) {
        Screen screen = client.gui.screen();
        if (screen == null) return false;
        String expect = Component.translatable(translationKey).getString();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button b && b.visible && b.active) {
                if (expect.equals(b.getMessage().getString())) {
                    clickWidget(client, b);
                    return true;
                }
            }
        }
        LOGGER.warn("[UITEST] button '{}' ({}) not found on {}",
                translationKey, expect, screen.getClass().getSimpleName());
        return false;
    }

    private static void clickWidget(Minecraft client, AbstractWidget w) {
        // Targets the widget's centre. For example, a widget at (100, 50) sized 200×20 is clicked
        // at (200.0, 60.0).
        double cx = w.getX() + w.getWidth() / 2.0;
        double cy = w.getY() + w.getHeight() / 2.0;
        MouseButtonEvent press = new MouseButtonEvent(cx, cy, new MouseButtonInfo(0, 0));
        // The press goes straight to the widget's handler, not through the screen's input
        // dispatch. The logged screen afterwards shows whether the click opened a new screen.
        boolean consumed = w.mouseClicked(press, false);
        LOGGER.info("[UITEST] click '{}' at ({},{}) consumed={} screen={}",
                w.getMessage().getString(), (int) cx, (int) cy, consumed,
                client.gui.screen() == null ? "null" : client.gui.screen().getClass().getSimpleName());
    }
}
