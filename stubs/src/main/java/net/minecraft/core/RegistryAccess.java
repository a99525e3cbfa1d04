// Stand-in for Minecraft 1.21.1's RegistryAccess (the host is not served here): every registry of the world, built-in and data-driven.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>registry(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    /**
     * Stand-in only: the one shared instance the host uses (server, client, buffers). It answers the
     * built-in registries plus the data-driven enchantment registry (vanilla enchantments, see Enchantments).
     */
    static RegistryAccess builtIn() {
        return Shared.INSTANCE;
    }

    final class Shared {
        private static final RegistryAccess INSTANCE = create();

        private Shared() {}

        private static RegistryAccess create() {
            MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
            Enchantments.bootstrap(enchantments);
            return new RegistryAccess() {
                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                    if (registryKey.location().equals(Registries.ENCHANTMENT.location())) return Optional.of((Registry<E>) (Registry<?>) enchantments);
                    return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(registryKey.location()));
                }
            };
        }
    }
}
