// Stand-in for Minecraft 1.21.1's DataComponentPatch (the host is not served here): the components a stack sets or removes against its item's defaults.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Entries are kept sorted by component id, so equal patches print alike ({@code {id=>SNBT, !removed}}).
 * Values compare with equals, or by their saved form when equals says no (so reloaded values still match).
 * Wire form: VarInt count, then per entry the id, a present flag and the value with the type's stream codec.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC =
            StreamCodec.of(DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> entries) {
        List<DataComponentType<?>> types = new ArrayList<>(entries.keySet());
        // Vanilla keeps its patch map in no particular order. Sorting by the printed id is this
        // stub's own choice.
        types.sort(Comparator.comparing(DataComponentType::toString));
        Map<DataComponentType<?>, Optional<?>> sorted = new LinkedHashMap<>();
        for (DataComponentType<?> t : types) sorted.put(t, entries.get(t));
        this.map = Collections.unmodifiableMap(sorted);
    }

    /** Stand-in hook for ItemStack: a patch from a set (Optional.of) / removed (Optional.empty) map. */
    public static DataComponentPatch of(Map<DataComponentType<?>, Optional<?>> entries) {
        return entries.isEmpty() ? EMPTY : new DataComponentPatch(entries);
    }

    public boolean isEmpty() { return map.isEmpty(); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return map.entrySet(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataComponentPatch p) || p.map.size() != map.size()) return false;
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : map.entrySet()) {
            Optional<?> other = p.map.get(e.getKey());
            if (other == null || other.isPresent() != e.getValue().isPresent()) return false;
            // Vanilla compares the two maps with equals alone. Here, values that equals calls
            // different still match when their codec encodes them to equal tags.
            if (e.getValue().isPresent() && !sameValue(e.getKey(), e.getValue().get(), other.get())) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : map.entrySet()) {
            h += e.getKey().hashCode() ^ (e.getValue().isPresent() ? valueHash(e.getKey(), e.getValue().get()) : 1);
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(", ");
            if (e.getValue().isPresent()) sb.append(e.getKey()).append("=>").append(valueText(e.getKey(), e.getValue().get()));
            else sb.append('!').append(e.getKey());
        }
        return sb.append('}').toString();
    }

    // ---- value helpers shared with ItemStack ----

    @SuppressWarnings("unchecked")
    static <T> Tag encodeValue(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }

    /** Equal by equals, or by the saved form for persistent types. */
    public static boolean sameValue(DataComponentType<?> type, Object a, Object b) {
        if (Objects.equals(a, b)) return true;
        if (a == null || b == null || type.codec() == null) return false;
        return encodeValue(type, a).equals(encodeValue(type, b));
    }

    public static int valueHash(DataComponentType<?> type, Object v) {
        return type.codec() != null ? encodeValue(type, v).hashCode() : Objects.hashCode(v);
    }

    private static String valueText(DataComponentType<?> type, Object v) {
        return type.codec() != null ? encodeValue(type, v).toString() : String.valueOf(v);
    }

    // ---- wire ----

    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        List<Map.Entry<DataComponentType<?>, Optional<?>>> sent = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
            if (e.getValue().isEmpty() || e.getKey().streamCodec() != null) sent.add(e);
        }
        // Vanilla writes two counts, one for set entries and one for removed entries, and names
        // each type by its numeric registry id. This stub writes one count and a full resource
        // location per entry, so the two wire forms are not compatible.
        buf.writeVarInt(sent.size());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : sent) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null) throw new EncoderException("Unregistered data component type " + e.getKey());
            buf.writeResourceLocation(id);
            buf.writeBoolean(e.getValue().isPresent());
            if (e.getValue().isPresent()) writeValue(buf, e.getKey(), e.getValue().get());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeValue(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > 4096) throw new DecoderException("Bad component count " + n);
        Map<DataComponentType<?>, Optional<?>> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            ResourceLocation id = buf.readResourceLocation();
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) throw new DecoderException("Unknown data component type " + id);
            if (buf.readBoolean()) {
                if (type.streamCodec() == null) throw new DecoderException("Data component " + id + " is not synchronized");
                m.put(type, Optional.of(type.streamCodec().decode(buf)));
            } else {
                m.put(type, Optional.empty());
            }
        }
        return of(m);
    }

}
