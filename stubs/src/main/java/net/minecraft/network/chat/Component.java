// Stand-in for Minecraft 1.21.1's Component (the host is not served here): a chat/UI text with a style and sibling parts.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.List;

/** Own contents, then the siblings in order; {@link #getString()} gives the resolved plain text. */
public interface Component {

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text, translation keys resolved through {@code Language}, styles dropped. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    /** A new mutable component with the same contents and style and a new list of the same siblings. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }
}
