/*
 * Runs /sc commands as players through the dispatcher of one server that every test in the class
 * shares, checking a success and a refusal for each command. A refusal shows either as a result of
 * 0 with no change, or as a CommandSyntaxException from the dispatcher for a player without op.
 * The server, its logged-in players and the GameStateManager singleton all outlive a single test,
 * so phase and play style are put back to LOBBY and NORMAL after each one.
 */
package com.dorvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.api.ExampleAddonStyle;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.game.GameStateManager.Team;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 17: the /sc commands through the server's dispatcher, each with one refusal. */
class ScCommandsTest {
    private static ServerTestSupport sts;
    private final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        // A few ticks let the server settle before the first test places players.
        sts.tick(5);
    }

    @AfterAll
    static void stopServer() throws Exception {
        sts.close();
    }

    @AfterEach
    void backToLobby() {
        // Tests switch the singleton's phase and style; without this the next test would start
        // mid-game.
        gsm.setCurrentPhase(GamePhase.LOBBY);
        gsm.setPlayStyle(PlayStyle.NORMAL);
    }

    @Test
    void spectateTogglesInTheLobbyOnly() throws Exception {
        ServerPlayer p = sts.placePlayer("Watcher");
        sts.tick(2);
        assertEquals(1, sts.run(p, "sc spectate"));
        assertEquals(GameType.SPECTATOR, p.gameMode.getGameModeForPlayer());
        assertTrue(gsm.isLobbySpectator(p.getUUID()));
        // A second run toggles spectating off, back to the lobby's adventure mode.
        assertEquals(1, sts.run(p, "sc spectate"));
        assertEquals(GameType.ADVENTURE, p.gameMode.getGameModeForPlayer());

        gsm.setCurrentPhase(GamePhase.PLAYING);
        // While PLAYING the command returns 0 and leaves the game mode as it was.
        assertEquals(0, sts.run(p, "sc spectate"));
        assertEquals(GameType.ADVENTURE, p.gameMode.getGameModeForPlayer());
    }

    @Test
    void tpGoesToATeammateOnly() throws Exception {
        ServerPlayer a = sts.placePlayer("RedA");
        ServerPlayer b = sts.placePlayer("RedB");
        ServerPlayer c = sts.placePlayer("BlueC");
        gsm.setPlayerTeam(a.getUUID(), Team.RED);
        gsm.setPlayerTeam(b.getUUID(), Team.RED);
        gsm.setPlayerTeam(c.getUUID(), Team.BLUE);
        // RedB is moved to distinct coordinates so that a teleport onto it can be seen in RedA's X
        // and Z.
        b.teleportTo(sts.server.overworld(), 40.5, b.getY(), -20.5, Set.of(), 0f, 0f, false);
        gsm.setCurrentPhase(GamePhase.PLAYING);

        assertEquals(1, sts.run(a, "sc tp RedB"));
        assertEquals(40.5, a.getX(), 1e-6);
        assertEquals(-20.5, a.getZ(), 1e-6);

        double cx = c.getX();
        // BlueC is on another team than RedA, so the command returns 0 and BlueC stays put.
        assertEquals(0, sts.run(c, "sc tp RedA"));
        assertEquals(cx, c.getX(), 1e-6);
    }

    @Test
    void addscoreNeedsAdminAndANonNormalStyle() throws Exception {
        ServerPlayer admin = sts.placePlayer("Admin");
        ServerPlayer plain = sts.placePlayer("Plain");
        sts.op(admin);
        // addscore needs a play style other than NORMAL, so GODS_LIES is set first.
        gsm.setPlayStyle(PlayStyle.GODS_LIES);
        int before = gsm.getScore(plain.getUUID());

        assertEquals(1, sts.run(admin, "sc addscore Plain 7"));
        assertEquals(before + 7, gsm.getScore(plain.getUUID()));

        // Plain is not op, so the dispatcher throws and the score stays at before + 7.
        assertThrows(CommandSyntaxException.class, () -> sts.run(plain, "sc addscore Plain 7"));
        assertEquals(before + 7, gsm.getScore(plain.getUUID()));
    }

    @Test
    void styleListsAndSwitchesForGamemastersOnly() throws Exception {
        ServerPlayer gm = sts.placePlayer("Master");
        ServerPlayer plain = sts.placePlayer("Guest");
        sts.op(gm);

        assertEquals(1, sts.run(gm, "sc style"));
        assertEquals(1, sts.run(gm, "sc style STOWAWAY"));
        assertEquals(PlayStyle.STOWAWAY, gsm.getPlayStyle());

        // The refusal leaves STOWAWAY in place.
        assertThrows(CommandSyntaxException.class, () -> sts.run(plain, "sc style NORMAL"));
        assertEquals(PlayStyle.STOWAWAY, gsm.getPlayStyle());

        // An add-on style is named by its namespaced id (the example is for teams).
        gsm.setGameMode(GameStateManager.GameMode.TEAMS);
        assertEquals(1, sts.run(gm, "sc style " + ExampleAddonStyle.ID));
        assertEquals(ExampleAddonStyle.ID, gsm.getPlayStyleKey());
        // @AfterEach does not reset the game mode, so SOLO is restored here.
        gsm.setGameMode(GameStateManager.GameMode.SOLO);
    }

    @Test
    void endgameEndsAPlayingGameForAdminsOnly() throws Exception {
        ServerPlayer admin = sts.placePlayer("Ender");
        ServerPlayer plain = sts.placePlayer("Bystander");
        sts.op(admin);
        gsm.setCurrentPhase(GamePhase.PLAYING);

        // The refused call leaves the game PLAYING; only the op's run moves it to FINISHED.
        assertThrows(CommandSyntaxException.class, () -> sts.run(plain, "sc endgame"));
        assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());

        assertEquals(1, sts.run(admin, "sc endgame"));
        assertEquals(GamePhase.FINISHED, gsm.getCurrentPhase());
    }
}
