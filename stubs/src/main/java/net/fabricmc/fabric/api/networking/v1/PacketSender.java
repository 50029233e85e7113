// Stand-in for Fabric API's PacketSender: the handle JOIN listeners get for sending to the other side.
package net.fabricmc.fabric.api.networking.v1;

/**
 * No methods here, unlike Fabric's PacketSender, which sends packets.
 */
public interface PacketSender {
}
