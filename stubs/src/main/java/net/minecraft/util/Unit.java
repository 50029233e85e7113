// Stand-in for Minecraft's Unit: the one "no value" value.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
