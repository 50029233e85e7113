// Stand-in for Minecraft's ClientboundCustomPayloadPacket: a payload's type and its encoded bytes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload.Type<?> type, byte[] data) implements Packet<PacketListener> {
}
