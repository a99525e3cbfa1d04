/*
 * Checks that a palette file inside a resource pack changes only the market colours it names, and
 * that malformed JSON or an unparseable colour puts every colour back to its default. GameConsole
 * reads the packs when it boots and again on each reload command. MarketTheme fields are static
 * and outlive a single test, so restaurarDefectos runs before the defaults are captured and again
 * in finally.
 */
package com.telsalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsalio.client.screen.MarketPalette;
import com.telsalio.client.screen.MarketTheme;

import example.GameConsole;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J40: a resource pack's theme/palette.json recolours the market after the client reload; a broken one does not. */
class PaletteResourcePackTest {

    @Test
    void packPaletteRecoloursAndBrokenFileKeepsDefaults(@TempDir Path dir) throws IOException {
        MarketPalette.restaurarDefectos();
        // Captured right after the reset, so these hold the defaults that each broken file must
        // fall back to.
        int accent = MarketTheme.ACCENT;
        int panel = MarketTheme.BG_PANEL;
        Path palette = dir.resolve("resourcepacks/blue/assets/telsalio/theme/palette.json");
        Files.createDirectories(palette.getParent());
        // Only ACCENT is named, so BG_PANEL is expected to keep the value captured above.
        Files.writeString(palette, "{ \"ACCENT\": \"#FF112233\" }");

        try (GameConsole c = new GameConsole(dir, new PrintStream(OutputStream.nullOutputStream()))) {
            c.boot(); // the client start runs the client reload over the packs
            assertEquals(0xFF112233, MarketTheme.ACCENT);
            assertEquals(panel, MarketTheme.BG_PANEL);

            // With JSON that does not parse, the pack colour set at boot must not survive the
            // reload.
            Files.writeString(palette, "{ \"ACCENT\": [ not json");
            c.exec("reload");
            assertEquals(accent, MarketTheme.ACCENT);

            // The JSON is valid here, but the colour string does not parse, and that case also
            // falls back to the defaults.
            Files.writeString(palette, "{ \"ACCENT\": \"blue\" }");
            c.exec("reload");
            assertEquals(accent, MarketTheme.ACCENT);
        } finally {
            MarketPalette.restaurarDefectos();
        }
    }
}
