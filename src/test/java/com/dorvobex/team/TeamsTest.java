/*
 * Checks red and blue teams on one server shared by both tests. Each test places its players and
 * switches the lobby to teams by sending the mode payload. The split is read back from both
 * GameStateManager and the scoreboard teams "survival_red" and "survival_blue". backToSolo resets
 * phase, teams, mode, spectators and team chests and removes every player, so each test starts
 * with an empty player list.
 */
package com.dorvobex.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GameMode;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.Team;
import com.dorvobex.game.TeamChestManager;
import com.dorvobex.network.NetworkRegistry.OpenTeamChestPayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7: Teams from the book split the players into red and blue scoreboard teams; G opens the team's shared chest. */
class TeamsTest {
    private static ServerTestSupport sts;
    private final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        // A few ticks run before any player is placed.
        sts.tick(5);
    }

    @AfterAll
    static void stopServer() throws Exception {
        sts.close();
    }

    @AfterEach
    void backToSolo() {
        gsm.setCurrentPhase(GamePhase.LOBBY);
        // Teams are cleared while the game mode is still the one the test left.
        TeamManager.getInstance().clearTeams(sts.server);
        gsm.setGameMode(GameMode.SOLO);
        gsm.clearLobbySpectators();
        TeamChestManager.getInstance().clearAll();
        // The list is copied because removing a player changes the live player list while it is
        // being walked.
        for (ServerPlayer p : List.copyOf(sts.server.getPlayerList().getPlayers())) sts.server.getPlayerList().remove(p);
    }

    @Test
    void teamsSplitThePlayersAndShareAChest() {
        List<ServerPlayer> players = List.of(sts.placePlayer("P1"), sts.placePlayer("P2"), sts.placePlayer("P3"));
        sts.tick(2);
        // With three players the split comes out two red, one blue, as asserted below.
        sts.send(players.get(0), new SetGameModePayload("TEAMS"));

        Scoreboard board = sts.server.getScoreboard();
        PlayerTeam red = board.getPlayerTeam("survival_red");
        PlayerTeam blue = board.getPlayerTeam("survival_blue");
        assertEquals(2, red.getPlayers().size());
        assertEquals(1, blue.getPlayers().size());
        assertEquals(Optional.of(TeamColor.RED), red.getColor());
        assertEquals(Optional.of(TeamColor.BLUE), blue.getColor());
        for (ServerPlayer p : players) {
            // Any player not on red is expected on blue, since all three are split.
            PlayerTeam expected = gsm.getPlayerTeam(p.getUUID()) == Team.RED ? red : blue;
            assertSame(expected, board.getPlayersTeam(p.getScoreboardName()));
        }

        // G in play: both reds see one chest, blue has its own.
        List<ServerPlayer> reds = players.stream().filter(p -> gsm.getPlayerTeam(p.getUUID()) == Team.RED).toList();
        ServerPlayer blueOne = players.stream().filter(p -> gsm.getPlayerTeam(p.getUUID()) == Team.BLUE).findFirst().orElseThrow();
        // The phase is set directly instead of starting a game, which is enough for the chest
        // payload to open a chest.
        gsm.setCurrentPhase(GamePhase.PLAYING);
        sts.send(reds.get(0), new OpenTeamChestPayload());
        // assertInstanceOf also returns the cast menu, so its container can be filled straight
        // away.
        Container redChest = assertInstanceOf(ChestMenu.class, reds.get(0).containerMenu).getContainer();
        redChest.setItem(0, new ItemStack(Items.DIAMOND, 3));
        sts.send(reds.get(1), new OpenTeamChestPayload());
        // The second red player sees the three diamonds, so both reds are served the same
        // container.
        Container seen = ((ChestMenu) reds.get(1).containerMenu).getContainer();
        assertEquals(3, seen.getItem(0).getCount());
        sts.send(blueOne, new OpenTeamChestPayload());
        Container blueChest = ((ChestMenu) blueOne.containerMenu).getContainer();
        // Blue gets a different container, and its first slot is empty even though red's holds
        // diamonds.
        assertNotSame(redChest, blueChest);
        assertTrue(blueChest.getItem(0).isEmpty());

        // Back to solo: nobody is left in the coloured teams.
        gsm.setCurrentPhase(GamePhase.LOBBY);
        sts.send(players.get(0), new SetGameModePayload("SOLO"));
        for (ServerPlayer p : players) {
            assertNull(board.getPlayersTeam(p.getScoreboardName()));
            assertEquals(Team.NONE, gsm.getPlayerTeam(p.getUUID()));
        }
    }

    @Test
    void spectatorsStayOutAndLateJoinersEvenTheTeams() {
        ServerPlayer a = sts.placePlayer("A");
        ServerPlayer b = sts.placePlayer("B");
        ServerPlayer c = sts.placePlayer("C");
        ServerPlayer watcher = sts.placePlayer("Watcher");
        sts.tick(2);
        // The spectator is registered before the switch to teams, so it is left out of the split.
        gsm.addLobbySpectator(watcher.getUUID());
        sts.send(a, new SetGameModePayload("TEAMS"));
        assertEquals(Team.NONE, gsm.getPlayerTeam(watcher.getUUID()));
        // Three playing players give two reds, so blue starts one short.
        assertEquals(2, gsm.getTeamMembers(Team.RED).size());

        ServerPlayer late = sts.placePlayer("Late");
        // Two ticks let the join be handled and the late player be put on a team.
        sts.tick(2);
        // The late player fills the smaller team, evening it at two against two.
        assertEquals(Team.BLUE, gsm.getPlayerTeam(late.getUUID()));
        assertEquals("survival_blue", sts.server.getScoreboard().getPlayersTeam("Late").getName());
        assertEquals(2, gsm.getTeamMembers(Team.BLUE).size());
    }
}
