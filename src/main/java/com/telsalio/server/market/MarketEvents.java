package com.telsalio.server.market;

import com.telsalio.TelsaLio;
import com.telsalio.api.event.MarketEvent;
import com.telsalio.common.market.MarketOrder;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Punto centralizado de disparo de los eventos del mercado ({@link MarketEvent}).
 *
 * Todos los eventos se disparan en el bus de NeoForge. El disparo queda envuelto para que
 * un listener que lanza una excepción no rompa la operación del mercado que la originó.
 */
public final class MarketEvents {

    private MarketEvents() {}

    /**
     * Every event goes through here. Catching Throwable, not only Exception, means even an Error
     * thrown by a listener is logged and swallowed, so the caller that posted the event never sees
     * it.
     */
    private static void post(Event evento) {
        try {
            NeoForge.EVENT_BUS.post(evento);
        } catch (Throwable t) {
            // Un listener de otro mod no puede tumbar una compra, una venta ni un
            // intercambio. Lo registramos y la operación sigue su curso.
            TelsaLio.LOGGER.error(
                "LK Shop&Market: a listener threw while handling {}. The market operation itself " +
                "completed normally; this is a bug in the listening mod.",
                evento.getClass().getSimpleName(), t);
        }
    }

    /**
     * Thin wrappers that only build the event and hand it to post, so the exception shield covers
     * every event type.
     */
    public static void orderCreated(MinecraftServer server, MarketOrder order) {
        post(new MarketEvent.OrderCreated(server, order));
    }

    public static void orderCancelled(MinecraftServer server, MarketOrder order, MarketEvent.OrderCancelled.Reason motivo) {
        post(new MarketEvent.OrderCancelled(server, order, motivo));
    }

    public static void tradeCompleted(MinecraftServer server, UUID buyerId, String buyerName,
                                      UUID sellerId, String sellerName, ItemStack item,
                                      long amount, long total, long tax, boolean serverShop) {
        post(new MarketEvent.TradeCompleted(server, buyerId, buyerName, sellerId, sellerName,
            item, amount, total, tax, serverShop));
    }

    public static void directTradeCompleted(MinecraftServer server, UUID sessionId,
                                            ServerPlayer first, List<ItemStack> itemsFromFirst,
                                            long coinsFromFirst, ServerPlayer second,
                                            List<ItemStack> itemsFromSecond, long coinsFromSecond) {
        post(new MarketEvent.DirectTradeCompleted(server, sessionId, first, itemsFromFirst,
            coinsFromFirst, second, itemsFromSecond, coinsFromSecond));
    }

    /**
     * Avisa de que el precio de un item de servidor cambió. No se dispara si el precio no se
     * movió de verdad.
     */
    public static void priceChanged(MinecraftServer server, String shopId, ItemStack item,
                                    long compraAntes, long compraAhora,
                                    long ventaAntes, long ventaAhora) {
        // The event is skipped only when both buy and sell prices are unchanged. A change in just
        // one still fires: buy 10→10 with sell 5→6 posts an event.
        if (compraAntes == compraAhora && ventaAntes == ventaAhora) return;
        post(new MarketEvent.PriceChanged(server, shopId, item,
            compraAntes, compraAhora, ventaAntes, ventaAhora));
    }
}
