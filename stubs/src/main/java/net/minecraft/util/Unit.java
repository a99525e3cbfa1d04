// Stand-in for Minecraft 1.21.1's Unit (the host is not served here): the single "present" marker value.
package net.minecraft.util;

import com.mojang.serialization.Codec;

public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
