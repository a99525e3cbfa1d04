package com.telsalio.server.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CreateBuyOrderPacket;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.network.packets.RateSellerPacket;
import com.telsalio.network.packets.RequestOrderPagePacket;
import com.telsalio.network.packets.RequestSellerProfilePacket;
import com.telsalio.network.packets.SyncSellerProfilePacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.ReputationData;

import example.GameConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player market jobs J9 and J13–J17 through the example console: Alex (operator, the local client)
 * and Bob (no client: his payloads go through the same encode/decode/handler path).
 */
class MarketFillJobsTest {

    @TempDir
    Path dir;

    private GameConsole c;
    /** Everything the console printed (also echoed to stdout). */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private long nonce = 1000;

    @AfterEach
    void close() {
        if (c != null) c.close();
    }

    /** Boots with 10000 starting coins and no publish cooldown, then Alex (op) and Bob join. */
    private void boot() throws IOException {
        c = new GameConsole(dir, echo());
        c.boot();
        setServer("startingBalance", "10000");
        setServer("publishCooldownSeconds", "0");
        // The server has run a moment before anyone joins (the open-market clock starts at tick 0).
        c.exec("tick 40");
        c.exec("join Alex op");
        c.exec("join Bob");
    }

    private PrintStream echo() {
        return new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                printed.write(b);
                System.out.write(b);
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** The server starts again on the same world; Alex and Bob join again. */
    private void bootAgain() {
        c = new GameConsole(dir, echo());
        c.boot();
        c.exec("tick 40");
        c.exec("join Alex op");
        c.exec("join Bob");
    }

    /** Moves every order's creation time {@code ms} into the past. */
    private static void age(Tag tag, long ms) {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                if (key.equals("Timestamp")) compound.putLong(key, compound.getLong(key) - ms);
                else age(compound.get(key), ms);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag t : list) age(t, ms);
        }
    }

    /** An operator edits telsalio-server.toml; the console reads it again on its next line. */
    private void setServer(String key, String value) throws IOException {
        Path file = dir.resolve("config/telsalio-server.toml");
        String text = Files.readString(file);
        assertTrue(text.contains(key + " = "), "no setting " + key);
        Files.writeString(file, text.replaceAll("(?m)^(\\s*" + key + " = ).*$", "$1" + value));
    }

    /** The player puts the item into the Create slot (two pickup clicks) and publishes. */
    private String publish(String name, Item item, long amount, long price, boolean sell) {
        ServerPlayer p = c.player(name);
        if (!(p.containerMenu instanceof MarketMenu)) c.exec(name + ": /market");
        MarketMenu menu = (MarketMenu) p.containerMenu;
        // A buy order keeps its template in the slot: shift-click it back first.
        if (!menu.getInputItem().isEmpty()) menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.QUICK_MOVE, p);
        for (int i = 1; i < menu.slots.size(); i++) {
            if (menu.slots.get(i).getItem().is(item)) {
                menu.clicked(i, 0, ClickType.PICKUP, p);
                menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, p);
                break;
            }
        }
        return deliver(name, sell ? new CreateSellOrderPacket(amount, price, nonce++)
                : new CreateBuyOrderPacket(amount, price, nonce++));
    }

    /** A payload from the player after a few ticks (the action rate limit is 5); what it printed. */
    private String deliver(String name, CustomPacketPayload payload) {
        c.exec("tick 6");
        int from = printed.size();
        c.deliver(c.player(name), payload);
        c.exec("tick 1");
        return printedSince(from);
    }

    /** Bob sells diamonds (10 at 200) and emeralds (5 at 30) and buys iron (3 at 50), then leaves the market. */
    private void bobsThreeOrders() {
        c.exec("give Bob minecraft:diamond 20");
        c.exec("give Bob minecraft:emerald 10");
        c.exec("give Bob minecraft:iron_ingot 1");
        c.exec("give Alex minecraft:iron_ingot 5");
        assertTrue(publish("Bob", Items.DIAMOND, 10, 200, true).contains("[chat Bob] Order published."));
        assertTrue(publish("Bob", Items.EMERALD, 5, 30, true).contains("[chat Bob] Order published."));
        assertTrue(publish("Bob", Items.IRON_INGOT, 3, 50, false).contains("[chat Bob] Order published."));
        c.player("Bob").closeContainer();
    }

    @Test
    void fillingOrdersMovesCoinsLessTaxMailsItemsAndNoticesTheOwner() throws IOException {
        boot();
        bobsThreeOrders();
        long bob = balance("Bob");
        openMarket();

        // More than the order holds: refused, nothing moves.
        assertTrue(deliver("Alex", new FulfillOrderPacket(order(Items.DIAMOND).orderId, 11, nonce++))
                .contains("[chat Alex] Invalid amount."));
        assertEquals(10000, balance("Alex"));

        // The rows go cheapest first: emeralds (buy), iron (sell into Bob's buy order), diamonds.
        assertTrue(fill("Buy", "5", "Confirm purchase", "Total cost: 150").contains("[chat Alex] Trade completed."));
        assertTrue(fill("Sell", "3", "Confirm sale", "You receive: 150").contains("[chat Alex] Trade completed."));
        assertTrue(fill("Buy", "4", "Confirm purchase", "Total cost: 800").contains("[chat Alex] Trade completed."));

        // 5 % tax: 800 -> 760, 150 -> 142.
        assertEquals(10000 - 150 - 800 + 142, balance("Alex"));
        assertEquals(bob + 142 + 760, balance("Bob"));
        assertEquals(6, order(Items.DIAMOND).cantidad);
        assertNull(order(Items.EMERALD));
        assertNull(order(Items.IRON_INGOT));
        assertEquals("[5 minecraft:emerald COMPRA, 4 minecraft:diamond COMPRA]", describe(mailbox("Alex")));
        assertEquals("[3 minecraft:iron_ingot COMPRA]", describe(mailbox("Bob")));
        assertEquals(2, count("Alex", Items.IRON_INGOT));

        // Bob, away from the market, gets one grouped line per kind once the window (30 ticks) closes.
        assertFalse(printed.toString(StandardCharsets.UTF_8).contains("[bar Bob]"));
        String notices = c.exec("tick 30");
        assertTrue(notices.contains("[bar Bob] 2 sales: 9 items sold for 902 Coins."), notices);
        assertTrue(notices.contains("[bar Bob] Your buy order received 3 x Iron Ingot (in your mailbox)."), notices);
    }

    @Test
    void ratingSellersFromTheMailboxSavesAndTheAverageShowsOnTheirOrders() throws IOException {
        boot();
        c.exec("join Carl");
        c.exec("give Bob minecraft:diamond 10");
        c.exec("give Carl minecraft:gold_ingot 10");
        publish("Bob", Items.DIAMOND, 4, 100, true);
        publish("Carl", Items.GOLD_INGOT, 4, 50, true);
        openMarket();
        fill("Buy", "4", "Confirm purchase", "Total cost: 200");
        fill("Buy", "2", "Confirm purchase", "Total cost: 200");

        // The mailbox asks Alex to rate both sellers, five stars a row.
        assertTrue(click("Mailbox"));
        String mailbox = screen();
        assertTrue(mailbox.contains("Rate your sellers") && mailbox.contains("Carl (Gold Ingot)")
                && mailbox.contains("Bob (Diamond)"), mailbox);
        UUID spent = ClientMarketCache.getPendingRatings().get(0).id();
        assertTrue(clickNth("★", 2).contains("[chat Alex] Rating saved. Thank you!"));   // Carl: 2 stars
        screen();
        assertTrue(clickNth("★", 5).contains("[chat Alex] Rating saved. Thank you!"));   // Bob: 5 stars
        assertFalse(screen().contains("Rate your sellers"));
        // The same purchase rated again: that rating is spent.
        assertTrue(deliver("Alex", new RateSellerPacket(spent, 1, nonce++))
                .contains("[chat Alex] That rating is no longer available."));

        ReputationData rep = ReputationData.get(c.server());
        assertEquals(5.0f, rep.getAverage(c.player("Bob").getUUID()));
        assertEquals(2.0f, rep.getAverage(c.player("Carl").getUUID()));
        // Their later orders show the averages.
        publish("Carl", Items.GOLD_INGOT, 2, 60, true);
        assertTrue(click("Explore"));
        String rows = screen();
        assertTrue(rows.contains("★★☆☆☆  Carl") && rows.contains("★★★★★  Bob"), rows);
    }

    @Test
    void expirySweepsRefundSellItemsAndBuyEscrow() throws IOException {
        boot();
        c.exec("give Bob minecraft:diamond 10");
        c.exec("give Bob minecraft:emerald 1");
        publish("Bob", Items.DIAMOND, 10, 200, true);
        publish("Bob", Items.EMERALD, 4, 50, false);
        long bob = balance("Bob");

        // The debug subtree is off by default: nothing expires.
        assertTrue(c.exec("Alex: /market admin debug simulate-expire").contains("[chat Alex] Debug commands are off."));
        assertEquals(2, MarketData.get(c.server()).viewAllOrders().size());

        setServer("enableDebugCommands", "true");
        assertTrue(c.exec("Alex: /market admin debug simulate-expire")
                .contains("[chat Alex] 2 orders expired (2 before, 0 left)."));
        assertEquals("[10 minecraft:diamond REEMBOLSO]", describe(mailbox("Bob")));
        assertEquals(bob + 200, balance("Bob"));

        // The sweep every 600 ticks takes orders older than orderExpiryMinutes.
        setServer("orderExpiryMinutes", "1");
        c.exec("give Bob minecraft:diamond 3");
        publish("Bob", Items.DIAMOND, 3, 200, true);
        publish("Bob", Items.EMERALD, 2, 50, false);
        bob = balance("Bob");
        c.exec("tick 600");
        assertEquals(2, MarketData.get(c.server()).viewAllOrders().size(), "a minute has not passed");
        // The world is saved and opened again two minutes later.
        c.close();
        Path saved = dir.resolve("world/data/telsalio_orders.dat");
        CompoundTag root = NbtIo.readCompressed(saved);
        age(root, 120_000L);
        NbtIo.writeCompressed(root, saved);
        bootAgain();
        c.exec("tick 600");
        assertTrue(MarketData.get(c.server()).viewAllOrders().isEmpty());
        assertEquals("[13 minecraft:diamond REEMBOLSO]", describe(mailbox("Bob")));
        assertEquals(bob + 100, balance("Bob"));
    }

    @Test
    void operatorsAreAlertedWhenAnOrderIsFarFromTheUsualPrice() throws IOException {
        boot();
        c.exec("join Carl");
        c.exec("give Bob minecraft:diamond 10");
        c.exec("give Bob minecraft:emerald 10");

        c.exec("give Carl minecraft:diamond 10");
        c.exec("give Carl minecraft:emerald 10");

        // Two emerald prices are too few to compare: no alert.
        publish("Carl", Items.EMERALD, 1, 30, true);
        assertFalse(publish("Bob", Items.EMERALD, 1, 3000, true).contains("[Market]"));

        publish("Carl", Items.DIAMOND, 1, 100, true);
        publish("Carl", Items.DIAMOND, 1, 110, true);
        String usual = publish("Bob", Items.DIAMOND, 1, 90, true);
        assertTrue(usual.contains("[chat Bob] Order published.") && !usual.contains("[Market]"), usual);
        String far = publish("Bob", Items.DIAMOND, 1, 5000, true);
        assertTrue(far.contains("[chat Alex] [Market] Bob listed Diamond at 5000 each, far above the usual 100."), far);
        // Only operators other than the seller are told; the order is listed all the same.
        assertTrue(far.contains("[chat Bob] Order published."), far);
        assertFalse(far.contains("[chat Carl] [Market]") || far.contains("[chat Bob] [Market]"), far);
        assertEquals(6, MarketData.get(c.server()).viewAllOrders().size());
    }

    @Test
    void sellerCardShowsTheOwnersNumbers() throws IOException {
        boot();
        bobsThreeOrders();
        openMarket();
        fill("Buy", "5", "Confirm purchase", "Total cost: 150");
        fill("Sell", "3", "Confirm sale", "You receive: 150");
        fill("Buy", "4", "Confirm purchase", "Total cost: 800");
        deliver("Alex", new RateSellerPacket(ClientMarketCache.getPendingRatings().get(0).id(), 4, nonce++));
        c.exec("leave Bob");

        // Bob's name on one of his rows opens his card.
        assertTrue(click("Bob"));
        String card = screen();
        for (String shown : List.of("Seller: Bob", "4.0", "1 ratings", "Sales  2", "Earned (Coins)  902",
                "Active orders  1", "Top item  Emerald", "Last seen  1 min ago")) {
            assertTrue(card.contains(shown), shown + " in\n" + card);
        }
        assertTrue(click("Close"));

        // A name nobody traded under: an empty card.
        c.exec("tick 10");
        deliver("Alex", new RequestSellerProfilePacket(UUID.randomUUID()));
        SyncSellerProfilePacket empty = ClientMarketCache.getSellerProfile();
        assertEquals("?", empty.nombre());
        assertEquals(0, empty.ventas());
        assertEquals(0, empty.ordenesActivas());
    }

    @Test
    void statsTabShowsOwnCountersTopItemQuotaAndTopTraders() throws IOException {
        boot();
        bobsThreeOrders();
        openMarket();
        fill("Buy", "5", "Confirm purchase", "Total cost: 150");
        fill("Sell", "3", "Confirm sale", "You receive: 150");

        // A page request without the stats flag brings no ranking.
        deliver("Alex", new RequestOrderPagePacket(0, 10, "", false, false, false));
        assertTrue(ClientMarketCache.getStats().ranking().isEmpty());

        assertTrue(click("Stats"));
        String stats = screen();
        for (String shown : List.of("Sales  Purchases  Profit", "1  1  -8", "Earned  142", "Spent  150",
                "Best seller", "minecraft:iron_ingot", "Top traders", "1  Alex  9992", "2  Bob  9968")) {
            assertTrue(stats.contains(shown), shown + " in\n" + stats);
        }
        assertTrue(click("My orders"));
        assertTrue(screen().contains("Orders: 0 / 3"));
    }

    private static String describe(List<EntregaBuzon> entries) {
        return entries.stream().map(e -> e.stack().getCount() + " "
                + BuiltInRegistries.ITEM.getKey(e.stack().getItem()) + " " + e.origen()).toList().toString();
    }

    /** Alex opens the market on a 960x540 GUI (a 1080p window at GUI scale 2). */
    private void openMarket() {
        Minecraft.getInstance().hostGuiWidth = 960;
        Minecraft.getInstance().hostGuiHeight = 540;
        c.exec("Alex: /market");
        c.exec("tick 5");
    }

    /** The open screen after a tick (the last frame's text). */
    private String screen() {
        c.exec("tick 1");
        return c.exec("screen");
    }

    private boolean click(String text) {
        screen();
        return !c.exec("click " + text).contains("nothing on the screen");
    }

    /** The console's {@code click TEXT N}: clicks the n-th (1-based) match of {@code text}; what that printed. */
    private String clickNth(String text, int n) {
        c.exec("tick 6");
        int from = printed.size();
        c.exec("click " + text + " " + n);
        c.exec("tick 2");
        return printedSince(from);
    }

    /** Clicks the first row button {@code button}, checks the confirm modal, types the amount, presses Enter. */
    private String fill(String button, String amount, String title, String total) {
        assertTrue(click(button), button);
        assertTrue(screen().contains(title));
        c.exec("key DELETE");
        c.exec("type " + amount);
        String modal = screen();
        assertTrue(modal.contains(total), modal);
        c.exec("tick 5");
        int from = printed.size();
        c.exec("key ENTER");
        c.exec("tick 2");
        return printedSince(from);
    }

    private String printedSince(int from) {
        byte[] all = printed.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    private MarketOrder order(Item item) {
        return MarketData.get(c.server()).getAllOrders().stream()
                .filter(o -> o.itemTemplate.is(item)).findFirst().orElse(null);
    }

    private int count(String name, Item item) {
        int n = 0;
        for (var stack : c.player(name).getInventory().items) if (stack.is(item)) n += stack.getCount();
        return n;
    }

    private long balance(String name) {
        return EconomyData.get(c.server()).getBalance(c.player(name).getUUID());
    }

    private List<EntregaBuzon> mailbox(String name) {
        return MailboxData.get(c.server()).viewEntradas(c.player(name).getUUID(), 100);
    }
}
