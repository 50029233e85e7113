/*
 * Runs the lobby vote against one server shared by every test in the class, started and closed
 * once. Two votes on 0 move the lobby stage to 1. Two votes on 1 build the arena's three levels
 * and start the loading bar. The game then reaches PLAYING with players teleported, kitted and
 * frozen for 3 seconds. backToLobby ends any running game, resets phase and spectators and removes
 * every player, so each test starts in an empty lobby. placeRecorded captures the loading-bar
 * payloads sent to one player.
 */
package com.dorvobex.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry.LoadingProgressPayload;
import com.dorvobex.network.NetworkRegistry.LobbyVotePayload;
import com.dorvobex.network.NetworkRegistry.ProfessionSelectPayload;
import com.dorvobex.network.NetworkRegistry.StartGamePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: the three-step lobby vote starts the game: arena worlds, loading bar, teleport with kits, 3 s freeze. */
class GameStartTest {
    private static ServerTestSupport sts;
    private final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        sts.tick(5);
    }

    @AfterAll
    static void stopServer() throws Exception {
        sts.close();
    }

    @AfterEach
    void backToLobby() {
        // The game is ended only when an arena exists; votesCountOnlyInTheirStep sets PLAYING
        // without one, and then only the phase reset below is needed.
        if (gsm.getCurrentPhase() == GamePhase.PLAYING && ArenaWorldManager.getArenaOverworld(sts.server) != null) {
            gsm.endGame(null);
            // 110 ticks gives the end of the game time to tear the arena down, the same wait
            // ArenaWorldsTest uses.
            sts.tick(110);
        }
        gsm.setCurrentPhase(GamePhase.LOBBY);
        gsm.clearLobbySpectators();
        // Copied first because removing players changes the live list being iterated.
        for (ServerPlayer p : List.copyOf(sts.server.getPlayerList().getPlayers())) sts.server.getPlayerList().remove(p);
    }

    @Test
    void lobbyVoteStartsTheGameInTheArena() {
        List<LoadingProgressPayload> bar = new ArrayList<>();
        ServerPlayer a = placeRecorded("Voter", bar);
        ServerPlayer b = sts.placePlayer("Second");
        sts.tick(2);
        // Only a picks a profession; later a holds 16 bread and b has an empty inventory, so the
        // kit follows the profession.
        sts.send(a, new ProfessionSelectPayload("CHEF"));

        sts.send(a, new LobbyVotePayload(0));
        // One vote is not enough: the stage stays 0 until b's vote makes two.
        assertEquals(0, gsm.getLobbyStage());
        sts.send(b, new LobbyVotePayload(0));
        assertEquals(1, gsm.getLobbyStage());
        sts.send(a, new LobbyVotePayload(1));
        // After one start vote nothing is built; b's vote starts the game at once, since the arena
        // is checked right after it without ticking.
        assertNull(ArenaWorldManager.getArenaOverworld(sts.server));
        sts.send(b, new LobbyVotePayload(1));

        // startGame: the arena exists, the loading bar runs, everyone still waits in the lobby.
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(sts.server);
        assertNotNull(arena);
        assertNotNull(ArenaWorldManager.getArenaNether(sts.server));
        assertNotNull(ArenaWorldManager.getArenaEnd(sts.server));
        assertTrue(LoadingProgressManager.getInstance().isActive());
        // While the bar runs, players stay in the lobby rather than the arena level.
        assertNotSame(arena, a.level());
        // The first recorded payload is progress 0 with the bar shown; the last is 1.0 with it
        // hidden.
        assertEquals(new LoadingProgressPayload(0.0f, true), bar.get(0));

        for (int i = 0; i < 200 && gsm.getCurrentPhase() != GamePhase.PLAYING; i++) sts.tick(1);
        assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
        assertEquals(new LoadingProgressPayload(1.0f, false), bar.get(bar.size() - 1));
        // A value between 0.4 and 0.6 shows that intermediate progress was sent, not just the two
        // ends.
        assertTrue(bar.stream().anyMatch(p -> p.progress() > 0.4f && p.progress() < 0.6f));
        for (ServerPlayer p : List.of(a, b)) {
            assertSame(arena, p.level());
            assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer());
        }
        assertEquals(16, count(a, Items.BREAD));
        assertTrue(b.getInventory().isEmpty());

        // The 3 s freeze: slowed in place, then released.
        assertEquals(3, gsm.getFreezeSecondsRemaining());
        // One tick applies the freeze as slowness; 60 more ticks, three seconds, bring the counter
        // to 0 and remove it.
        sts.tick(1);
        assertTrue(a.hasEffect(MobEffects.SLOWNESS));
        sts.tick(60);
        assertEquals(0, gsm.getFreezeSecondsRemaining());
        assertFalse(a.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void votesCountOnlyInTheirStep() {
        ServerPlayer a = sts.placePlayer("Ann");
        ServerPlayer b = sts.placePlayer("Ben");
        ServerPlayer c = sts.placePlayer("Cid");
        ServerPlayer watcher = sts.placePlayer("Watcher");
        sts.tick(2);
        gsm.addLobbySpectator(watcher.getUUID());

        // The watcher is a lobby spectator, so its vote is ignored; a's votes on 1 and 2 come out
        // of step at stage 0, so both counts stay 0.
        sts.send(watcher, new LobbyVotePayload(0));
        sts.send(a, new LobbyVotePayload(1));
        sts.send(a, new LobbyVotePayload(2));
        assertEquals(0, gsm.getLobbyConfirmCount());
        assertEquals(0, gsm.getLobbyStartCount());
        // Only a gamemaster's manual start skips the vote on a dedicated server.
        sts.send(a, new StartGamePayload());
        assertFalse(LoadingProgressManager.getInstance().isActive());

        // Two votes are enough however many play; going back needs two too and clears the votes.
        sts.send(a, new LobbyVotePayload(0));
        sts.send(b, new LobbyVotePayload(0));
        assertEquals(1, gsm.getLobbyStage());
        // c's single vote on 2 leaves stage 1; a's vote makes the second one, which returns to
        // stage 0 and clears the confirm votes.
        sts.send(c, new LobbyVotePayload(2));
        assertEquals(1, gsm.getLobbyStage());
        sts.send(a, new LobbyVotePayload(2));
        assertEquals(0, gsm.getLobbyStage());
        assertEquals(0, gsm.getLobbyConfirmCount());

        // Outside the lobby neither votes nor the start button start anything.
        gsm.setCurrentPhase(GamePhase.PLAYING);
        sts.send(a, new LobbyVotePayload(0));
        sts.send(a, new StartGamePayload());
        assertEquals(0, gsm.getLobbyConfirmCount());
        assertFalse(LoadingProgressManager.getInstance().isActive());
        assertNull(ArenaWorldManager.getArenaOverworld(sts.server));
    }

    /**
     * Sums stack counts over every container slot, so the 16 bread may be split across stacks.
     */
    static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /** A player whose connection hands the loading-bar payloads to the test, as the client would receive them. */
    private static ServerPlayer placeRecorded(String name, List<LoadingProgressPayload> bar) {
        // The connection reaches no client; the sink sees each outgoing packet, decodes only
        // loading-progress payloads through the clientbound registry, and drops the rest.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.setPacketSink(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket cp && cp.type().equals(LoadingProgressPayload.TYPE)) {
                bar.add((LoadingProgressPayload) PayloadTypeRegistry.clientboundPlay().decode(cp.type(), cp.data()));
            }
        });
        return sts.placePlayer(name, UUID.randomUUID(), connection);
    }
}
