package com.telsalio.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translation helpers. */
public final class Lang {

    private Lang() {}

    /** Resolves a translation key with optional format args to a plain string. */
    public static String t(String clave, Object... args) {
        // Resolves right away in the current language. The string does not follow a later language
        // change.
        return I18n.get(clave, args);
    }

    /** A translatable component for widget labels and any renderable text. */
    public static MutableComponent c(String clave, Object... args) {
        // Resolved when rendered, so the label follows language changes.
        return Component.translatable(clave, args);
    }
}
