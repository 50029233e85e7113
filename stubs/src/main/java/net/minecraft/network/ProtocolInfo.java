// Stand-in for Minecraft's ProtocolInfo: names a connection protocol (play, login, ...).
package net.minecraft.network;

public interface ProtocolInfo<T extends PacketListener> {
    String id();
}
