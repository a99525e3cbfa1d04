// Stand-in for DataFixerUpper's Codec (the library is not served here): turns a value into an NBT Tag and back.
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Stand-in shape: NBT is the only format the host stores, so a codec here is just
 * {@code encode(value) -> Tag} and {@code decode(Tag) -> value} (decode throws IllegalArgumentException on bad data).
 * Data component types take one in {@code DataComponentType.Builder.persistent(Codec)}.
 */
public interface Codec<A> {
    Tag encode(A value);

    A decode(Tag tag);

    Codec<String> STRING = of(StringTag::valueOf, Tag::getAsString);
    Codec<Integer> INT = of(IntTag::valueOf, t -> number(t).getAsInt());

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) { return encoder.apply(value); }

            @Override
            public A decode(Tag tag) { return decoder.apply(tag); }
        };
    }

    /** A codec for a single value, stored as an empty compound. */
    static <A> Codec<A> unit(A value) {
        return of(v -> new CompoundTag(), t -> value);
    }

    private static NumericTag number(Tag t) {
        if (t instanceof NumericTag n) return n;
        throw new IllegalArgumentException("Not a number: " + t);
    }
}
