// Stand-in for Minecraft 1.21.1's MappedRegistry (the host is not served here): the one working Registry implementation.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** With a default id (like the item registry's "minecraft:air"), unknown lookups answer the default entry. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Registration is accepted at any time, since this registry has no frozen state; Minecraft's
     * MappedRegistry throws once frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new NullPointerException("null value for " + entryKey);
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    private T defaultValue() {
        Holder.Reference<T> d = defaultId == null ? null : byLocation.get(defaultId);
        return d == null ? null : d.value();
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null ? r.value() : defaultValue();
    }

    @Override
    public T get(ResourceKey<T> entryKey) { return entryKey == null ? defaultValue() : get(entryKey.location()); }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null ? Optional.empty() : Optional.of(r.value());
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultId;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? Optional.empty() : Optional.of(r.key());
    }

    @Override
    public int getId(T value) {
        Integer i = toId.get(value);
        return i == null ? -1 : i;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue();
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    /**
     * Iterates a copy taken at the call, so entries registered later are not seen; Minecraft's
     * registry iterates its live id list.
     */
    @Override
    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator(); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) { return getHolder(entryKey.location()); }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() { return key; }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return getHolder(entryKey); }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            synchronized (MappedRegistry.this) { return new ArrayList<>(byId).stream(); }
        }
    };

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
