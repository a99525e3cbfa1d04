// Stand-in for Minecraft 1.21.1's IntTag (the host is not served here): a plain int NBT value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return Tag.TAG_INT; }

    @Override
    public String toString() { return value + ""; }
}
