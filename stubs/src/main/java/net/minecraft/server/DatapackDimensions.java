// Stand-in for the data-pack dimension loading of Minecraft's server: reads every data/<ns>/dimension/<id>.json on the classpath into a LevelStem.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

final class DatapackDimensions {
    private static final Pattern DIMENSION = Pattern.compile("data/([a-z0-9_.-]+)/dimension/([a-z0-9_./-]+)\\.json");

    private DatapackDimensions() {
    }

    /** Every declared dimension by id, in a stable order; a flat generator's layers become the ground. */
    static Map<Identifier, LevelStem> read() {
        Map<Identifier, LevelStem> out = new LinkedHashMap<>();
        for (String path : list()) {
            Matcher m = DIMENSION.matcher(path);
            if (!m.matches()) continue;
            JsonObject json = load(path);
            if (json != null) out.put(Identifier.fromNamespaceAndPath(m.group(1), m.group(2)), stem(json));
        }
        return out;
    }

    /**
     * Reads only the type and the generator's settings.biome and settings.layers. Any generator
     * without layers, a noise one included, gets the overworld's ground, while the game decodes
     * and builds the generator the JSON names.
     */
    private static LevelStem stem(JsonObject json) {
        LevelStem overworld = BuiltInRegistries.<LevelStem>lookup(Registries.LEVEL_STEM).getValue(LevelStem.OVERWORLD);
        DimensionType type = dimensionType(json.has("type") ? json.get("type").getAsString() : "minecraft:overworld", overworld.type());
        JsonObject generator = json.has("generator") ? json.getAsJsonObject("generator") : new JsonObject();
        JsonObject settings = generator.has("settings") && generator.get("settings").isJsonObject()
                ? generator.getAsJsonObject("settings") : new JsonObject();
        Holder<Biome> biome = overworld.generator().biome();
        if (settings.has("biome")) {
            Registry<Biome> biomes = BuiltInRegistries.lookup(Registries.BIOME);
            biome = biomes.get(Identifier.parse(settings.get("biome").getAsString())).map(h -> (Holder<Biome>) h).orElse(biome);
        }
        if (!settings.has("layers")) return new LevelStem(type, new ChunkGenerator(overworld.generator().layers(), biome));
        List<BlockState> layers = new ArrayList<>();
        for (JsonElement e : settings.getAsJsonArray("layers")) {
            JsonObject layer = e.getAsJsonObject();
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(layer.get("block").getAsString()));
            layers.addAll(Collections.nCopies(layer.get("height").getAsInt(), block.defaultBlockState()));
        }
        return new LevelStem(type, new ChunkGenerator(layers, biome));
    }

    /** A registered dimension type, else one read from data/<ns>/dimension_type/<id>.json (min_y, height) and registered. */
    private static DimensionType dimensionType(String id, DimensionType fallback) {
        Identifier key = Identifier.parse(id);
        Registry<DimensionType> types = BuiltInRegistries.lookup(Registries.DIMENSION_TYPE);
        DimensionType known = types.getOptional(key).orElse(null);
        if (known != null) return known;
        JsonObject json = load("data/" + key.getNamespace() + "/dimension_type/" + key.getPath() + ".json");
        if (json == null) return fallback;
        // Only min_y and height are read, where the game decodes every field of a dimension type.
        DimensionType type = new DimensionType(json.get("min_y").getAsInt(), json.get("height").getAsInt());
        return Registry.register(types, ResourceKey.create(Registries.DIMENSION_TYPE, key), type);
    }

    private static JsonObject load(String path) {
        try (InputStream in = DatapackDimensions.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Bad data-pack file " + path, e);
        }
    }

    /** All resource paths under data/ on the classpath, from folders and jars. */
    private static TreeSet<String> list() {
        TreeSet<String> paths = new TreeSet<>();
        try {
            // Only data/ folders on the classpath are searched, not the world's datapacks folder
            // that the game also loads.
            Enumeration<URL> roots = DatapackDimensions.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path dir = Paths.get(url.toURI());
                    Path base = dir.getParent();
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(Files::isRegularFile).forEach(p -> paths.add(base.relativize(p).toString().replace('\\', '/')));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    try (JarFile jar = new JarFile(c.getJarFileURL().getFile())) {
                        for (JarEntry e : Collections.list(jar.entries())) if (e.getName().startsWith("data/")) paths.add(e.getName());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list data-pack files", e);
        }
        return paths;
    }
}
