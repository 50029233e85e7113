/*
 * Scans every .java file under src/main/java with four regexes for translation keys, adds keys
 * built from challenge ids and from the constants of four enums, and fails with each key absent
 * from en_us.json. Challenge ids and enum constants come from loading the classes by reflection,
 * and from parsing their source text when loading fails. Each key maps to where it was found,
 * shown next to it in the failure message; a TreeMap keeps that list sorted, and a later hit for
 * the same key replaces the earlier location.
 */
package com.dorvobex;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every translation key the mod uses, literal or built from its ids and enums, is in en_us.json. */
class LangKeysTest {
    /**
     * Relative paths: the test must run with the project root as working directory.
     */
    private static final Path SRC = Path.of("src/main/java");
    private static final String ROOT = "src/main/java/com/dorvobex/";
    /**
     * The key must end in a letter, digit or underscore, so a prefix that code concatenates onto,
     * such as "survival-contract.msg.", is not taken as a key.
     */
    private static final Pattern LITERAL =
            Pattern.compile("\"((?:key\\.|generator\\.)?survival-contract\\.[A-Za-z0-9_.]*[A-Za-z0-9_])\"");
    // ClientL10n.gui / guiText put "survival-contract.gui." in front of their first argument.
    private static final Pattern GUI = Pattern.compile("\\bgui(?:Text)?\\(\\s*\"([A-Za-z0-9_.]+)\"");
    // TerrainPresetScreen's rows hand their label and description keys to guiText.
    private static final Pattern PRESET_ROW = Pattern.compile("new PresetRow\\(\"\\w+\",\\s*\"([\\w.]+)\",\\s*\"([\\w.]+)\"\\)");
    /**
     * Example: Category.register(Identifier.fromNamespaceAndPath("ns", "tools") yields
     * key.category.ns.tools.
     */
    private static final Pattern CATEGORY =
            Pattern.compile("Category\\.register\\(Identifier\\.fromNamespaceAndPath\\(\"([\\w-]+)\",\\s*\"(\\w+)\"\\)");

    @Test
    void everyUsedKeyHasAnEnglishText() throws IOException {
        JsonObject lang;
        try (InputStream in = getClass().getResourceAsStream("/assets/survival-contract/lang/en_us.json")) {
            assertNotNull(in, "en_us.json is on the classpath");
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Map<String, String> used = new TreeMap<>();
        try (Stream<Path> files = Files.walk(SRC)) {
            // The stream is turned into an Iterable so that readString's IOException can leave the
            // loop, which a lambda would not allow.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String src = Files.readString(f);
                String where = SRC.relativize(f).toString();
                find(LITERAL, src, m -> used.put(m.group(1), where));
                find(GUI, src, m -> used.put("survival-contract.gui." + m.group(1), where));
                find(PRESET_ROW, src, m -> {
                    used.put("survival-contract.gui." + m.group(1), where);
                    used.put("survival-contract.gui." + m.group(2), where);
                });
                find(CATEGORY, src, m -> used.put("key.category." + m.group(1) + "." + m.group(2), where));
            }
        }
        // A floor above 300 keys catches patterns that silently stop matching.
        assertTrue(used.size() > 300, "the scan found the mod's keys");

        // Each challenge needs a name, a description and a warning; a rule_ id also needs a rule
        // label, e.g. rule_keep_inventory gives survival-contract.gui.rule.keep_inventory.
        for (String id : challengeIds()) {
            used.put("survival-contract.challenge." + id + ".name", "challenge " + id);
            used.put("survival-contract.challenge." + id + ".desc", "challenge " + id);
            used.put("survival-contract.warn." + id, "challenge " + id);
            if (id.startsWith("rule_")) used.put("survival-contract.gui.rule." + id.substring(5), "rule " + id);
        }
        for (String p : enumNames("com.dorvobex.profession.ProfessionManager$Profession", "profession/ProfessionManager.java", "Profession")) {
            for (String s : new String[]{"name", "desc", "hud"}) used.put("survival-contract.profession." + p + "." + s, "profession " + p);
        }
        for (String e : enumNames("com.dorvobex.event.RandomEventManager$EventType", "event/RandomEventManager.java", "EventType")) {
            used.put("survival-contract.event." + e + ".name", "event " + e);
            used.put("survival-contract.event." + e + ".desc", "event " + e);
        }
        for (String g : enumNames("com.dorvobex.game.GameStateManager$FinalGoal", "game/GameStateManager.java", "FinalGoal")) {
            used.put("survival-contract.gui.goal." + g, "goal " + g);
        }
        for (String z : enumNames("com.dorvobex.civilization.CivilizationManager$ZoneType", "civilization/CivilizationManager.java", "ZoneType")) {
            // Locale.ROOT keeps the lowercased key independent of the JVM's default locale.
            used.put("survival-contract.msg.civ.zone." + z.toLowerCase(java.util.Locale.ROOT), "zone " + z);
        }

        List<String> missing = new ArrayList<>();
        used.forEach((key, where) -> { if (!lang.has(key)) missing.add(key + " (" + where + ")"); });
        assertEquals(List.of(), missing, "keys missing from en_us.json");
    }

    private interface Hit { void on(Matcher m); }

    /**
     * Calls the callback once for each successive non-overlapping match, in source order.
     */
    private static void find(Pattern p, String src, Hit hit) {
        Matcher m = p.matcher(src);
        while (m.find()) hit.on(m);
    }

    /** The ids ChallengeManager registers; its own source if the class cannot load here. */
    private static TreeSet<String> challengeIds() throws IOException {
        TreeSet<String> ids = new TreeSet<>();
        try {
            // Loading by name, not by import, lets a class that fails to load here fall through to
            // the catch instead of breaking the test.
            Class<?> cm = Class.forName("com.dorvobex.challenge.ChallengeManager");
            Object inst = cm.getMethod("getInstance").invoke(null);
            // ensureRegistered runs before getAllChallenges so the list is filled.
            cm.getMethod("ensureRegistered").invoke(inst);
            for (Object c : (Iterable<?>) cm.getMethod("getAllChallenges").invoke(inst)) {
                ids.add((String) c.getClass().getMethod("getId").invoke(c));
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // Fallback: ids from new Challenge("id", ...) calls and from array rows of the form
            // {"id", "...
            String src = Files.readString(Path.of(ROOT + "challenge/ChallengeManager.java"));
            find(Pattern.compile("new Challenge\\(\\s*\"(\\w+)\""), src, m -> ids.add(m.group(1)));
            find(Pattern.compile("\\{\"(\\w+)\",\\s*\""), src, m -> ids.add(m.group(1)));
        }
        assertTrue(ids.size() > 50, "challenge ids found");
        return ids;
    }

    /** The constants of one of the mod's enums; read from its source if the class cannot load here. */
    private static TreeSet<String> enumNames(String className, String file, String enumName) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        try {
            for (Object c : Class.forName(className).getEnumConstants()) names.add(((Enum<?>) c).name());
        } catch (ReflectiveOperationException | LinkageError e) {
            // Strings blanked, then the constant list up to its ';' split at top-level commas.
            String src = Files.readString(Path.of(ROOT + file)).replaceAll("\"(?:\\\\.|[^\"\\\\])*\"", "\"\"");
            // Starts just past the first '{' after the enum declaration; the blanking above keeps
            // braces and commas inside strings from counting.
            int start = src.indexOf('{', src.indexOf("enum " + enumName)) + 1;
            int depth = 0;
            StringBuilder part = new StringBuilder();
            for (int i = start; i < src.length(); i++) {
                char ch = src.charAt(i);
                // A ',', ';' or '}' at depth 0 ends one constant, and its leading uppercase name
                // is kept, e.g. FARMER("", 3) gives FARMER; ';' or the enum's closing '}' ends the
                // list.
                if (depth == 0 && (ch == ',' || ch == ';' || ch == '}')) {
                    Matcher m = Pattern.compile("^\\s*([A-Z][A-Z0-9_]*)").matcher(part);
                    if (m.find()) names.add(m.group(1));
                    part.setLength(0);
                    if (ch != ',') break;
                    continue;
                }
                // Constructor arguments and constant bodies raise the depth so their commas and
                // braces are skipped.
                if (ch == '(' || ch == '{') depth++;
                if (ch == ')' || ch == '}') depth--;
                part.append(ch);
            }
        }
        assertFalse(names.isEmpty(), enumName + " constants found");
        return names;
    }
}
