package com.dorvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 19: a player joining a running game watches it from the arena, and is kept there as a spectator. */
class MidGameSpectatorTest {
    private final GameStateManager gsm = GameStateManager.getInstance();

    /**
     * GameStateManager is a shared singleton, so the phase goes back to LOBBY for the next test.
     */
    @AfterEach
    void backToLobby() {
        gsm.setCurrentPhase(GamePhase.LOBBY);
    }

    @Test
    void lateJoinerSpectatesInTheArenaAndIsHealedBack() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerPlayer player = sts.placePlayer("Player");
            ServerPlayer away = sts.placePlayer("Latecomer");
            sts.tick(2);
            // Picks a challenge in the lobby, leaves before the start, comes back mid-game.
            sts.send(away, new NetworkRegistry.ChallengeTogglePayload("no_jump", true));
            assertTrue(ChallengeManager.getInstance().getPlayerChallenges(away.getUUID()).contains("no_jump"));
            // Removed before the start, so the later login is a newcomer, not a participant.
            sts.server.getPlayerList().remove(away);
            sts.startGame(player);
            ServerLevel arena = ArenaWorldManager.getArenaOverworld(sts.server);

            // Same UUID as before. The challenge picked in the lobby must be gone, as the empty
            // set checked below shows.
            ServerPlayer late = sts.placePlayer("Latecomer", away.getUUID());
            sts.tick(2);
            assertSame(arena, late.level());
            assertEquals(GameType.SPECTATOR, late.gameMode.getGameModeForPlayer());
            assertTrue(ChallengeManager.getInstance().getPlayerChallenges(late.getUUID()).isEmpty());

            // Out of the arena: brought back. Out of spectator mode: put back.
            late.teleportTo(sts.server.overworld(), 0.5, 80, 0.5, Set.of(), 0f, 0f, false);
            // One tick is enough for the player to be put back in the arena.
            sts.tick(1);
            assertSame(arena, late.level());
            late.setGameMode(GameType.SURVIVAL);
            sts.tick(1);
            assertEquals(GameType.SPECTATOR, late.gameMode.getGameModeForPlayer());
        }
    }

    @Test
    void whoIsHealedAndWhen() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerPlayer player = sts.placePlayer("Runner");
            sts.tick(2);
            sts.startGame(player);
            ServerLevel arena = ArenaWorldManager.getArenaOverworld(sts.server);

            // A participant logging in again plays on in survival, not as a spectator.
            sts.server.getPlayerList().remove(player);
            ServerPlayer back = sts.placePlayer("Runner", player.getUUID());
            sts.tick(2);
            assertSame(arena, back.level());
            assertEquals(GameType.SURVIVAL, back.gameMode.getGameModeForPlayer());

            // The way back waits 2 s after the last one: meanwhile the spectator is only locked.
            ServerPlayer late = sts.placePlayer("Wanderer");
            sts.tick(2);
            late.teleportTo(sts.server.overworld(), 0.5, 80, 0.5, Set.of(), 0f, 0f, false);
            sts.tick(1);
            assertSame(arena, late.level());
            // This second escape falls within the 2 s, so only the game mode is restored and the
            // player stays in the overworld.
            late.teleportTo(sts.server.overworld(), 0.5, 80, 0.5, Set.of(), 0f, 0f, false);
            late.setGameMode(GameType.SURVIVAL);
            sts.tick(1);
            assertSame(sts.server.overworld(), late.level());
            assertEquals(GameType.SPECTATOR, late.gameMode.getGameModeForPlayer());
            // 40 ticks is 2 s at 20 ticks a second. After that, the way back runs again.
            sts.tick(40);
            assertSame(arena, late.level());

            // Once given a place in the game, a spectator is left alone.
            gsm.setScore(late.getUUID(), 0);
            late.setGameMode(GameType.SURVIVAL);
            sts.tick(1);
            assertEquals(GameType.SURVIVAL, late.gameMode.getGameModeForPlayer());

            // Without an arena, a joiner is locked as a spectator where they are.
            ArenaWorldManager.teardownArenaWorlds(sts.server);
            ServerPlayer stranded = sts.placePlayer("Stranded");
            sts.tick(2);
            assertSame(sts.server.overworld(), stranded.level());
            assertEquals(GameType.SPECTATOR, stranded.gameMode.getGameModeForPlayer());
        }
    }
}
