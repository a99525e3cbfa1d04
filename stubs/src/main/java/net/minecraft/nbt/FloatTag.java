// Stand-in for Minecraft 1.21.1's FloatTag (the host is not served here): a plain float NBT value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return Tag.TAG_FLOAT; }

    @Override
    public String toString() { return value + "f"; }
}
