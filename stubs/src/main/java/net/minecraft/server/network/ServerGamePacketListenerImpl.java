// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection; sends go to the Connection, titles also to the log.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl implements PacketSender {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerPlayer");
    public final Connection connection;
    public ServerPlayer player;
    private int clientLoadedTimeoutTimer = 60;
    private boolean waitingForRespawn = true;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Sends a packet to the client; a title or subtitle is also logged as what the player reads. */
    public void send(Packet<?> packet) {
        // Titles and subtitles are also logged here, which Minecraft does not do.
        if (packet instanceof ClientboundSetTitleTextPacket t) {
            LOGGER.info("[to {}] [title] {}", player.getName().getString(), t.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket t) {
            LOGGER.info("[to {}] [subtitle] {}", player.getName().getString(), t.text().getString());
        }
        if (!disconnected) connection.send(packet);
    }

    /** The client used an entity: what UseEntityCallback answers (entities have no interaction of their own here). */
    public InteractionResult handleUseEntity(Entity target, InteractionHand hand) {
        return UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, new EntityHitResult(target));
    }

    /** The client attacked an entity: what AttackEntityCallback answers. */
    public InteractionResult handleAttack(Entity target) {
        return AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
    }

    public void markDisconnected() {
        disconnected = true;
    }

}
