// Stand-in for Minecraft 1.21.1's StreamMemberEncoder (the host is not served here): a value that writes itself into a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
