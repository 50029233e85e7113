// Stand-in for Minecraft's ComponentSerialization: a stream codec for components (text or key + args, then parts).
package net.minecraft.network.chat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * Writes its own format (a key flag, then the text or the key and args, then the siblings)
     * rather than the NBT the game's codec uses, and carries no style.
     */
    public static final StreamCodec<FriendlyByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(FriendlyByteBuf buf, Component c) {
        MutableComponent m = c instanceof MutableComponent mc ? mc : Component.literal(c.getString());
        buf.writeBoolean(m.getKey() != null);
        if (m.getKey() != null) {
            buf.writeUtf(m.getKey());
            buf.writeVarInt(m.getArgs().length);
            for (Object arg : m.getArgs()) write(buf, arg instanceof Component ac ? ac : Component.literal(String.valueOf(arg)));
        } else {
            buf.writeUtf(m.getText());
        }
        buf.writeVarInt(m.getSiblings().size());
        for (Component s : m.getSiblings()) write(buf, s);
    }

    private static Component read(FriendlyByteBuf buf) {
        MutableComponent m;
        if (buf.readBoolean()) {
            String key = buf.readUtf();
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = read(buf);
            m = Component.translatable(key, args);
        } else {
            m = Component.literal(buf.readUtf());
        }
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) m.append(read(buf));
        return m;
    }
}
