// Stand-in for Minecraft 1.21.1's NbtOps (the host is not served here): marks NBT as the format of a Dynamic.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }
}
