// Stand-in for Minecraft's Connection: an in-memory link; what is sent goes to a sink the client side plugs in.
package net.minecraft.network;

import java.util.function.Consumer;

import io.netty.channel.ChannelFutureListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private volatile Consumer<Packet<?>> sink;
    private volatile boolean connected = true;
    private Component disconnectReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** The other side's receiver of sent packets (the local client wires itself in here). */
    public void setPacketSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T packetListener) {
    }

    public void setupOutboundProtocol(ProtocolInfo<?> protocol) {
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(Packet<?> packet) {
        Consumer<Packet<?>> s = sink;
        if (connected && s != null) s.accept(packet);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        send(packet);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        send(packet);
    }

    public void flushChannel() {
    }

    public void disconnect(Component reason) {
        connected = false;
        disconnectReason = reason;
    }

    public void disconnect(DisconnectionDetails details) {
        disconnect(details.reason());
    }
}
