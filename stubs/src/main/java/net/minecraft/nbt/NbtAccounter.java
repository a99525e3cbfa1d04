// Stand-in for Minecraft 1.21.1's NbtAccounter (the host is not served here): a read quota, not enforced here.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    public static NbtAccounter unlimitedHeap() { return UNLIMITED; }
}
