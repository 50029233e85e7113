// Stand-in for Minecraft's PacketFlow: which way a connection's packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    /**
     * Only SERVERBOUND exists here; the game also has CLIENTBOUND.
     */
    SERVERBOUND
}
