// Stand-in for Minecraft's Packet: a message sent over a Connection.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
