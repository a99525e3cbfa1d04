// Stand-in for Minecraft 1.21.1's ByteTag (the host is not served here): a plain byte NBT value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    private ByteTag(byte value) { this.value = value; }

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return Tag.TAG_BYTE; }

    @Override
    public String toString() { return value + "b"; }
}
