// Stand-in for Minecraft 1.21.1's InteractionResult (the host is not served here): the outcome of a click.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;
}
