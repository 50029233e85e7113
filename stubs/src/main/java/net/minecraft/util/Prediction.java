// Stand-in for Minecraft's Prediction: whether an action is also predicted by the client (the stand-in is server-only).
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
