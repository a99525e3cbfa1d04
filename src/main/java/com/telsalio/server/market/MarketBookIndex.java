package com.telsalio.server.market;

import com.telsalio.common.market.ConsultaMercado;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.MarketSearchIndex;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.server.data.MarketData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Los índices del libro: precios medios y orden por cada criterio.
 * Se mantienen cambio a cambio; se reconstruyen solo cuando el rastro de
 * cambios no alcanza.
 */
public final class MarketBookIndex {

    private MarketBookIndex() {
    }

    /** Libro ordenado por cada criterio, para el panel de jugador. */
    private static final EnumMap<MarketMenu.Orden, List<MarketOrder>> ordenCache = new EnumMap<>(MarketMenu.Orden.class);

    /**
     * Precios medios por tipo de item, mantenidos cambio a cambio:
     * clave -> long[]{suma, cantidad}. No se recalcula el catálogo entero por petición.
     */
    private static Map<String, long[]> mediasCache = new HashMap<>();

    /** Versión estructural hasta la que los índices reflejan el libro. */
    private static int estructuraVista = Integer.MIN_VALUE;

    /**
     * Comparadores por criterio, reutilizados para el mantenimiento incremental.
     * Desempate por timestamp: a precio igual, manda el alta más reciente.
     */
    private static final java.util.EnumMap<MarketMenu.Orden, Comparator<MarketOrder>> COMPARADORES
        = crearComparadores();

    private static java.util.EnumMap<MarketMenu.Orden, Comparator<MarketOrder>> crearComparadores() {
        Comparator<MarketOrder> recientePrimero =
            Comparator.comparingLong((MarketOrder o) -> o.timestamp).reversed();
        java.util.EnumMap<MarketMenu.Orden, Comparator<MarketOrder>> mapa =
            new java.util.EnumMap<>(MarketMenu.Orden.class);
        mapa.put(MarketMenu.Orden.PRECIO_ASC,
            Comparator.comparingLong((MarketOrder o) -> o.precioUnidad).thenComparing(recientePrimero));
        mapa.put(MarketMenu.Orden.PRECIO_DESC,
            Comparator.comparingLong((MarketOrder o) -> o.precioUnidad).reversed().thenComparing(recientePrimero));
        // There is no timestamp tie-break here: equal quantity and price compare as 0.
        mapa.put(MarketMenu.Orden.CANTIDAD,
            Comparator.comparingLong((MarketOrder o) -> o.cantidad).reversed()
                .thenComparingLong(o -> o.precioUnidad));
        mapa.put(MarketMenu.Orden.FECHA,
            recientePrimero.thenComparingLong(o -> o.precioUnidad));
        return mapa;
    }

    /**
     * Lleva los índices a la revisión estructural actual.
     * Si el rastro de cambios alcanza, aplica SOLO las altas y bajas desde el
     * último vistazo; si no, reconstruye todo.
     */
    private static void sincronizarIndices(MarketData market) {
        int actual = market.getRevisionEstructural();
        if (actual == estructuraVista) {
            return;
        }
        // Null means the change log no longer reaches back to estructuraVista, so everything is
        // rebuilt.
        List<MarketData.Cambio> delta = market.cambiosDesde(estructuraVista);
        if (delta == null) {
            reconstruirIndices(market);
        } else {
            for (MarketData.Cambio cambio : delta) {
                aplicarCambio(cambio);
            }
        }
        // Updated only after every change is applied, so the next sync starts from this revision.
        estructuraVista = actual;
    }

    /** Aplica un alta o una baja a los órdenes cacheados y a las medias. */
    private static void aplicarCambio(MarketData.Cambio cambio) {
        MarketOrder orden = cambio.orden();
        // Each cached list is inserted into using its own comparator, keeping every list sorted.
        if (cambio.alta()) {
            for (Map.Entry<MarketMenu.Orden, List<MarketOrder>> entrada : ordenCache.entrySet()) {
                insertarOrdenado(entrada.getValue(), orden, COMPARADORES.get(entrada.getKey()));
            }
            acumularMedia(orden, true);
        } else {
            // Removal is linear per list. An order not found is silently ignored.
            for (List<MarketOrder> lista : ordenCache.values()) {
                quitarPorIdentidad(lista, orden);
            }
            acumularMedia(orden, false);
        }
    }

    /**
     * Comprueba que los índices cacheados cuadran con la realidad del libro.
     * Devuelve una lista de discrepancias (vacía = todo bien).
     */
    public static List<String> comprobarIndices(MinecraftServer server) {
        MarketData market = MarketData.get(server);
        // Syncing first means only real drift is reported, not changes still pending in the log.
        sincronizarIndices(market);
        List<String> problemas = new ArrayList<>();

        int totalLibro = market.viewAllOrders().size();

        // Medias esperadas contra las cacheadas.
        Map<String, long[]> esperadas = new HashMap<>();
        // Recomputed from scratch so the comparison does not rely on the incremental path.
        for (MarketOrder orden : market.viewAllOrders()) {
            long[] suma = esperadas.computeIfAbsent(claveItem(orden), k -> new long[2]);
            suma[0] += orden.precioUnidad;
            suma[1] += 1;
        }
        for (Map.Entry<String, long[]> entrada : esperadas.entrySet()) {
            long[] real = mediasCache.get(entrada.getKey());
            if (real == null) {
                problemas.add("averages: missing entry for " + entrada.getKey());
            } else if (real[0] != entrada.getValue()[0] || real[1] != entrada.getValue()[1]) {
                problemas.add("averages: " + entrada.getKey() + " holds"+ " sum=" + real[0] + " count=" + real[1] + " but the book says"
                    + " sum=" + entrada.getValue()[0] + " count=" + entrada.getValue()[1]); //holds la cache real ; but el book dice la esperada
            }
        }
        // Keys the book no longer backs are reported as stale.
        for (String clave : mediasCache.keySet()) {
            if (!esperadas.containsKey(clave)) {
                problemas.add("averages: stale entry for " + clave + " with no active order");
            }
        }

        // Cada ordenación cacheada: mismas órdenes que el libro y en orden.
        for (Map.Entry<MarketMenu.Orden, List<MarketOrder>> entrada : ordenCache.entrySet()) {
            String criterio = entrada.getKey().name();
            List<MarketOrder> lista = entrada.getValue();
            Comparator<MarketOrder> cmp = COMPARADORES.get(entrada.getKey());
            if (lista.size() != totalLibro) {
                problemas.add("sorted[" + criterio + "]: holds " + lista.size()+ " rows but the book has " + totalLibro);
            }
            Set<UUID> vistos = new HashSet<>();
            for (int i = 0; i < lista.size(); i++) {
                MarketOrder orden = lista.get(i);
                if (!vistos.add(orden.orderId)) {
                    problemas.add("sorted[" + criterio + "]: order "+ orden.orderId + " appears twice");
                }
                // Identity comparison: an equal but different object means the cached row was
                // replaced.
                if (market.getOrder(orden.orderId) != orden) {
                    problemas.add("sorted[" + criterio + "]: order " + orden.orderId+ " is not the one in the book (removed or replaced)");
                }
                // Only adjacent rows are compared; with a consistent comparator that proves the
                // whole list is sorted.
                if (i > 0 && cmp.compare(lista.get(i - 1), orden) > 0) {
                    problemas.add("sorted[" + criterio + "]: rows " + (i - 1) + " and " + i + " are out of order");
                }
            }
        }
        return problemas;
    }

    /**
     * Reconstruye todos los índices desde el libro, cuando el rastro de
     * cambios se queda corto.
     */
    private static void reconstruirIndices(MarketData market) {
        // A new map, not clear(): references handed out earlier by mediasDeMercado keep the old
        // data.
        mediasCache = new HashMap<>();
        for (MarketOrder orden : market.viewAllOrders()) {
            acumularMedia(orden, true);
        }
        // Cada criterio necesita su propia copia ordenada.
        for (Map.Entry<MarketMenu.Orden, List<MarketOrder>> entrada : ordenCache.entrySet()) {
            List<MarketOrder> todas = market.getAllOrders();
            todas.sort(COMPARADORES.get(entrada.getKey()));
            entrada.setValue(todas);
        }
    }

    /** Inserta manteniendo la lista ordenada por cmp (empates: detrás de las filas iguales). */
    private static void insertarOrdenado(List<MarketOrder> lista, MarketOrder orden, Comparator<MarketOrder> cmp) {
        // binarySearch is only valid because the list is already sorted by the same comparator.
        int pos = java.util.Collections.binarySearch(lista, orden, cmp);
        if (pos < 0) {
            // A negative result encodes the insertion point as -(point) - 1.
            pos = -pos - 1;
        } else {
            // Empate con otra fila: colocarse detrás de todas las iguales.
            while (pos < lista.size() && cmp.compare(lista.get(pos), orden) == 0) {
                pos++;
            }
        }
        lista.add(pos, orden);
    }

    /** Quita por identidad: el objeto del rastro de cambios ES el de la lista. */
    private static void quitarPorIdentidad(List<MarketOrder> lista, MarketOrder orden) {
        // The change log holds the same object as the list, so == finds it even when another order
        // is equal.
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i) == orden) {
                lista.remove(i);
                return;
            }
        }
    }

    /** Suma o resta una orden del acumulado de su tipo de item. */
    private static void acumularMedia(MarketOrder orden, boolean alta) {
        String clave = claveItem(orden);
        long[] suma = mediasCache.get(clave);
        if (alta) {
            if (suma == null) {
                suma = new long[2];
                mediasCache.put(clave, suma);
            }
            suma[0] += orden.precioUnidad;
            suma[1] += 1;
        } else {
            // A removal for an unknown key is ignored, so no negative entry is created.
            if (suma == null) {
                return;
            }
            suma[0] -= orden.precioUnidad;
            suma[1] -= 1;
            // Uses <= 0 so a count that somehow went negative is dropped too.
            if (suma[1] <= 0) {
                mediasCache.remove(clave);
            }
        }
    }

    /**
     * Copia ordenada por {@code criterio} del libro de jugadores, CACHEADA y
     * mantenida cambio a cambio. Las órdenes de tienda se mezclan aparte en
     * {@link #ordenLibro}.
     */
    private static List<MarketOrder> ordenLibroJugadores(MinecraftServer server, MarketMenu.Orden criterio) {
        MarketData market = MarketData.get(server);
        sincronizarIndices(market);
        List<MarketOrder> cacheada = ordenCache.get(criterio);
        if (cacheada != null) {
            // This returns the live cached list, which later syncs mutate in place. Callers must
            // not modify it.
            return cacheada;
        }
        // Built after sincronizarIndices, so it already reflects the current book.
        List<MarketOrder> todas = market.getAllOrders();
        todas.sort(COMPARADORES.get(criterio));
        ordenCache.put(criterio, todas);
        return todas;
    }

    /** Órdenes del libro unificado (jugadores + tiendas) ordenadas por {@code criterio}. */
    static List<MarketOrder> ordenLibro(MinecraftServer server, MarketMenu.Orden criterio) {
        List<MarketOrder> jugadores = ordenLibroJugadores(server, criterio);
        List<MarketOrder> tiendas = AdminMarketListings.listado(server);
        if (tiendas.isEmpty()) {
            // This shares the cached list itself, not a copy.
            return jugadores; // caso normal: la cache compartida de siempre
        }
        return libroCombinado(server, criterio, jugadores, tiendas);
    }

    /** Resultado cacheado de mezclar jugadores y tiendas, por revisión y lista de tiendas. */
    private record LibroMezclado(int revision, List<MarketOrder> tiendas, List<MarketOrder> salida) {}

    private static final java.util.EnumMap<MarketMenu.Orden, LibroMezclado> combinadoCache
        = new java.util.EnumMap<>(MarketMenu.Orden.class);

    private static List<MarketOrder> libroCombinado(MinecraftServer server, MarketMenu.Orden criterio,
            List<MarketOrder> jugadores, List<MarketOrder> tiendas) {
        int revision = MarketData.get(server).getRevision();
        LibroMezclado guardado = combinadoCache.get(criterio);
        // The key is getRevision plus the identity of the shop list. A new list object forces a
        // remerge even if its contents are equal.
        if (guardado != null && guardado.revision() == revision && guardado.tiendas() == tiendas) {
            return guardado.salida();
        }
        Comparator<MarketOrder> cmp = COMPARADORES.get(criterio);
        // The shop list is copied before sorting, so listado's list is never reordered.
        List<MarketOrder> tiendasOrdenadas = new ArrayList<>(tiendas);
        tiendasOrdenadas.sort(cmp);
        List<MarketOrder> salida = new ArrayList<>(jugadores.size() + tiendasOrdenadas.size());
        int i = 0;
        int j = 0;
        while (i < jugadores.size() && j < tiendasOrdenadas.size()) {
            // Both inputs are sorted by cmp. On ties (<= 0) the player order goes first.
            if (cmp.compare(jugadores.get(i), tiendasOrdenadas.get(j)) <= 0) {
                salida.add(jugadores.get(i++));
            } else {
                salida.add(tiendasOrdenadas.get(j++));
            }
        }
        while (i < jugadores.size()) {
            salida.add(jugadores.get(i++));
        }
        while (j < tiendasOrdenadas.size()) {
            salida.add(tiendasOrdenadas.get(j++));
        }
        combinadoCache.put(criterio, new LibroMezclado(revision, tiendas, salida));
        return salida;
    }

    /**
     * Mapa clave de item -> {suma, cantidad} mantenido cambio a cambio. Lecturas a
     * precio medio leen de aquí en vez de recorrer todo el libro.
     */
    static Map<String, long[]> mediasDeMercado(MinecraftServer server) {
        sincronizarIndices(MarketData.get(server));
        // Returns the live map: later syncs change it in place until a rebuild replaces it.
        return mediasCache;
    }

    /** Caché del filtro por (revisión, búsqueda, orden) — O(N) solo por cambio. */
    private static int filtroRevision = -1;
    private static String filtroConsulta = null;
    private static MarketMenu.Orden filtroOrden = null;
    private static List<MarketOrder> filtroCache = List.of();
    /** Referencia de la lista ordenada de entrada: si cambia (criterio o revisión), el índice cambia. */
    private static List<MarketOrder> filtroFuente = null;

    /** Índice invertido, reconstruido bajo demanda por revisión. */
    private static final MarketSearchIndex INDICE = new MarketSearchIndex();
    /** Qué lista ordenada indexa {@link #INDICE} y en qué revisión (índices por posición en ella). */
    private static List<MarketOrder> indiceFuente = null;
    private static int indiceRevision = -1;

    /**
     * Índice invertido de la lista ordenada vigente, reconstruido (en O(N)) solo
     * cuando cambia la revisión o la lista ordenada.
     */
    private static MarketSearchIndex indiceDe(MinecraftServer server, List<MarketOrder> ordenadas) {
        int revision = MarketData.get(server).getRevision();
        // Bit positions refer to indexes in this exact list, so a different list object requires a
        // rebuild even at the same revision.
        if (revision != indiceRevision || ordenadas != indiceFuente) {
            INDICE.clear();
            for (int i = 0; i < ordenadas.size(); i++) {
                INDICE.indexOrder(i, MarketTokenizer.terminosDe(ordenadas.get(i).itemTemplate));
            }
            indiceRevision = revision;
            indiceFuente = ordenadas;
        }
        return INDICE;
    }

    /**
     * Filtra la lista ordenada por el término de búsqueda (caché por revisión).
     * La búsqueda es un lenguaje enriquecido (ConsultaMercado): términos del índice invertido,
     * operador mod: y etiquetas #tag; el modo encantamiento (enc:) conserva su coincidencia.
     */
    static List<MarketOrder> filtradasPorTexto(MinecraftServer server, List<MarketOrder> ordenadas,
            String busqueda, boolean porEncantamiento, String terminoEnc, MarketMenu.Orden criterio) {
        long cronometro = MarketProfiler.inicio();
        try {
            return filtradasPorTextoImpl(server, ordenadas, busqueda, porEncantamiento, terminoEnc, criterio);
        } finally {
            // This is in finally, so the time is recorded even when filtering throws.
            MarketProfiler.fin("page.filter", cronometro);
        }
    }

    private static List<MarketOrder> filtradasPorTextoImpl(MinecraftServer server, List<MarketOrder> ordenadas,
            String busqueda, boolean porEncantamiento, String terminoEnc, MarketMenu.Orden criterio) {
        int revision = MarketData.get(server).getRevision();
        // busqueda must not be null. The list is matched by identity, like the index.
        if (revision == filtroRevision && busqueda.equals(filtroConsulta) && criterio == filtroOrden && ordenadas == filtroFuente) {
            return filtroCache; // caché por (revisión, búsqueda, criterio, lista)
        }
        List<MarketOrder> salida;
        if (busqueda.isEmpty()) {
            // An empty search returns the input list itself; no copy is made.
            salida = ordenadas;
        } else {
            salida = new ArrayList<>();
            if (porEncantamiento) {
                for (MarketOrder o : ordenadas) {
                    if (com.telsalio.server.market.EnchantSearch.coincide(o.itemTemplate, terminoEnc)) salida.add(o);
                }
            } else {
                // Los términos indexables se resuelven con el índice invertido; el texto libre
                // residual se compara además con el nombre del vendedor.
                ConsultaMercado consulta = ConsultaMercado.parse(busqueda);
                java.util.BitSet porItem = indiceDe(server, ordenadas).searchTerms(consulta.terminosIndice());
                String libre = consulta.textoLibre();
                for (int i = 0; i < ordenadas.size(); i++) {
                    MarketOrder o = ordenadas.get(i);
                    boolean pasa = porItem.get(i);
                    // Owner matching is tried only when the item index missed and there is free
                    // text left.
                    if (!pasa && !libre.isEmpty()) {
                        // Vendedor: casa por nombre (no indexado) y además por el texto libre; respeta el operador mod:.
                        String dueño = o.ownerName == null ? "" : o.ownerName.toLowerCase(java.util.Locale.ROOT);
                        pasa = dueño.contains(libre) && consulta.casaMod(namespaceDe(o));
                    }
                    // Tags only narrow results that already passed the item or owner check.
                    if (pasa && !consulta.etiquetas().isEmpty()) {
                        pasa = casaEtiquetas(consulta, o);
                    }
                    if (pasa) salida.add(o);
                }
            }
        }
        filtroCache = salida;
        filtroRevision = revision;
        filtroConsulta = busqueda;
        filtroOrden = criterio;
        filtroFuente = ordenadas;
        return salida;
    }

    /** Namespace del item de la orden (para el operador mod:). */
    private static String namespaceDe(MarketOrder order) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getKey(order.itemTemplate.getItem());
        // Items with no registry key get an empty namespace, so they match only an empty mod
        // filter.
        return id == null ? "" : id.getNamespace();
    }

    /** ¿La orden casa con las etiquetas #tag pedidas? */
    private static boolean casaEtiquetas(ConsultaMercado consulta, MarketOrder order) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        order.itemTemplate.getTags().forEach(tag -> ids.add(tag.location().toString()));
        return consulta.casaEtiquetas(ids);
    }

    /** Clave compacta de item: id + parche de componentes. */
    static String claveItem(MarketOrder order) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getKey(order.itemTemplate.getItem());
        // Items with no registry key share the "?" key.
        String base = id == null ? "?" : id.toString();
        net.minecraft.core.component.DataComponentPatch parche = order.itemTemplate.getComponentsPatch();
        // The component patch is appended after "#", so the same item with different components
        // averages separately.
        return parche.isEmpty() ? base : base + "#" + parche;
    }

    /**
     * Reset de todos los cachés. Se fuerza la invalidación: la revisión del
     * MarketData nuevo puede coincidir con la del mundo anterior.
     */
    static void resetServerState() {
        mediasCache = new HashMap<>();
        ordenCache.clear();
        // MIN_VALUE forces a full resync, because a new MarketData may reuse an old revision
        // number.
        estructuraVista = Integer.MIN_VALUE;
        filtroCache = List.of();
        filtroRevision = Integer.MIN_VALUE;
        filtroConsulta = null;
        filtroOrden = null;
        filtroFuente = null;
        combinadoCache.clear();
    }
}
