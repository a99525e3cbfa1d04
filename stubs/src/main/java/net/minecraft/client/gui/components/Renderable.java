// Stand-in for Minecraft 1.21.1's Renderable (the host is not served here): something a screen draws each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface Renderable {

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
