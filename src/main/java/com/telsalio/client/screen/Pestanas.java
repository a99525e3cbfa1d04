package com.telsalio.client.screen;

import com.telsalio.client.Lang;
import com.telsalio.client.screen.tabs.CreateOrderTab;
import com.telsalio.client.screen.tabs.GlobalMarketTab;
import com.telsalio.client.screen.tabs.MailboxTab;
import com.telsalio.client.screen.tabs.MarketTabBase;
import com.telsalio.client.screen.tabs.MarketTabContext;
import com.telsalio.client.screen.tabs.MyOrdersTab;
import com.telsalio.client.screen.tabs.OrdersTabBase;
import com.telsalio.client.screen.tabs.ServerShopTab;
import com.telsalio.client.screen.tabs.StatsTab;
import com.telsalio.client.screen.tabs.VillagerConfigTab;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Estado y enrutado de las pestañas del panel del jugador: qué pestañas existen en cada modo y
 * cuál está activa. {@link #poner} garantiza que toda vista ajena quede apagada.
 */
final class Pestanas {
    private final GlobalMarketTab explorar;
    private final CreateOrderTab crear;
    private final MyOrdersTab misOrdenes;
    private final MailboxTab buzon;
    private final StatsTab stats;
    private final ServerShopTab tienda;
    private final VillagerConfigTab aldeano;
    /** Todas las pestañas, en el orden en que se construyen, recolocan y actualizan. */
    private final List<MarketTabBase> todas;
    private final BooleanSupplier esTiendaAdmin;
    private final BooleanSupplier puedeEditar;

    /**
     * Starts on EXPLORAR. In shop mode activa() maps EXPLORAR to the shop tab, so this starting
     * value works in both modes.
     */
    private Vista actual = Vista.EXPLORAR;

    Pestanas(MarketTabContext ctx, BooleanSupplier esTiendaAdmin, BooleanSupplier puedeEditar) {
        this.esTiendaAdmin = esTiendaAdmin;
        this.puedeEditar = puedeEditar;
        this.explorar = new GlobalMarketTab(ctx);
        this.crear = new CreateOrderTab(ctx);
        this.misOrdenes = new MyOrdersTab(ctx);
        this.buzon = new MailboxTab(ctx);
        this.stats = new StatsTab(ctx);
        this.tienda = new ServerShopTab(ctx);
        this.aldeano = new VillagerConfigTab(ctx);
        this.todas = List.of(explorar, crear, misOrdenes, buzon, stats, tienda, aldeano);
    }

    Vista actual() { return actual; }

    boolean en(Vista vista) { return actual == vista; }

    /** Activa una vista y avisa a cada pestaña de si queda visible o apagada. */
    void poner(Vista vista) {
        actual = vista;
        MarketTabBase activa = activa();
        // Every tab is told, including tabs outside the current mode, so a tab shown under an
        // earlier view never stays marked visible.
        for (MarketTabBase pestana : todas) {
            pestana.alMostrar(pestana == activa);
        }
    }

    /** Pestaña que está en pantalla según el modo y la vista actual. */
    MarketTabBase activa() {
        if (esTiendaAdmin.getAsBoolean()) {
            if (actual == Vista.BUZON) return buzon;
            if (actual == Vista.STATS) return stats;
            if (actual == Vista.ALDEANO) return aldeano;
            return tienda;
        }
        return switch (actual) {
            case EXPLORAR -> explorar;
            case CREAR -> crear;
            case MIS_ORDENES -> misOrdenes;
            case BUZON -> buzon;
            case STATS -> stats;
            case ALDEANO -> explorar; // la vista de aldeano no existe fuera del modo tienda
        };
    }

    /** Pestaña de órdenes activa (explorar o mis órdenes), o {@code null} en cualquier otra vista
     *  y en modo tienda. */
    OrdersTabBase deOrdenes() {
        if (esTiendaAdmin.getAsBoolean()) return null;
        if (actual == Vista.EXPLORAR) return explorar;
        if (actual == Vista.MIS_ORDENES) return misOrdenes;
        return null;
    }

    /** Pestaña cuya consulta se envía: la de órdenes activa o, en estadísticas, la de explorar,
     *  porque el ranking solo se pide junto con una consulta de órdenes. */
    OrdersTabBase deConsulta() {
        return actual == Vista.STATS && !esTiendaAdmin.getAsBoolean() ? explorar : deOrdenes();
    }

    /** Marca obsoletas las listas de órdenes de explorar y mis órdenes. */
    void invalidarOrdenes() {
        explorar.invalidar();
        misOrdenes.invalidar();
    }

    /**
     * Both conditions are read live. ciclo() and construirTodas() depend on this, so the villager
     * entry can appear or vanish between calls.
     */
    boolean hayAldeanoConfigurable() {
        return puedeEditar.getAsBoolean() && aldeano.hayAldeano();
    }

    /** Pestañas del ciclo/selector según el modo. El aldeano solo aparece si es configurable. */
    Vista[] ciclo() {
        // A new array is built on each call, and it is never empty, so the modulo in
        // siguienteDelCiclo cannot divide by zero.
        if (!esTiendaAdmin.getAsBoolean()) {
            return new Vista[]{Vista.EXPLORAR, Vista.CREAR, Vista.MIS_ORDENES, Vista.BUZON, Vista.STATS};
        }
        return hayAldeanoConfigurable()
                ? new Vista[]{Vista.EXPLORAR, Vista.BUZON, Vista.STATS, Vista.ALDEANO}
                : new Vista[]{Vista.EXPLORAR, Vista.BUZON, Vista.STATS};
    }

    /** Siguiente pestaña en el orden cíclico de {@link #ciclo()}. */
    Vista siguienteDelCiclo() {
        Vista[] ciclo = ciclo();
        int indice = 0;
        // If actual is not in the cycle, for example CREAR after entering shop mode, the index
        // stays 0 and the second entry is returned.
        for (int i = 0; i < ciclo.length; i++) {
            if (ciclo[i] == actual) {
                indice = i;
                break;
            }
        }
        // Wraps around: in the shop cycle without villager, STATS is at index 2, and (2+1)%3=0
        // gives EXPLORAR.
        return ciclo[(indice + 1) % ciclo.length];
    }

    void construirTodas() {
        for (MarketTabBase pestana : todas) {
            // La ficha del aldeano solo se construye si es configurable; el resto siempre.
            if (pestana == aldeano && !hayAldeanoConfigurable()) continue;
            pestana.construir();
        }
    }

    void recolocarTodas(int ancho) {
        // Every tab is relaid, shown or not, so a later poner displays a tab that is already
        // positioned for the current width.
        for (MarketTabBase pestana : todas) {
            pestana.recolocar(ancho);
        }
    }

    void actualizarTodas() {
        for (MarketTabBase pestana : todas) {
            pestana.actualizar();
        }
    }

    /** Refresca la pestaña de órdenes en pantalla, o la de crear si es la vista actual. */
    void actualizarLaActiva() {
        OrdersTabBase ordenes = deOrdenes();
        if (ordenes != null) ordenes.refrescar();
        // In shop mode activa() never returns crear, so it is only refreshed outside that mode.
        if (actual == Vista.CREAR && !esTiendaAdmin.getAsBoolean()) crear.actualizarActiva();
    }

    /** Campos de texto de las pestañas de explorar, mis órdenes, crear, buzón y aldeano. */
    List<FlatEditBox> camposTexto() {
        // Stats and shop tabs add no fields. Order: explorar, mis órdenes, crear, buzón, aldeano.
        List<FlatEditBox> campos = new ArrayList<>();
        campos.addAll(explorar.camposTexto());
        campos.addAll(misOrdenes.camposTexto());
        campos.addAll(crear.camposTexto());
        campos.addAll(buzon.camposTexto());
        campos.addAll(aldeano.camposTexto());
        return campos;
    }

    boolean listaEnTarjeta() {
        if (esTiendaAdmin.getAsBoolean()) {
            // In shop mode the card covers the catalogue and mailbox views.
            return actual != Vista.STATS && actual != Vista.ALDEANO;
        }
        // La tarjeta engloba la barra de filtros en las vistas de lista (explorar, mis órdenes y buzón).
        return actual == Vista.EXPLORAR || actual == Vista.MIS_ORDENES || actual == Vista.BUZON;
    }

    int listTop(int contentY) {
        // The list starts 24 px lower when the card is shown, e.g. contentY 40 gives 64.
        return contentY + (listaEnTarjeta() ? 24 : 0);
    }

    /** Título de la tarjeta de lista, o cadena vacía si la vista actual no tiene tarjeta. */
    String tituloTarjeta() {
        if (esTiendaAdmin.getAsBoolean()) {
            // In shop mode STATS and ALDEANO get no title, since listaEnTarjeta() is false there.
            return switch (actual) {
                case BUZON -> Lang.t("gui.telsalio.title.mailbox");
                case STATS, ALDEANO -> "";
                default -> Lang.t("gui.telsalio.title.catalog");
            };
        }
        return switch (actual) {
            case EXPLORAR -> Lang.t("gui.telsalio.title.orders");
            case MIS_ORDENES -> Lang.t("gui.telsalio.title.my_orders");
            case BUZON -> Lang.t("gui.telsalio.title.mailbox");
            default -> "";
        };
    }

    ServerShopTab tienda() { return tienda; }
}
