/*
 * Starts a dedicated server over a fresh temp folder and checks what startup set up: the
 * registered block, the lobby level and the manager state. Through one player it then drives
 * joining, a game-mode payload and a command, starts a game and stops the server. After the stop,
 * the session file must exist and the lobby and game managers must be shut down.
 */
package com.dorvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.civilization.CivilBlocks;
import com.dorvobex.dimension.LobbyDimensionSetup;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.dimension.LobbyMode;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GameMode;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Job 1: what DorvoBex.onInitialize registers, what SERVER_STARTED starts and what SERVER_STOPPING saves. */
class ServerStartStopTest {

    @Test
    void startRegistersAndStartsEverythingAndStopSavesTheSession() throws Exception {
        GameStateManager gsm = GameStateManager.getInstance();
        Path run = Files.createTempDirectory("sc-startstop");
        // Where the session is expected once the server stops.
        Path session = run.resolve("world/survival-contract-session.nbt");
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            // Blocks, lobby dimension, managers.
            assertSame(CivilBlocks.CLAIM_WOOL_RED, BuiltInRegistries.BLOCK.getValue(DorvoBex.id("claim_wool_red")));
            ServerLevel lobby = sts.server.getLevel(LobbyDimensionSetup.LOBBY_LEVEL_KEY);
            assertSame(lobby, LobbyManager.getInstance().getLobbyLevel());
            assertSame(sts.server, gsm.getServer());
            assertEquals(GamePhase.LOBBY, gsm.getCurrentPhase());

            // Listeners (join -> lobby), payloads (a client's mode choice), the /sc commands.
            ServerPlayer p = sts.placePlayer("Starter");
            sts.tick(2);
            assertSame(lobby, p.level());
            sts.send(p, new NetworkRegistry.SetGameModePayload("teams"));
            assertEquals(GameMode.TEAMS, gsm.getGameMode());
            // Set back to solo so the game below starts in that mode.
            sts.send(p, new NetworkRegistry.SetGameModePayload("solo"));
            assertEquals(1, sts.run(p, "sc spectate"));
            assertEquals(GameType.SPECTATOR, p.gameMode.getGameModeForPlayer());
            // Toggled back out of spectating before startGame.
            sts.run(p, "sc spectate");

            // A game in progress is saved when the server stops, and the managers stop.
            sts.startGame(p);
            assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
            // Stopped inside the try so the shutdown can be checked before close runs.
            sts.server.stopServer();
            assertTrue(Files.isRegularFile(session));
            assertFalse(LobbyMode.isActive());
            assertNull(gsm.getServer());
            assertFalse(LobbyManager.getInstance().isLobbyReady());
        } finally {
            // The GameStateManager singleton outlives this server, so its phase is reset even when
            // an assertion fails.
            gsm.setCurrentPhase(GamePhase.LOBBY);
        }
    }
}
