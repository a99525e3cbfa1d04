package com.telsalio.server.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CreateBuyOrderPacket;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.network.packets.RateSellerPacket;
import com.telsalio.network.packets.RequestOrderPagePacket;
import com.telsalio.network.packets.RequestSellerProfilePacket;
import com.telsalio.network.packets.SyncReputationPacket;
import com.telsalio.network.packets.SyncSellerProfilePacket;
import com.telsalio.network.packets.SyncStatsPacket;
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
        return printed.toString(StandardCharsets.UTF_8).substring(from);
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
        c.exec("Alex: /market");

        // More than the order holds: refused, nothing moves.
        assertTrue(deliver("Alex", new FulfillOrderPacket(order(Items.DIAMOND).orderId, 11, nonce++))
                .contains("[chat Alex] Invalid amount."));
        assertEquals(10000, balance("Alex"));

        assertTrue(deliver("Alex", new FulfillOrderPacket(order(Items.DIAMOND).orderId, 4, nonce++))
                .contains("[chat Alex] Trade completed."));
        assertTrue(deliver("Alex", new FulfillOrderPacket(order(Items.EMERALD).orderId, 5, nonce++))
                .contains("[chat Alex] Trade completed."));
        assertTrue(deliver("Alex", new FulfillOrderPacket(order(Items.IRON_INGOT).orderId, 3, nonce++))
                .contains("[chat Alex] Trade completed."));

        // 5 % tax: 800 -> 760, 150 -> 142.
        assertEquals(10000 - 800 - 150 + 142, balance("Alex"));
        assertEquals(bob + 760 + 142, balance("Bob"));
        assertEquals(6, order(Items.DIAMOND).cantidad);
        assertNull(order(Items.EMERALD));
        assertNull(order(Items.IRON_INGOT));
        assertEquals("[4 minecraft:diamond COMPRA, 5 minecraft:emerald COMPRA]", describe(mailbox("Alex")));
        assertEquals("[3 minecraft:iron_ingot COMPRA]", describe(mailbox("Bob")));
        assertEquals(2, count("Alex", Items.IRON_INGOT));

        // Bob, away from the market, gets one grouped line per kind once the window (30 ticks) closes.
        String notices = c.exec("tick 30");
        assertTrue(notices.contains("[bar Bob] 2 sales: 9 items sold for"), notices);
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
        c.exec("Alex: /market");
        deliver("Alex", new FulfillOrderPacket(order(Items.DIAMOND).orderId, 2, nonce++));
        deliver("Alex", new FulfillOrderPacket(order(Items.GOLD_INGOT).orderId, 2, nonce++));

        // Alex's mailbox asks him to rate both sellers.
        List<SyncReputationPacket.Pending> pending = ClientMarketCache.getPendingRatings();
        assertEquals(List.of("Bob", "Carl"), pending.stream().map(SyncReputationPacket.Pending::sellerName).toList());
        assertTrue(deliver("Alex", new RateSellerPacket(pending.get(0).id(), 5, nonce++))
                .contains("[chat Alex] Rating saved. Thank you!"));
        assertTrue(deliver("Alex", new RateSellerPacket(pending.get(1).id(), 2, nonce++))
                .contains("[chat Alex] Rating saved. Thank you!"));
        // The same purchase rated twice: that rating is spent.
        assertTrue(deliver("Alex", new RateSellerPacket(pending.get(0).id(), 1, nonce++))
                .contains("[chat Alex] That rating is no longer available."));

        ReputationData rep = ReputationData.get(c.server());
        assertEquals(5.0f, rep.getAverage(c.player("Bob").getUUID()));
        assertEquals(2.0f, rep.getAverage(c.player("Carl").getUUID()));
        assertTrue(ClientMarketCache.getPendingRatings().isEmpty());
        // Their remaining orders on Alex's page carry the averages.
        System.out.println("DBG " + ((MarketMenu) c.player("Alex").containerMenu).duenyosVisibles + " " + ClientMarketCache.getOrders().stream().map(o -> o.ownerName).toList()+ " " + ((MarketMenu) c.player("Alex").containerMenu).tamanoPagina);
        System.out.println(c.exec("screen"));
        assertEquals("5.0", ClientMarketCache.getReputation("Bob"));
        assertEquals("2.0", ClientMarketCache.getReputation("Carl"));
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
        c.exec("Alex: /market");
        deliver("Alex", new FulfillOrderPacket(order(Items.DIAMOND).orderId, 4, nonce++));
        deliver("Alex", new FulfillOrderPacket(order(Items.EMERALD).orderId, 2, nonce++));
        deliver("Alex", new RateSellerPacket(ClientMarketCache.getPendingRatings().get(0).id(), 4, nonce++));
        UUID bob = c.player("Bob").getUUID();
        c.exec("leave Bob");

        deliver("Alex", new RequestSellerProfilePacket(bob));
        SyncSellerProfilePacket card = ClientMarketCache.getSellerProfile();
        assertEquals("Bob", card.nombre());
        assertEquals(2, card.ventas());
        assertEquals(760 + 57, card.monedasGanadas());
        assertEquals(4.0f, card.valoracion());
        assertEquals(1, card.votos());
        assertEquals(3, card.ordenesActivas());
        assertEquals("Diamond", card.itemEstrella());
        assertTrue(card.ultimaConexionMs() >= 0, "offline: last seen");

        // A name nobody traded under: an empty card.
        c.exec("tick 10");
        deliver("Alex", new RequestSellerProfilePacket(UUID.randomUUID()));
        card = ClientMarketCache.getSellerProfile();
        assertEquals("?", card.nombre());
        assertEquals(0, card.ventas());
        assertEquals(0, card.ordenesActivas());
    }

    @Test
    void statsShowOwnCountersQuotaAndTopTraders() throws IOException {
        boot();
        bobsThreeOrders();
        c.exec("Alex: /market");
        deliver("Alex", new FulfillOrderPacket(order(Items.DIAMOND).orderId, 4, nonce++));
        deliver("Alex", new FulfillOrderPacket(order(Items.IRON_INGOT).orderId, 3, nonce++));

        // A page request without the stats flag brings no ranking.
        deliver("Alex", new RequestOrderPagePacket(0, 10, "", false, false, false));
        SyncStatsPacket stats = ClientMarketCache.getStats();
        assertTrue(stats.ranking().isEmpty());

        deliver("Alex", new RequestOrderPagePacket(0, 10, "", false, false, true));
        stats = ClientMarketCache.getStats();
        assertEquals(1, stats.ventas());
        assertEquals(1, stats.compras());
        assertEquals(142, stats.ganadas());
        assertEquals(800, stats.gastadas());
        assertEquals("minecraft:iron_ingot", stats.itemMasVendido());
        assertEquals(0, stats.ordenesActivas());
        assertEquals(3, stats.limiteOrdenes());
        assertEquals(List.of("Bob", "Alex"), stats.ranking().stream().map(SyncStatsPacket.RankEntry::nombre).toList());
    }

    private static String describe(List<EntregaBuzon> entries) {
        return entries.stream().map(e -> e.stack().getCount() + " "
                + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(e.stack().getItem()) + " " + e.origen())
                .toList().toString();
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
