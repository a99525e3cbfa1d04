// Stand-in for Minecraft 1.21.1's DoubleTag (the host is not served here): a plain double NBT value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return Tag.TAG_DOUBLE; }

    @Override
    public String toString() { return value + "d"; }
}
