// Stand-in for Minecraft's ClientboundSetTitleTextPacket: shows a title on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<PacketListener> {
}
