// Stand-in for Minecraft's LanguageManager: the selected language, en_us (the one the Language stand-in loads).
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        // Always en_us, unlike Minecraft, which returns the language the player selected.
        return "en_us";
    }
}
