/*
 * Checks that the JEI plugin registers a single GUI handler and that, for an open MarketScreen,
 * the handler reports one extra area spanning the whole screen from its top-left corner.
 */
package com.telsalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.telsalio.client.screen.MarketScreen;
import com.telsalio.compat.jei.TelsaLioJeiPlugin;

import example.ClientSide;
import example.GameConsole;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.registration.StandInGuiHandlerRegistration;
import net.minecraft.client.renderer.Rect2i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J39: the JEI plugin registers its handler, which keeps the whole open MarketScreen free of JEI. */
class JeiPluginConsoleTest {

    @Test
    void pluginGivesTheMarketScreenArea(@TempDir Path dir) {
        TelsaLioJeiPlugin plugin = new TelsaLioJeiPlugin();
        assertEquals("telsalio:jei_plugin", plugin.getPluginUid().toString());
        // Runs the plugin's GUI handler registration; size() counts the handlers it added.
        StandInGuiHandlerRegistration registration = ClientSide.jeiRegistration(plugin);
        assertEquals(1, registration.size());

        try (GameConsole c = new GameConsole(dir, new PrintStream(OutputStream.nullOutputStream()))) {
            c.boot();
            c.exec("join Alex");
            // Forty ticks first, as the market refuses opening within a few ticks of tick 0.
            c.exec("tick 40");
            c.exec("Alex: /market");
            MarketScreen screen = assertInstanceOf(MarketScreen.class, ((ClientSide) c.client()).screen());

            // Asks the registered handler for the areas it reserves on this screen.
            List<Rect2i> areas = registration.extraAreas(screen);
            assertEquals(1, areas.size());
            Rect2i area = areas.get(0);
            assertEquals(0, area.getX());
            assertEquals(0, area.getY());
            assertEquals(screen.width, area.getWidth());
            assertEquals(screen.height, area.getHeight());
            // The screen's width equals the client's GUI width, so the area covers the full GUI
            // width and not just the market panel.
            assertEquals(ClientSide.guiWidth, area.getWidth());
        }
    }
}
