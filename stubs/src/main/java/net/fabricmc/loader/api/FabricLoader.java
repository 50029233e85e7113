// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath and serves entrypoints and folders.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /**
     * 'fabric-api' counts as loaded even when no fabric.mod.json declares it, unlike Fabric
     * Loader, which reports it only when that mod is present.
     */
    private final Set<String> modIds = new LinkedHashSet<>(List.of("minecraft", "java", "fabricloader", "fabric-api"));
    private final List<String[]> entrypoints = new ArrayList<>();
    private final Map<String, Object> instances = new HashMap<>();
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (InputStreamReader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    String id = mod.get("id").getAsString();
                    modIds.add(id);
                    if (!mod.has("entrypoints")) continue;
                    for (Map.Entry<String, JsonElement> e : mod.getAsJsonObject("entrypoints").entrySet()) {
                        for (JsonElement cls : e.getValue().getAsJsonArray()) {
                            String name = cls.isJsonObject() ? cls.getAsJsonObject().get("value").getAsString() : cls.getAsString();
                            entrypoints.add(new String[] {e.getKey(), name});
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (String[] ep : entrypoints) {
            if (!ep[0].equals(key)) continue;
            Object o = instances.computeIfAbsent(ep[1], FabricLoader::create);
            out.add(new EntrypointContainer<>(type.cast(o)));
        }
        return out;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (EntrypointContainer<T> c : getEntrypointContainers(key, type)) out.add(c.getEntrypoint());
        return out;
    }

    /**
     * Each entrypoint is built with its class's no-argument constructor, and an object entry's
     * adapter is ignored; Fabric Loader's default adapter also accepts Class::field or method
     * references, which fail here.
     */
    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Points the game and config folders at another run folder (a test's temp folder). */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
