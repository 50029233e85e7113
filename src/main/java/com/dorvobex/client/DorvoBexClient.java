/*
 * Client start-up wiring for the mod, all of it sharing the singleton ClientState.INSTANCE. It
 * first installs a locked-slot predicate that reads the synced challenge list. It then registers
 * the network handlers and several helper hooks, three key mappings under one category, and the
 * HUD. An end-of-tick callback turns queued key presses into actions and counts remainingSeconds
 * down once every 20 ticks while the phase is PLAYING and no freeze is active.
 */
package com.dorvobex.client;

import com.dorvobex.client.gui.ChallengeBookOpener;
import com.dorvobex.client.gui.RulePreviewScreen;
import com.dorvobex.lock.LockedSlots;
import com.dorvobex.network.NetworkRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorvoBexClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("survival-contract-client");
    private static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("survival-contract", "main"));
    private static KeyMapping openBookKey;
    private static KeyMapping openTeamChestKey;
    private static KeyMapping rulePreviewKey;
    /**
     * Counts client ticks toward the next one-second step. It is reset whenever the countdown is
     * inactive, so the first decrement after resuming comes a full 20 ticks later.
     */
    private static int clientTickCounter = 0;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Survival Contract client initializing...");

        // Enable client-side locked slot grey out
        LockedSlots.clientChecker = (player, slot) -> {
                ClientState cs = ClientState.INSTANCE;
                // The phase is compared case-insensitively here but with exact case in the tick
                // handler below, so a phase of "playing" locks slots without starting the
                // countdown.
                if (!"PLAYING".equalsIgnoreCase(cs.currentPhase)) return false;
                // Only the first entry with the "inv_slot_lock" id decides. If there is none, no
                // slot is locked.
                for (var e : cs.challengeEntries) {
                    if ("inv_slot_lock".equals(e.challengeId())) {
                        if (!e.enabled()) return false;
                        int v = e.customValue();
                        // The stored value maps inversely. 9 locks 27 slots, 27 locks 9, and any
                        // other value locks 18.
                        int lockCount = v == 9 ? 27 : v == 27 ? 9 : 18;
                        // Locking starts at slot 9. With v = 9 the locked range is slots 9 to 35;
                        // with v = 27 it is slots 9 to 17.
                        return slot >= 9 && slot < 9 + lockCount;
                    }
                }
                return false;
            };

        // Register client-side network receivers
        ClientState.INSTANCE.registerNetworkHandlers();

        XaeroWaypointCleaner.register();

        ChallengeBookOpener.register();

        ClientSelfTest.register();

        CreateWorldUiTest.register();

        // Keybindings (use KEY_CATEGORY so they show under Survival Contract)
        openBookKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.survival-contract.open_book",
                GLFW.GLFW_KEY_B,
                KEY_CATEGORY
        ));
        openTeamChestKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.survival-contract.open_team_chest",
                GLFW.GLFW_KEY_G,
                KEY_CATEGORY
        ));
        rulePreviewKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.survival-contract.rule_preview",
                GLFW.GLFW_KEY_O,
                KEY_CATEGORY
        ));

        // Client tick: key handling + local timer countdown
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is drained in a loop, so several presses queued within one tick each
            // open the book.
            while (openBookKey != null && openBookKey.consumeClick()) {
                ChallengeBookOpener.openChallengeBook();
            }
            while (openTeamChestKey != null && openTeamChestKey.consumeClick()) {
                // Each press sends one empty OpenTeamChestPayload to the server. Nothing is opened
                // locally.
                ClientPlayNetworking.send(new NetworkRegistry.OpenTeamChestPayload());
            }
            while (rulePreviewKey != null && rulePreviewKey.consumeClick()) {
                // Open the rule preview panel unless it is already open
                if (!ClientState.INSTANCE.rulePreviewOpen && "PLAYING".equals(ClientState.INSTANCE.currentPhase)) {
                    client.setScreenAndShow(new RulePreviewScreen());
                }
            }
            // Local countdown — decrement remainingSeconds 1/sec
            if ("PLAYING".equals(ClientState.INSTANCE.currentPhase) && ClientState.INSTANCE.freezeSeconds <= 0) {
                clientTickCounter++;
                // At the normal 20 ticks per second this takes one second off the timer each
                // second.
                if (clientTickCounter >= 20) {
                    clientTickCounter = 0;
                    // -1 = 无限制, 不递减; 其他值正常倒计时
                    if (ClientState.INSTANCE.remainingSeconds > 0) {
                        ClientState.INSTANCE.remainingSeconds--;
                    }
                }
            } else {
                clientTickCounter = 0;
            }
        });

        // Register HUD renderer
        HudRenderer.register();

        LOGGER.info("Survival Contract client initialized successfully!");
    }
}
