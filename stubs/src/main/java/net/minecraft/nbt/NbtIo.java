// Stand-in for Minecraft's NbtIo: gzip files holding tags in the stand-in's own plain binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Form: a type byte, then the payload; compounds are a count then (type, name, payload) each; strings are a length and UTF-8. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gzip);
        write(tag, data);
        data.flush();
        gzip.finish();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * The accounter is ignored here, so no size limit applies, unlike Minecraft's reader.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new GZIPInputStream(in)));
    }

    /**
     * No name follows the root type byte, unlike Minecraft's empty root name, so neither reads the
     * other's files.
     */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, was " + type);
        return (CompoundTag) readPayload(type, in);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            // Count first here; Minecraft writes no count and ends compounds with an end tag.
            out.writeInt(c.size());
            for (String key : c.keySet()) {
                Tag t = c.get(key);
                out.writeByte(t.getId());
                writeString(key, out);
                writePayload(t, out);
            }
        } else if (tag instanceof ListTag l) {
            // A type byte per element, unlike Minecraft's single element type before the count.
            out.writeInt(l.size());
            for (Tag t : l) {
                out.writeByte(t.getId());
                writePayload(t, out);
            }
        } else if (tag instanceof StringTag s) {
            writeString(s.value(), out);
        } else if (tag instanceof IntArrayTag a) {
            out.writeInt(a.value().length);
            for (int v : a.value()) out.writeInt(v);
        } else if (tag instanceof NumericTag n) {
            switch (n.getId()) {
                case Tag.TAG_BYTE -> out.writeByte(n.value().byteValue());
                case Tag.TAG_SHORT -> out.writeShort(n.value().shortValue());
                case Tag.TAG_INT -> out.writeInt(n.value().intValue());
                case Tag.TAG_LONG -> out.writeLong(n.value().longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(n.value().floatValue());
                default -> out.writeDouble(n.value().doubleValue());
            }
        } else {
            throw new IOException("Cannot write tag " + tag);
        }
    }

    /**
     * Int length and standard UTF-8, unlike Minecraft's writeUTF with two-byte length and modified
     * UTF-8.
     */
    private static void writeString(String s, DataOutput out) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInput in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    byte t = in.readByte();
                    String key = readString(in);
                    c.put(key, readPayload(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) l.add(readPayload(in.readByte(), in));
                return l;
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(readString(in));
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_BYTE -> {
                return new NumericTag(type, in.readByte());
            }
            case Tag.TAG_SHORT -> {
                return new NumericTag(type, in.readShort());
            }
            case Tag.TAG_INT -> {
                return new NumericTag(type, in.readInt());
            }
            case Tag.TAG_LONG -> {
                return new NumericTag(type, in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return new NumericTag(type, in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                return new NumericTag(type, in.readDouble());
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
