// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double): one number with its type id.
package net.minecraft.nbt;

import java.util.Optional;

public record NumericTag(byte getId, Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        // Prints the bare number, without Minecraft's type suffix such as 1b or 5L.
        return String.valueOf(value);
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }
}
