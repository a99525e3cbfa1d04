// Stand-in for Minecraft 1.21.1's StreamEncoder (the host is not served here): writes a value into a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
