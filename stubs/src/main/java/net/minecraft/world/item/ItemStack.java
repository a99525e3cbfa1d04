// Stand-in for Minecraft 1.21.1's ItemStack (the host is not served here): an item, a count and a component patch, with save/parse and wire codecs.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Saved form: {id:"minecraft:diamond",count:12,components:{"minecraft:damage":5,"!minecraft:enchantments":{}}}
 * (components only when the patch has any; removed defaults carry a "!" prefix). Components whose type
 * has no save codec are left out; unknown component ids are skipped when reading.
 * Wire form (OPTIONAL_STREAM_CODEC): VarInt count (0 = empty), VarInt item id, DataComponentPatch.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, null);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::writeOptional, ItemStack::readOptional);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new EncoderException("Empty ItemStack not allowed");
                writeOptional(buf, stack);
            },
            buf -> {
                ItemStack s = readOptional(buf);
                if (s.isEmpty()) throw new DecoderException("Empty ItemStack not allowed");
                return s;
            });

    private final Item item;
    private int count;
    /** Set (Optional.of) or removed (Optional.empty) components against the item's defaults. */
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) { this(item, count, new HashMap<>()); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch == null ? new HashMap<>() : patch;
    }

    // ---- basics ----

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(this.count + n); }

    public void shrink(int n) { grow(-n); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, new HashMap<>(patch));
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    /** Takes up to n off this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max == null ? 1 : max;
    }

    public boolean is(Item other) { return getItem() == other; }

    /**
     * This checks the fixed tag set from Items. The game checks the item's registry holder, whose
     * tags come from data packs.
     */
    public boolean is(TagKey<Item> tag) { return getItem().builtInTags().contains(tag); }

    public Stream<TagKey<Item>> getTags() { return getItem().builtInTags().stream(); }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Here a stack with a count of zero or less reports no components, so getMaxStackSize
        // gives 1 for it. The game's get still reads the components of a shrunk stack.
        if (isEmpty()) return null;
        Optional<?> p = patch.get(type);
        if (p != null) return (T) p.orElse(null);
        return (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a value (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY || item == null) return null;
        @SuppressWarnings("unchecked")
        T previous = (T) get(type);
        if (value == null) {
            remove(type);
            return previous;
        }
        Object def = item.components().get(type);
        if (def != null && DataComponentPatch.sameValue(type, def, value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY || item == null) return null;
        T previous = (T) get(type);
        if (item.components().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : DataComponentPatch.of(patch);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : changes.entrySet()) {
            if (e.getValue().isPresent()) set((DataComponentType) e.getKey(), e.getValue().get());
            else remove(e.getKey());
        }
    }

    // ---- enchantments and damage ----

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // This always writes ENCHANTMENTS. For an enchanted book, the game's enchant writes
        // STORED_ENCHANTMENTS instead.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }


    // ---- names ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        return getItem().getName(this);
    }

    // ---- comparisons ----

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return samePatch(a.patch, b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * System.identityHashCode(stack.getItem()) + stack.getComponentsPatch().hashCode();
    }

    private static boolean samePatch(Map<DataComponentType<?>, Optional<?>> x, Map<DataComponentType<?>, Optional<?>> y) {
        if (x.size() != y.size()) return false;
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : x.entrySet()) {
            Optional<?> o = y.get(e.getKey());
            if (o == null || o.isPresent() != e.getValue().isPresent()) return false;
            if (o.isPresent() && !DataComponentPatch.sameValue(e.getKey(), e.getValue().get(), o.get())) return false;
        }
        return true;
    }

    // ---- save / parse ----

    /** Throws on an empty stack, as the game does. */
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    /** Writes into {@code prefix} (a compound) and returns it. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        // The registries argument is ignored here and in parse. The game builds a registry-aware
        // codec context from it.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag out = prefix instanceof CompoundTag c ? c : new CompoundTag();
        out.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        out.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            DataComponentType<?> type = e.getKey();
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null || type.codec() == null) continue;
            if (e.getValue().isPresent()) comps.put(id.toString(), encode(type, e.getValue().get()));
            else comps.put("!" + id, new CompoundTag());
        }
        if (!comps.isEmpty()) out.put("components", comps);
        return out;
    }

    /** Empty when the tag is no stack or names an unknown item. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return Optional.empty();
        int count = c.contains("count") ? c.getInt("count") : 1;
        if (count <= 0) return Optional.empty();
        ItemStack stack = new ItemStack(item, count);
        CompoundTag comps = c.getCompound("components");
        for (String key : comps.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(typeId).orElse(null);
            // Unknown component ids are skipped here. The game's codec treats an unknown id as a
            // decode error.
            if (type == null || type.codec() == null) continue;
            if (removed) {
                stack.remove(type);
            } else {
                try {
                    setDecoded(stack, type, comps.get(key));
                } catch (RuntimeException ex) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return EMPTY;
        return parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }

    private static <T> void setDecoded(ItemStack stack, DataComponentType<T> type, Tag tag) {
        stack.set(type, type.codec().decode(tag));
    }

    // ---- wire ----

    private static void writeOptional(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getCount());
        buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
        DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
    }

    private static ItemStack readOptional(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
        DataComponentPatch changes = DataComponentPatch.STREAM_CODEC.decode(buf);
        if (item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(changes);
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
