// Stand-in for Minecraft 1.21.1's Font (the host is not served here): a fixed-width font, 6 px per character, 9 px lines.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    /** The longest start of {@code text} whose width is at most {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) return "";
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        if (count <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }
}
