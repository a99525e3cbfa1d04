// Stand-in for Minecraft 1.21.1's EndTag (the host is not served here): the empty NBT value.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override
    public byte getId() { return Tag.TAG_END; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String toString() { return "END"; }
}
