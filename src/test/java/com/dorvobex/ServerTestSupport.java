package com.dorvobex;

import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

/**
 * Starts the stand-in dedicated server in a temp folder the way net.minecraft.server.Main does
 * (the mod's main entrypoint through the loader, then SERVER_STARTING / SERVER_STARTED), ticks it
 * on the test's thread, and places players the way ServerSelfTest.spawnFake does.
 */
public final class ServerTestSupport implements AutoCloseable {
    public final Path runDir;
    public final MinecraftServer server;

    private ServerTestSupport(Path runDir, MinecraftServer server) {
        this.runDir = runDir;
        this.server = server;
    }

    /**
     * Always a dedicated server, in a fresh temp folder that close deletes.
     */
    public static ServerTestSupport start() throws IOException {
        Path dir = Files.createTempDirectory("sc-server-test");
        MinecraftServer server = Main.createServer(dir, true);
        server.startServer();
        return new ServerTestSupport(dir, server);
    }

    /** Starts a server over a prepared run folder (configs, world marker, an earlier session), dedicated or not. */
    public static ServerTestSupport start(Path dir, boolean dedicated) {
        MinecraftServer server = Main.createServer(dir, dedicated);
        server.startServer();
        return new ServerTestSupport(dir, server);
    }

    public void tick(int ticks) {
        // Ticks run on the calling thread, so state can be checked right after each tick returns.
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** A player logged in like ServerSelfTest.spawnFake: a fake connection and placeNewPlayer. */
    public ServerPlayer placePlayer(String name) {
        return placePlayer(name, UUID.randomUUID());
    }

    /** The same, under a given UUID: a player logging in again. */
    public ServerPlayer placePlayer(String name, UUID id) {
        return placePlayer(name, id, new ServerSelfTest.FakeConnection());
    }

    /** The same, over a given connection (one whose packet sink lets the test read what the client gets). */
    public ServerPlayer placePlayer(String name, UUID id, Connection connection) {
        GameProfile profile = new GameProfile(id, name);
        // The player is created in the overworld. Where it ends up is left to the mod's join
        // handling, which is why callers tick afterwards.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    /** A player who joins the lobby and, as its client would, picks solo mode, a profession (if any) and challenges. */
    public ServerPlayer joinSolo(String name, String profession, String... challenges) {
        ServerPlayer p = placePlayer(name);
        tick(2);
        send(p, new NetworkRegistry.SetGameModePayload("SOLO"));
        if (profession != null) send(p, new NetworkRegistry.ProfessionSelectPayload(profession));
        for (String id : challenges) send(p, new NetworkRegistry.ChallengeTogglePayload(id, true));
        return p;
    }

    public void op(ServerPlayer player) {
        server.getPlayerList().op(player.getUUID());
    }

    /** Runs a command line as the player through the server's dispatcher and returns its result. */
    public int run(ServerPlayer player, String command) throws CommandSyntaxException {
        return server.getCommands().getDispatcher().execute(command, player.createCommandSourceStack());
    }

    /** A payload from the player's client: encoded, received by the server and handled on its next tick. */
    public void send(ServerPlayer player, CustomPacketPayload payload) {
        // The payload goes through the server-side codec, so one that cannot be encoded fails
        // here. The tick lets the handler's work run.
        ServerPlayNetworking.receive(player, payload.type(), PayloadTypeRegistry.serverboundPlay().encode(payload));
        tick(1);
    }

    /** A gamemaster's manual start: the starter is made op, StartGamePayload, then ticks through the loading bar and the start freeze. */
    public void startGame(ServerPlayer starter) {
        op(starter);
        send(starter, new NetworkRegistry.StartGamePayload());
        GameStateManager gsm = GameStateManager.getInstance();
        // Allows up to 400 ticks for the loading bar to reach PLAYING. If it never does, the loop
        // gives up without failing, and a later assertion has to catch it.
        for (int i = 0; i < 400 && gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING; i++) tick(1);
        while (server.getTickCount() <= gsm.getGameStartTime()) tick(1);
    }

    @Override
    public void close() throws IOException {
        // The server is stopped before its folder is deleted.
        server.stopServer();
        try (Stream<Path> walk = Files.walk(runDir)) {
            // Reverse order visits files before their folders, so each folder is empty when it is
            // deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
