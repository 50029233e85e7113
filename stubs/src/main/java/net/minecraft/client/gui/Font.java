// Stand-in for Minecraft's Font: text width with a fixed advance per character (formatting codes take none).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) {
        return text.replaceAll("§.", "").length() * ADVANCE;
    }
}
