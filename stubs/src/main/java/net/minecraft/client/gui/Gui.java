// Stand-in for Minecraft 1.21.1's Gui (the in-game HUD; the host is not served here): the action-bar message, printed through a hook.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {

    /**
     * Stand-in only (host hook): where action-bar text of the local client goes; null prints
     * {@code [bar NAME] text} to standard output.
     */
    public static Consumer<String> overlaySink;

    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        String text = message == null ? "" : message.getString();
        if (overlaySink != null) {
            overlaySink.accept(text);
        } else {
            String name = minecraft.player == null ? "?" : minecraft.player.getName().getString();
            System.out.println("[bar " + name + "] " + text);
        }
    }
}
