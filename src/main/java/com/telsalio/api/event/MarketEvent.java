package com.telsalio.api.event;

import com.telsalio.common.market.MarketOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Base de los eventos del Market. */
public abstract class MarketEvent extends Event {
    private final MinecraftServer server;

    protected MarketEvent(MinecraftServer server) { this.server = server; }

    /** Servidor donde ocurrió el evento. */
    public MinecraftServer getServer() { return server; }

    // ── Eventos de órdenes ──────────────────────────────────────────────────

    /** Base de los eventos de orden: orden con snapshot de sus datos. */
    public static abstract class OrderEvent extends MarketEvent {
        private final UUID orderId, ownerId;
        private final String ownerName;
        private final ItemStack item;
        private final long amount, unitPrice;
        private final boolean sellOrder;

        /**
         * Every field is read once here, so later changes to the order, such as a lower cantidad,
         * are not seen by listeners. Each value reflects the order when the event was built.
         */
        protected OrderEvent(MinecraftServer server, MarketOrder o) {
            super(server);
            this.orderId = o.orderId; this.ownerId = o.ownerId; this.ownerName = o.ownerName;
            // The template is copied so the event and the live order do not share a stack.
            this.item = o.itemTemplate.copy();
            this.amount = o.cantidad; this.unitPrice = o.precioUnidad;
            this.sellOrder = o.type.isSell();
        }

        public UUID getOrderId() { return orderId; }
        public UUID getOwnerId() { return ownerId; }
        public String getOwnerName() { return ownerName; }
        /** Copia del ítem de la orden. */
        public ItemStack getItem() { return item; }
        public long getAmount() { return amount; }
        public long getUnitPrice() { return unitPrice; }
        /** {@code true} si es una orden de venta. */
        public boolean isSellOrder() { return sellOrder; }
    }

    /** Se ha creado una orden. */
    public static class OrderCreated extends OrderEvent {
        public OrderCreated(MinecraftServer server, MarketOrder o) { super(server, o); }
    }

    /** Se cancela o expira una orden. */
    public static class OrderCancelled extends OrderEvent {
        public enum Reason { OWNER, ADMIN, UNDO, EXPIRED }

        private final Reason reason;

        public OrderCancelled(MinecraftServer server, MarketOrder o, Reason reason) {
            super(server, o);
            this.reason = reason;
        }

        public Reason getReason() { return reason; }
    }

    // ── Evento de transacción ───────────────────────────────────────────────

    /** Se ha completado una operación de compraventa. */
    public static class TradeCompleted extends MarketEvent {
        /** Origen de la operación. */
        public enum Origen { MERCADO, TIENDA_SERVIDOR }

        private final Origen origen;
        private final UUID buyerId, sellerId;
        private final String buyerName, sellerName;
        private final ItemStack item;
        private final long amount, total, tax;
        private final boolean serverShop;

        public TradeCompleted(MinecraftServer server, UUID buyerId, String buyerName,
                              UUID sellerId, String sellerName, ItemStack item,
                              long amount, long total, long tax, boolean serverShop) {
            // true maps to TIENDA_SERVIDOR and false to MERCADO. Both constructors therefore leave
            // serverShop and origen in agreement.
            this(server, buyerId, buyerName, sellerId, sellerName, item, amount, total, tax,
                    serverShop ? Origen.TIENDA_SERVIDOR : Origen.MERCADO);
        }

        public TradeCompleted(MinecraftServer server, UUID buyerId, String buyerName,
                              UUID sellerId, String sellerName, ItemStack item,
                              long amount, long total, long tax, Origen origen) {
            super(server);
            this.origen = origen; this.buyerId = buyerId; this.buyerName = buyerName;
            // item.copy() needs a non-null item; passing null throws NullPointerException.
            this.sellerId = sellerId; this.sellerName = sellerName; this.item = item.copy();
            this.amount = amount; this.total = total; this.tax = tax;
            // serverShop is always derived from origen and is never set on its own.
            this.serverShop = origen == Origen.TIENDA_SERVIDOR;
        }

        /** Origen de la operación (mercado de jugadores o tienda del servidor). */
        public Origen getOrigin() { return origen; }

        public UUID getBuyerId() { return buyerId; }
        public String getBuyerName() { return buyerName; }
        public UUID getSellerId() { return sellerId; }
        public String getSellerName() { return sellerName; }
        public ItemStack getItem() { return item; }
        public long getAmount() { return amount; }
        /** Dinero total de la operación. */
        public long getTotal() { return total; }
        /** Parte del total que corresponde a impuestos. */
        public long getTax() { return tax; }
        /** {@code true} si la operación fue con la tienda del servidor. */
        public boolean isServerShop() { return serverShop; }
    }

    // ─── Comercio directo entre jugadores ───────────────────────────────────

    /**
     * Se ha completado un comercio directo entre dos jugadores. Recoge copias
     * de los objetos y las monedas que aportó cada uno.
     */
    public static class DirectTradeCompleted extends MarketEvent {
        private final UUID sessionId;
        /**
         * These are live player references, not snapshots. Ids and names are read from them each
         * time a getter is called.
         */
        private final ServerPlayer first, second;
        private final List<ItemStack> itemsFromFirst, itemsFromSecond;
        private final long coinsFromFirst, coinsFromSecond;

        public DirectTradeCompleted(MinecraftServer server, UUID sessionId,
                                    ServerPlayer first, List<ItemStack> itemsFromFirst,
                                    long coinsFromFirst, ServerPlayer second,
                                    List<ItemStack> itemsFromSecond, long coinsFromSecond) {
            super(server);
            this.sessionId = sessionId;
            this.first = first; this.second = second;
            this.itemsFromFirst = copiar(itemsFromFirst);
            this.itemsFromSecond = copiar(itemsFromSecond);
            this.coinsFromFirst = coinsFromFirst; this.coinsFromSecond = coinsFromSecond;
        }

        private static List<ItemStack> copiar(List<ItemStack> origen) {
            // Null or empty input becomes List.of(), so the item getters never return null. A
            // non-empty list has each stack copied and is wrapped as unmodifiable.
            if (origen == null || origen.isEmpty()) return List.of();
            var copia = new ArrayList<ItemStack>(origen.size());
            for (ItemStack stack : origen) copia.add(stack.copy());
            return Collections.unmodifiableList(copia);
        }

        public UUID getSessionId() { return sessionId; }
        public ServerPlayer getFirstPlayer() { return first; }
        public ServerPlayer getSecondPlayer() { return second; }
        public UUID getFirstId() { return first.getUUID(); }
        public UUID getSecondId() { return second.getUUID(); }
        public String getFirstName() { return first.getGameProfile().getName(); }
        public String getSecondName() { return second.getGameProfile().getName(); }
        /** Objetos que aportó el primero. Lista inmutable. */
        public List<ItemStack> getItemsFromFirst() { return itemsFromFirst; }
        /** Objetos que aportó el segundo. Lista inmutable. */
        public List<ItemStack> getItemsFromSecond() { return itemsFromSecond; }
        /** Monedas que aportó el primero. */
        public long getCoinsFromFirst() { return coinsFromFirst; }
        /** Monedas que aportó el segundo. */
        public long getCoinsFromSecond() { return coinsFromSecond; }
        /** {@code true} si ninguno de los dos aportó objetos. */
        public boolean isOnlyCoins() {
            // This checks items only, so it is also true when both coin amounts are zero.
            return itemsFromFirst.isEmpty() && itemsFromSecond.isEmpty();
        }
    }

    // ── Evento de precios ───────────────────────────────────────────────────

    /** Se cambian los precios de un ítem en una tienda. */
    public static class PriceChanged extends MarketEvent {
        private final String shopId;
        private final ItemStack item;
        private final long oldBuyPrice, newBuyPrice, oldSellPrice, newSellPrice;

        public PriceChanged(MinecraftServer server, String shopId, ItemStack item,
                            long oldBuyPrice, long newBuyPrice, long oldSellPrice, long newSellPrice) {
            super(server);
            // Prices are stored as given; nothing checks that the new ones differ from the old
            // ones.
            this.shopId = shopId; this.item = item.copy();
            this.oldBuyPrice = oldBuyPrice; this.newBuyPrice = newBuyPrice;
            this.oldSellPrice = oldSellPrice; this.newSellPrice = newSellPrice;
        }

        public String getShopId() { return shopId; }
        public ItemStack getItem() { return item; }
        public long getOldBuyPrice() { return oldBuyPrice; }
        /** Precio de compra tras el cambio. */
        public long getNewBuyPrice() { return newBuyPrice; }
        public long getOldSellPrice() { return oldSellPrice; }
        public long getNewSellPrice() { return newSellPrice; }
    }
}
