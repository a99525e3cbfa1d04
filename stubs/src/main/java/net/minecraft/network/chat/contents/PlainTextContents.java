// Stand-in for Minecraft 1.21.1's PlainTextContents (the host is not served here): the contents of a literal text component.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A fixed text, shown as is. */
public record PlainTextContents(String text) implements ComponentContents {

    public static final PlainTextContents EMPTY = new PlainTextContents("");

    @Override
    public String resolve() {
        return text;
    }
}
