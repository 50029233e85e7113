package com.dorvobex.client;

import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

/**
 * Starts the stand-in client in a temp folder the way net.minecraft.client.main.Main does (main and
 * client entrypoints, title screen, --quickPlaySingleplayer), and drives it on the test's thread:
 * each tick() is one client tick with its integrated server tick, input goes through key presses
 * and clicks at a widget's box.
 */
public final class ClientTestSupport implements AutoCloseable {
    public final Path runDir;
    public final Minecraft client;

    private ClientTestSupport(Path runDir, Minecraft client) {
        this.runDir = runDir;
        this.client = client;
    }

    /** A client that quick-plays a new world (lobby preset by default) and has ticked a second in it. */
    public static ClientTestSupport join(String world) throws IOException {
        ClientTestSupport c = open();
        Main.quickPlay(c.client, world);
        // ClientState outlives the world too: ask for the lobby state (as the book does) before any screen is built from it.
        ClientPlayNetworking.send(new NetworkRegistry.ChallengeSyncRequestPayload());
        // In these 20 ticks the sync reply arrives and fills ClientState before any test builds a
        // screen from it.
        c.tick(20);
        return c;
    }

    /** A client at the title screen. */
    public static ClientTestSupport open() throws IOException {
        Path dir = Files.createTempDirectory("sc-client-test");
        return new ClientTestSupport(dir, Main.start(dir, "Player"));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) client.tick();
    }

    public IntegratedServer server() {
        return client.getSingleplayerServer();
    }

    public ServerPlayer serverPlayer() {
        // This needs a joined world; server() is null otherwise, as close() checks.
        return server().getPlayerList().getPlayer(client.player.getUUID());
    }

    /** Another player on the integrated server, placed like ServerSelfTest.spawnFake (a connection that goes nowhere). */
    public ServerPlayer placePlayer(String name) {
        // A random UUID makes every call a distinct player, even when the same name is used twice.
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(server(), server().overworld(), profile, ClientInformation.createDefault());
        server().getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    /** A payload from another player's client, as the server receives it. */
    public void sendAs(ServerPlayer player, CustomPacketPayload payload) {
        // The payload is encoded first, so its codec runs as it would for a packet that was really
        // sent.
        ServerPlayNetworking.receive(player, payload.type(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    public void press(int key) {
        client.pressKey(key);
        // Three ticks after each key and click give payloads time to go both ways and the screen
        // time to change; callers read state right after.
        tick(3);
    }

    /** The open screen's widget whose label contains the text. */
    public AbstractWidget widget(String label) {
        StringBuilder seen = new StringBuilder();
        // Only AbstractWidget children are searched, in screen order. The first label containing
        // the text wins, so a short label can match a longer one.
        for (GuiEventListener child : client.gui.screen().children()) {
            if (!(child instanceof AbstractWidget w)) continue;
            if (w.getMessage().getString().contains(label)) return w;
            seen.append(" [").append(w.getMessage().getString()).append(']');
        }
        // The failure lists every label seen, to show what the screen offered.
        throw new AssertionError("no widget '" + label + "' on " + client.gui.screen().getClass().getSimpleName() + ":" + seen);
    }

    /** A left click at the middle of the widget's box. */
    public void click(String label) {
        AbstractWidget w = widget(label);
        // Integer halves: a 150 by 20 widget at (10, 40) is clicked at (85, 50).
        client.click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
        tick(3);
    }

    /** A solo game in the normal style. */
    public void startGame() {
        startGame("Solo", "Normal");
    }

    /** From the lobby: book (B), mode and play style, Ready and Start (the other players vote too), then the loading bar until PLAYING. */
    public void startGame(String mode, String style, ServerPlayer... others) {
        press('B');
        click(mode);
        click(style);
        click("Ready");
        // The other players' votes follow the player's own: 0 once Ready is clicked, 1 once Start
        // is.
        for (ServerPlayer p : others) sendAs(p, new NetworkRegistry.LobbyVotePayload(0));
        tick(3);
        click("Start");
        for (ServerPlayer p : others) sendAs(p, new NetworkRegistry.LobbyVotePayload(1));
        // After 400 ticks the wait gives up without failing; the caller's asserts then catch a
        // game that never reached PLAYING.
        for (int i = 0; i < 400 && !"PLAYING".equals(ClientState.INSTANCE.currentPhase); i++) tick(1);
        tick(5);
    }

    @Override
    public void close() throws IOException {
        // These resets only apply with a world open. A client still at the title screen just has
        // its folder removed.
        if (server() != null) {
            // The mod's managers outlive the world: back to the lobby (stage and votes cleared), solo, normal style.
            GameStateManager.getInstance().setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            GameStateManager.getInstance().setGameMode(GameStateManager.GameMode.SOLO);
            NetworkRegistry.applyPlayStyle(server(), null, "NORMAL");
            // The disconnect comes after the resets, because applyPlayStyle needs the server still
            // running.
            client.disconnectFromWorld(Component.literal("test done"));
        }
        try (Stream<Path> walk = Files.walk(runDir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
