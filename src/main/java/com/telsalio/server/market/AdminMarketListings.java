/*
 * Turns the catalogue of each admin shop allowed in the market into market orders owned by a fixed
 * server identity, and maps each order id back to its shop, entry and direction. Callers read
 * through listado or destinoDe, which rebuild the list only when invalidar has bumped the revision
 * or the config generation has changed since the last build. resetServerState drops everything so
 * the next read starts from scratch.
 */
package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.market.ShopDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class AdminMarketListings {

    /**
     * A name-based UUID, so the server seller keeps the same id on every run.
     */
    public static final UUID SERVIDOR_ID =
        UUID.nameUUIDFromBytes("telsalio:server".getBytes(StandardCharsets.UTF_8));
    public static final String SERVIDOR_NOMBRE = "SERVER";

    private AdminMarketListings() {}

    public record Destino(String shopId, long entryId, OrderType tipo) {}

    private static List<MarketOrder> cache = List.of();
    private static Map<UUID, Destino> destinos = Map.of();
    private static int revision = 0;
    /**
     * Counting up from 0, revision never reaches -1 on its way, so the first read after a reset
     * always rebuilds.
     */
    private static int revisionCache = -1;
    private static int generacionCache = -1;

    public static List<MarketOrder> listado(MinecraftServer server) {
        sincronizar(server);
        return cache;
    }

    public static boolean vacio(MinecraftServer server) {
        return listado(server).isEmpty();
    }

    public static Destino destinoDe(MinecraftServer server, UUID orderId) {
        sincronizar(server);
        return destinos.get(orderId);
    }

    private static void sincronizar(MinecraftServer server) {
        // Without a server there is nothing to resolve shops against, so the cache empties and the
        // next call with a server rebuilds.
        if (server == null) {
            cache = List.of();
            destinos = Map.of();
            revisionCache = -1;
            return;
        }

        if (!TelsaLioConfig.areAdminItemsInMarketEnabled()) {
            if (!cache.isEmpty()) {
                cache = List.of();
                destinos = Map.of();
            }
            // Clearing revisionCache means that turning the feature back on forces a rebuild even
            // when nothing else has changed.
            revisionCache = -1;
            return;
        }

        int generacion = TelsaLioConfig.generacion();
        if (revision == revisionCache && generacion == generacionCache) return;

        reconstruir(server);
        revisionCache = revision;
        generacionCache = generacion;
    }

    private static boolean exportable(ShopDefinition tienda) {
        // Only shops flagged to show in the market, requiring no permission level above zero, and
        // allowed by the config are exported.
        return tienda != null
            && tienda.mostrarEnMercado
            && tienda.nivelPermiso <= 0
            && TelsaLioConfig.isAdminShopAllowedInMarket(tienda.id);
    }

    private static void reconstruir(MinecraftServer server) {
        List<MarketOrder> filas = new ArrayList<>();
        Map<UUID, Destino> mapa = new HashMap<>();

        for (ShopDefinition tienda : ShopRegistry.all(server)) {
            if (!exportable(tienda)) continue;
            for (int i = 0; i < tienda.catalogo.size(); i++) {
                ServerShopEntry entrada = tienda.catalogo.get(i);
                if (entrada.seVende() && entrada.hayStock(1)) {
                    añadir(filas, mapa, tienda, entrada, OrderType.VENTA, entrada.precioCompra);
                }
                if (entrada.seCompra() && admiteVentas(entrada)) {
                    añadir(filas, mapa, tienda, entrada, OrderType.COMPRA, entrada.precioVenta);
                }
            }
        }

        // Immutable copies replace the old fields, so a list handed out earlier is not changed by
        // a later rebuild.
        cache = List.copyOf(filas);
        destinos = Map.copyOf(mapa);
    }

    /** Free stock room, from the per-operation maximum and the stock cap factor. */
    private static int hueco(ServerShopEntry entrada) {
        return entrada.huecoDeStock(
            ServerShopManager.maximoPorOperacion(), TelsaLioConfig.stockCapFactor());
    }

    private static boolean admiteVentas(ServerShopEntry entrada) {
        return hueco(entrada) > 0;
    }

    private static void añadir(List<MarketOrder> filas, Map<UUID, Destino> mapa,
                               ShopDefinition tienda, ServerShopEntry entrada,
                               OrderType tipo, long precio) {
        UUID id = idDe(tienda.id, entrada.id, tipo);
        // For a VENTA row the quantity is the stock capped at the per-operation maximum, or that
        // maximum when stock is infinite; with stock 500 and a maximum of 64, the row shows 64.
        long faltante = entrada.stockInfinito()
            ? (long) ServerShopManager.maximoPorOperacion()
            : Math.min(entrada.stock, ServerShopManager.maximoPorOperacion());
        int admite = tipo == OrderType.COMPRA ? hueco(entrada) : 0;
        // A COMPRA row shows the free stock room instead.
        if (tipo == OrderType.COMPRA) faltante = admite;
        long creadaMs = 0L;

        // The last argument is true for a COMPRA row whose free room reaches the per-operation
        // maximum, and for a VENTA row with infinite stock.
        MarketOrder fila = new MarketOrder(
            id,
            SERVIDOR_ID,
            SERVIDOR_NOMBRE,
            tipo,
            entrada.item,
            faltante,
            precio,
            creadaMs,
            tienda.id,
            entrada.id,
            tipo == OrderType.COMPRA
                ? admite >= ServerShopManager.maximoPorOperacion()
                : entrada.stockInfinito());

        filas.add(fila);
        mapa.put(id, new Destino(tienda.id, entrada.id, tipo));
    }

    /**
     * Hashing shop id, entry id and direction gives a row the same UUID on every rebuild, so an id
     * held earlier still resolves through destinoDe while the entry stays listed.
     */
    private static UUID idDe(String shopId, long entryId, OrderType tipo) {
        String origen = "telsalio:listing/" + shopId + "/" + entryId + "/" + tipo.name();
        return UUID.nameUUIDFromBytes(origen.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only marks the cache stale; the work happens on the next listado or destinoDe call.
     */
    public static void invalidar() {
        revision++;
    }

    public static void resetServerState() {
        cache = List.of();
        destinos = Map.of();
        revision = 0;
        revisionCache = -1;
        generacionCache = -1;
    }
}
