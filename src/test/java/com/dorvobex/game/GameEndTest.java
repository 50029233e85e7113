/*
 * Plays whole games on one server shared by every test in the class and checks how each kind of
 * ending decides winners. A game is ended by a final-goal deed, by running out of time or by the
 * endgame command; the test then reads phase, scores and victory immunity from GameStateManager
 * and waits for the return to the lobby. Because the server and the singleton are shared, each
 * test is followed by ending any running game, restoring solo mode, the dragon goal and a
 * 120-minute duration, and removing every player.
 */
package com.dorvobex.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.MainEventListener;
import com.dorvobex.ServerTestSupport;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.game.GameStateManager.FinalGoal;
import com.dorvobex.game.GameStateManager.GameMode;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.Team;
import com.dorvobex.network.NetworkRegistry.GameDurationPayload;
import com.dorvobex.network.NetworkRegistry.SetFinalGoalPayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 12: final goals, timeout and forced ends pick the winners, grant immunity, and send everyone back to a reset lobby. */
class GameEndTest {
    private static ServerTestSupport sts;
    private final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        // A few ticks let start-up work settle before the first test places players.
        sts.tick(5);
    }

    @AfterAll
    static void stopServer() throws Exception {
        sts.close();
    }

    @AfterEach
    void backToLobby() {
        backToLobbyNow();
        gsm.setGameMode(GameMode.SOLO);
        gsm.setCurrentFinalGoal(FinalGoal.ENDER_DRAGON);
        gsm.setGameDurationMinutes(120);
        // The list is copied because removing players changes the live player list being iterated.
        for (ServerPlayer p : List.copyOf(sts.server.getPlayerList().getPlayers())) sts.server.getPlayerList().remove(p);
    }

    private void backToLobbyNow() {
        // endGame(null) is only called while a game is playing; the wait then gives up after 200
        // ticks even if the lobby phase never comes.
        if (gsm.getCurrentPhase() == GamePhase.PLAYING) gsm.endGame(null);
        for (int i = 0; i < 200 && gsm.getCurrentPhase() != GamePhase.LOBBY; i++) sts.tick(1);
    }

    @Test
    void dragonKillWinsAndEveryoneReturnsToTheLobby() {
        ServerPlayer slayer = sts.placePlayer("Slayer");
        ServerPlayer other = sts.placePlayer("Other");
        sts.tick(2);
        sts.send(slayer, new SetFinalGoalPayload("ENDER_DRAGON"));
        sts.startGame(slayer);
        int before = gsm.getScore(slayer.getUUID());

        ServerLevel end = ArenaWorldManager.getArenaEnd(sts.server);
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.TRIGGERED);
        end.addFreshEntity(dragon);
        // 1000 damage from a player attack kills the dragon at once, and the phase must read
        // FINISHED right after, with no tick in between.
        dragon.hurtServer(end, slayer.damageSources().playerAttack(slayer), 1000f);
        assertEquals(GamePhase.FINISHED, gsm.getCurrentPhase());
        assertEquals(FinalGoal.ENDER_DRAGON, gsm.winningGoal());
        // A final-goal kill is worth 15 points to the player who made it.
        assertEquals(before + 15, gsm.getScore(slayer.getUUID()));

        sts.tick(1);
        // One tick later the winner holds immunity 2, while the other player holds none and has
        // been made a spectator.
        assertEquals(2, gsm.getVictoryImmunity(slayer.getUUID()));
        assertEquals(0, gsm.getVictoryImmunity(other.getUUID()));
        assertEquals(GameType.SPECTATOR, other.gameMode.getGameModeForPlayer());

        // 105 more ticks, 106 after the finish, are enough for the arena to be gone, scores
        // cleared and both players back in the lobby in adventure mode with the book in slot 0.
        sts.tick(105);
        assertEquals(GamePhase.LOBBY, gsm.getCurrentPhase());
        assertNull(ArenaWorldManager.getArenaOverworld(sts.server));
        assertTrue(gsm.getAllScores().isEmpty());
        for (ServerPlayer p : List.of(slayer, other)) {
            assertSame(LobbyManager.getInstance().getLobbyLevel(), p.level());
            assertEquals(GameType.ADVENTURE, p.gameMode.getGameModeForPlayer());
            assertTrue(MainEventListener.isChallengeBook(p.getInventory().getItem(0)));
        }
    }

    @Test
    void eachGoalEndsTheGameOnlyByItsOwnDeed() {
        ServerPlayer p = sts.placePlayer("Seeker");
        sts.tick(2);

        // Wither goal: a dragon kill does not end it, a summoned wither does.
        sts.send(p, new SetFinalGoalPayload("WITHER"));
        sts.startGame(p);
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(sts.server);
        ServerLevel end = ArenaWorldManager.getArenaEnd(sts.server);
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.TRIGGERED);
        end.addFreshEntity(dragon);
        // Killing the dragon under the wither goal must leave the game PLAYING.
        dragon.hurtServer(end, p.damageSources().playerAttack(p), 1000f);
        sts.tick(1);
        assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
        // The summoner places the last skull on the block below (soul sand in play) and gets the bonus.
        BlockPos below = p.blockPosition().below();
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), new ItemStack(Items.WITHER_SKELETON_SKULL));
        // Using a wither skull on the top face of the block under the player marks this player as
        // the one who placed it; the wither spawned next is then credited to them with 15 points.
        p.gameMode.useItemOn(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false));
        int beforeWither = gsm.getScore(p.getUUID());
        WitherBoss wither = EntityTypes.WITHER.create(arena, EntitySpawnReason.TRIGGERED);
        wither.setPos(-10, 80, -10); // west and north of 0 count too
        arena.addFreshEntity(wither);
        sts.tick(1);
        assertEquals(FinalGoal.WITHER, gsm.winningGoal());
        assertEquals(beforeWither + 15, gsm.getScore(p.getUUID()));
        backToLobbyNow();

        // End goal: stepping into the arena's End is enough.
        sts.send(p, new SetFinalGoalPayload("ENDER_END"));
        sts.startGame(p);
        int before = gsm.getScore(p.getUUID());
        // Merely arriving in the arena End at (100, 50, 0) ends an ENDER_END game.
        p.teleportTo(ArenaWorldManager.getArenaEnd(sts.server), 100, 50, 0, Set.of(), 0f, 0f, false);
        sts.tick(1);
        assertEquals(FinalGoal.ENDER_END, gsm.winningGoal());
        assertEquals(before + 15, gsm.getScore(p.getUUID()));
    }

    @Test
    void timeoutHasNoWinnersAndAForcedEndGoesByScore() throws Exception {
        ServerPlayer a = sts.placePlayer("Ada");
        ServerPlayer b = sts.placePlayer("Bo");
        ServerPlayer c = sts.placePlayer("Cy");
        sts.tick(2);
        // Op rights let this player run sc endgame further down.
        sts.op(a);

        // Time runs out in a normal game: scores are wiped, nobody wins.
        sts.send(a, new GameDurationPayload(30));
        sts.startGame(a);
        // Moves the start back 30 × 60 × 20 = 36000 ticks, exactly the 30 minutes just set, so the
        // next ticks hit the timeout.
        gsm.setGameStartTime(sts.server.getTickCount() - 30 * 60 * 20);
        sts.tick(2);
        assertEquals(GamePhase.FINISHED, gsm.getCurrentPhase());
        assertTrue(gsm.isEndedByTimeout());
        assertTrue(gsm.getAllScores().isEmpty());
        for (ServerPlayer p : List.of(a, b, c)) assertEquals(0, gsm.getVictoryImmunity(p.getUUID()));
        backToLobbyNow();
        // The timeout flag is cleared once the lobby is reached, so it does not carry into the
        // next game.
        assertFalse(gsm.isEndedByTimeout());

        // Teams, ended by /sc endgame: every member of the higher team wins.
        sts.send(a, new SetGameModePayload("TEAMS"));
        sts.startGame(a);
        // Teams are drawn when the game starts, so the test reads them back; it expects at least
        // one blue member.
        List<ServerPlayer> red = List.of(a, b, c).stream().filter(p -> gsm.getPlayerTeam(p.getUUID()) == Team.RED).toList();
        ServerPlayer blue = List.of(a, b, c).stream().filter(p -> gsm.getPlayerTeam(p.getUUID()) == Team.BLUE).findFirst().orElseThrow();
        // 500 points puts the blue side ahead, so the forced end must make each blue member a
        // winner and no red one.
        gsm.setScore(blue.getUUID(), 500);
        // The test expects the command to return 1 when it ends the game.
        assertEquals(1, sts.run(a, "sc endgame"));
        sts.tick(1);
        assertEquals(2, gsm.getVictoryImmunity(blue.getUUID()));
        for (ServerPlayer p : red) assertEquals(0, gsm.getVictoryImmunity(p.getUUID()));
    }
}
