// Stand-in for Minecraft's PacketListener: the side that handles a connection's packets.
package net.minecraft.network;

/**
 * Empty here; Minecraft's interface declares the listener's methods.
 */
public interface PacketListener {
}
