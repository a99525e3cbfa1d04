package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.screen.tabs.OrdersTabBase;
import com.telsalio.network.packets.RequestOrderPagePacket;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Motor de la búsqueda paginada de órdenes: arma la consulta a partir de la
 * pestaña de órdenes y del texto de búsqueda, aplica un debounce al tecleo y
 * envía {@link RequestOrderPagePacket} solo cuando la consulta cambia.
 * El host le pasa:
 * <ul>
 *   <li>la pestaña de órdenes {@code OrdersTabBase} (página, soloMias,
 *       soloAsequibles, orden y filtro de tipo);</li>
 *   <li>el texto del buscador;</li>
 *   <li>si se están pidiendo además estadísticas.</li>
 * </ul>
 */
final class BusquedaPaginada {

    /** Debounce del buscador (ms): tecleo rápido = un paquete, no uno por carácter. */
    private static final long DEBOUNCE_MS = 250;

    private final Supplier<OrdersTabBase> pestanaDeOrdenes;
    private final Supplier<String> textoBusqueda;
    private final BooleanSupplier pidiendoEstadisticas;

    /** Filas por página que se piden al servidor. */
    private int filasPorPagina = 10;

    /** La última consulta enviada (página/filas/soloMías/asequibles/orden/tipo/
     *  término/estadísticas). Null al arrancar → el primer pedido siempre sale. */
    private String consultaEnviada = null;

    /** Instante del último tecleo (ms epoch), para el debounce. */
    private long ultimoTecleoMs = 0L;

    BusquedaPaginada(Supplier<OrdersTabBase> pestanaDeOrdenes,
                     Supplier<String> textoBusqueda,
                     BooleanSupplier pidiendoEstadisticas) {
        this.pestanaDeOrdenes = pestanaDeOrdenes;
        this.textoBusqueda = textoBusqueda;
        this.pidiendoEstadisticas = pidiendoEstadisticas;
    }

    /** Filas por página actuales. */
    int filas() { return filasPorPagina; }

    /**
     * Cambia las filas por página; si cambiaron, pide la página de inmediato.
     */
    void ajustarFilas(int filas) {
        // An unchanged count sends nothing. A changed one is forced past the typing debounce.
        if (filas == filasPorPagina) return;
        filasPorPagina = filas;
        pedir(true);
    }

    /** Registra un tecleo: arranca el debounce desde ahora. */
    void marcarTecleo() {
        ultimoTecleoMs = System.currentTimeMillis();
    }

    /**
     * Envía {@link RequestOrderPagePacket} si la consulta cambió respecto a la
     * última enviada y, salvo que se fuerce, si ya pasó el debounce del tecleo.
     * Si la caché pide una página completa, se marca como pedida y se olvida la
     * última consulta para volver a pedirla.
     *
     * @param forzar ignora el debounce.
     */
    void pedir(boolean forzar) {
        OrdersTabBase ordenes = pestanaDeOrdenes.get();
        // With no orders tab nothing is sent, and the last sent query is left untouched.
        if (ordenes == null) return;
        boolean mias = ordenes.soloMias();
        // Trimming keeps leading or trailing spaces from producing a new query.
        String busqueda = textoBusqueda.get().trim();
        // This key decides resending. The last visible order and cached page are sent but not part
        // of the key, so a change in them alone sends nothing; entering or leaving stats resends.
        String consulta = ordenes.pagina() + "|" + filasPorPagina + "|" + mias + "|"
                + ordenes.soloAsequibles() + "|" + ordenes.orden() + "|"
                + ordenes.filtroTipo() + "|" + busqueda + "|" + pidiendoEstadisticas.getAsBoolean();
        long ahora = System.currentTimeMillis();
        // The cache flag is cleared before the comparison. Even if the debounce blocks this call,
        // the null query makes a later call resend.
        if (ClientMarketCache.necesitaPaginaCompleta()) {
            ClientMarketCache.paginaCompletaPedida();
            consultaEnviada = null; // fuerza a reenviar la consulta
        }
        if (consulta.equals(consultaEnviada)) return; // misma consulta ya enviada
        // consultaEnviada is updated only when a packet goes out. A query held by the debounce is
        // sent by a later pedir() call, not by this one.
        if (!forzar && ahora - ultimoTecleoMs < DEBOUNCE_MS) return; // aún tecleando
        consultaEnviada = consulta;
        PacketDistributor.sendToServer(new RequestOrderPagePacket(ordenes.pagina(), filasPorPagina,
                busqueda, mias, ordenes.soloAsequibles(), pidiendoEstadisticas.getAsBoolean(),
                ClientMarketCache.ultimaOrdenVisible(), ClientMarketCache.getPagina(),
                ordenes.orden(), ordenes.filtroTipo()));
    }
}
