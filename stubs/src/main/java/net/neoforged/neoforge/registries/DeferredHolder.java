// Stand-in for NeoForge's DeferredHolder (the host is not served here): names a registry entry before it
// exists; get() finds it in the registry once RegisterEvent has put it there.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Implements only Supplier, unlike NeoForge's DeferredHolder, which also implements Holder; this
 * one cannot be passed where a Holder is wanted.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @Override
    public T get() {
        T v = resolve();
        if (v == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return v;
    }

    public T value() {
        return get();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @SuppressWarnings("unchecked")
    private T resolve() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry != null && registry.containsKey(key.location())) {
                value = (T) registry.get(key.location());
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
