// Stand-in for Minecraft 1.21.1's Tooltip (the host is not served here): the text a widget shows on hover.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {

    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip create(Component message, Component narration) {
        return new Tooltip(message, narration);
    }

    /** Stand-in only: the tooltip's text, so the console can find widgets (icon buttons) by it. */
    public Component getMessage() {
        return message;
    }
}
