package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.util.EnvioAgrupado;
import com.telsalio.common.util.InventoryInsert;
import com.telsalio.network.packets.SyncServerShopPacket;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.ShopData;
import com.telsalio.server.data.TradeStatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Motor del comercio con las tiendas del servidor: compras y ventas contra
 * el catálogo de una tienda, precios dinámicos, regeneración de stock y
 * difusión de los catálogos a quien los tenga abiertos.
 */
public final class ServerShopManager {

    /** Límite absoluto por operación. */
    private static final int MAX_POR_OPERACION = 2304;

    /** Intervalo, en ticks, del envío agrupado de catálogos. */
    private static final int INTERVALO_CATALOGO_TICKS = 2;

    /** Límite efectivo de unidades en una operación. */
    public static int maximoPorOperacion() {
        // This cap applies to both buy and sell, and countMatching clamps its count to it; valid
        // amounts run from 1 to 2304 inclusive.
        return MAX_POR_OPERACION;
    }

    /**
     * Destino de lo comprado: el buzón, o directo al inventario con el
     * desbordamiento de vuelta al buzón.
     */
    public enum Entrega { BUZON, DIRECTA }

    private ServerShopManager() {}

    /**
     * Motivo de rechazo por horario: si el jugador tiene abierta esta tienda
     * y su ancla está en hora de cierre, el mensaje correspondiente;
     * {@code null} en cualquier otro caso.
     */
    private static Component motivoHorario(ServerPlayer player, String shopId) {
        // The opening-hours check only applies when the player's open menu is this very shop; a
        // request for any other shop id passes this check.
        if (!(player.containerMenu instanceof MarketMenu menu)
                || !shopId.equals(menu.getShopId())) return null;
        if (!(player.level() instanceof ServerLevel level)) return null;
        Entity ancla = menu.ancla(level);
        if (ancla == null) return null;
        // The menu has no anchor (a null entity), so there is nothing to check against closing
        // time and the purchase is not restricted by hours.
        return MarketMenu.esHoraDeCierre(ancla)
                ? Component.translatable("message.telsalio.villager_sleeping") : null;
    }

    /** Compra, entregando al buzón. */
    public static Component buy(ServerPlayer player, String shopId, long entryId, int cantidad) {
        return buy(player, shopId, entryId, cantidad, Entrega.BUZON);
    }

    /**
     * Compra unidades de un artículo: se paga con el saldo y el surtido baja.
     * Se entrega en el {@code destino} indicado.
     */
    public static Component buy(ServerPlayer player, String shopId, long entryId,
                                int cantidad, Entrega destino) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.shop_not_found", shopId);

        // All rejections come before any state changes, so an early return never leaves the
        // balance, stock or mailbox half-updated.
        if (TradeStatsData.get(server).isFrozen(player.getUUID())) {
            return Component.translatable("message.telsalio.account_frozen");
        }
        Component cierre = MarketStateData.motivoCierre(server);
        if (cierre != null) return cierre;

        if (cantidad <= 0 || cantidad > MAX_POR_OPERACION) {
            return Component.translatable("message.telsalio.invalid_amount");
        }

        ShopDefinition shop = ShopRegistry.resolve(server, shopId);
        if (shop == null) return Component.translatable("message.telsalio.shop_not_found", shopId);
        if (!ShopRegistry.puedeAbrir(player, shop)) {
            return Component.translatable("message.telsalio.no_permission");
        }

        Component horario = motivoHorario(player, shopId);
        if (horario != null) return horario;

        ServerShopEntry entry = shop.buscar(entryId);
        if (entry == null) return Component.translatable("message.telsalio.entry_not_found");
        if (!entry.seVende()) return Component.translatable("message.telsalio.not_sold_here");
        if (!entry.hayStock(cantidad)) return Component.translatable("message.telsalio.out_of_stock");

        // Directo a la mano lo que quepa; lo que sobre va al buzón. Se comprueba
        // el sitio del buzón antes de cobrar, para no cobrar algo que se perdería.
        int alBuzon = cantidad;
        // Example: buying 100 units with room for 64 in the inventory leaves 36 that must fit in
        // the mailbox before any money is taken.
        if (destino == Entrega.DIRECTA) {
            alBuzon = cantidad - InventoryInsert.hueco(player, entry.item, cantidad);
        }
        if (alBuzon > 0) {
            Component sinSitio = MarketManager.motivoBuzonLleno(server, player.getUUID(),
                    entry.item, alBuzon, false, OrigenBuzon.COMPRA);
            if (sinSitio != null) return sinSitio;
        }

        // The total uses the price as it was before onPlayerBought moves it, so a price step only
        // affects the next purchase.
        long total = TelsaLioConfig.curvaPrecio()
                .totalCompra(entry.precioCompra, entry.precioCompraBase, cantidad);

        EconomyData economy = EconomyData.get(server);
        // Charging the balance is the commit point: if it fails, nothing has changed yet; if it
        // succeeds, stock, prices and delivery follow with no further checks.
        if (!economy.removeBalance(player.getUUID(), total)) {
            return Component.translatable("message.telsalio.not_enough_balance");
        }
        entry.descontarStock(cantidad);

        // The old prices are captured so priceChanged fires on every trade; with dynamic prices
        // off, the before and after values are the same.
        long compraAntes = entry.precioCompra;
        long ventaAntes = entry.precioVenta;
        if (TelsaLioConfig.areDynamicPricesEnabled()) {
            entry.onPlayerBought(cantidad,
                    TelsaLioConfig.PRICE_STEP_PER_BUY.get(),
                    TelsaLioConfig.PRICE_FLOOR_FACTOR.get(),
                    TelsaLioConfig.PRICE_CEILING_FACTOR.get());
        }
        MarketEvents.priceChanged(server, shop.id, entry.item,
                compraAntes, entry.precioCompra, ventaAntes, entry.precioVenta);

        // The catalog is marked before delivery; the actual packet goes out later in
        // tickCatalogos.
        catalogoCambiado(server, shop);
        entregar(server, player, entry.item, cantidad, destino);

        TradeStatsData.get(server).recordPurchase(player.getUUID(), player.getGameProfile().getName(), total);
        MarketManager.marcarEstadoSucio(player.getUUID());

        // The audit label is from the shop's side: a player purchase is recorded as a server sale,
        // and the seller field is SERVER(id).
        AuditLog.trade("SERVER_SELL", player.getUUID(), player.getGameProfile().getName(), player.getUUID(),
                "SERVER(" + shop.id + ")", entry.item, cantidad, total, 0L);
        MarketEvents.tradeCompleted(server, player.getUUID(), player.getGameProfile().getName(),
                player.getUUID(), "SERVER(" + shop.id + ")", entry.item, cantidad, total, 0L, true);

        return Component.translatable("message.telsalio.purchase_done",
                cantidad, TelsaLioConfig.moneda(total));
    }

    /**
     * Vende al servidor: se retira del inventario y la casa paga su precio de
     * recompra. Solo entra si el jugador REALMENTE lo tiene.
     */
    public static Component sell(ServerPlayer player, String shopId, long entryId, int cantidad) {
        MinecraftServer server = player.getServer();
        if (server == null) return Component.translatable("message.telsalio.shop_not_found", shopId);

        if (TradeStatsData.get(server).isFrozen(player.getUUID())) {
            return Component.translatable("message.telsalio.account_frozen");
        }
        // Only selling is blocked in creative mode; buying has no such check.
        if (MarketManager.creativoBloqueado(player)) {
            return Component.translatable("message.telsalio.creative_trading_blocked");
        }

        Component cierre = MarketStateData.motivoCierre(server);
        if (cierre != null) return cierre;

        if (cantidad <= 0 || cantidad > MAX_POR_OPERACION) {
            return Component.translatable("message.telsalio.invalid_amount");
        }

        ShopDefinition shop = ShopRegistry.resolve(server, shopId);
        if (shop == null) return Component.translatable("message.telsalio.shop_not_found", shopId);
        if (!ShopRegistry.puedeAbrir(player, shop)) {
            return Component.translatable("message.telsalio.no_permission");
        }

        Component horario = motivoHorario(player, shopId);
        if (horario != null) return horario;

        ServerShopEntry entry = shop.buscar(entryId);
        if (entry == null) return Component.translatable("message.telsalio.entry_not_found");
        if (!entry.seCompra()) return Component.translatable("message.telsalio.not_bought_here");

        // Una recompra por encima del precio de compra se normaliza antes de
        // mirar el stock, y queda registrada.
        if (entry.margenInvertido()) {
            // The margin is corrected before the stock and pricing steps, so this same sale is
            // already paid at the corrected price.
            entry.aplicarMargen();
            AuditLog.adminAction("SYSTEM", "MARGIN_FIXED", "shop=" + shop.id + " | entry="
                    + entry.item.getHoverName().getString()
                    + " | el precio de recompra superaba al de compra");
            catalogoCambiado(server, shop);
        }

        // Con el stock de la tienda lleno no se acepta la mercancía.
        int caben = entry.huecoDeStock(cantidad, TelsaLioConfig.stockCapFactor());
        if (caben <= 0) return Component.translatable("message.telsalio.shop_stock_full");
        if (caben < cantidad) {
            return Component.translatable("message.telsalio.shop_stock_limited", caben);
        }

        // countMatching stops at the per-operation cap, but cantidad never exceeds that cap, so
        // this comparison stays exact.
        long tiene = countMatching(player, entry.item);
        if (tiene < cantidad) return Component.translatable("message.telsalio.not_enough_items");

        // Items are removed before any payment; if something fails here, no money has been
        // credited.
        int retirado = removeMatching(player, entry.item, cantidad);
        if (retirado < cantidad) {
            // No debería ocurrir (se acaba de verificar el conteo); lo retirado
            // se devuelve por el buzón y no se paga nada.
            if (retirado > 0) {
                mailItems(MailboxData.get(server), player, entry.item, retirado, OrigenBuzon.REEMBOLSO);
            }
            AuditLog.adminAction("SYSTEM", "PARTIAL_REMOVAL", "player=" + player.getGameProfile().getName()
                    + " | shop=" + shop.id + " | requested=" + cantidad + " | removed=" + retirado);
            return Component.translatable("message.telsalio.not_enough_items");
        }

        // The sale total uses the price before onPlayerSold changes it.
        long total = TelsaLioConfig.curvaPrecio()
                .totalVenta(entry.precioVenta, entry.precioVentaBase, cantidad);

        EconomyData economy = EconomyData.get(server);
        economy.addBalance(player.getUUID(), total);

        // Lo vendido repone el stock de la tienda.
        entry.reponerStock(cantidad, TelsaLioConfig.stockCapFactor());

        long compraAntes = entry.precioCompra;
        long ventaAntes = entry.precioVenta;
        if (TelsaLioConfig.areDynamicPricesEnabled()) {
            entry.onPlayerSold(cantidad,
                    TelsaLioConfig.PRICE_STEP_PER_SELL.get(),
                    TelsaLioConfig.PRICE_FLOOR_FACTOR.get(),
                    TelsaLioConfig.PRICE_CEILING_FACTOR.get());
        }
        MarketEvents.priceChanged(server, shop.id, entry.item,
                compraAntes, entry.precioCompra, ventaAntes, entry.precioVenta);

        catalogoCambiado(server, shop);
        MarketManager.marcarEstadoSucio(player.getUUID());

        TradeStatsData.get(server).recordSale(player.getUUID(), player.getGameProfile().getName(),
                entry.item, cantidad, total);

        // This is recorded as a server purchase with SERVER(id) as the buyer, the mirror image of
        // the label used in buy.
        AuditLog.trade("SERVER_BUY", player.getUUID(), "SERVER(" + shop.id + ")", player.getUUID(),
                player.getGameProfile().getName(), entry.item, cantidad, total, 0L);
        MarketEvents.tradeCompleted(server, player.getUUID(), "SERVER(" + shop.id + ")",
                player.getUUID(), player.getGameProfile().getName(), entry.item, cantidad, total, 0L, true);

        return Component.translatable("message.telsalio.sale_done",
                cantidad, TelsaLioConfig.moneda(total));
    }

    /**
     * Aplica la estabilización de precios (ver
     * {@link TelsaLioConfig#STABILIZATION_RATE}) a todas las tiendas,
     * del mundo y de datapack. Solo se marca para guardar si cambió alguna
     * tienda del mundo.
     */
    public static void stabilizePrices(MinecraftServer server) {
        if (!TelsaLioConfig.areDynamicPricesEnabled()) return;
        double ratio = TelsaLioConfig.STABILIZATION_RATE.get();
        // A rate of zero or below turns stabilization off even when dynamic prices are on.
        if (ratio <= 0.0) return;

        boolean algunCambioEnMundo = false;
        for (ShopDefinition shop : ShopRegistry.all(server)) {
            boolean cambioEnTienda = false;
            for (ServerShopEntry entry : shop.catalogo) {
                // Precios antes del cambio, para el aviso de cambio de precio.
                long compraAntes = entry.precioCompra;
                long ventaAntes = entry.precioVenta;
                if (entry.stabilize(ratio)) {
                    cambioEnTienda = true;
                    MarketEvents.priceChanged(server, shop.id, entry.item,
                            compraAntes, entry.precioCompra, ventaAntes, entry.precioVenta);
                }
            }
            // Un aviso de catálogo por tienda, no uno por precio.
            if (cambioEnTienda) {
                // Datapack shops still get their catalog broadcast, but they are never marked for
                // saving.
                if (!shop.esDatapack) algunCambioEnMundo = true;
                catalogoCambiado(server, shop);
            }
        }
        // Las tiendas de datapack no se persisten.
        if (algunCambioEnMundo) ShopData.get(server).markDirty();
    }

    /**
     * Regenera el stock de todas las tiendas según
     * {@link TelsaLioConfig#STOCK_REGEN_RATE}.
     */
    public static void regenerateStock(MinecraftServer server) {
        if (!TelsaLioConfig.isStockRegenerationEnabled()) return;
        double ratio = TelsaLioConfig.STOCK_REGEN_RATE.get();
        if (ratio <= 0.0) return;

        boolean algunCambioEnMundo = false;
        for (ShopDefinition shop : ShopRegistry.all(server)) {
            boolean cambioEnTienda = false;
            for (ServerShopEntry entry : shop.catalogo) {
                // Restocking fires no priceChanged event; only stock levels change here.
                if (entry.restock(ratio)) cambioEnTienda = true;
            }
            if (cambioEnTienda) {
                if (!shop.esDatapack) algunCambioEnMundo = true;
                catalogoCambiado(server, shop);
            }
        }
        if (algunCambioEnMundo) ShopData.get(server).markDirty();
    }

    /** Marca para guardar los datos de tiendas, salvo si la tienda es de datapack. */
    private static void marcarSucio(MinecraftServer server, ShopDefinition shop) {
        if (shop.esDatapack) return;
        ShopData.get(server).markDirty();
    }

    /**
     * Tras un cambio en el conjunto de tiendas: invalida el tablón del
     * servidor y difunde las órdenes.
     */
    public static void tiendasCambiaron(MinecraftServer server) {
        if (server == null) return;
        // Full class names are used here instead of the imports; this behaves the same as the
        // unqualified calls.
        com.telsalio.server.market.AdminMarketListings.invalidar();
        com.telsalio.server.market.MarketManager.broadcastOrders(server);
    }

    /**
     * Marca un catálogo como modificado: lo guarda si es del mundo, lo apunta
     * para el envío agrupado ({@link #tickCatalogos}), invalida el tablón del
     * servidor y difunde las órdenes.
     */
    public static void catalogoCambiado(MinecraftServer server, com.telsalio.common.market.ShopDefinition shop) {
        if (server == null || shop == null) return;
        marcarSucio(server, shop);
        // Marcar no es enviar: varios cambios seguidos se juntan en un envío.
        CATALOGOS_SUCIOS.marcar(shop.id);
        com.telsalio.server.market.AdminMarketListings.invalidar();
        com.telsalio.server.market.MarketManager.broadcastOrders(server);
    }

    /**
     * Catálogos con cambios pendientes de difundir, por id de tienda. Se
     * guarda qué tienda cambió y se manda su estado actual una sola vez por
     * intervalo, en lugar de un {@link SyncServerShopPacket} por cada cambio.
     */
    private static final EnvioAgrupado<String> CATALOGOS_SUCIOS =
            new EnvioAgrupado<>(INTERVALO_CATALOGO_TICKS);

    /** Difunde los catálogos pendientes que toque enviar en este tick. */
    public static void tickCatalogos(MinecraftServer server) {
        // The shop is resolved again at send time: if it has been removed since it was marked,
        // resolve returns null and it is skipped.
        for (String shopId : CATALOGOS_SUCIOS.tick()) {
            ShopDefinition shop = ShopRegistry.resolve(server, shopId);
            if (shop != null) broadcastCatalog(server, shop);
        }
    }

    /** Descarta los catálogos pendientes de difundir. */
    public static void resetServerState() {
        // CATALOGOS_SUCIOS is static and outlives a single server; clearing it stops ids queued by
        // the previous server from being sent.
        CATALOGOS_SUCIOS.limpiar();
    }

    /** Difunde el catálogo a quien tenga esa tienda abierta. */
    public static void broadcastCatalog(MinecraftServer server, ShopDefinition shop) {
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            // Only players whose open menu is this exact shop receive the catalog; everyone else
            // is left alone.
            if (viewer.containerMenu instanceof MarketMenu menu
                    && shop.id.equals(menu.getShopId())) {
                sendCatalog(viewer, shop);
            }
        }
    }

    /** Envía el surtido de una tienda al jugador. */
    public static void sendCatalog(ServerPlayer player, ShopDefinition shop) {
        // The current price curve goes along with the catalog in the same packet.
        PacketDistributor.sendToPlayer(player,
                new SyncServerShopPacket(shop.catalogo, TelsaLioConfig.curvaPrecio()));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Entrega y extracción
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Entrega lo comprado en el destino elegido, partiéndolo en pilas del
     * tamaño máximo del item. Lo que no cabe en el inventario va al buzón.
     */
    private static void entregar(MinecraftServer server, ServerPlayer player, ItemStack template,
                                 int count, Entrega destino) {
        MailboxData buzon = MailboxData.get(server);
        if (destino == Entrega.BUZON) {
            mailItems(buzon, player, template, count, OrigenBuzon.COMPRA);
            return;
        }
        int restante = count;
        // Math.max(1, …) keeps the stack size from being zero; with zero, restante would never go
        // down and the loop would never end.
        int maxStack = Math.max(1, template.getMaxStackSize());
        while (restante > 0) {
            ItemStack lote = template.copy();
            lote.setCount(Math.min(restante, maxStack));
            int entraron = InventoryInsert.insertar(player, lote);
            restante -= entraron;
            // A stack that is only partly accepted means the inventory is full; the loop stops so
            // the rest goes to the mailbox instead of trying again.
            if (entraron < lote.getCount()) break; // inventario lleno: el resto al buzón
        }
        if (restante > 0) {
            mailItems(buzon, player, template, restante, OrigenBuzon.COMPRA);
        }
        // This syncs the changed inventory to the client right away.
        player.inventoryMenu.broadcastChanges();
    }

    /** Entrega items por el buzón, partiéndolos en pilas razonables. */
    private static void mailItems(MailboxData mailbox, ServerPlayer player, ItemStack template,
                                  int count, OrigenBuzon origen) {
        // The same guard as in entregar: a chunk of zero would make this loop run forever.
        int maxStack = Math.max(1, template.getMaxStackSize());
        int remaining = count;
        while (remaining > 0) {
            int chunk = Math.min(remaining, maxStack);
            ItemStack stack = template.copy();
            stack.setCount(chunk);
            mailbox.addPending(player.getUUID(), stack, origen);
            remaining -= chunk;
        }
    }

    /**
     * Cuenta unidades del inventario con el mismo item Y componentes, con
     * tope en el límite por operación.
     */
    private static long countMatching(ServerPlayer player, ItemStack template) {
        long total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, template)) continue;
            total += stack.getCount();
            // This stops counting at the cap instead of adding up the whole inventory.
            if (total >= MAX_POR_OPERACION) return MAX_POR_OPERACION;
        }
        return total;
    }

    /**
     * Retira unidades del inventario casando item y componentes. Devuelve las
     * unidades realmente retiradas.
     */
    private static int removeMatching(ServerPlayer player, ItemStack template, int amount) {
        int pedido = amount;
        for (ItemStack stack : player.getInventory().items) {
            // Stacks are shrunk in place in the real inventory; the loop stops once the requested
            // amount is met.
            if (amount <= 0) break;
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, template)) continue;
            int take = Math.min(amount, stack.getCount());
            stack.shrink(take);
            amount -= take;
        }
        return pedido - amount;
    }
}
