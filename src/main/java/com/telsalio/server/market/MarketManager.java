/*
 * Runs the server side of a player market: players publish sell orders, which hold their items,
 * and buy orders, which hold their coins up front. The same methods fill, cancel, undo and expire
 * those orders, deliver goods through a mailbox and keep each client's view current. Every trading
 * entry point returns a translatable message, used both for rejections and for success. Checks run
 * before any coins or items move, and each completed change ends by calling broadcastOrders. That
 * call only raises a dirty flag and advances a generation counter. tickBroadcast later turns the
 * flag into heartbeats, and broadcastOrdersTo builds each player's page using a resume anchor, a
 * page fingerprint and a byte budget. Static per-player state lives in ULTIMA_PUBLICACION,
 * ESTADO_SUCIO, BUZON_PENDIENTE, the ranking cache and the generation fields. forgetPlayer and
 * resetServerState clear most of it, and resetServerState leaves GENERACION untouched.
 */
package com.telsalio.server.market;

import com.telsalio.api.event.MarketEvent;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.MarketGeneration;
import com.telsalio.common.market.MarketLimits;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.market.PageAnchor;
import com.telsalio.common.market.ReglasComercio;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.market.TamanoPlantilla;
import com.telsalio.common.market.ValoracionesPendientes;
import com.telsalio.common.market.WealthRanking;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.util.InventoryInsert;
import com.telsalio.common.util.MarketMath;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.network.packets.MarketHeartbeatPayload;
import com.telsalio.network.packets.SyncBalancePacket;
import com.telsalio.network.packets.SyncOrdersPacket;
import com.telsalio.network.packets.SyncReputationPacket;
import com.telsalio.network.packets.SyncRulesPacket;
import com.telsalio.network.packets.SyncStatsPacket;
import com.telsalio.network.packets.SyncWalletPacket;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.data.ColdStorageSavedData;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.ReputationData;
import com.telsalio.server.data.SavedDataMigration;
import com.telsalio.server.data.TradeStatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static methods and static state, and the private constructor below keeps it from
 * being instantiated.
 */
public final class MarketManager {

    private MarketManager() {}

    /**
     * Rejections come in a fixed order: server, frozen account, creative mode, market closure,
     * empty slot, blacklist, open shop, amount, price bounds, template size, limits and cooldown.
     * Only then is the listing fee charged and the items taken. An early return therefore changes
     * nothing, while later steps refund the fee when fewer items than expected are removed.
     */
    public static Component createSellOrder(ServerPlayer player, MarketMenu menu, long cantidad, long precioUnidad) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.order_not_found");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");
        if (creativoBloqueado(player)) {
            return Component.translatable("message.telsalio.creative_trading_blocked");
        }
        Component cierre = MarketStateData.motivoCierre(server);
        if (cierre != null) return cierre;

        ItemStack slotStack = menu.getInputItem();
        if (slotStack.isEmpty()) return Component.translatable("message.telsalio.no_item");
        Component prohibido = comprobarListaNegra(player, slotStack);
        if (prohibido != null) return prohibido;
        if (!puedePublicarAqui(server, player)) {
            return Component.translatable("message.telsalio.item_not_allowed_here");
        }

        // Units in the menu slot plus matching units in the main inventory. For example, 10 in the
        // slot and 54 in the inventory give 64, so asking to sell 70 is rejected here before
        // anything is taken.
        long enRanura = slotStack.getCount();
        long disponible = enRanura + countMatchingItems(player, slotStack);
        if (cantidad <= 0 || cantidad > disponible || cantidad > MarketLimits.MAX_CANTIDAD) {
            return Component.translatable("message.telsalio.invalid_amount");
        }
        if (precioUnidad <= 0 || precioUnidad > MarketLimits.MAX_PRECIO) {
            return Component.translatable("message.telsalio.invalid_price");
        }

        // A configured maximum of zero or less disables this cap; the fixed MAX_PRECIO bound above
        // still applies.
        long precioMaximo = TelsaLioConfig.getMaxPrice();
        if (precioMaximo > 0 && precioUnidad > precioMaximo) {
            return Component.translatable("message.telsalio.max_price", precioMaximo);
        }
        long minPrice = TelsaLioConfig.getMinPrice(slotStack.getItem());
        if (precioUnidad < minPrice) {
            return Component.translatable("message.telsalio.min_price", minPrice);
        }

        // Measured before any coins move, so an item whose template is too large is refused
        // without charging a fee.
        int bytesPlantilla = medirPlantilla(server, slotStack);
        if (TamanoPlantilla.excede(bytesPlantilla)) {
            return plantillaDemasiadoGrande();
        }

        MarketData market = MarketData.get(server);
        // Order limit and cooldown are checked before the fee, so hitting either costs nothing.
        Component limite = checkOrderLimitAndCooldown(server, player, market);
        if (limite != null) return limite;

        // The fee is computed on the full listed value, and players exempt through AdminBypass pay
        // none.
        long valorTotal = safeMultiply(precioUnidad, cantidad);
        long comision = AdminBypass.sinComisiones(player) ? 0 : TelsaLioConfig.getListingFee(valorTotal);
        EconomyData economy = EconomyData.get(server);
        // The fee is taken before any item leaves the player; if the balance cannot cover it,
        // nothing else has changed yet.
        if (comision > 0 && !economy.removeBalance(player.getUUID(), comision)) {
            return Component.translatable("message.telsalio.not_enough_for_fee",
                    TelsaLioConfig.moneda(comision));
        }

        // The one-unit template is copied before the slot is shrunk, so emptying the slot does not
        // affect the order's item.
        ItemStack template = slotStack.copy();
        template.setCount(1);

        // The slot is drained first and the rest comes from the inventory. For example, selling
        // 100 with 64 in the slot takes all 64 from the slot and asks removeMatchingItems for the
        // remaining 36.
        int desdeRanura = (int) Math.min(cantidad, enRanura);
        slotStack.shrink(desdeRanura);
        // Once the slot stack is fully consumed, the menu's input is cleared so no empty stack
        // stays referenced.
        if (slotStack.isEmpty()) menu.clearInput();
        long restante = cantidad - desdeRanura;
        int retirado = 0;
        if (restante > 0) retirado = removeMatchingItems(player, template, (int) restante);

        long cantidadReal = desdeRanura + retirado;
        // If no unit could be taken at all, the fee already charged goes back and no order is
        // created.
        if (cantidadReal <= 0) {
            if (comision > 0) economy.addBalance(player.getUUID(), comision);
            return Component.translatable("message.telsalio.invalid_amount");
        }
        // The order is re-based on what was actually removed. The fee is recomputed on that
        // smaller value and only a positive difference is returned. For example, 100 units at 10
        // charged the fee on 1000; with 80 removed, the fee is recomputed on 800 and the excess
        // goes back to the balance.
        if (cantidadReal != cantidad) {
            AuditLog.adminAction("SYSTEM", "AMOUNT_ADJUSTED",
                    "player=" + player.getGameProfile().getName() + " | requested=" + cantidad
                            + " | removed=" + cantidadReal);
            cantidad = cantidadReal;
            if (comision > 0) {
                long comisionReal = TelsaLioConfig.getListingFee(safeMultiply(precioUnidad, cantidad));
                long sobrante = comision - comisionReal;
                if (sobrante > 0) {
                    economy.addBalance(player.getUUID(), sobrante);
                    comision = comisionReal;
                }
            }
        }

        MarketOrder order = new MarketOrder(
                UUID.randomUUID(), player.getUUID(), player.getGameProfile().getName(),
                OrderType.VENTA, template, cantidad, precioUnidad, System.currentTimeMillis());
        // The measured size is stored on the order so the listing filter and the page byte budget
        // can use it.
        order.bytesPlantilla = bytesPlantilla;
        market.addOrder(order);

        TradeStatsData.get(server).markPublished(player.getUUID());
        // Marks the seller's stats as changed so the next pushStateTo resends them.
        marcarEstadoSucio(player.getUUID());
        AuditLog.orderCreated(player.getUUID(), player.getGameProfile().getName(),
                "VENTA", template, cantidad, precioUnidad, comision);
        MarketEvents.orderCreated(server, order);
        PriceAnomaly.avisarSiPrecioAnomalo(server, order);
        // Records the adjusted quantity, not the requested one; undoLastOrder compares against
        // this value to decide whether the order was touched.
        recordarPublicacion(player, order.orderId, comision, cantidad);
        // Only flags the listing as changed; the actual sending happens in tickBroadcast and
        // broadcastOrdersTo.
        broadcastOrders(server);
        return Component.translatable("message.telsalio.order_created");
    }

    /**
     * Follows the same checks as createSellOrder, but takes no items: the slot item serves only as
     * a template and stays in the slot. The whole price plus the listing fee is withdrawn from the
     * balance in one step and held until the order is filled, cancelled or expires.
     */
    public static Component createBuyOrder(ServerPlayer player, MarketMenu menu, long cantidad, long precioUnidad) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.order_not_found");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");
        if (creativoBloqueado(player)) {
            return Component.translatable("message.telsalio.creative_trading_blocked");
        }
        Component cierre = MarketStateData.motivoCierre(server);
        if (cierre != null) return cierre;

        ItemStack slotStack = menu.getInputItem();
        if (slotStack.isEmpty()) return Component.translatable("message.telsalio.no_item");
        Component prohibido = comprobarListaNegra(player, slotStack);
        if (prohibido != null) return prohibido;
        if (!puedePublicarAqui(server, player)) {
            return Component.translatable("message.telsalio.item_not_allowed_here");
        }

        // Without items to take, the quantity is bounded only by MarketLimits.MAX_CANTIDAD.
        if (cantidad <= 0 || cantidad > MarketLimits.MAX_CANTIDAD) {
            return Component.translatable("message.telsalio.invalid_amount");
        }
        if (precioUnidad <= 0 || precioUnidad > MarketLimits.MAX_PRECIO) {
            return Component.translatable("message.telsalio.invalid_price");
        }

        long precioMaximo = TelsaLioConfig.getMaxPrice();
        if (precioMaximo > 0 && precioUnidad > precioMaximo) {
            return Component.translatable("message.telsalio.max_price", precioMaximo);
        }
        long minPrice = TelsaLioConfig.getMinPrice(slotStack.getItem());
        if (precioUnidad < minPrice) {
            return Component.translatable("message.telsalio.min_price", minPrice);
        }

        long total;
        try {
            // Exact multiplication is used because this product is the amount charged. An overflow
            // rejects the order instead of clamping the price.
            total = Math.multiplyExact(precioUnidad, cantidad);
        } catch (ArithmeticException e) {
            return Component.translatable("message.telsalio.invalid_amount");
        }

        int bytesPlantilla = medirPlantilla(server, slotStack);
        if (TamanoPlantilla.excede(bytesPlantilla)) {
            return plantillaDemasiadoGrande();
        }

        MarketData market = MarketData.get(server);
        Component limite = checkOrderLimitAndCooldown(server, player, market);
        if (limite != null) return limite;

        long comision = AdminBypass.sinComisiones(player) ? 0 : TelsaLioConfig.getListingFee(total);
        // Total and fee are charged together, so a failed charge leaves the balance exactly as it
        // was.
        long cargoTotal = safeAdd(total, comision);
        EconomyData economy = EconomyData.get(server);
        if (!economy.removeBalance(player.getUUID(), cargoTotal)) {
            // Picks the message: the fee is blamed only when it exists and the balance alone
            // covers the goods. For example, a balance of 1000, a total of 1000 and a fee of 20
            // give not_enough_for_fee; a balance of 900 gives not_enough_balance.
            return comision > 0 && total <= economy.getBalance(player.getUUID())
                    ? Component.translatable("message.telsalio.not_enough_for_fee",
                            TelsaLioConfig.moneda(comision))
                    : Component.translatable("message.telsalio.not_enough_balance");
        }

        ItemStack template = slotStack.copy();
        template.setCount(1);

        MarketOrder order = new MarketOrder(
                UUID.randomUUID(), player.getUUID(), player.getGameProfile().getName(),
                OrderType.COMPRA, template, cantidad, precioUnidad, System.currentTimeMillis());
        order.bytesPlantilla = bytesPlantilla;
        market.addOrder(order);

        TradeStatsData.get(server).markPublished(player.getUUID());
        marcarEstadoSucio(player.getUUID());
        AuditLog.orderCreated(player.getUUID(), player.getGameProfile().getName(),
                "COMPRA", template, cantidad, precioUnidad, comision);
        MarketEvents.orderCreated(server, order);
        PriceAnomaly.avisarSiPrecioAnomalo(server, order);
        // The undo entry keeps only the fee; the held total comes back through cancelOrder and
        // reembolsoDe.
        recordarPublicacion(player, order.orderId, comision, cantidad);
        broadcastOrders(server);
        return Component.translatable("message.telsalio.order_created");
    }

    /**
     * The profiler is stopped in finally, so the timing is recorded on every return path and on
     * exceptions.
     */
    public static Component fulfillOrder(ServerPlayer player, UUID orderId, long cantidadDeseada) {
        long cronometro = MarketProfiler.inicio();
        try {
            return fulfillOrderImpl(player, orderId, cantidadDeseada);
        } finally {
            MarketProfiler.fin("order.fulfill", cronometro);
        }
    }

    /**
     * Validates the request and settles the trade through fulfillSellOrder or fulfillBuyOrder.
     * Only on success does it shrink or remove the order, so a failed fill leaves the order
     * untouched.
     */
    private static Component fulfillOrderImpl(ServerPlayer player, UUID orderId, long cantidadDeseada) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.order_not_found");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");
        Component cierre = MarketStateData.motivoCierre(server);
        if (cierre != null) return cierre;

        MarketData market = MarketData.get(server);
        MarketOrder order = market.getOrder(orderId);
        // An id missing from the market data may still belong to an admin market listing; such
        // trades are routed to the server shops instead.
        if (order == null) {
            AdminMarketListings.Destino destino = AdminMarketListings.destinoDe(server, orderId);
            if (destino != null) return comerciarConTienda(server, player, destino, cantidadDeseada);
            return Component.translatable("message.telsalio.order_not_found");
        }

        // A single rule call folds quarantine, a frozen owner, filling one's own order and
        // creative mode into one verdict. Any verdict not listed in the switch falls through to
        // the amount checks.
        ReglasComercio.Rechazo rechazo = ReglasComercio.alCumplir(
                order.enCuarentena, TradeStatsData.get(server).isFrozen(order.ownerId),
                order.ownerId.equals(player.getUUID()), order.type,
                player.isCreative(), TelsaLioConfig.allowCreativeTrading());
        switch (rechazo) {
            case ORDEN_RETENIDA:
                return Component.translatable("message.telsalio.order_held");
            case DUENO_CONGELADO:
                return Component.translatable("message.telsalio.order_owner_frozen");
            case PROPIA:
                return Component.translatable("message.telsalio.cannot_fill_own");
            case MODO_CREATIVO:
                return Component.translatable("message.telsalio.creative_trading_blocked");
            default:
                break;
        }
        // The fill amount can never exceed what the order still holds, so the remainder computed
        // below is never negative.
        if (cantidadDeseada <= 0 || cantidadDeseada > order.cantidad
                || cantidadDeseada > MarketLimits.MAX_CANTIDAD) {
            return Component.translatable("message.telsalio.invalid_amount");
        }

        long total;
        try {
            // The cost of the fill is the order's unit price times the requested units. An
            // overflow is rejected rather than clamped, since both helpers move this exact amount.
            total = Math.multiplyExact(order.precioUnidad, cantidadDeseada);
        } catch (ArithmeticException e) {
            return Component.translatable("message.telsalio.invalid_amount");
        }

        EconomyData economy = EconomyData.get(server);
        Component result;
        // Both helpers return null on success and a rejection message otherwise.
        if (order.type == OrderType.VENTA) {
            result = fulfillSellOrder(server, player, order, cantidadDeseada, total, economy);
        } else {
            result = fulfillBuyOrder(server, player, order, cantidadDeseada, total, economy);
        }
        if (result == null) {
            // A partial fill keeps the order with fewer units. For example, an order of 50 filled
            // by 20 keeps 30 through cambiarCantidad, while filling all 50 removes it.
            long restante = order.cantidad - cantidadDeseada;
            if (restante <= 0) market.removeOrder(order.orderId);
            else {
                market.cambiarCantidad(order, restante);
            }
            broadcastOrders(server);
            return Component.translatable("message.telsalio.order_completed");
        }
        return result;
    }

    /**
     * "Comerciar" sobre un anuncio de Mercado Admin, a través de la compra y
     * venta de las tiendas de servidor.
     */
    private static Component comerciarConTienda(MinecraftServer server, ServerPlayer player,
                                                AdminMarketListings.Destino destino, long cantidad) {
        // The per-operation cap is an int, so once the amount passes this check the int casts
        // below cannot truncate.
        int tope = ServerShopManager.maximoPorOperacion();
        if (cantidad <= 0 || cantidad > tope) {
            return Component.translatable("message.telsalio.invalid_amount");
        }
        // Un anuncio de venta se le compra con entrega directa; a uno de
        // compra se le vende.
        Component resultado = destino.tipo() == OrderType.VENTA
                ? ServerShopManager.buy(player, destino.shopId(), destino.entryId(),
                        (int) cantidad, ServerShopManager.Entrega.DIRECTA)
                : ServerShopManager.sell(player, destino.shopId(), destino.entryId(),
                        (int) cantidad);
        // The listing is flagged as changed whatever the shop call returned.
        broadcastOrders(server);
        return resultado;
    }

    /**
     * The player buys from a sell order. Mailbox space is confirmed first, then the buyer pays the
     * full total. The items go to the buyer's mailbox and the owner is credited the total after
     * tax. Returns null on success.
     */
    private static Component fulfillSellOrder(MinecraftServer server, ServerPlayer buyer,
                                               MarketOrder order, long cantidad, long total, EconomyData economy) {
        // Si los objetos no caben en el buzón, se rechaza antes de tocar el saldo.
        Component sinSitio = motivoBuzonLleno(server, buyer.getUUID(), order.itemTemplate, cantidad,
                false, OrigenBuzon.COMPRA);
        if (sinSitio != null) return sinSitio;

        if (!economy.removeBalance(buyer.getUUID(), total)) {
            return Component.translatable("message.telsalio.not_enough_balance");
        }
        // Tax is applied with the owner as seller, so an owner exempt from fees receives the full
        // total; total minus neto is the tax recorded below.
        long neto = applyTax(server, order.ownerId, total);
        MailboxData mailbox = MailboxData.get(server);
        mailItems(mailbox, buyer.getUUID(), order.itemTemplate, cantidad, OrigenBuzon.COMPRA);
        economy.addBalance(order.ownerId, neto);
        TradeStatsData stats = TradeStatsData.get(server);
        stats.recordPurchase(buyer.getUUID(), buyer.getGameProfile().getName(), total);
        marcarEstadoSucio(buyer.getUUID());
        marcarEstadoSucio(order.ownerId);
        stats.recordSale(order.ownerId, order.ownerName, order.itemTemplate, cantidad, neto);
        AuditLog.trade("VENTA", buyer.getUUID(), buyer.getGameProfile().getName(),
                order.ownerId, order.ownerName, order.itemTemplate, cantidad, total, total - neto);
        MarketEvents.tradeCompleted(server, buyer.getUUID(), buyer.getGameProfile().getName(),
                order.ownerId, order.ownerName, order.itemTemplate, cantidad, total, total - neto, false);
        // Leaves the buyer a pending rating of the order owner, labelled with the item's display
        // name.
        ReputationData.get(server).addPending(buyer.getUUID(), order.ownerId, order.ownerName,
                order.itemTemplate.getHoverName().getString());
        MarketStateData.get(server).countTransaction();
        AvisosDeOrden.vendida(server, order.ownerId, order.itemTemplate, cantidad, neto);
        // Refreshes the owner's wallet, and their page if they have the market open, while they
        // are online.
        notifyCounterparty(server, order.ownerId);
        return null;
    }

    /**
     * The player sells into a buy order. The owner's coins were already held when the order was
     * created, so here the seller is paid from that amount and nothing is withdrawn from the
     * owner. Items are counted and space is checked before anything is removed. Returns null on
     * success.
     */
    private static Component fulfillBuyOrder(MinecraftServer server, ServerPlayer seller,
                                              MarketOrder order, long cantidad, long total, EconomyData economy) {
        // Los objetos no se toman del vendedor hasta saber que hay dónde dejarlos.
        if (countMatchingItems(seller, order.itemTemplate) < cantidad) {
            return Component.translatable("message.telsalio.invalid_amount");
        }
        // The space check targets the order owner's mailbox, and paraOtro selects the
        // recipient-side wording of the message.
        Component sinSitio = motivoBuzonLleno(server, order.ownerId, order.itemTemplate, cantidad,
                true, OrigenBuzon.COMPRA);
        if (sinSitio != null) return sinSitio;

        int retirado = removeMatchingItems(seller, order.itemTemplate, (int) cantidad);
        // If fewer units than counted came out, those units are returned through the seller's
        // mailbox as a refund and the fill is rejected, leaving the order and all balances as they
        // were.
        if (retirado < cantidad) {
            if (retirado > 0) {
                mailItems(MailboxData.get(server), seller.getUUID(), order.itemTemplate, retirado, OrigenBuzon.REEMBOLSO);
            }
            AuditLog.adminAction("SYSTEM", "PARTIAL_REMOVAL",
                    "player=" + seller.getGameProfile().getName() + " | requested=" + cantidad
                            + " | removed=" + retirado);
            return Component.translatable("message.telsalio.invalid_amount");
        }
        // Tax is applied with the filling player as seller.
        long neto = applyTax(server, seller.getUUID(), total);
        economy.addBalance(seller.getUUID(), neto);
        mailItems(MailboxData.get(server), order.ownerId, order.itemTemplate, cantidad, OrigenBuzon.COMPRA);
        TradeStatsData stats = TradeStatsData.get(server);
        stats.recordSale(seller.getUUID(), seller.getGameProfile().getName(), order.itemTemplate, cantidad, neto);
        marcarEstadoSucio(seller.getUUID());
        marcarEstadoSucio(order.ownerId);
        stats.recordPurchase(order.ownerId, order.ownerName, total);
        AuditLog.trade("COMPRA", order.ownerId, order.ownerName,
                seller.getUUID(), seller.getGameProfile().getName(), order.itemTemplate, cantidad, total, total - neto);
        MarketEvents.tradeCompleted(server, order.ownerId, order.ownerName,
                seller.getUUID(), seller.getGameProfile().getName(), order.itemTemplate, cantidad, total, total - neto, false);
        ReputationData.get(server).addPending(order.ownerId, seller.getUUID(), seller.getGameProfile().getName(),
                order.itemTemplate.getHoverName().getString());
        MarketStateData.get(server).countTransaction();
        AvisosDeOrden.recibida(server, order.ownerId, order.itemTemplate, cantidad);
        notifyCounterparty(server, order.ownerId);
        return null;
    }

    /**
     * Monedas que recibe el creador al retirar una orden de compra (o al
     * caducar). Precio y cantidad se acotan para que la multiplicación no
     * desborde.
     */
    private static long reembolsoDe(MarketOrder order) {
        // Both values are clamped to zero and their limits, so the refund is never negative. For
        // example, 30 remaining units at 5 give 150. The listing fee is not part of this refund.
        long precio = Math.max(0, Math.min(order.precioUnidad, MarketLimits.MAX_PRECIO));
        long cantidad = Math.max(0, Math.min(order.cantidad, MarketLimits.MAX_CANTIDAD));
        return precio * cantidad;
    }

    /**
     * The public entry point always records the owner as the reason; undoLastOrder uses the
     * private overload to pass UNDO instead.
     */
    public static Component cancelOrder(ServerPlayer player, UUID orderId) {
        return cancelOrder(player, orderId, MarketEvent.OrderCancelled.Reason.OWNER);
    }

    /**
     * Only the owner can cancel, and only when the account is not frozen and the order is not
     * held. Sell orders return their remaining units to the mailbox through mailItems, which does
     * not check for space, so a full mailbox never blocks a cancel. Buy orders return the held
     * coins through reembolsoDe.
     */
    private static Component cancelOrder(ServerPlayer player, UUID orderId, MarketEvent.OrderCancelled.Reason motivo) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.order_not_found");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");
        MarketData market = MarketData.get(server);
        MarketOrder order = market.getOrder(orderId);
        if (order == null) return Component.translatable("message.telsalio.order_not_found");
        // Una orden retenida no se puede retirar.
        if (order.enCuarentena) {
            return Component.translatable("message.telsalio.order_held");
        }
        if (!order.ownerId.equals(player.getUUID())) {
            return Component.translatable("message.telsalio.not_your_order");
        }
        if (order.type == OrderType.VENTA) {
            mailItems(MailboxData.get(server), player.getUUID(), order.itemTemplate, order.cantidad, OrigenBuzon.REEMBOLSO);
        } else {
            EconomyData.get(server).addBalance(player.getUUID(), reembolsoDe(order));
        }
        // The order is removed only after its goods or coins have been returned.
        market.removeOrder(orderId);
        marcarEstadoSucio(player.getUUID());
        AuditLog.orderCancelled(order.ownerId, order.ownerName, order.type.name(), order.itemTemplate, order.cantidad);
        MarketEvents.orderCancelled(server, order, motivo);
        broadcastOrders(server);
        return Component.translatable("message.telsalio.order_cancelled");
    }

    /**
     * The admin path skips the frozen, quarantine and ownership checks that cancelOrder applies,
     * and returns false only when the id is not found. The owner is refreshed through
     * notifyCounterparty instead of being marked as changed.
     */
    public static boolean adminCancelOrder(MinecraftServer server, String actor, UUID orderId) {
        MarketData market = MarketData.get(server);
        MarketOrder order = market.getOrder(orderId);
        if (order == null) return false;
        if (order.type == OrderType.VENTA) {
            mailItems(MailboxData.get(server), order.ownerId, order.itemTemplate, order.cantidad, OrigenBuzon.REEMBOLSO);
        } else {
            EconomyData.get(server).addBalance(order.ownerId, reembolsoDe(order));
        }
        market.removeOrder(orderId);
        AuditLog.adminAction(actor, "ORDER_CANCEL",
                "order=" + orderId + " | owner=" + order.ownerName + " | type=" + order.type);
        MarketEvents.orderCancelled(server, order, MarketEvent.OrderCancelled.Reason.ADMIN);
        notifyCounterparty(server, order.ownerId);
        broadcastOrders(server);
        return true;
    }

    /**
     * Claims one mailbox entry by index, inserting as many units as fit. Only those units are
     * taken off the entry. For example, an entry of 64 with room for 40 removes 40, leaves 24 and
     * returns mailbox_partial.
     */
    public static Component claimMailboxSlot(ServerPlayer player, int indice) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.mailbox_empty");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");
        MailboxData mailbox = MailboxData.get(server);
        UUID id = player.getUUID();

        EntregaBuzon elegida = mailbox.verEntrada(id, indice);
        if (elegida == null) return Component.translatable("message.telsalio.mailbox_empty");
        ItemStack elegido = elegida.stack();

        int entraron = InventoryInsert.insertar(player, elegido);
        if (entraron <= 0) return Component.translatable("message.telsalio.inventory_full");
        mailbox.descontar(id, indice, entraron);
        player.inventoryMenu.broadcastChanges();
        // The audit counts one emptied stack only when every unit of the entry fit.
        AuditLog.mailboxClaimed(id, player.getGameProfile().getName(),
                entraron >= elegido.getCount() ? 1 : 0, entraron);
        return entraron < elegido.getCount()
                ? Component.translatable("message.telsalio.mailbox_partial")
                : Component.translatable("message.telsalio.mailbox_claimed");
    }

    /**
     * Delivers as many mailbox entries as the inventory accepts in a single pass. Entries that do
     * not fit stay for a later claim.
     */
    public static Component claimMailbox(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.mailbox_empty");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");

        MailboxData mailbox = MailboxData.get(server);
        UUID id = player.getUUID();
        if (!mailbox.hasPending(id)) return Component.translatable("message.telsalio.mailbox_empty");

        long unidadesEntregadas = 0;
        int stacksVaciados = 0;

        /*
         * Se recorre la cola de entradas una vez como mucho: las vacías se
         * descartan de paso y las que no caben en el inventario se dejan atrás.
         */
        int vueltas = mailbox.countPending(id);
        int i = 0;
        while (vueltas-- > 0 && i < mailbox.countPending(id)) {
            EntregaBuzon entrada = mailbox.verEntrada(id, i);
            if (entrada == null) break;
            ItemStack stack = entrada.stack();

            if (stack.isEmpty()) {
                // A true result from descontar is treated as the entry having been removed, so the
                // next entry shifts into the same index; on false the index moves on.
                if (!mailbox.descontar(id, i, 0)) i++;
                continue;
            }

            int entraron = InventoryInsert.insertar(player, stack);
            if (entraron <= 0) {
                // No cabe ni una unidad: se deja y se mira la siguiente entrada.
                i++;
                continue;
            }
            unidadesEntregadas += entraron;
            if (entraron >= stack.getCount()) stacksVaciados++;

            if (!mailbox.descontar(id, i, entraron)) i++;
        }

        // With no unit delivered, the method returns before any inventory sync or audit line.
        if (unidadesEntregadas == 0) return Component.translatable("message.telsalio.inventory_full");
        player.inventoryMenu.broadcastChanges();
        AuditLog.mailboxClaimed(id, player.getGameProfile().getName(), stacksVaciados, unidadesEntregadas);
        // Partial is reported whenever anything is still pending, including entries that were
        // skipped for lack of room.
        return mailbox.hasPending(id)
                ? Component.translatable("message.telsalio.mailbox_partial")
                : Component.translatable("message.telsalio.mailbox_claimed");
    }

    /** Caduca las órdenes viejas si la caducidad está activada. */
    public static int expireOldOrders(MinecraftServer server) {
        // The profiler records the sweep's duration on every return path.
        long cronometro = MarketProfiler.inicio();
        try {
            return barrerCaducadas(server, TelsaLioConfig.getExpiryMillis());
        } finally {
            MarketProfiler.fin("orders.expiry.sweep", cronometro);
        }
    }

    /** La pasada de caducidad con una antigüedad forzada. */
    public static int caducarAhora(MinecraftServer server, long edadMs) {
        // The age is raised to at least 1 ms, so a zero or negative request still runs a sweep
        // instead of being treated as disabled. For example, an age of 0 expires orders older than
        // 1 ms.
        return barrerCaducadas(server, Math.max(1, edadMs));
    }

    /**
     * Removes orders older than now minus lifetime, returning items or held coins to their owners.
     * Returns the number of orders dueForExpiry handed back, which also counts the held or frozen
     * ones skipped in the loop.
     */
    private static int barrerCaducadas(MinecraftServer server, long lifetime) {
        MarketData market = MarketData.get(server);

        // La cola de caducidad se compacta en cada pasada, caduque algo o no.
        market.compactarColaCaducidad();

        // A lifetime of zero or less turns expiry off, but only after the queue has been compacted
        // above.
        if (lifetime <= 0) return 0;

        TradeStatsData stats = TradeStatsData.get(server);
        List<MarketOrder> expired = market.dueForExpiry(
                System.currentTimeMillis() - lifetime,
                o -> stats.isFrozen(o.ownerId));
        if (expired.isEmpty()) return 0;
        MailboxData mailbox = MailboxData.get(server);
        EconomyData economy = EconomyData.get(server);
        // A set, so an owner with several expired orders is refreshed only once after the loop.
        Set<UUID> afectados = new HashSet<>();
        for (MarketOrder order : expired) {
            // Las órdenes retenidas o de dueños congelados no se devuelven.
            if (order.enCuarentena || stats.isFrozen(order.ownerId)) continue;
            if (order.type == OrderType.VENTA) {
                mailItems(mailbox, order.ownerId, order.itemTemplate, order.cantidad, OrigenBuzon.REEMBOLSO);
            } else {
                economy.addBalance(order.ownerId, reembolsoDe(order));
            }
            market.removeOrder(order.orderId);
            AuditLog.orderExpired(order.ownerId, order.ownerName, order.type.name(), order.itemTemplate, order.cantidad);
            MarketEvents.orderCancelled(server, order, MarketEvent.OrderCancelled.Reason.EXPIRED);
            afectados.add(order.ownerId);
        }
        for (UUID duenyo : afectados) notifyCounterparty(server, duenyo);
        broadcastOrders(server);
        return expired.size();
    }

    /** Aviso al iniciar sesión si tiene objetos esperando en el buzón. */
    public static void notifyPendingOnLogin(ServerPlayer player) {
        // Only sends the notice; nothing is delivered here.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        if (MailboxData.get(server).hasPending(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.telsalio.mailbox_notice"));
        }
    }

    private static Component comprobarListaNegra(ServerPlayer player, ItemStack stack) {
        // Returns null when the item may be listed. Operators pass the blacklist only when the
        // configuration allows it, and each blocked attempt is logged with the player's name as
        // actor.
        if (!TelsaLioConfig.isBlacklistedInWorldMarket(stack.getItem())) return null;
        if (TelsaLioConfig.opsBypassBlacklist() && AdminBypass.esOperador(player)) return null;
        AuditLog.adminAction(player.getGameProfile().getName(), "BLACKLIST_BLOCKED",
                "item=" + stack.getHoverName().getString());
        return Component.translatable("message.telsalio.item_blacklisted", stack.getHoverName());
    }

    /** Solo se publica en el mercado del mundo, no con una tienda abierta. */
    private static boolean puedePublicarAqui(MinecraftServer server, ServerPlayer player) {
        // A non-null shop from openShopOf means a server shop page is open, which blocks
        // publishing.
        return openShopOf(server, player) == null;
    }

    private static boolean isFrozen(MinecraftServer server, ServerPlayer player) {
        // Frozen status is stored per player in the trade statistics data.
        return TradeStatsData.get(server).isFrozen(player.getUUID());
    }

    /** ¿Le impide el modo creativo comerciar? */
    static boolean creativoBloqueado(ServerPlayer player) {
        // Package-visible so other market classes can apply the same creative-mode rule.
        return ReglasComercio.creativoBloqueado(player.isCreative(),
                TelsaLioConfig.allowCreativeTrading());
    }

    /**
     * Mide cuánto ocupa la plantilla que se pretende publicar. La copia se
     * mide con cantidad uno, igual que la plantilla de la orden.
     */
    private static int medirPlantilla(MinecraftServer server, ItemStack stack) {
        // copyWithCount leaves the player's stack as it was, so measuring has no effect on the
        // slot.
        return MarketData.medirPlantilla(SavedDataMigration.escribirStack(
                stack.copyWithCount(1), server.registryAccess()));
    }

    /**
     * Shared by both create paths so the too-large rejection reads the same for sell and buy
     * orders.
     */
    private static Component plantillaDemasiadoGrande() {
        return Component.translatable("message.telsalio.item_too_large", 16);
    }

    /**
     * Al congelar o descongelar a un jugador se marca su estado y se refresca
     * el listado.
     */
    public static void congelacionCambiada(MinecraftServer server, UUID playerId) {
        // The market data is marked dirty as well as the player's cached state. Listing visibility
        // depends on frozen owners, so the listing is also flagged for resending.
        MarketData.get(server).markDirty();
        marcarEstadoSucio(playerId);
        broadcastOrders(server);
    }

    private static boolean isMarketPaused(MinecraftServer server) {
        return MarketStateData.cerrado(server);
    }

    /**
     * Returns null when publishing may go ahead. The global order cap applies to everyone,
     * operators included, while the per-player limit and the cooldown can each be bypassed by
     * operators when the configuration allows it. A limit of zero or less means no limit.
     */
    private static Component checkOrderLimitAndCooldown(MinecraftServer server, ServerPlayer player, MarketData market) {
        TradeStatsData stats = TradeStatsData.get(server);
        boolean operador = AdminBypass.esOperador(player);

        int topeGlobal = TelsaLioConfig.getMaxTotalOrders();
        if (topeGlobal > 0 && market.viewAllOrders().size() >= topeGlobal) {
            return Component.translatable("message.telsalio.market_full", topeGlobal);
        }

        if (!(TelsaLioConfig.opsBypassLimits() && operador)) {
            int limite = stats.getOrderLimit(player.getUUID());
            int activas = market.countOrdersOf(player.getUUID());
            if (limite > 0 && activas >= limite) {
                return Component.translatable("message.telsalio.order_limit_reached", activas, limite);
            }
        }

        if (!(TelsaLioConfig.opsBypassCooldown() && operador)) {
            long restanteMs = stats.publishCooldownRemaining(player.getUUID());
            if (restanteMs > 0) {
                // The remaining time is rounded up to whole seconds. For example, 1001 ms shows as
                // 2 seconds and 1000 ms as 1 second, so a positive remainder never shows as 0.
                long segundos = (restanteMs + 999L) / 1000L;
                return Component.translatable("message.telsalio.publish_cooldown", segundos);
            }
        }

        return null;
    }

    /** Multiplicación protegida contra desbordamiento. */
    static long safeMultiply(long a, long b) {
        // Package-visible wrappers so other market classes share the same overflow-guarded
        // arithmetic.
        return MarketMath.safeMultiply(a, b);
    }

    static long safeAdd(long a, long b) {
        return MarketMath.safeAdd(a, b);
    }

    /**
     * Returns the net amount the seller receives; the tax taken is the input minus this result.
     */
    private static long applyTax(MinecraftServer server, UUID vendedorId, long amount) {
        // La comisión de venta también se exime por jugador.
        if (AdminBypass.sinComisiones(server, vendedorId)) return amount;
        return MarketMath.netoTrasImpuesto(amount, TelsaLioConfig.getTaxRate());
    }

    /** Unidades iguales a la plantilla en el inventario, con tope de un millón. */
    private static long countMatchingItems(ServerPlayer player, ItemStack template) {
        // Scans only the main inventory list, not armor or offhand. Returning early at the cap
        // keeps the total within MarketLimits.MAX_CANTIDAD.
        long total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, template)) {
                total += stack.getCount();
                if (total >= MarketLimits.MAX_CANTIDAD) return MarketLimits.MAX_CANTIDAD;
            }
        }
        return total;
    }

    /**
     * Shrinks matching stacks in place, in inventory order, and returns how many units were
     * actually taken, which can be fewer than requested.
     */
    private static int removeMatchingItems(ServerPlayer player, ItemStack template, int amount) {
        int pedido = amount;
        for (ItemStack stack : player.getInventory().items) {
            if (amount <= 0) break;
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, template)) {
                int take = Math.min(amount, stack.getCount());
                stack.shrink(take);
                amount -= take;
            }
        }
        return pedido - amount;
    }

    /** Stacks que ocuparían esas {@code count} unidades con la plantilla dada. */
    static int stacksNecesarios(ItemStack template, long count) {
        // Depends on the template's maximum stack size, so the same count can need more slots for
        // items that stack less.
        return MarketMath.stacksNecesarios(template.getMaxStackSize(), count);
    }

    /**
     * ¿Cabe la entrega en el buzón de {@code targetId}? Devuelve {@code null}
     * si cabe y el mensaje de rechazo si no. Quien llama comprueba primero y
     * mueve los objetos después, de modo que un rechazo no toca ni el
     * inventario del vendedor ni el saldo.
     */
    static Component motivoBuzonLleno(MinecraftServer server, UUID targetId, ItemStack template, long count,
                                      boolean paraOtro, OrigenBuzon origen) {
        // Space is asked only for units that the recipient's existing entries cannot absorb. For
        // example, 100 units with 30 absorbed leave 70, which stacksNecesarios turns into a slot
        // count. Exceeding the per-player maximum gets a distinct message, since that delivery can
        // never fit however much is claimed.
        if (AdminBypass.sinLimites(server, targetId)) return null;
        MailboxData buzon = MailboxData.get(server);

        // Solo se piden ranuras para las unidades que no absorben las entradas
        // que ya hay en el buzón.
        long absorbidas = buzon.unidadesQueCaben(targetId, template, origen);
        long sobrantes = Math.max(0, count - absorbidas);
        int necesarios = stacksNecesarios(template, sobrantes);
        if (buzon.tieneEspacioPara(targetId, necesarios)) return null;

        int tope = MailboxData.maxStacksPorJugador();
        if (necesarios > tope) {
            return Component.translatable("message.telsalio.delivery_too_large", tope);
        }
        return Component.translatable(paraOtro
                ? "message.telsalio.mailbox_full_recipient"
                : "message.telsalio.mailbox_full");
    }

    /**
     * Reparte la cantidad en stacks y los deja en el buzón. No comprueba el
     * espacio: eso lo hace quien llama.
     */
    private static void mailItems(MailboxData mailbox, UUID targetId, ItemStack template, long count,
                                  OrigenBuzon origen) {
        // The maximum stack is at least 1, so the loop always shrinks the remainder and ends. For
        // example, 150 units of an item that stacks to 64 become entries of 64, 64 and 22.
        // Negative counts deliver nothing and counts are clamped to MarketLimits.MAX_CANTIDAD.
        int maxStack = Math.max(1, template.getMaxStackSize());
        long remaining = Math.max(0, Math.min(count, MarketLimits.MAX_CANTIDAD));
        while (remaining > 0) {
            int chunk = (int) Math.min(remaining, maxStack);
            ItemStack stack = template.copy();
            stack.setCount(chunk);
            mailbox.addPending(targetId, stack, origen);
            remaining -= chunk;
        }
    }

    /**
     * Refresca al otro participante si está conectado; si además tiene el
     * mercado abierto, también su página, reputación y estadísticas.
     */
    private static void notifyCounterparty(MinecraftServer server, UUID playerId) {
        // Offline players are skipped; their balance and mailbox show up the next time state is
        // sent to them.
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online == null) return;
        sendWallet(online);
        if (online.containerMenu instanceof MarketMenu) {
            broadcastOrdersTo(online);
            sendReputation(online);
            sendStats(online);
        }
    }

    /**
     * Empuja el estado a la página abierta. Las estadísticas y la reputación
     * se reenvían solo si algo las marcó como cambiadas, o si el menú espera
     * el ranking.
     */
    public static void pushStateTo(ServerPlayer player) {
        // Consuming the changed flag in one remove call means a marked player gets stats and
        // reputation exactly once per mark. The ranking branch runs only when no such mark was
        // pending.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        if (player.containerMenu instanceof MarketMenu menu) {
            broadcastOrdersTo(player);
            sendWallet(player);
            if (ESTADO_SUCIO.remove(player.getUUID())) {
                sendStats(player);
                sendReputation(player);
            } else if (menu.quiereRanking && menu.rankingPendiente) {
                menu.rankingPendiente = false;
                sendStats(player);
            }
        }
    }

    /** Jugadores con estadísticas y reputación marcadas como cambiadas. */
    private static final Set<UUID> ESTADO_SUCIO = new HashSet<>();
    /**
     * How many rows the wealth ranking sent to clients can hold.
     */
    private static final int RANKING_FILAS = 8;
    /** El ranking de fortunas recorre todas las cuentas; se guarda cinco segundos. */
    private static final long RANKING_CACHE_MS = 5_000L;

    /**
     * Entries are consumed by pushStateTo and cleared by forgetPlayer and resetServerState.
     */
    public static void marcarEstadoSucio(UUID playerId) {
        ESTADO_SUCIO.add(playerId);
    }

    /**
     * An immutable list shared by every player who asks for the ranking until the cache expires.
     */
    private static List<SyncStatsPacket.RankEntry> rankingCache = List.of();

    /**
     * Zero means there is no cached ranking, which forces a rebuild on the next request.
     */
    private static long rankingCacheMs = 0L;

    /**
     * Fixed allowance added to the mailbox entries' bytes when asking the rate limiter about a
     * wallet packet.
     */
    private static final int WALLET_CABECERA = 16;

    /** Top por fortuna, servido desde la caché mientras no venza. */
    private static List<SyncStatsPacket.RankEntry> rankingDeFortunas(
            MinecraftServer server, TradeStatsData data) {
        long ahora = System.currentTimeMillis();
        // Served from the cache while it is younger than RANKING_CACHE_MS. For example, a table
        // built at time t is reused at t+4999 ms and rebuilt at t+5000 ms.
        if (rankingCacheMs != 0 && ahora - rankingCacheMs < RANKING_CACHE_MS) return rankingCache;
        // Ranks by balances together with cold storage records. The lambda supplies the display
        // name and trade count for each account it places.
        List<WealthRanking.Fila> filas = WealthRanking.top(RANKING_FILAS,
                EconomyData.get(server).allBalances(),
                ColdStorageSavedData.get(server).todos(),
                id -> {
                    TradeStatsData.PlayerStats ficha = data.verStats(id);
                    return new WealthRanking.Ficha(ficha.nombre,
                            WealthRanking.operaciones(ficha.ventas, ficha.compras));
                });
        List<SyncStatsPacket.RankEntry> tabla = new ArrayList<>(filas.size());
        for (WealthRanking.Fila fila : filas) {
            // Accounts without a stored name are shown as "???".
            String nombre = fila.nombre().isEmpty() ? "???" : fila.nombre();
            tabla.add(new SyncStatsPacket.RankEntry(nombre, fila.fortuna(), fila.operaciones()));
        }
        rankingCache = List.copyOf(tabla);
        rankingCacheMs = ahora;
        return rankingCache;
    }

    /**
     * Sends the player's own figures together with their current order count, order limit and
     * remaining undo time. The ranking is included only when a market menu asks for it, otherwise
     * an empty list is sent. An empty string stands for no best-selling item.
     */
    public static void sendStats(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        TradeStatsData data = TradeStatsData.get(server);
        TradeStatsData.PlayerStats mine = data.verStats(player.getUUID());
        // El ranking solo viaja a quien lo pide desde el menú.
        List<SyncStatsPacket.RankEntry> ranking = player.containerMenu instanceof MarketMenu menu
                && menu.quiereRanking
                ? rankingDeFortunas(server, data)
                : List.of();
        ResourceLocation top = mine.itemMasVendido();
        PacketDistributor.sendToPlayer(player, new SyncStatsPacket(
                mine.ventas, mine.compras, mine.monedasGanadas, mine.monedasGastadas,
                top == null ? "" : top.toString(), ranking,
                MarketData.get(server).countOrdersOf(player.getUUID()),
                data.getOrderLimit(player.getUUID()),
                undoRemainingMs(player.getUUID())));
    }

    /**
     * Medias de reputación de los dueños visibles en la página y las
     * valoraciones que el jugador tiene pendientes.
     */
    public static void sendReputation(ServerPlayer player) {
        // Averages are keyed by the owner names that broadcastOrdersToImpl last stored in
        // duenyosVisibles, so this must run after the page is built to match it. Owners without a
        // formatted average are left out.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        ReputationData rep = ReputationData.get(server);
        Map<String, String> medias = new HashMap<>();
        if (player.containerMenu instanceof MarketMenu menu) {
            for (Map.Entry<String, UUID> duenyo : menu.duenyosVisibles.entrySet()) {
                String media = rep.formatAverage(duenyo.getValue());
                if (!media.isEmpty()) medias.put(duenyo.getKey(), media);
            }
        }
        List<SyncReputationPacket.Pending> pendientes = new ArrayList<>();
        for (ValoracionesPendientes.Pendiente p : rep.getPending(player.getUUID())) {
            pendientes.add(new SyncReputationPacket.Pending(p.id(), p.sellerName(), p.itemName()));
        }
        PacketDistributor.sendToPlayer(player, new SyncReputationPacket(medias, pendientes));
    }

    /** Saldo y buzón; las entregas se recortan por bytes antes de mandarlas. */
    public static void sendWallet(ServerPlayer player) {
        // Entries are first capped by count and then trimmed by bytes, and the packet's flag tells
        // the client the list was cut. If the rate limiter refuses the full packet, only the
        // balance goes out and the player waits in BUZON_PENDIENTE until tickBroadcast retries.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        MailboxData buzon = MailboxData.get(server);
        List<EntregaBuzon> porEntradas = buzon.viewEntradas(player.getUUID(),
                MailboxData.maxStacksSincronizados());
        SyncWalletPacket.Recorte recorte = SyncWalletPacket.recortar(porEntradas, player.registryAccess());
        List<EntregaBuzon> porBytes = recorte.entradas();
        boolean recortadoPorBytes = porBytes.size() < porEntradas.size();
        EconomyData economy = EconomyData.get(server);
        // Si el límite de bytes no deja pasar el buzón, sale solo el saldo y el
        // buzón queda pendiente para el siguiente latido.
        if (!PacketRateLimiter.allowBytes(player, TamanoPlantilla.sumar(WALLET_CABECERA, recorte.bytes()))) {
            BUZON_PENDIENTE.add(player.getUUID());
            sendBalance(player, economy);
            return;
        }
        BUZON_PENDIENTE.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new SyncWalletPacket(
                economy.getBalance(player.getUUID()), porBytes, recortadoPorBytes));
    }

    /** Buzones que se quedaron sin turno y piden reenvío. */
    private static final Set<UUID> BUZON_PENDIENTE = new HashSet<>();

    /**
     * Balance-only packet, used when the mailbox part cannot be sent.
     */
    public static void sendBalance(ServerPlayer player, EconomyData economy) {
        PacketDistributor.sendToPlayer(player, new SyncBalancePacket(economy.getBalance(player.getUUID())));
    }

    /** La tienda en la que el jugador tiene abierta la página, si la hay. */
    private static ShopDefinition openShopOf(MinecraftServer server, ServerPlayer player) {
        // A null or empty shop id means the player is on the world market page.
        if (player.containerMenu instanceof MarketMenu menu) {
            String shopId = menu.getShopId();
            if (shopId == null || shopId.isEmpty()) return null;
            return ShopRegistry.resolve(server, shopId);
        }
        return null;
    }

    /**
     * Marca el listado como cambiado; el trabajo lo hace {@link #tickBroadcast}
     * como mucho una vez por intervalo.
     */
    public static void broadcastOrders(MinecraftServer server) {
        // Cheap on purpose, so it can follow every change: it raises the dirty flag and advances
        // the generation, and tickBroadcast decides when clients hear about it.
        ordersDirty = true;
        incrementarGeneracion();
    }

    /** Generación del mercado: avanza con cada cambio visible. */
    private static final AtomicInteger GENERACION = new AtomicInteger(MarketGeneration.INICIAL);
    /**
     * With a value of 2, tickBroadcast does its work on every second call.
     */
    private static final int BROADCAST_INTERVAL_TICKS = 2;

    /**
     * Advances the counter through MarketGeneration.avanzar instead of a plain increment.
     */
    public static void incrementarGeneracion() {
        GENERACION.updateAndGet(MarketGeneration::avanzar);
    }

    /**
     * Set by broadcastOrders and read and cleared once per interval by tickBroadcast.
     */
    private static volatile boolean ordersDirty = false;

    /**
     * Counts calls since the last interval ran; resetServerState sets it back to zero.
     */
    private static int ticksSinceBroadcast = 0;

    /**
     * The generation last sent in a heartbeat, so an unchanged generation sends no heartbeat.
     */
    private static int ultimaGeneracionEmitida = 0;

    /**
     * Cada {@link #BROADCAST_INTERVAL_TICKS} ticks: reenvía las reglas si cambió
     * la configuración, atiende las páginas pendientes y manda un latido con la
     * generación nueva a quien tiene el mercado abierto.
     */
    public static void tickBroadcast(MinecraftServer server) {
        // The dirty flag is read and cleared together, so changes that arrive later wait for the
        // next interval. A heartbeat needs both the flag and a generation different from the last
        // one sent. For a viewer with a pending page, the page is rebuilt instead of sending a
        // heartbeat in that round.
        if (++ticksSinceBroadcast < BROADCAST_INTERVAL_TICKS) return;
        ticksSinceBroadcast = 0;
        boolean habiaCambios = ordersDirty;
        ordersDirty = false;

        // Si ha variado la configuración, las reglas se vuelven a enviar.
        int generacionConfig = TelsaLioConfig.generacion();
        if (generacionConfig != ultimaGeneracionConfig) {
            ultimaGeneracionConfig = generacionConfig;
            broadcastRules(server);
        }

        int generacion = GENERACION.get();
        boolean generacionNueva = habiaCambios && generacion != ultimaGeneracionEmitida;
        if (generacionNueva) ultimaGeneracionEmitida = generacion;

        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.containerMenu instanceof MarketMenu menu) {
                // El buzón de quien se quedó sin turno reintenta aquí.
                if (BUZON_PENDIENTE.contains(viewer.getUUID())) sendWallet(viewer);
                if (menu.consultaPendiente) {
                    // Página que el límite de bytes dejó pendiente.
                    menu.consultaPendiente = false;
                    broadcastOrdersTo(viewer);
                    continue;
                }
                if (!generacionNueva) continue;
                PacketDistributor.sendToPlayer(viewer,
                        new MarketHeartbeatPayload(generacion));
            }
        }
    }

    /**
     * Starts at zero and is reset to zero, so the first interval after a reset resends the rules
     * unless the configuration generation is itself zero.
     */
    private static int ultimaGeneracionConfig = 0;

    /** Página del mercado para un solo jugador. */
    public static void broadcastOrdersTo(ServerPlayer player) {
        // The profiler records how long each page build takes, whatever the outcome.
        long cronometro = MarketProfiler.inicio();
        try {
            broadcastOrdersToImpl(player);
        } finally {
            MarketProfiler.fin("page.build", cronometro);
        }
    }

    /**
     * Builds one page of the world market for the player and sends it, unless it matches the last
     * page sent or the byte budget refuses it. Without a market menu it uses defaults: 12 rows,
     * page 0, no search, ascending price and every order type. The menu's anchor, fingerprint and
     * sent-row fields are updated along the way.
     */
    private static void broadcastOrdersToImpl(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        MarketMenu menu = player.containerMenu instanceof MarketMenu m ? m : null;
        int tamano = menu == null ? 12 : menu.tamanoPagina;
        // Lowercased with Locale.ROOT so matching does not depend on the server's default locale.
        String busqueda = menu == null ? "" : menu.busqueda.toLowerCase(Locale.ROOT);
        boolean soloMias = menu != null && menu.soloMias;

        // Con una tienda abierta, el listado del mundo se manda vacío.
        if (openShopOf(server, player) != null) {
            // Owners are cleared so sendReputation sends no averages while a shop page is open.
            if (menu != null) menu.duenyosVisibles.clear();
            PacketDistributor.sendToPlayer(player,
                    new SyncOrdersPacket(List.of(), 0, 0, tamano, System.currentTimeMillis()));
            return;
        }

        // Each value is read below as a sum and a count for the item's key.
        Map<String, long[]> acumulado = MarketBookIndex.mediasDeMercado(server);

        boolean porEncantamiento = EnchantSearch.esBusquedaDeEncantamiento(busqueda);
        String terminoEnc = porEncantamiento ? EnchantSearch.termino(busqueda) : "";
        MarketMenu.Orden criterio = menu == null ? MarketMenu.Orden.PRECIO_ASC : menu.orden;
        MarketMenu.FiltroTipo filtroTipo = menu == null ? MarketMenu.FiltroTipo.TODAS : menu.filtroTipo;

        List<MarketOrder> ordenadas = MarketBookIndex.ordenLibro(server, criterio);

        UUID propio = player.getUUID();
        List<MarketOrder> porTexto = MarketBookIndex.filtradasPorTexto(
                server, ordenadas, busqueda, porEncantamiento, terminoEnc, criterio);

        int pagina = menu == null ? 0 : menu.pagina;
        // Index of the first matching order shown on this page. For example, page 2 with 12 rows
        // starts at 24.
        int desde = pagina * tamano;
        List<MarketOrder> trozo = new ArrayList<>(Math.min(tamano, 64));

        boolean soloAsequibles = menu != null && menu.soloAsequibles;
        // The balance is looked up only when the affordability filter needs it; otherwise zero is
        // used, which also keeps it out of the query signature.
        long saldo = soloAsequibles
                ? EconomyData.get(server).getBalance(propio) : 0L;
        int revision = MarketData.get(server).getRevision();
        String firma = firmaConsulta(busqueda, soloMias, soloAsequibles, saldo, criterio, filtroTipo);

        int inicio = 0;
        int contadas = 0;
        int totalConocido = -1;
        // Si el ancla sigue valiendo, el recorrido retoma donde acabó la página
        // anterior y el total ya se conoce.
        if (menu != null && anclaSirve(menu, revision, firma, desde, porTexto)) {
            inicio = menu.anclaIndiceFin;
            contadas = menu.anclaCuenta;
            totalConocido = menu.anclaTotal;
        }

        int finIndice = -1;
        UUID finId = null;
        TradeStatsData stats = TradeStatsData.get(server);
        HolderLookup.Provider registros = server.registryAccess();
        for (int i = inicio; i < porTexto.size(); i++) {
            MarketOrder o = porTexto.get(i);
            boolean propia = o.ownerId.equals(propio);
            // The own-orders filter is exclusive: with it on only the player's own orders show,
            // with it off only other players' orders.
            if (propia != soloMias) continue;
            // Server orders skip the visibility rule; other orders can be hidden for being held,
            // having a frozen owner or having an oversized template.
            if (!o.esDeServidor() && !ReglasComercio.visibleEnListado(propia,
                    ReglasComercio.retenida(o.enCuarentena, stats.isFrozen(o.ownerId)),
                    TamanoPlantilla.excede(MarketData.bytesPlantilla(o, registros)))) continue;
            if (!filtroTipo.admite(o.type)) continue;
            // Affordability compares only the unit price of sell orders with the balance, so buy
            // orders are never hidden by this filter.
            if (soloAsequibles && o.type == OrderType.VENTA
                    && o.precioUnidad > saldo) continue;
            if (contadas >= desde && trozo.size() < tamano) {
                trozo.add(o);
                finIndice = i + 1;
                finId = o.orderId;
            }
            contadas++;
            // Con el total ya conocido no hace falta seguir contando.
            if (totalConocido >= 0 && trozo.size() >= tamano) break;
        }
        int total = totalConocido >= 0 ? totalConocido : contadas;
        if (menu != null) {
            if (finId != null) {
                menu.anclaRevision = revision;
                menu.anclaFirma = firma;
                menu.anclaIndiceFin = finIndice;
                menu.anclaIdFin = finId;
                // The anchor's count is the number of matches up to the end of this page. For
                // example, a full page 2 of 12 rows stores 36.
                menu.anclaCuenta = desde + trozo.size();
                menu.anclaTotal = total;
            } else {
                // An empty page leaves nothing to resume from, so the anchor is dropped.
                menu.olvidarAncla();
            }
        }

        // Page count rounds up and is at least 1. For example, 25 orders at 12 per page give 3
        // pages and 0 orders give 1. A page past the end is moved to the last page and the page is
        // rebuilt.
        int paginas = Math.max(1, (total + tamano - 1) / tamano);
        if (pagina > paginas - 1) {
            if (menu != null) menu.pagina = paginas - 1;
            broadcastOrdersToImpl(player);
            return;
        }

        List<Long> medias = new ArrayList<>(trozo.size());
        for (MarketOrder o : trozo) {
            long[] suma = acumulado.get(MarketBookIndex.claveItem(o));
            // The item's market average is integer division of sum by count, for example 300 over
            // 4 gives 75. Without data the order's own unit price is used.
            long media = suma == null || suma[1] == 0 ? o.precioUnidad : suma[0] / suma[1];
            medias.add(media);
        }

        if (menu != null) {
            menu.duenyosVisibles.clear();
            for (MarketOrder o : trozo) {
                // Server orders and orders without an owner name are left out, and orders from the
                // same owner name share one entry.
                if (o.esDeServidor() || o.ownerName == null || o.ownerName.isEmpty()) continue;
                menu.duenyosVisibles.put(o.ownerName, o.ownerId);
            }
        }

        // Si la página es idéntica a la ya entregada, no se manda nada.
        int huella = huellaPagina(trozo, medias, total, pagina, tamano);
        if (menu != null) {
            // The fingerprint is stored before the byte check, and a refused budget marks it
            // invalid again so the later retry is not skipped as identical.
            if (menu.huellaValida && menu.huellaUltimaPagina == huella) return;
            menu.huellaUltimaPagina = huella;
            menu.huellaValida = true;
        }

        // Las filas que el cliente ya tiene viajan sin el objeto y pesan menos.
        int presupuesto = TamanoPlantilla.CABECERA_PAGINA;
        for (MarketOrder o : trozo) {
            Long firmaEnviada = menu == null ? null : menu.ordenesEnviadas.get(o.orderId);
            boolean referencia = firmaEnviada != null && firmaEnviada == firmaOrden(o);
            presupuesto = TamanoPlantilla.sumar(presupuesto,
                    TamanoPlantilla.presupuestoFila(referencia, MarketData.bytesPlantilla(o, registros)));
        }
        // With the budget refused, nothing is sent and consultaPendiente makes tickBroadcast
        // rebuild this page on a later interval.
        if (!PacketRateLimiter.allowBytes(player, presupuesto)) {
            // Sin presupuesto, la página queda pendiente para el latido.
            if (menu != null) {
                menu.huellaValida = false;
                menu.consultaPendiente = true;
            }
            return;
        }

        List<SyncOrdersPacket.Fila> filas = new ArrayList<>(trozo.size());
        for (int i = 0; i < trozo.size(); i++) {
            MarketOrder o = trozo.get(i);
            long firmaActual = firmaOrden(o);
            Long firmaEnviada = menu == null ? null : menu.ordenesEnviadas.get(o.orderId);
            boolean yaLaTiene = firmaEnviada != null && firmaEnviada == firmaActual;
            // A row the client already holds is sent with a null order and only the id and
            // average. New or changed rows carry the order, and their signature is recorded as
            // sent.
            filas.add(new SyncOrdersPacket.Fila(o.orderId, yaLaTiene ? null : o, medias.get(i)));
            if (menu != null && !yaLaTiene) menu.ordenesEnviadas.put(o.orderId, firmaActual);
        }
        if (menu != null) menu.podarOrdenesEnviadas();
        PacketDistributor.sendToPlayer(player,
                new SyncOrdersPacket(filas, total, pagina, tamano, System.currentTimeMillis()));
    }

    /**
     * Firma de la consulta, para saber si el ancla guardada sigue valiendo. El
     * saldo solo entra si el filtro de asequibles lo usa.
     */
    private static String firmaConsulta(String busqueda, boolean soloMias, boolean soloAsequibles,
                                        long saldo, MarketMenu.Orden orden,
                                        MarketMenu.FiltroTipo filtro) {
        // The balance enters only while the affordability filter is on, so balance changes do not
        // void the anchor otherwise. Sort and filter are encoded by enum ordinal. For example, the
        // search "iron", others' orders, affordable only, a balance of 500, sort 0 and filter 1
        // give "iron false true 500 0 1".
        return busqueda + " " + soloMias + " " + soloAsequibles + " " + (soloAsequibles ? saldo : 0L)
                + " " + orden.ordinal() + " " + filtro.ordinal();
    }

    /** ¿Sirve el ancla guardada para retomar la página pedida? */
    private static boolean anclaSirve(MarketMenu menu, int revision, String firma, int desde,
                                         List<MarketOrder> porTexto) {
        int indiceFin = menu.anclaIndiceFin;
        // The id now at the anchor's last index lets PageAnchor detect that the filtered list has
        // shifted. An index out of range gives null.
        UUID idEnUltima = indiceFin > 0 && indiceFin <= porTexto.size()
                ? porTexto.get(indiceFin - 1).orderId
                : null;
        return PageAnchor.sirve(
                new PageAnchor.Estado(menu.anclaRevision, menu.anclaFirma,
                        indiceFin, menu.anclaIdFin, menu.anclaCuenta),
                revision, firma, desde, porTexto.size(), idEnUltima, menu.cursorId);
    }

    /**
     * Firma por valor de una orden, para no reenviar al cliente filas que ya
     * tiene.
     */
    private static long firmaOrden(MarketOrder o) {
        // Player orders are compared only by quantity and unit price. For example, 10 units at 5
        // give 315. Server orders also mix in the item's identity hash and, when present, the
        // component patch hash.
        long base = o.cantidad * 31 + o.precioUnidad;
        if (!o.esDeServidor()) return base;
        // En las órdenes de servidor también cuentan el objeto y sus componentes.
        base = base * 31 + System.identityHashCode(o.itemTemplate.getItem());
        DataComponentPatch parche = o.itemTemplate.getComponentsPatch();
        return base * 31 + (parche.isEmpty() ? 0 : parche.hashCode());
    }

    /**
     * Huella de la página entera: las órdenes en orden, sus medias, y el
     * total, la página y el tamaño.
     */
    private static int huellaPagina(List<MarketOrder> trozo, List<Long> medias,
                                     int total, int pagina, int tamano) {
        // Covers totals, page position, each order's id, quantity, price and average in page
        // order, so a change in the market average alone also makes the page be sent again.
        int h = 17;
        h = 31 * h + total;
        h = 31 * h + pagina;
        h = 31 * h + tamano;
        for (int i = 0; i < trozo.size(); i++) {
            MarketOrder o = trozo.get(i);
            h = 31 * h + o.orderId.hashCode();
            h = 31 * h + Long.hashCode(o.cantidad);
            h = 31 * h + Long.hashCode(o.precioUnidad);
            h = 31 * h + Long.hashCode(medias.get(i));
        }
        return h;
    }

    /** Envía {@link SyncRulesPacket} con la configuración del mercado. */
    public static void sendRules(ServerPlayer player) {
        // Exempt players see zero flat and percentage listing fees, and permission level 2 is sent
        // as the client's admin flag.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // El jugador exento ve sus comisiones a cero.
        boolean exento = AdminBypass.sinComisiones(player);
        PacketDistributor.sendToPlayer(player, new SyncRulesPacket(
                TelsaLioConfig.getConfirmThreshold(),
                exento ? 0L : TelsaLioConfig.getFlatListingFee(),
                exento ? 0.0 : TelsaLioConfig.getListingFeePercent(),
                TelsaLioConfig.getTaxRate(),
                TelsaLioConfig.getMaxPrice(),
                TelsaLioConfig.getDefaultMinPrice(),
                TelsaLioConfig.getExpiryMillis(),
                TelsaLioConfig.getUndoWindowMillis(),
                MarketStateData.cerrado(server),
                player.hasPermissions(2),
                TelsaLioConfig.getAllMinPrices(),
                TelsaLioConfig.currencyStyle()));
    }

    /** Empuja las reglas a todos los que tienen la página abierta. */
    public static void broadcastRules(MinecraftServer server) {
        // Only players with a market menu open are sent the rules.
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.containerMenu instanceof MarketMenu) sendRules(viewer);
        }
    }

    /**
     * A window of zero or less means undo is unavailable, as undoLastOrder checks.
     */
    public static long ventanaDeshacerMs() {
        return TelsaLioConfig.getUndoWindowMillis();
    }

    /* ====================================================================
     * Deshacer la última orden propia
     * ==================================================================== */

    /** Última publicación de un jugador, para poder deshacerla. */
    private record UltimaPublicacion(UUID orderId, long comision, long cuandoMs, long cantidadOriginal) {}

    /**
     * One entry per player, so a new publication replaces the previous one and only the most
     * recent order can be undone.
     */
    private static final Map<UUID, UltimaPublicacion> ULTIMA_PUBLICACION = new HashMap<>();

    private static void recordarPublicacion(ServerPlayer player, UUID orderId, long comision, long cantidadOriginal) {
        ULTIMA_PUBLICACION.put(player.getUUID(),
                new UltimaPublicacion(orderId, comision, System.currentTimeMillis(), cantidadOriginal));
    }

    /** Olvida el estado de un jugador que se ha ido del servidor. */
    public static void forgetPlayer(UUID playerId) {
        // Clears a departing player's undo entry, changed mark and pending mailbox retry.
        ULTIMA_PUBLICACION.remove(playerId);
        ESTADO_SUCIO.remove(playerId);
        BUZON_PENDIENTE.remove(playerId);
    }

    /** Lo que queda de ventana para deshacer, en milisegundos y nunca negativo. */
    public static long undoRemainingMs(UUID playerId) {
        // Time left is the window minus the time since publishing. For example, a 30000 ms window
        // and a publication 12000 ms ago leave 18000 ms, and past the window it is 0.
        UltimaPublicacion ultima = ULTIMA_PUBLICACION.get(playerId);
        if (ultima == null) return 0;
        long restante = ventanaDeshacerMs() - (System.currentTimeMillis() - ultima.cuandoMs());
        return Math.max(0, restante);
    }

    /**
     * Reinicia todo lo que el módulo retiene entre mundos. No toca
     * {@link #GENERACION}.
     */
    public static void resetServerState() {
        // ultimaGeneracionEmitida is also left as it is; the caches and counters below return to
        // their starting values.
        ULTIMA_PUBLICACION.clear();
        ESTADO_SUCIO.clear();
        BUZON_PENDIENTE.clear();
        rankingCache = List.of();
        rankingCacheMs = 0L;
        ultimaGeneracionConfig = 0;
        MarketBookIndex.resetServerState();
        AdminMarketListings.resetServerState();
        MarketProfiler.reiniciar();
        ordersDirty = false;
        ticksSinceBroadcast = 0;
    }

    /**
     * Deshace la última publicación si sigue dentro de la ventana y sin tocar
     * (mismo identificador y cantidad original); devuelve también la comisión.
     */
    public static Component undoLastOrder(ServerPlayer player) {
        // Refuses when the window is off or expired, or when the order is gone, belongs to someone
        // else or no longer has its published quantity. In those cases the undo entry is
        // forgotten. Otherwise the order goes through the normal cancel path, and after a
        // successful cancel the listing fee is also returned.
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.undo_unavailable");
        if (isFrozen(server, player)) return Component.translatable("message.telsalio.account_frozen");

        UltimaPublicacion ultima = ULTIMA_PUBLICACION.get(player.getUUID());
        long ventana = ventanaDeshacerMs();
        if (ventana <= 0 || ultima == null
                || System.currentTimeMillis() - ultima.cuandoMs() > ventana) {
            return Component.translatable("message.telsalio.undo_unavailable");
        }

        MarketData market = MarketData.get(server);
        MarketOrder order = market.getOrder(ultima.orderId());
        if (order == null || !order.ownerId.equals(player.getUUID())
                || order.cantidad != ultima.cantidadOriginal()) {
            ULTIMA_PUBLICACION.remove(player.getUUID());
            return Component.translatable("message.telsalio.undo_already_touched");
        }

        Component resultado = cancelOrder(player, ultima.orderId(), MarketEvent.OrderCancelled.Reason.UNDO);
        // The entry is forgotten whatever the cancel returned, so a refused cancel cannot be
        // retried through undo.
        ULTIMA_PUBLICACION.remove(player.getUUID());
        // Solo el mensaje de orden cancelada indica éxito.
        boolean cancelada = resultado.getContents() instanceof TranslatableContents tc
                && "message.telsalio.order_cancelled".equals(tc.getKey());
        if (!cancelada) return resultado;

        // The fee comes on top of what cancelOrder returned, so a buy order gets back both its
        // held total and its fee.
        if (ultima.comision() > 0) {
            EconomyData.get(server).addBalance(player.getUUID(), ultima.comision());
        }
        AuditLog.adminAction(player.getGameProfile().getName(), "ORDER_UNDO",
                "order=" + ultima.orderId() + " | fee refunded=" + ultima.comision());
        return Component.translatable("message.telsalio.order_undone");
    }

    /**
     * Devuelve al saldo las monedas que el formato viejo del buzón guardaba
     * como entradas.
     */
    public static void migrateLegacyMailboxCoins(MinecraftServer server) {
        // Draining clears the old coin entries, and each owner's amount then goes to their
        // balance; a single audit line records how many mailboxes were moved.
        Map<UUID, Long> heredadas = MailboxData.get(server).drainLegacyCoins();
        if (heredadas.isEmpty()) return;
        EconomyData economy = EconomyData.get(server);
        for (Map.Entry<UUID, Long> entrada : heredadas.entrySet()) {
            economy.addBalance(entrada.getKey(), entrada.getValue());
        }
        AuditLog.adminAction("SYSTEM", "MAILBOX_MIGRATED",
                "mailboxes=" + heredadas.size() + " | monedas devueltas al saldo");
    }

    /** Saldo inicial, una sola vez por jugador. */
    public static void grantStartingBalance(ServerPlayer player) {
        // A configured amount of zero or less returns before the player is marked, so enabling it
        // later still grants the balance once. markStartingBalanceGranted acts as the gate, and a
        // false result means the player was already granted.
        MinecraftServer server = player.getServer();
        if (server == null) return;
        long inicial = TelsaLioConfig.getStartingBalance();
        if (inicial <= 0) return;

        TradeStatsData stats = TradeStatsData.get(server);
        if (!stats.markStartingBalanceGranted(player.getUUID())) return;

        EconomyData economy = EconomyData.get(server);
        economy.addBalance(player.getUUID(), inicial);
        player.sendSystemMessage(Component.translatable(
                "message.telsalio.starting_balance", TelsaLioConfig.moneda(inicial)));
        AuditLog.adminAction("SYSTEM", "STARTING_BALANCE",
                "player=" + player.getGameProfile().getName() + " | amount=" + inicial);
    }
}
