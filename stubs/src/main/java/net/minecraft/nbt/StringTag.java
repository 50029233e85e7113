// Stand-in for Minecraft's StringTag: a string NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Quotes and backslashes stay unescaped, unlike Minecraft's SNBT.
        return '"' + value + '"';
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }
}
