package com.telsalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.api.TelsaLioAPI;
import com.telsalio.client.screen.MarketScreen;
import com.telsalio.common.menu.MarketMenu;

import example.ClientSide;
import example.GameConsole;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: /market opens MarketScreen on the local client; its tabs switch on a click; the Create tab takes items. */
class MarketScreenConsoleTest {

    @Test
    void marketScreenShowsTabsBalanceAndTakesItems(@TempDir Path dir) {
        try (GameConsole c = new GameConsole(dir, new PrintStream(OutputStream.nullOutputStream()))) {
            c.boot();
            c.exec("join Alex op");
            TelsaLioAPI.addPlayerBalance(c.player("Alex").getUUID(), 250); // applied on the next server tick
            c.exec("tick 40"); // the market refuses opening twice within a few ticks of the last (or of tick 0)
            c.exec("Alex: /market");

            String screen = c.exec("screen");
            assertTrue(screen.startsWith("[screen] Market (MarketScreen)"), screen);
            for (String tab : new String[] {"Explore", "Create", "My orders"}) assertTrue(screen.contains(tab), screen);
            assertTrue(screen.contains("$250"), screen);
            assertTrue(screen.contains("No orders from other players yet"), screen);

            c.exec("click Create");
            screen = c.exec("screen");
            assertTrue(screen.contains("New sell order"), screen);
            assertFalse(screen.contains("No orders from other players yet"), screen);

            // Menu slot 28 is hotbar slot 0: pick the stack up, put it into the sell slot 0.
            c.exec("give Alex minecraft:diamond 5");
            c.exec("slot 28");
            c.exec("slot 0");
            screen = c.exec("screen");
            assertTrue(screen.contains("[slots] 0=5 Diamond"), screen);

            ClientSide client = (ClientSide) c.client();
            MarketScreen market = assertInstanceOf(MarketScreen.class, client.screen());
            MarketMenu serverMenu = assertInstanceOf(MarketMenu.class, c.player("Alex").containerMenu);
            assertEquals(Items.DIAMOND, serverMenu.getInputItem().getItem());
            assertEquals(5, serverMenu.getInputItem().getCount());
            assertEquals(5, market.getMenu().getInputItem().getCount());

            // ESC closes the screen and the server menu, and the server gives the stack back.
            c.exec("key ESCAPE");
            assertEquals("[screen] (none)\n", c.exec("screen"));
            assertEquals(5, c.player("Alex").getInventory().getItem(0).getCount());
            assertEquals(5, client.localPlayer().getInventory().getItem(0).getCount());
        }
    }
}
