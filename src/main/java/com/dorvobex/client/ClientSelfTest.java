/*
 * Runs a scripted walkthrough of the challenge book when the SC_SELFTEST environment variable is
 * present. register hooks world join, world disconnect and end-of-tick events. The join hook
 * records the running tick counter, so each tick computes t, the ticks since joining. A fixed
 * schedule keyed on exact t values then opens the book, clicks widgets and coordinates, scrolls,
 * sends payloads and a command, takes screenshots and logs synced state. A second timeline starts
 * at the first tick where the synced phase reads PLAYING. It counts Xaero map directories, ends
 * the game on the integrated server thread, counts them again and logs whether arena directories
 * were removed while lobby ones remained.
 */
package com.dorvobex.client;

import com.dorvobex.client.gui.ChallengeBookOpener;
import com.dorvobex.client.gui.ChallengeBookScreen;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OPT-IN client GUI self-test (inert unless env SC_SELFTEST is set). Walks the challenge-book
 * surface by clicking the real widgets, screenshots each stage and logs payload effects.
 * Timing counts client ticks since joining a world.
 */
public class ClientSelfTest {
    private static final Logger LOGGER = LoggerFactory.getLogger("survival-contract-selftest");
    /**
     * Read once at class load; only the variable's presence matters, not its value.
     */
    private static final boolean ENABLED = System.getenv("SC_SELFTEST") != null;
    private static int tickCounter = 0;
    /**
     * Holds tickCounter's value at join time; -1 means not in a world, which makes tick skip
     * everything after the increment.
     */
    private static long joinTick = -1;

    public static void register() {
        // Without the variable no handler is registered, so the rest of the class never runs.
        if (!ENABLED) return;
        LOGGER.info("[SELFTEST] enabled (SC_SELFTEST env var present)");

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The counter is recorded rather than reset. For example, a join at counter 500 gives
            // t=100 at counter 600, which takes the "1-lobby" screenshot.
            joinTick = tickCounter;
            LOGGER.info("[SELFTEST] joined world at t=0");
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            joinTick = -1;
            LOGGER.info("[SELFTEST] disconnected");
        });

        ClientTickEvents.END_CLIENT_TICK.register(ClientSelfTest::tick);
    }

    private static void tick(Minecraft client) {
        // Incremented before the joined check so the counter keeps advancing outside a world.
        tickCounter++;
        if (joinTick < 0) return;
        // Each schedule branch matches one exact t, so it fires once per join; a step whose tick
        // is skipped is not retried.
        int t = tickCounter - (int) joinTick;

        if (t == 100) {
            screenshot("1-lobby");
        } else if (t == 120) {
            LOGGER.info("[SELFTEST] opening challenge book GUI");
            ChallengeBookOpener.openChallengeBook();
        } else if (t == 140) {
            screenshot("2-gui-initial");
        } else if (t == 150) {
            clickButton(client, "\u804c\u4e1a"); // 职业
        } else if (t == 158) {
            screenshot("2b-profession");
        } else if (t == 160) {
            // The choice follows the order of screen.children(), so it depends on the order in
            // which the screen added its widgets.
            clickButtonNotContaining(client, "\u8fd4\u56de"); // first button that isn't 返回
        } else if (t == 170) {
            clickButton(client, "\u4e2a\u4eba\u6a21\u5f0f"); // 个人模式
        } else if (t == 180) {
            clickButton(client, "\u76ee\u6807");
        } else if (t == 185) {
            clickCard(client);
        } else if (t == 186) {
            // Enable inv_slot_lock through the toggle payload.
            ClientPlayNetworking.send(new NetworkRegistry.ChallengeTogglePayload("inv_slot_lock", true));
            LOGGER.info("[SELFTEST] inv_slot_lock toggled on");
        } else if (t == 187) {
            // Clicks raw screen coordinates through the screen's own mouse handler rather than a
            // located widget, so it depends on the current layout and scroll offset.
            clickCardAt(client, 227 - 91, 104);
        } else if (t == 189) {
            clickCardAt(client, 227 - 91, 144);
        } else if (t == 190) {
            // Scroll amounts go through the screen handler in separate steps (-6, then -44), so
            // the two screenshots capture different offsets.
            scroll(client, -6.0);
        } else if (t == 191) {
            screenshot("3a-custom-cards");
        } else if (t == 192) {
            scroll(client, -44.0);
        } else if (t == 200) {
            screenshot("3-gui-scrolled");
        } else if (t == 205) {
            // close GUI to check the lobby HUD
            client.setScreenAndShow(null);
            LOGGER.info("[SELFTEST] GUI closed for HUD check");
        } else if (t == 215) {
            screenshot("3b-hud-lobby");
        } else if (t == 225) {
            ChallengeBookOpener.openChallengeBook();
        } else if (t == 230) {
            scroll(client, -50.0);
        } else if (t == 235) {
            clickEventRow(client);
        } else if (t == 240) {
            screenshot("3c-event-checked");
        } else if (t == 250) {
            scroll(client, 3.0);
        } else if (t == 255) {
            // The payload is sent directly over the network, not through a GUI click.
            ClientPlayNetworking.send(new NetworkRegistry.LobbyVotePayload(0));
            LOGGER.info("[SELFTEST] lobby confirm vote sent");
        } else if (t == 260) {
            ClientPlayNetworking.send(new NetworkRegistry.StartGamePayload());
            LOGGER.info("[SELFTEST] StartGamePayload sent");
        } else if (t == 280) {
            // The command is passed without a leading slash; the log line adds one.
            sendCommand(client, "sc tp");
        } else if (t == 345) {
            screenshot("4a-freeze-countdown");
        } else if (t == 390) {
            screenshot("4b-after-start");
        } else if (t == 410) {
            // open the inventory to check the slot-lock overlay
            client.setScreenAndShow(new InventoryScreen(client.player));
            LOGGER.info("[SELFTEST] inventory opened for lock overlay check");
        } else if (t == 415) {
            // log the synced inv_slot_lock entry
            StringBuilder sb = new StringBuilder();
            // If no synced entry has this id, lock-entry is logged empty while the entry count
            // still shows how many arrived.
            for (NetworkRegistry.ChallengeSyncPayload.Entry e : ClientState.INSTANCE.challengeEntries) {
                if ("inv_slot_lock".equals(e.challengeId())) {
                    sb.append("enabled=").append(e.enabled()).append(" cv=").append(e.customValue()).append(';');
                }
            }
            LOGGER.info("[SELFTEST] phase={} lock-entry=[{}] entries-size={}",
                    ClientState.INSTANCE.currentPhase, sb,
                    ClientState.INSTANCE.challengeEntries.size());
        } else if (t == 430) {
            screenshot("5-inventory-lock");
        } else if (t == 450) {
            client.setScreenAndShow(null);
            LOGGER.info("[SELFTEST] COMPLETE");
        }

        // --- Xaero sweep end-to-end test (needs the integrated server) ---
        if ("PLAYING".equals(ClientState.INSTANCE.currentPhase) && xaeroPlayingSince < 0) {
            xaeroPlayingSince = t;
            LOGGER.info("[SELFTEST] XAERO phase PLAYING first seen at t={}", t);
        }
        // Example timeline: PLAYING first seen at t=300 gives the before-count at 500, endGame at
        // 700, the screenshot at 860, the first after-count at 960 and the verdict at 1160.
        if (xaeroPlayingSince >= 0 && !xaeroSampled && t >= xaeroPlayingSince + 200) {
            xaeroSampled = true;
            xaeroBeforeDirs = countArenaDirs();
            LOGGER.info("[SELFTEST] XAERO arena dirs BEFORE endgame = {}", xaeroBeforeDirs);
        }
        // xaeroEndAt is set before checking for a server, so a null server is logged once and the
        // later offset stages still run from this tick.
        if (xaeroPlayingSince >= 0 && xaeroEndAt < 0 && t >= xaeroPlayingSince + 400) {
            xaeroEndAt = t;
            IntegratedServer srv = client.getSingleplayerServer();
            if (srv != null) {
                // endGame is queued onto the server thread, and the phase is re-read there because
                // it may have changed since the client saw PLAYING.
                srv.execute(() -> {
                    GameStateManager gsm = GameStateManager.getInstance();
                    if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                        gsm.endGame(gsm.getCurrentFinalGoal());
                        LOGGER.info("[SELFTEST] endGame invoked on server thread");
                    } else {
                        LOGGER.warn("[SELFTEST] skip endGame, phase={}", gsm.getCurrentPhase());
                    }
                });
            } else {
                LOGGER.warn("[SELFTEST] singleplayer server is null, Xaero end-to-end test skipped");
            }
        }
        if (xaeroEndAt >= 0 && !xaeroShotDone && t >= xaeroEndAt + 160) {
            xaeroShotDone = true;
            screenshot("6-back-to-lobby");
        }
        if (xaeroEndAt >= 0 && !xaeroChecked1 && t >= xaeroEndAt + 260) {
            xaeroChecked1 = true;
            // The first after-count is only logged; the verdict below uses a fresh recount taken
            // 200 ticks later.
            xaeroAfterDirs = countArenaDirs();
            LOGGER.info("[SELFTEST] XAERO arena dirs AFTER lobby sweep r1 = {}", xaeroAfterDirs);
        }
        if (xaeroEndAt >= 0 && !xaeroVerified && t >= xaeroEndAt + 460) {
            xaeroVerified = true;
            xaeroAfterDirs = countArenaDirs();
            int lobbyDirs = countLobbyDirs();
            LOGGER.info("[SELFTEST] XAERO arena dirs FINAL = {} (before={}), lobby dirs kept = {}",
                    xaeroAfterDirs, xaeroBeforeDirs, lobbyDirs);
            // Verification needs all three conditions: arena directories existed before the
            // endgame, none remain, and at least one lobby directory is still present.
            if (xaeroBeforeDirs > 0 && xaeroAfterDirs == 0 && lobbyDirs > 0) {
                LOGGER.info("[SELFTEST] XAERO SWEEP VERIFIED");
            } else {
                LOGGER.warn("[SELFTEST] XAERO SWEEP NOT VERIFIED (before={} after={} lobby={})",
                        xaeroBeforeDirs, xaeroAfterDirs, lobbyDirs);
            }
        }
    }

    /**
     * The -1 values mark a stage not yet reached, and each boolean is a one-shot guard that stops
     * its stage from repeating on later ticks.
     */
    private static int xaeroPlayingSince = -1;
    private static boolean xaeroSampled = false;
    private static int xaeroEndAt = -1;
    private static boolean xaeroShotDone = false;
    private static boolean xaeroChecked1 = false;
    private static boolean xaeroVerified = false;
    private static int xaeroBeforeDirs = -1;
    private static int xaeroAfterDirs = -1;

    /**
     * Walks up to 8 levels under three roots in the game directory and skips any root that is not
     * a directory. Each directory name is normalised by turning '$', '%' and '.' into ':' and
     * lowercasing it. For example, "Survival-Contract$arena_1" becomes "survival-contract:arena_1"
     * and counts as an arena directory. Arena mode excludes names that also contain the lobby
     * marker.
     */
    private static int countDirs(boolean arena) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        // Kept in a one-element array because the forEach lambda cannot assign to a local
        // variable.
        int[] count = {0};
        for (String rootName : new String[]{"xaero", "XaeroWaypoints", "XaeroWorldMap"}) {
            Path root = gameDir.resolve(rootName);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> walk = Files.walk(root, 8)) {
                walk.filter(p -> Files.isDirectory(p)).forEach(p -> {
                    String name = p.getFileName().toString();
                    String norm = name.replace('$', ':').replace('%', ':').replace('.', ':').toLowerCase();
                    if (arena) {
                        if (norm.contains("survival-contract:arena")
                                && !norm.contains("survival-contract:lobby")) {
                            count[0]++;
                        }
                    } else {
                        if (norm.contains("survival-contract:lobby")) count[0]++;
                    }
                });
            } catch (IOException e) {
                // ignore
            }
        }
        return count[0];
    }

    private static int countArenaDirs() {
        return countDirs(true);
    }

    private static int countLobbyDirs() {
        return countDirs(false);
    }

    /**
     * The tag appears only in the log, not in the grab call. Any Throwable is caught, so a failed
     * capture cannot break the tick handler.
     */
    private static void screenshot(String tag) {
        Minecraft client = Minecraft.getInstance();
        try {
            Screenshot.grab(client, false);
            LOGGER.info("[SELFTEST] screenshot taken: {}", tag);
        } catch (Throwable e) {
            LOGGER.warn("[SELFTEST] screenshot {} failed: {}", tag, e.toString());
        }
    }

    /**
     * Collects only the Button instances among the current screen's direct children; with no
     * screen open, the pattern match fails and the list is empty.
     */
    private static List<Button> findButtons(Minecraft client) {
        List<Button> out = new ArrayList<>();
        if (((Object) client.gui.screen()) instanceof net.minecraft.client.gui.screens.Screen screen) {
            for (net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
                if (child instanceof Button b) out.add(b);
            }
        }
        return out;
    }

    private static void clickButton(Minecraft client, String labelPart) {
        for (Button b : findButtons(client)) {
            if (b.getMessage().getString().contains(labelPart)) {
                click(client, b);
                return;
            }
        }
        LOGGER.warn("[SELFTEST] button containing '{}' NOT FOUND (screen={})", labelPart, client.gui.screen());
    }

    private static void clickButtonNotContaining(Minecraft client, String excludePart) {
        for (Button b : findButtons(client)) {
            if (!b.getMessage().getString().contains(excludePart)) {
                click(client, b);
                return;
            }
        }
        LOGGER.warn("[SELFTEST] no button excluding '{}' FOUND (screen={})", excludePart, client.gui.screen());
    }

    /**
     * Clicks at the button's centre by calling its own mouseClicked, which bypasses the screen's
     * dispatch. For example, x=10 and width=100 give cx=60. The label and screen are logged again
     * afterwards because the click may change either one.
     */
    private static void click(Minecraft client, Button b) {
        String before = b.getMessage().getString();
        double cx = b.getX() + b.getWidth() / 2.0;
        double cy = b.getY() + b.getHeight() / 2.0;
        LOGGER.info("[SELFTEST] clicking '{}' at ({},{}) screen={}",
                before, (int) cx, (int) cy, client.gui.screen().getClass().getSimpleName());
        net.minecraft.client.input.MouseButtonEvent press =
                new net.minecraft.client.input.MouseButtonEvent(cx, cy,
                        new net.minecraft.client.input.MouseButtonInfo(0, 0));
        boolean consumed = b.mouseClicked(press, false);
        LOGGER.info("[SELFTEST] click consumed={} after='{}' screen={}", consumed, b.getMessage().getString(),
                client.gui.screen() == null ? "null" : client.gui.screen().getClass().getSimpleName());
    }

    private static void clickCard(Minecraft client) {
        clickCardAt(client, 227 - 91, 64);
    }

    private static void clickCardAt(Minecraft client, int x, int y) {
        if (client.gui.screen() instanceof ChallengeBookScreen screen) {
            LOGGER.info("[SELFTEST] clicking card at ({},{})", x, y);
            net.minecraft.client.input.MouseButtonEvent press =
                    new net.minecraft.client.input.MouseButtonEvent(x, y,
                            new net.minecraft.client.input.MouseButtonInfo(0, 0));
            boolean consumed = screen.mouseClicked(press, false);
            LOGGER.info("[SELFTEST] card click consumed={}", consumed);
        } else {
            LOGGER.warn("[SELFTEST] card click skipped, screen={}", client.gui.screen());
        }
    }

    private static void clickEventRow(Minecraft client) {
        if (client.gui.screen() instanceof ChallengeBookScreen screen) {
            double cx = 66;
            // The y position tracks the screen height. For example, a height of 240 gives a grid
            // height of 104 and a cy of 44 + 104 - 14 = 134.
            double cy = 44 + screenGridHeight(client) - 14;
            LOGGER.info("[SELFTEST] clicking event row at ({},{})", (int) cx, (int) cy);
            net.minecraft.client.input.MouseButtonEvent press =
                    new net.minecraft.client.input.MouseButtonEvent(cx, cy,
                            new net.minecraft.client.input.MouseButtonInfo(0, 0));
            boolean consumed = screen.mouseClicked(press, false);
            LOGGER.info("[SELFTEST] event row click consumed={}", consumed);
        } else {
            LOGGER.warn("[SELFTEST] event row click skipped, screen={}", client.gui.screen());
        }
    }

    // mirrors the challenge book's grid area height
    private static int screenGridHeight(Minecraft client) {
        return client.gui.screen().height - 44 - 76 - 16;
    }

    private static void sendCommand(Minecraft client, String command) {
        try {
            // With no player present, nothing is sent and nothing is logged.
            if (client.player != null) {
                client.player.connection.sendCommand(command);
                LOGGER.info("[SELFTEST] sent command /{}", command);
            }
        } catch (Throwable e) {
            LOGGER.warn("[SELFTEST] sendCommand {} failed: {}", command, e.toString());
        }
    }

    private static void scroll(Minecraft client, double notches) {
        if (client.gui.screen() instanceof ChallengeBookScreen screen) {
            // The scroll is applied at a fixed point (200,100), with zero horizontal movement and
            // the notches as the vertical amount.
            boolean consumed = screen.mouseScrolled(200, 100, 0, notches);
            LOGGER.info("[SELFTEST] scrolled {} notches, consumed={}", notches, consumed);
        } else {
            LOGGER.warn("[SELFTEST] scroll skipped, screen={}", client.gui.screen());
        }
    }
}
