// Stand-in for Minecraft's ClientPacketListener: the client end of the in-memory connection to the integrated server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public class ClientPacketListener implements PacketSender {
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final GameProfile profile;
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();

    public ClientPacketListener(Minecraft minecraft, MinecraftServer server, GameProfile profile) {
        this.minecraft = minecraft;
        this.server = server;
        this.profile = profile;
    }

    /** A packet the server sent; handled on the next client tick. */
    public void receive(Packet<?> packet) {
        received.add(packet);
    }

    private ServerPlayer serverPlayer() {
        return server.getPlayerList().getPlayer(profile.id());
    }

    /** One client tick: take over the server's view of the player, then handle the packets that arrived. */
    public void tick() {
        syncPlayer();
        Packet<?> packet;
        while ((packet = received.poll()) != null) {
            // Only custom payload packets are handled and all others are dropped, unlike
            // Minecraft, which handles every packet type.
            if (packet instanceof ClientboundCustomPayloadPacket p) ClientPlayNetworking.receive(p.type(), p.data());
        }
    }

    /**
     * What the server's level, position, inventory, menu and game mode packets carry: a new ClientLevel and LocalPlayer
     * when the player changed dimension (as a respawn packet makes), then the player's state copied from its ServerPlayer.
     */
    public void syncPlayer() {
        ServerPlayer sp = serverPlayer();
        if (sp == null) return;
        if (minecraft.level == null || minecraft.level.dimension() != sp.level().dimension()) {
            ClientLevel level = new ClientLevel(sp.level().dimension(), sp.level().stem(), server);
            minecraft.player = new LocalPlayer(level, profile, this);
            level.addFreshEntity(minecraft.player);
            minecraft.level = level;
        }
        LocalPlayer player = minecraft.player;
        player.snapTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        player.getInventory().replaceWith(sp.getInventory());
        // The client shares the server's open menu object, where Minecraft builds a separate
        // client-side menu from packets.
        player.containerMenu = sp.containerMenu == sp.inventoryMenu ? player.inventoryMenu : sp.containerMenu;
        player.setGameMode(sp.gameMode.getGameModeForPlayer());
    }

    /** An encoded payload for the server, handled there on its next tick. */
    public void sendPayload(CustomPacketPayload.Type<?> type, byte[] data) {
        ServerPlayNetworking.receive(serverPlayer(), type, data);
    }

    /** The server's side of a right click with an item: its UseItemCallback, on its next tick. */
    public void sendUseItem(InteractionHand hand) {
        server.execute(() -> {
            ServerPlayer sp = serverPlayer();
            UseItemCallback.EVENT.invoker().interact(sp, sp.level(), hand);
        });
    }

    /** A chat command (without the slash), run on the server as this player. */
    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(serverPlayer().createCommandSourceStack(), command));
    }

    public List<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) out.add(new PlayerInfo(p.getGameProfile()));
        return out;
    }
}
