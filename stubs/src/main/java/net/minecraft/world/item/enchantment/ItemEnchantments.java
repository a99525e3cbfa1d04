// Stand-in for Minecraft 1.21.1's ItemEnchantments (the host is not served here): the enchantments and levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Saved as {levels:{"minecraft:sharpness":5,...}}; ids resolve through RegistryAccess.builtIn() (unknown ones are dropped). */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(ItemEnchantments::toTag, ItemEnchantments::fromTag);

    /**
     * Only levels are held here; the public class also keeps a show-in-tooltip flag, which this
     * stub neither stores, saves nor compares in equals.
     */
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    public Set<Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(enchantments.keySet()); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(enchantments).object2IntEntrySet();
    }

    public int size() { return enchantments.size(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    private static Tag toTag(ItemEnchantments e) {
        CompoundTag levels = new CompoundTag();
        for (Object2IntMap.Entry<Holder<Enchantment>> en : e.enchantments.object2IntEntrySet()) {
            en.getKey().unwrapKey().ifPresent(k -> levels.putInt(k.location().toString(), en.getIntValue()));
        }
        CompoundTag t = new CompoundTag();
        t.put("levels", levels);
        return t;
    }

    private static ItemEnchantments fromTag(Tag t) {
        if (!(t instanceof CompoundTag c)) throw new IllegalArgumentException("Not a compound: " + t);
        CompoundTag levels = c.getCompound("levels");
        // Ids resolve against the fixed built-in registries, not against the registries supplied
        // by the decoding context as in Minecraft, so only keys filled by Enchantments.bootstrap
        // are found.
        HolderLookup.RegistryLookup<Enchantment> lookup = RegistryAccess.builtIn().lookupOrThrow(Registries.ENCHANTMENT);
        Mutable m = new Mutable(EMPTY);
        for (String k : levels.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(k);
            if (id == null) continue;
            lookup.get(ResourceKey.create(Registries.ENCHANTMENT, id)).ifPresent(h -> m.set(h, levels.getInt(k)));
        }
        return m.toImmutable();
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }

    @Override
    public int hashCode() { return enchantments.hashCode(); }

    @Override
    public String toString() { return "ItemEnchantments{" + enchantments + "}"; }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments from) { this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments); }

        /** Level 0 or less removes the enchantment; levels are capped at 255. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.removeInt(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Integer::max);
        }

        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments)); }
    }
}
