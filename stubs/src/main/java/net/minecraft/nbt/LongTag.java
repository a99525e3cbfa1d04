// Stand-in for Minecraft 1.21.1's LongTag (the host is not served here): a plain long NBT value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return Tag.TAG_LONG; }

    @Override
    public String toString() { return value + "L"; }
}
