// Stand-in for Minecraft 1.21.1's References (the host is not served here): names the kinds of data the fixer can update.
package net.minecraft.util.datafix.fixes;

public final class References {
    public static final TypeReference ITEM_STACK = () -> "item_stack";

    private References() {}

    /** A named kind of saved data. */
    @FunctionalInterface
    public interface TypeReference {
        String typeName();
    }
}
