// Stand-in for Minecraft's Registry: a two-way map Identifier <-> value with holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Values register under ids; reads first load the bootstrap classes (e.g. Items; comma-separated)
 * that register the vanilla constants, so a lookup by id works before anyone touched that class.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String bootstrapClass;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    private volatile boolean bootstrapped;

    public Registry(ResourceKey<? extends Registry<T>> key, String bootstrapClass, Identifier defaultId) {
        this.key = key;
        this.bootstrapClass = bootstrapClass;
        this.defaultId = defaultId;
    }

    /**
     * Bootstrap classes are loaded lazily, on a registry's first read, and a class that is not
     * found is skipped; Minecraft bootstraps its registries once at startup.
     */
    private void bootstrap() {
        if (bootstrapped || bootstrapClass == null) return;
        for (String name : bootstrapClass.split(",")) {
            try {
                Class.forName(name, true, Registry.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
        bootstrapped = true;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key.identifier(), value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    /**
     * Adding an id a second time silently replaces the old entry, and nothing is ever frozen;
     * Minecraft's registries throw on a duplicate key and on registering after freezing.
     */
    public synchronized Holder.Reference<T> add(Identifier id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        Holder.Reference<T> old = byId.put(id, ref);
        if (old != null) byValue.remove(old.value());
        byValue.put(value, ref);
        return ref;
    }

    public Identifier getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    public T getValue(Identifier id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    public T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    public Optional<T> getOptional(Identifier id) {
        bootstrap();
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        bootstrap();
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    public boolean containsKey(Identifier id) {
        bootstrap();
        return byId.containsKey(id);
    }

    /** The registered holder of a value, else a direct holder around it. */
    public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    /**
     * The order comes from the identity map and is unspecified; Minecraft streams values in
     * registration order.
     */
    public Stream<T> stream() {
        bootstrap();
        return new ArrayList<>(byValue.keySet()).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... values) {
        Set<T> set = tags.computeIfAbsent(tag, t -> new HashSet<>());
        for (T v : values) set.add(v);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        bootstrap();
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
