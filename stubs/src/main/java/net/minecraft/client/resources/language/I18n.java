// Stand-in for Minecraft 1.21.1's I18n (the host is not served here): resolves keys through Language (en_us.json) and formats %s / %1$s.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {

    private I18n() {}

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        if (args == null || args.length == 0) return pattern;
        try {
            return String.format(pattern, args);
        } catch (RuntimeException e) {
            return "Format error: " + pattern;
        }
    }
}
