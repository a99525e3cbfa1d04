package com.telsalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.common.item.ModItems;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CreateBuyOrderPacket;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MarketData;

import example.GameConsole;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5–J8 through the example console as a player plays them: join, /market, then clicks, typing and slots on the
 * MarketScreen of the local client (the first player to join). Menu slot 0 is the Create slot, 28 the first hotbar
 * slot. A line reaches the server without ticks in between, so the tests tick as the game would between actions
 * (the mod refuses actions and page queries closer than a few ticks).
 */
class MarketScreenJobsTest {

    /** Boots a console on {@code dir} and sets the given {@code key = value} lines of telsalio-server.toml. */
    private static GameConsole boot(Path dir, String... settings) throws IOException {
        GameConsole c = new GameConsole(dir, new PrintStream(OutputStream.nullOutputStream()));
        c.boot();
        Path file = dir.resolve("config/telsalio-server.toml");
        String text = Files.readString(file);
        for (String setting : settings) {
            String key = setting.substring(0, setting.indexOf('=')).trim();
            text = text.replaceAll("(?m)^(\\s*)" + key + " = .*$", "$1" + setting);
        }
        Files.writeString(file, text); // the console re-reads it before the next line
        return c;
    }

    /** Runs the lines; returns all they printed. */
    private static String run(GameConsole c, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(c.exec(line));
        return out.toString();
    }

    /** Clicks a box of the screen, clears what it holds and types the value. */
    private static void typeInto(GameConsole c, String box, String value) {
        run(c, "click " + box, "key END", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "type " + value);
    }

    private static long balance(GameConsole c, String name) {
        return EconomyData.get(c.server()).getBalance(c.player(name).getUUID());
    }

    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        return player.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    private static List<MarketOrder> orders(GameConsole c) {
        return MarketData.get(c.server()).viewAllOrders().stream().toList();
    }

    // ── J5 ──

    @Test
    void startingBalanceIsPaidOnceAndWaitingMailIsAnnouncedOnJoin(@TempDir Path dir) throws IOException {
        try (GameConsole c = boot(dir, "startingBalance = 500", "enableDebugCommands = true")) {
            assertTrue(c.exec("join Alex op").contains("[chat Alex] Welcome to the market! You received 500 Coins to start."));
            assertTrue(c.exec("join Steve").contains("[chat Steve] Welcome to the market! You received 500 Coins to start."));
            assertTrue(c.exec("Alex: /market admin debug fillmailbox 2").contains("2 added"));

            // Alex comes back with two stacks waiting: the notice, and no second welcome.
            run(c, "leave Alex");
            String rejoin = c.exec("join Alex op");
            assertTrue(rejoin.contains("[chat Alex] You have items waiting in your mailbox. Open /market to claim them."), rejoin);
            assertFalse(rejoin.contains("Welcome"), rejoin);
            // Steve has no mail: no notice.
            run(c, "leave Steve");
            assertFalse(c.exec("join Steve").contains("[chat Steve]"));

            // A restart reads the paid flag back: nobody is paid again.
            assertFalse(c.exec("restart").contains("Welcome"));
            assertEquals(500, balance(c, "Alex"));
            assertEquals(500, balance(c, "Steve"));
        }
    }

    // ── J6 ──

    @Test
    void sellOrdersPublishedOnTheScreenAreListedForTheOtherPlayer(@TempDir Path dir) throws IOException {
        try (GameConsole c = boot(dir, "startingBalance = 1000", "publishCooldownSeconds = 0")) {
            run(c, "join Alex op", "join Steve", "give Alex diamond 10", "give Alex iron_ingot 20", "tick 20",
                    "Alex: /market", "click Create");

            // The mistake: Enter in a box with nothing in the Create slot sends nothing, as the button is off.
            run(c, "click Amount");
            assertFalse(c.exec("key ENTER").contains("[chat Alex]"));
            assertEquals(1000, balance(c, "Alex"));

            // 6 of the 10 diamonds at 60 each (fee 1 % of 360 = 4), then the 20 iron ingots at 8 (fee 2).
            run(c, "tick 5", "slot 28", "slot 0");
            typeInto(c, "Amount", "6");
            typeInto(c, "Unit price", "60");
            assertTrue(c.exec("click Publish sell order").contains("[chat Alex] Order published."));
            run(c, "tick 5", "slot 0 shift", "slot 29", "slot 0");
            typeInto(c, "Unit price", "8");
            assertTrue(c.exec("click Publish sell order").contains("[chat Alex] Order published."));

            assertEquals(994, balance(c, "Alex"));
            ServerPlayer alex = c.player("Alex");
            assertEquals(4, count(alex, Items.DIAMOND));
            assertEquals(0, count(alex, Items.IRON_INGOT));
            assertEquals(List.of("Diamond x6 @60", "Iron Ingot x20 @8"), orders(c).stream()
                    .map(o -> o.itemTemplate.getHoverName().getString() + " x" + o.cantidad + " @" + o.precioUnidad)
                    .sorted().toList());

            // Steve plays on the client now: both orders are on his Explore tab, one row per page here.
            run(c, "key ESCAPE", "leave Alex", "leave Steve", "join Steve", "tick 20", "Steve: /market",
                    "click Explore", "tick 5");
            String page = c.exec("screen");
            assertTrue(page.contains("Iron Ingot") && page.contains("Selling  x20  Alex"), page);
            assertEquals(2, ClientMarketCache.getTotalOrdenes(), page);
        }
    }

    @Test
    void publishRefusalsAnswerWithTheirKeysAndTakeNothing(@TempDir Path dir) throws IOException {
        try (GameConsole c = boot(dir, "startingBalance = 1000")) {
            run(c, "join Alex", "join Steve op", "give Alex diamond 10", "tick 20", "Alex: /market", "click Create",
                    "slot 28", "slot 0");
            typeInto(c, "Amount", "2");

            // Below the diamond's minimum price (50), then with the market paused: the button stays off and Enter in
            // the box sends nothing (OrderPacketsTest has the server's answers).
            typeInto(c, "Unit price", "25");
            assertFalse(c.exec("key ENTER").contains("[chat Alex]"));
            run(c, "tick 5", "Steve: /market admin market pause", "tick 5");
            assertFalse(c.exec("key ENTER").contains("[chat Alex]"));
            run(c, "tick 5", "Steve: /market admin market resume", "tick 5");
            typeInto(c, "Unit price", "60");
            assertTrue(c.exec("key ENTER").contains("[chat Alex] Order published."));
            // A second publication within the 5 s cooldown.
            run(c, "tick 5");
            assertTrue(c.exec("key ENTER").contains("before publishing again."));

            assertEquals(1, orders(c).size());
            assertEquals(999, balance(c, "Alex")); // one fee: 1 % of 120
            assertEquals(8, count(c.player("Alex"), Items.DIAMOND)
                    + ((MarketMenu) c.player("Alex").containerMenu).getInputItem().getCount());
        }
    }

    // ── J7 ──

    @Test
    void buyOrderHoldsItsCoinsAndIsListedForTheOtherPlayer(@TempDir Path dir) throws IOException {
        try (GameConsole c = boot(dir, "startingBalance = 1000")) {
            run(c, "join Alex", "join Steve", "give Alex gold_ingot 1", "tick 20", "Alex: /market", "click Create",
                    "slot 28", "slot 0", "click Buying");

            // The mistake: 100 at 30 is more than the balance; Enter sends nothing and nothing is held.
            typeInto(c, "Amount", "100");
            typeInto(c, "Unit price", "30");
            assertFalse(c.exec("key ENTER").contains("[chat Alex]"));
            assertEquals(1000, balance(c, "Alex"));

            // 5 at 30: 150 held plus a fee of 2; the gold ingot is only the template and stays in the slot.
            typeInto(c, "Amount", "5");
            run(c, "tick 5");
            assertTrue(c.exec("click Publish buy order").contains("[chat Alex] Order published."));
            assertEquals(848, balance(c, "Alex"));
            MarketOrder order = orders(c).get(0);
            assertEquals(OrderType.COMPRA, order.type);
            assertEquals(5, order.cantidad);
            assertEquals(30, order.precioUnidad);
            assertEquals(Items.GOLD_INGOT, order.itemTemplate.getItem());
            assertEquals(1, ((MarketMenu) c.player("Alex").containerMenu).getInputItem().getCount());

            run(c, "key ESCAPE", "leave Alex", "leave Steve", "join Steve", "tick 20", "Steve: /market",
                    "click Explore", "tick 5");
            String page = c.exec("screen");
            assertTrue(page.contains("Gold Ingot") && page.contains("Buying  x5  Alex"), page);
        }
    }

    // ── J8 ──

    /** Steve (no client) publishes through the registered payload path the Create tab uses. */
    private static void steveSells(GameConsole c, ItemStack stack, long price) {
        ServerPlayer steve = c.player("Steve");
        ((MarketMenu) steve.containerMenu).getSlot(MarketMenu.SLOT_INPUT).set(stack);
        c.deliver(steve, new CreateSellOrderPacket(stack.getCount(), price, UUID.randomUUID().getMostSignificantBits() | 1));
        c.tick(5);
        // "Newest" sorts by the creation millisecond: keep each order in a millisecond of its own.
        for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t; ) Thread.onSpinWait();
    }

    @Test
    void searchSortFiltersAndPagingChangeTheRows(@TempDir Path dir) throws IOException {
        try (GameConsole c = boot(dir, "startingBalance = 1000", "publishCooldownSeconds = 0")) {
            run(c, "join Alex", "join Steve op", "tick 20", "Steve: /market admin limit Steve 10", "Steve: /market");
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            sword.enchant(c.server().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.SHARPNESS), 5);
            steveSells(c, new ItemStack(Items.IRON_INGOT, 20), 8);
            steveSells(c, new ItemStack(Items.DIAMOND, 6), 60);
            steveSells(c, sword, 90);
            steveSells(c, new ItemStack(ModItems.SHOP_LINKER.get()), 1500);
            ((MarketMenu) c.player("Steve").containerMenu).getSlot(MarketMenu.SLOT_INPUT).set(new ItemStack(Items.GOLD_INGOT));
            c.deliver(c.player("Steve"), new CreateBuyOrderPacket(4, 30, 77L));
            assertEquals(5, orders(c).size());

            // Alex browses. Each step checks the first row shown and how many orders match.
            run(c, "Alex: /market", "click Explore", "tick 5");
            assertRows(c, "Iron Ingot", 5);                        // price low to high
            run(c, "click >|", "tick 5");                          // the last page holds the dearest
            assertTrue(ClientMarketCache.getPagina() > 0);
            assertTrue(c.exec("screen").contains("Shop Linker"));
            run(c, "click Price: low to high", "tick 5");
            assertRows(c, "Shop Linker", 5);                       // price high to low, back on page 1
            run(c, "click Price: high to low", "tick 5");
            assertRows(c, "Iron Ingot", 5);                        // largest amount
            run(c, "click Largest amount", "tick 5");
            assertRows(c, "Gold Ingot", 5);                        // newest: the buy order came last
            run(c, "click All orders", "tick 5");
            assertRows(c, "Shop Linker", 4);                       // sell orders only
            run(c, "click Only what I can afford", "tick 5");
            assertRows(c, "Diamond Sword", 3);                     // the 1500 linker is out of Alex's reach
            run(c, "click Only what I can afford", "tick 5", "click Sell orders", "tick 5");
            assertRows(c, "Gold Ingot", 1);                        // buy orders only
            run(c, "click Buy orders", "tick 5", "click Newest", "tick 5"); // all orders, price low to high

            search(c, "ingot");
            assertRows(c, "Iron Ingot", 2);
            search(c, "@telsalio");
            assertRows(c, "Shop Linker", 1);
            search(c, "#swords");
            assertRows(c, "Diamond Sword", 1);
            search(c, "enc:sharpness");
            assertRows(c, "Diamond Sword", 1);
            // The mistake: a search nothing matches.
            search(c, "enc:mending");
            assertEquals(0, ClientMarketCache.getTotalOrdenes());
            assertTrue(c.exec("screen").contains("Nothing matches your search"));

            // Only mine: Alex's own list is empty, Steve's five are not his.
            run(c, "key ESCAPE", "key ESCAPE", "click My orders", "tick 5");
            assertEquals(0, ClientMarketCache.getTotalOrdenes());
            assertTrue(c.exec("screen").contains("You have no active orders"));
        }
    }

    private static void search(GameConsole c, String text) {
        run(c, "click Search", "key ESCAPE", "click Search", "type " + text, "tick 5", "tick 5");
    }

    /** The first row of the page the screen shows, and the count of all matching orders. */
    private static void assertRows(GameConsole c, String firstRow, int matching) {
        String page = c.exec("screen");
        assertEquals(firstRow, ClientMarketCache.getOrders().get(0).itemTemplate.getHoverName().getString(), page);
        assertEquals(matching, ClientMarketCache.getTotalOrdenes(), page);
        assertTrue(page.contains(firstRow), page);
    }
}
