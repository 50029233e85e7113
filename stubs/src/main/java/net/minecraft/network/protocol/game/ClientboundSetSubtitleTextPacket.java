// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: shows a subtitle on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<PacketListener> {
}
