// Stand-in for Minecraft 1.21.1's ShortTag (the host is not served here): a plain short NBT value.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return Tag.TAG_SHORT; }

    @Override
    public String toString() { return value + "s"; }
}
