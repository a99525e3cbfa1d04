// Stand-in for Brigadier's Suggestions (Brigadier is not served here): a list of completion texts.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public boolean isEmpty() { return texts.isEmpty(); }
}
