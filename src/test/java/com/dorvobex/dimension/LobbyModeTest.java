package com.dorvobex.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/**
 * Job 2: the lobby switch — config/survival-contract/lobby-mode.json on a dedicated server, the world
 * marker in single player. (SC_SELFTEST / SC_SERVERTEST=1 are environment variables a test JVM cannot set.)
 */
class LobbyModeTest {

    @Test
    void switchedOffServerPlaysVanillaAndMarkedWorldGetsTheLobby() throws Exception {
        Path run = Files.createTempDirectory("sc-mode-off");
        // On a dedicated server, enabled false means vanilla play. The player stays in the
        // overworld in survival with an empty inventory, and no lobby folder is written.
        write(run.resolve("config/survival-contract/lobby-mode.json"), "{\"enabled\": false}");
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            ServerPlayer p = sts.placePlayer("Vanilla");
            sts.tick(3);
            assertFalse(LobbyMode.isActive());
            assertSame(sts.server.overworld(), p.level());
            assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer());
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) assertTrue(p.getInventory().getItem(i).isEmpty());
            assertFalse(Files.exists(run.resolve("world/dimensions/survival-contract/lobby")));
        }

        run = Files.createTempDirectory("sc-mode-marker");
        // An empty file is enough, because only the marker's presence is checked.
        write(run.resolve("world").resolve(LobbyMode.MARKER_DIR).resolve(LobbyMode.MARKER_FILE), "");
        // false starts a single-player server, where lobby-mode.json does not decide.
        try (ServerTestSupport sts = ServerTestSupport.start(run, false)) {
            ServerPlayer p = sts.placePlayer("Host");
            sts.tick(3);
            assertTrue(LobbyMode.isActive());
            assertSame(sts.server.getLevel(LobbyDimensionSetup.LOBBY_LEVEL_KEY), p.level());
            assertEquals(GameType.ADVENTURE, p.gameMode.getGameModeForPlayer());
        }
    }

    @Test
    void switchDefaultsAndItsScope() throws Exception {
        // A fresh dedicated server writes an enabled template and runs the lobby; a file without
        // "enabled", or one that cannot be read, also counts as on.
        Path run = Files.createTempDirectory("sc-mode-fresh");
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            assertTrue(LobbyMode.isActive());
            assertTrue(Files.readString(run.resolve("config/survival-contract/lobby-mode.json")).contains("\"enabled\": true"));
        }
        // Once the server is closed the switch reads off again, so static state is reset on stop.
        assertFalse(LobbyMode.isActive()); // the switch does not outlive its server
        // A body missing the "enabled" key and a body that is not valid JSON must both leave the
        // lobby on.
        for (String body : new String[] {"{\"other\": 1}", "{not json"}) {
            run = Files.createTempDirectory("sc-mode-cfg");
            write(run.resolve("config/survival-contract/lobby-mode.json"), body);
            assertEquals(true, activeAfterStart(run, true), body);
        }

        // Single player: no marker means vanilla, whatever lobby-mode.json says.
        run = Files.createTempDirectory("sc-mode-sp");
        write(run.resolve("config/survival-contract/lobby-mode.json"), "{\"enabled\": true}");
        assertEquals(false, activeAfterStart(run, false));
        // A folder of the marker's name is not the marker.
        run = Files.createTempDirectory("sc-mode-sp-dir");
        // A directory at the marker path must not switch the lobby on.
        Files.createDirectories(run.resolve("world").resolve(LobbyMode.MARKER_DIR).resolve(LobbyMode.MARKER_FILE));
        assertEquals(false, activeAfterStart(run, false));
    }

    /**
     * The flag is read while the server is still running. Try-with-resources closes the server
     * only after the return value is taken.
     */
    private static boolean activeAfterStart(Path run, boolean dedicated) throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start(run, dedicated)) {
            return LobbyMode.isActive();
        }
    }

    private static void write(Path file, String body) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, body);
    }
}
