// Stand-in for Minecraft's WorldCreationUiState: the new world's name and world type, chosen among the #minecraft:normal presets.
package net.minecraft.client.gui.screens.worldselection;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

public class WorldCreationUiState {
    private static final String NORMAL_TAG = "data/minecraft/tags/worldgen/world_preset/normal.json";
    private final WorldCreationContext settings;
    private final List<WorldTypeEntry> normalPresetList = new ArrayList<>();
    private WorldTypeEntry worldType;
    private String name = "New World";

    public WorldCreationUiState(WorldCreationContext settings, Optional<ResourceKey<WorldPreset>> preset) {
        this.settings = settings;
        Registry<WorldPreset> presets = settings.worldgenLoadContext().lookupOrThrow(Registries.WORLD_PRESET);
        for (Identifier id : normalPresetIds()) {
            Holder<WorldPreset> holder = presets.get(id).orElseGet(() -> Registry.registerForHolder(presets, id, new WorldPreset()));
            normalPresetList.add(new WorldTypeEntry(holder));
        }
        worldType = preset.flatMap(presets::get).<WorldTypeEntry>map(WorldTypeEntry::new).orElse(normalPresetList.get(0));
    }

    /** The vanilla types, then every id that a data pack's #minecraft:normal world preset tag adds. */
    private static Set<Identifier> normalPresetIds() {
        // Only normal and flat are built in. Minecraft's #minecraft:normal tag also holds large
        // biomes, amplified and single biome.
        Set<Identifier> ids = new LinkedHashSet<>(List.of(WorldPresets.NORMAL.identifier(), WorldPresets.FLAT.identifier()));
        try {
            // This reads every such tag file on the classpath, not the world's selected data
            // packs, and ignores a tag's replace flag, which Minecraft honours.
            for (URL url : Collections.list(WorldCreationUiState.class.getClassLoader().getResources(NORMAL_TAG))) {
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values")) {
                        ids.add(Identifier.parse(e.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + NORMAL_TAG, e);
        }
        return ids;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public List<WorldTypeEntry> getNormalPresetList() {
        return normalPresetList;
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
        /** "generator.<namespace>.<path>", translated. */
        public Component describePreset() {
            // A preset without a key throws here. Minecraft names it with the generator.custom
            // text instead.
            Identifier id = preset.unwrapKey().orElseThrow().identifier();
            return Component.translatable("generator." + id.getNamespace() + "." + id.getPath());
        }
    }
}
