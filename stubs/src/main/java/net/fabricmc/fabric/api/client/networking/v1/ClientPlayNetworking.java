// Stand-in for Fabric API's ClientPlayNetworking: payload receivers on the client and sends to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientPlayNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPlayNetworking");
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Encodes the payload and sends it to the server the client is connected to. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send payloads when not in game");
        connection.sendPayload(payload.type(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    /** A server-to-client payload, decoded and handled here on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload.Type<?> type, byte[] data) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(type, data);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type.id());
        if (handler == null) {
            LOGGER.warn("No client receiver for payload {}", type.id());
            return;
        }
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context(client, client.player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's context also has responseSender for replies; this record holds only the client and
     * player.
     */
    public record Context(Minecraft client, LocalPlayer player) {
    }
}
