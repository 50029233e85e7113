// Stand-in for Minecraft's Connection: an in-memory link; what is sent goes to a sink the client side plugs in.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private volatile Consumer<Packet<?>> sink;

    /**
     * The flow argument is ignored here; no channel is opened.
     */
    public Connection(PacketFlow receiving) {
    }

    /** The other side's receiver of sent packets (the local client wires itself in here). */
    public void setPacketSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    public void send(Packet<?> packet) {
        Consumer<Packet<?>> s = sink;
        if (s != null) s.accept(packet);
    }
}
