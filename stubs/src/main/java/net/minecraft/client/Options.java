// Stand-in for Minecraft 1.21.1's Options (the host is not served here): the key bindings the mod reads, at their defaults.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {

    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q);
}
