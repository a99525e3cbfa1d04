/*
 * Drives a booted game console as three players and checks, from another mod's side, that
 * TelsaLioAPI answers and moves coins and that market events reach listeners on
 * NeoForge.EVENT_BUS. Listeners are registered once for the class and append every event to the
 * shared SEEN list, and seen() keeps only those fired by the current console's server. The steps
 * build on one world in order: each packet is followed by ticks so the server handles it before
 * the next assertion, and later balances depend on earlier ones (Cara 1000, then 940, 900 and
 * 925).
 */
package com.telsalio.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.api.event.MarketEvent;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CancelOrderPacket;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.network.packets.ServerShopTradePacket;
import com.telsalio.network.packets.TradeActionPacket;
import com.telsalio.network.packets.TradeOfferCoinsPacket;
import com.telsalio.network.packets.UndoOrderPacket;
import com.telsalio.server.data.MarketData;

import example.GameConsole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J38: another mod's view of the market, TelsaLioAPI and the MarketEvent events on NeoForge.EVENT_BUS. */
class TelsaLioApiTest {

    private static final List<MarketEvent> SEEN = new ArrayList<>();

    @BeforeAll
    static void listen() {
        // One listener per MarketEvent subtype; an event whose type is not listed here never lands
        // in SEEN.
        listen(MarketEvent.OrderCreated.class);
        listen(MarketEvent.OrderCancelled.class);
        listen(MarketEvent.TradeCompleted.class);
        listen(MarketEvent.DirectTradeCompleted.class);
        listen(MarketEvent.PriceChanged.class);
    }

    private static <T extends MarketEvent> void listen(Class<T> type) {
        NeoForge.EVENT_BUS.addListener(type, (T event) -> SEEN.add(event));
    }

    private static List<String> seen(GameConsole c) {
        // Compares servers by identity, so events from any other console in the same JVM are
        // dropped; yields simple class names such as OrderCreated.
        return SEEN.stream().filter(e -> e.getServer() == c.server()).map(e -> e.getClass().getSimpleName()).toList();
    }

    @Test
    void apiAnswersAndMovesCoinsAndListenersSeeEveryMarketEvent(@TempDir Path dir) throws Exception {
        // A datapack shop for the PriceChanged event (dynamic prices are on by default).
        Path shop = dir.resolve("world/datapacks/api/data/apitest/telsalio/shops/depot.json");
        // The shop is written under world/datapacks before boot so the server loads it with the
        // world; Alex trades with it later.
        Files.createDirectories(shop.getParent());
        Files.writeString(shop, "{\"name\": \"Depot\", \"entries\": [{\"item\": \"minecraft:iron_ingot\","
                + " \"buy_price\": 10, \"sell_price\": 5, \"stock\": -1}]}");
        // The API reports no server before boot, and again once the console is closed (the last
        // assertion).
        assertFalse(TelsaLioAPI.isAvailable());
        // Each packet takes the next nonce, so no value repeats within the test.
        long nonce = 1;
        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            assertTrue(TelsaLioAPI.isAvailable());
            Path toml = dir.resolve("config/telsalio-server.toml");
            // A zero cooldown lets Bob's second order, 10 ticks after the first, be accepted.
            Files.writeString(toml, Files.readString(toml)
                    .replace("publishCooldownSeconds = 5", "publishCooldownSeconds = 0"));
            c.exec("join Alex op");
            c.exec("join Bob");
            c.exec("join Cara");
            ServerPlayer alex = c.player("Alex");
            ServerPlayer bob = c.player("Bob");
            ServerPlayer cara = c.player("Cara");

            // addPlayerBalance is applied on the server thread's next tick.
            TelsaLioAPI.addPlayerBalance(alex.getUUID(), 100);
            TelsaLioAPI.addPlayerBalance(bob.getUUID(), 1000);
            TelsaLioAPI.addPlayerBalance(cara.getUUID(), 1000);
            // Still 0, because no tick has run yet to apply the 1000 added just above.
            assertEquals(0, TelsaLioAPI.getPlayerBalance(bob.getUUID()));
            c.exec("give Bob minecraft:diamond 5");
            // Forty ticks apply the pending balances and pass the early window in which the market
            // refuses opening.
            c.exec("tick 40");
            assertEquals(1000, TelsaLioAPI.getPlayerBalance(bob.getUUID()));

            // Bob publishes two diamond orders (60 and 80), Cara buys one unit, Bob cancels the other.
            c.exec("Bob: /market");
            c.exec("Cara: /market");
            MarketMenu menu = (MarketMenu) bob.containerMenu;
            // Slot 28 is the first hotbar slot, where give put the 5 diamonds; this click picks
            // them up and the next drops them into the sell slot.
            menu.clicked(28, 0, ClickType.PICKUP, bob);
            menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, bob);
            c.deliver(bob, new CreateSellOrderPacket(2, 60, nonce++));
            c.exec("tick 10");
            c.deliver(bob, new CreateSellOrderPacket(2, 80, nonce++));
            c.exec("tick 10");
            assertEquals(2, TelsaLioAPI.getActiveOrderCount(bob.getUUID()));
            // With 2 at 60 and 2 at 80, both the plain and the quantity-weighted mean give 70; an
            // item with no orders gives 0.0.
            assertEquals(70.0, TelsaLioAPI.getMarketPrice(new ItemStack(Items.DIAMOND)));
            assertEquals(0.0, TelsaLioAPI.getMarketPrice(new ItemStack(Items.EMERALD)));
            List<UUID> ids = MarketData.get(c.server()).viewAllOrders().stream().map(o -> o.orderId).toList();
            // ids.get(0) must be the 60 order: Cara pays 60 for one unit (1000 − 60 = 940), and
            // that order stays active with one unit left.
            c.deliver(cara, new FulfillOrderPacket(ids.get(0), 1, nonce++));
            c.exec("tick 10");
            c.deliver(bob, new CancelOrderPacket(ids.get(1), nonce++));
            c.exec("tick 10");
            // The one active order is the 60 order with one unit left; the 80 order was cancelled
            // by its owner.
            assertEquals(1, TelsaLioAPI.getActiveOrderCount(bob.getUUID()));
            assertEquals(940, TelsaLioAPI.getPlayerBalance(cara.getUUID()));
            // Bob publishes the last diamond and undoes it: listeners are told it was an undo.
            c.deliver(bob, new CreateSellOrderPacket(1, 80, nonce++));
            c.exec("tick 10");
            c.deliver(bob, new UndoOrderPacket(nonce++));
            c.exec("tick 10");
            // OWNER comes from the cancel packet and UNDO from the undo packet; only this server's
            // OrderCancelled events count.
            assertEquals(List.of(MarketEvent.OrderCancelled.Reason.OWNER, MarketEvent.OrderCancelled.Reason.UNDO),
                    SEEN.stream().filter(e -> e.getServer() == c.server() && e instanceof MarketEvent.OrderCancelled)
                            .map(e -> ((MarketEvent.OrderCancelled) e).getReason()).toList());

            // Alex buys from the datapack shop: the dynamic price moves.
            c.exec("Alex: /market admin shop open depot");
            // The trade with the depot must move its dynamic price and fire the PriceChanged
            // checked at the end.
            c.deliver(alex, new ServerShopTradePacket(true, 1, 8, nonce++));
            c.exec("tick 10");

            // tryChargePlayer is refused when the funds are short and then changes nothing.
            assertFalse(TelsaLioAPI.tryChargePlayer(cara.getUUID(), 100_000));
            // A refused charge takes nothing, and the accepted one below shows with no tick
            // between, unlike addPlayerBalance.
            assertEquals(940, TelsaLioAPI.getPlayerBalance(cara.getUUID()));
            assertTrue(TelsaLioAPI.tryChargePlayer(cara.getUUID(), 40));
            assertEquals(900, TelsaLioAPI.getPlayerBalance(cara.getUUID()));

            // A direct trade: Bob offers 25 coins, both get ready, wait, confirm.
            c.exec("Bob: /trade Cara");
            c.exec("Cara: /trade accept");
            c.exec("tick 10");
            c.deliver(bob, new TradeOfferCoinsPacket(25));
            c.exec("tick 10");
            c.deliver(bob, new TradeActionPacket(TradeActionPacket.Accion.LISTO));
            c.deliver(cara, new TradeActionPacket(TradeActionPacket.Accion.LISTO));
            c.exec("tick 70");
            c.deliver(bob, new TradeActionPacket(TradeActionPacket.Accion.CONFIRMAR));
            c.deliver(cara, new TradeActionPacket(TradeActionPacket.Accion.CONFIRMAR));
            c.exec("tick 5");
            // Cara receives Bob's 25 coins: 900 + 25 = 925.
            assertEquals(925, TelsaLioAPI.getPlayerBalance(cara.getUUID()));

            List<String> events = seen(c);
            for (String type : List.of("OrderCreated", "OrderCancelled", "TradeCompleted",
                    "DirectTradeCompleted", "PriceChanged")) {
                assertTrue(events.contains(type), type + " not in " + events);
            }
            // Three creations: the 60 and 80 orders plus the undone one, whose undo adds an
            // OrderCancelled and leaves its OrderCreated in the list.
            assertEquals(3, events.stream().filter("OrderCreated"::equals).count(), events.toString());
        }
        assertFalse(TelsaLioAPI.isAvailable());
    }
}
