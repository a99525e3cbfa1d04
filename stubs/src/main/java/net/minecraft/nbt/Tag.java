// Stand-in for Minecraft 1.21.1's Tag (the host is not served here): the base of the plain working NBT values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** Writes the binary payload only (no type byte, no name), as in .dat files. */
    default void write(DataOutput out) throws IOException {
        NbtIo.writePayload(this, out);
    }

    /** The value as text: a string's own text, otherwise its SNBT. */
    default String getAsString() {
        return toString();
    }
}
