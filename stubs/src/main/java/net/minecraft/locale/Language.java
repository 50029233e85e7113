// Stand-in for Minecraft's Language: translations from the mod's en_us.json, else the key itself.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static final String LANG_FILE = "assets/survival-contract/lang/en_us.json";
    private static volatile Language instance;
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    /**
     * Reads only this mod's en_us.json, unlike Minecraft, which loads the game's and all packs'
     * translations for the chosen language.
     */
    private static Language load() {
        Map<String, String> map = new HashMap<>();
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(LANG_FILE)) {
            if (in != null) {
                JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + LANG_FILE, e);
        }
        return new Language(map);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
