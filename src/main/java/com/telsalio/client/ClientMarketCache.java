package com.telsalio.client;

import com.telsalio.client.screen.MarketScreen;
import com.telsalio.common.market.CurvaPrecio;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.util.CurrencyStyle;
import com.telsalio.common.util.MarketMath;
import com.telsalio.network.packets.SyncOrdersPacket;
import com.telsalio.network.packets.SyncReputationPacket;
import com.telsalio.network.packets.SyncRulesPacket;
import com.telsalio.network.packets.SyncSellerProfilePacket;
import com.telsalio.network.packets.SyncStatsPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Local mirror of what the server sends this client: the current page of orders,
 * their media prices, the total count, the player's balance, the market rules and
 * mailbox contents.
 *
 * <p>The order list holds only the page the server chose, plus the global total.
 * Everything here is just storage.
 */
@EventBusSubscriber(modid = "telsalio", value = Dist.CLIENT)
public class ClientMarketCache {

    // Lists are swapped whole by the sync handlers rather than modified in place.
    private static List<MarketOrder> orders = new ArrayList<>();
    /** Parallel to {@link #orders}: the media price per loaded order. */
    private static List<Long> medias = new ArrayList<>();
    /**
     * Replaced only through setBalance and zeroed by clear(); nothing else in this class reads or
     * derives from it.
     */
    private static long balance = 0;
    private static int version = 0;

    /** Pagination of the most recent order response. */
    private static int totalOrdenes = 0;
    private static int pagina = 0;
    /**
     * Divisor in getTotalPaginas(). applyOrderDelta clamps incoming sizes to at least 1, so that
     * division never sees zero.
     */
    private static int tamanoPagina = 12;
    /** Server time = System.currentTimeMillis() + offset; the clock-skew correction. */
    private static long desfaseRelojMs = 0;

    /** Maximum number of full orders remembered for back-references. */
    private static final int MAX_CONOCIDAS = 512;
    /** LRU of the full orders of recent responses: what a back-reference points at. */
    private static final Map<UUID, MarketOrder> conocidas =
            new LinkedHashMap<UUID, MarketOrder>(16, 0.75f, true) {
                // Access order is on, so get() on a back-reference also counts as a use. Orders
                // that keep being referenced therefore survive.
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, MarketOrder> m) {
                    // Evicts the least recently used entry once the map passes the cap. For
                    // example, the 513th distinct order pushes out the one untouched longest.
                    return size() > MAX_CONOCIDAS;
                }
            };
    /** Set when a pulse arrives or a reference cannot be resolved; cleared when the full
     *  page is requested or a page is applied. */
    private static boolean necesitaPaginaCompleta = false;

    /** The cross-server pulse's generation already attended to: the same generation
     *  arriving twice must not trigger a second full page, any different one must. */
    private static int lastKnownGeneration = 0;

    /**
     * A cross-server write happened elsewhere in the network: the next order request
     * asks for the whole page again instead of a delta.
     */
    public static void alRecibirPulso(int serverGeneration) {
        // A repeated generation is ignored. After clear() resets the field to 0, a pulse carrying
        // generation 0 is ignored too.
        if (serverGeneration == lastKnownGeneration) return;
        lastKnownGeneration = serverGeneration;
        necesitaPaginaCompleta = true;
    }

    /** Whether any page of orders has ever been received. */
    private static boolean paginaRecibida = false;

    /** @return whether an order response has ever been received. */
    public static boolean haRecibidoPagina() { return paginaRecibida; }

    /**
     * Applies a response: back-references are resolved against the LRU, new full orders
     * join it, and the whole cache turns to the page they describe.
     *
     * <p>When a reference cannot be resolved, the LRU and the loaded orders are cleared,
     * pagination is left untouched and the next request asks for the whole page.
     */
    public static void applyOrderDelta(List<SyncOrdersPacket.Fila> filas, int total,
                                       int nuevaPagina, int nuevoTamano, long horaServidor) {
        // Rows are collected aside so the visible lists change only once every row has resolved. A
        // response is either applied whole or wipes the page.
        List<MarketOrder> nuevas = new ArrayList<>(filas.size());
        List<Long> nuevasMedias = new ArrayList<>(filas.size());
        for (SyncOrdersPacket.Fila fila : filas) {
            // A reference is looked up in the LRU. A full row carries its own order.
            MarketOrder orden = fila.esReferencia() ? conocidas.get(fila.id()) : fila.orden();
            // A full row whose order is null takes the same path as an unresolvable reference.
            if (orden == null) {
                // Desync: the server believed this memory survived, the LRU disagrees.
                conocidas.clear();
                orders = new ArrayList<>();
                medias = new ArrayList<>();
                necesitaPaginaCompleta = true;
                version++; // the screen refreshes and, seeing the flag, asks in full
                // Returns before pagination, clock offset and paginaRecibida are touched. Total
                // and page still describe the previous response while the order list is empty.
                return;
            }
            // Each full row is stored as it is read, so a later reference in the same response can
            // already point at it.
            if (!fila.esReferencia()) conocidas.put(fila.id(), orden);
            nuevas.add(orden);
            nuevasMedias.add(fila.media());
        }
        // Orders and medias are swapped together, so an index into one always lines up with the
        // other.
        orders = nuevas;
        medias = nuevasMedias;
        totalOrdenes = total;
        pagina = nuevaPagina;
        // A size of 0 or a negative size becomes 1.
        tamanoPagina = Math.max(1, nuevoTamano);
        // If the server sends 1_000_500 and the local clock reads 1_000_000, the offset is +500.
        // Any delay before this call is folded into the offset.
        desfaseRelojMs = horaServidor - System.currentTimeMillis();
        necesitaPaginaCompleta = false;
        paginaRecibida = true;
        version++;
    }

    /** @return whether the next order request must ask for the whole page again. */
    public static boolean necesitaPaginaCompleta() { return necesitaPaginaCompleta; }

    /** Marks the full page as requested. */
    public static void paginaCompletaPedida() { necesitaPaginaCompleta = false; }

    /** The orders on the current loaded page. */
    public static List<MarketOrder> getOrders() {
        return orders;
    }

    /**
     * The media price of the order at {@code index} (its position in {@link #getOrders()}),
     * as sent by the server with the page — 0 when unknown.
     */
    public static long getMedia(int index) {
        // An index past the loaded page, or a negative one, gives 0, the same value as an unknown
        // media.
        return index >= 0 && index < medias.size() ? medias.get(index) : 0;
    }

    /** @return total number of active listings on the market server-wide. */
    public static int getTotalOrdenes() { return totalOrdenes; }

    /** @return the page the server chose for this client. */
    public static int getPagina() { return pagina; }

    /** @return the effective page size the server chose for this client. */
    public static int getTamanoPagina() { return tamanoPagina; }

    /** @return total page count in the market server-wide. */
    public static int getTotalPaginas() {
        // Ceiling division: 25 orders with a page size of 12 gives (25 + 11) / 12 = 3 pages. Zero
        // orders still reports 1 page.
        return Math.max(1, (totalOrdenes + tamanoPagina - 1) / tamanoPagina);
    }

    /**
     * The id of the last order on the loaded page, or {@code null} when the page is
     * empty.
     */
    public static UUID ultimaOrdenVisible() {
        return orders.isEmpty() ? null : orders.get(orders.size() - 1).orderId;
    }

    /**
     * The server's current time. Countdowns are computed against this instead of the
     * client's system clock, since orders carry server timestamps. The offset is learned
     * on every applied page (see {@link #applyOrderDelta}).
     */
    public static long ahoraServidor() {
        // With an offset of +500, a local time of 2_000_000 reads as 2_000_500 on the server.
        return System.currentTimeMillis() + desfaseRelojMs;
    }

    /** Sets the current balance. */
    public static void setBalance(long newBalance) {
        balance = newBalance;
    }

    /** @return the current balance. */
    public static long getBalance() {
        return balance;
    }

    /** @return orders version, incremented on every change to its content. */
    public static int getVersion() {
        return version;
    }

    // CACHÉ DE BUZÓN
    private static List<EntregaBuzon> mailboxItems = new ArrayList<>();
    private static int mailboxVersion = 0;
    /** Whether the server withheld claims because the vault is over its byte budget. */
    private static boolean mailboxRecortadoPorBytes = false;

    /**
     * @param recortadoPorBytes whether the server withheld claims because the vault is
     *        over its byte budget.
     */
    public static void setMailbox(List<EntregaBuzon> items, boolean recortadoPorBytes) {
        mailboxItems = items;
        mailboxRecortadoPorBytes = recortadoPorBytes;
        // Bumped on every call, even when the items are unchanged.
        mailboxVersion++;
    }

    /** @return whether claims are paused by the vault's byte budget. */
    public static boolean mailboxRecortadoPorBytes() { return mailboxRecortadoPorBytes; }

    /** @return stored vault items. */
    public static List<EntregaBuzon> getMailboxItems() {
        return mailboxItems;
    }

    /** @return vault version, incremented on every update. */
    public static int getMailboxVersion() {
        return mailboxVersion;
    }

    // CACHÉ DE ESTADÍSTICAS (resumen de economía + ventana de deshacer).
    private static SyncStatsPacket stats = null;
    private static long statsRecibidoEnMs = 0L;

    /** Replaces the owner's aggregates. The undo window expires, so the snapshot is
     *  paired with the instant it arrived at. */
    public static void setStats(SyncStatsPacket newStats) {
        stats = newStats;
        // The arrival time comes from the local clock, so the countdown measures local elapsed
        // time and ignores desfaseRelojMs.
        statsRecibidoEnMs = System.currentTimeMillis();
    }

    /** @return the last statistics snapshot, or {@code null} before the first one. */
    public static SyncStatsPacket getStats() {
        return stats;
    }

    /** @return milliseconds left on the undo ("deshacer") window, 0 when none. */
    public static long getUndoRemainingMs() {
        if (stats == null || stats.deshacerRestanteMs() <= 0) return 0;
        // With 30_000 ms remaining at arrival and 12_000 ms elapsed since, 18_000 ms remain. The
        // result stops at 0.
        long transcurrido = System.currentTimeMillis() - statsRecibidoEnMs;
        return Math.max(0, stats.deshacerRestanteMs() - transcurrido);
    }

    // CACHÉ DE CATÁLOGO DE ADMIN
    private static List<ServerShopEntry> adminCatalog = new ArrayList<>();
    private static int adminCatalogVersion = 0;
    /** The server's active price curve, sent along with the admin catalog. */
    private static CurvaPrecio curvaPrecio = CurvaPrecio.PLANA;

    /** @return the server's active price curve (plana until a catalog arrives). */
    public static CurvaPrecio getCurvaPrecio() {
        return curvaPrecio;
    }

    /** Sets the admin server catalog. */
    public static void setAdminCatalog(java.util.List<ServerShopEntry> catalog,
                                       CurvaPrecio curva) {
        // A null curve falls back to PLANA, so getCurvaPrecio never returns null.
        curvaPrecio = curva == null ? CurvaPrecio.PLANA : curva;
        adminCatalog = catalog;
        adminCatalogVersion++;
    }

    /** @return current admin server catalog. */
    public static java.util.List<ServerShopEntry> getAdminCatalog() {
        return adminCatalog;
    }

    /** @return admin catalog version. */
    public static int getAdminCatalogVersion() {
        return adminCatalogVersion;
    }

    // CACHÉ DE REPUTACIÓN
    private static Map<String, String> reputaciones = Map.of();
    private static List<SyncReputationPacket.Pending> pendientes = new ArrayList<>();

    /** Replaces the reputation map and the list of pending ratings. */
    public static void setReputation(Map<String, String> nuevas,
                                     List<SyncReputationPacket.Pending> nuevasPendientes) {
        reputaciones = nuevas;
        pendientes = nuevasPendientes;
    }

    /** @return formatted reputation for a seller, or {@code ""} when there is none. */
    public static String getReputation(String sellerName) {
        String valor = reputaciones.get(sellerName);
        // An unknown seller gets "", not null.
        return valor == null ? "" : valor;
    }

    /** @return the list of trades awaiting a rating. */
    public static List<SyncReputationPacket.Pending> getPendingRatings() {
        return pendientes;
    }

    // CACHÉ DE MODERACIÓN — ficha del vendedor inspeccionado.
    private static SyncSellerProfilePacket perfilVendedor = null;

    /** Stores the inspected seller's record. */
    public static void setSellerProfile(SyncSellerProfilePacket p) {
        perfilVendedor = p;
    }

    /** @return the last inspected seller's record, or {@code null} before any inspection. */
    public static SyncSellerProfilePacket getSellerProfile() {
        return perfilVendedor;
    }

    /** Drops the stored record. */
    public static void clearSellerProfile() {
        perfilVendedor = null;
    }

    // CACHÉ DE REGLAS
    private static SyncRulesPacket reglas = null;

    /**
     * Replaces the active rules. When the currency changes, the orders version is bumped
     * so screens re-format their listings.
     */
    public static void setRules(SyncRulesPacket nuevas) {
        // Needs a previous rule set. The first rules after connecting or after clear() never bump
        // version.
        boolean monedaDistinta = reglas != null && !reglas.moneda().equals(nuevas.moneda());
        reglas = nuevas;
        // Only a currency change bumps the orders version. Other rule changes leave it unchanged.
        if (monedaDistinta) version++;
        // An open market screen is told about the new rules right away.
        if (Minecraft.getInstance().screen instanceof MarketScreen m)
            m.alCambiarReglas();
    }

    /** @return current market rules. */
    public static SyncRulesPacket getRules() {
        return reglas;
    }

    /**
     * The active currency's formatting style, or the default before rules arrive.
     */
    public static CurrencyStyle currency() {
        return reglas == null ? CurrencyStyle.DEFECTO : reglas.moneda();
    }

    /** @return total amount above which trades require confirmation. */
    public static long getConfirmThreshold() {
        // Before rules arrive the threshold is 0.
        return reglas == null ? 0 : reglas.umbralConfirmacion();
    }

    /** @return listing fee for a total value of {@code total} using current rules. */
    public static long getListingFee(long total) {
        if (reglas == null) return 0;
        return MarketMath.comisionPublicacion(total, reglas.comisionFija(), reglas.comisionPorcentaje());
    }

    /** @return precio mínimo por unidad acorde con las reglas para un ítem concreto. */
    public static long getMinPrice(ItemStack stack) {
        // Before rules arrive, or for an empty stack, the minimum is 1.
        if (reglas == null || stack.isEmpty()) return 1;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // An item with no registry key gets the default minimum.
        if (id == null) return reglas.precioMinimoDefecto();
        return reglas.preciosMinimos().getOrDefault(id, reglas.precioMinimoDefecto());
    }

    /** @return whether the server has the market paused. */
    public static boolean isMarketPaused() {
        return reglas != null && reglas.pausado();
    }

    /**
     * Milliseconds until this order expires, or -1 when expiry is disabled. Counted
     * from the order's timestamp plus the server's lifetime.
     */
    public static long tiempoRestante(MarketOrder order) {
        // -1 means expiry is off. This keeps it apart from 0, which means already expired.
        if (reglas == null || reglas.caducidadMs() <= 0) return -1;
        long transcurrido = ahoraServidor() - order.timestamp;
        // With a lifetime of 3_600_000 ms and an order stamped 600_000 ms ago in server time,
        // 3_000_000 ms remain. Past the lifetime the result stays at 0.
        return Math.max(0, reglas.caducidadMs() - transcurrido);
    }

    /**
     * Server-authored caches reset at the disconnect boundary; version counters bump so
     * open screens drop their derived state.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Clears all cached state. */
    public static void clear() {
        reglas = null;
        medias = new ArrayList<>();
        totalOrdenes = 0;
        pagina = 0;
        desfaseRelojMs = 0;
        reputaciones = Map.of();
        pendientes = new ArrayList<>();
        // Without this the next session's first view could resolve a stale back-reference.
        orders = new ArrayList<>();
        conocidas.clear();
        // The next session starts with no full-page request pending. It also starts with no page
        // received.
        necesitaPaginaCompleta = false;
        // Back to 0, so any nonzero generation in the next session triggers a full page.
        lastKnownGeneration = 0;
        paginaRecibida = false;
        balance = 0;
        mailboxItems = new ArrayList<>();
        mailboxRecortadoPorBytes = false;
        adminCatalog = new ArrayList<>();
        curvaPrecio = CurvaPrecio.PLANA;
        stats = null;
        statsRecibidoEnMs = 0L;
        perfilVendedor = null;
        // The counters are bumped rather than reset, so a screen holding an old value always sees
        // a change.
        version++;
        mailboxVersion++;
        adminCatalogVersion++;
    }
}
