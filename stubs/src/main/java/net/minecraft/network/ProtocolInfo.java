// Stand-in for Minecraft's ProtocolInfo: a connection protocol (only named by ServerSelfTest.FakeConnection).
package net.minecraft.network;

/**
 * Empty here; Minecraft's interface declares id, flow and codec.
 */
public interface ProtocolInfo<T extends PacketListener> {
}
