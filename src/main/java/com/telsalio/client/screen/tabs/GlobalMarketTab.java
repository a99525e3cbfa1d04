package com.telsalio.client.screen.tabs;

import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.FlatButton;
import com.telsalio.client.screen.IconButton;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.client.screen.OrderListWidget;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.menu.MarketMenu;

import java.util.Locale;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * <strong>Tab GLOBAL MARKET</strong>: order list with sort and type selectors, an affordable-only toggle and search.
 */
public class GlobalMarketTab extends OrdersTabBase {

    private static final int ROW_H = 16;
    /** Width of the affordable-only icon button. */
    private static final int ASEQUIBLE_BTN_W = 16;
    /** Width of the sort and type selectors. */
    private static final int SELECTOR_W = 62;
    /** Gap between the widgets of the control row. */
    private static final int HUECO = 4;

    private IconButton asequiblesBtn;
    private boolean soloAsequibles = false;
    /** Sort/type carousel selectors. */
    private FlatButton ordenBtn;
    private FlatButton tipoBtn;
    /** The last choices remembered to reopen the market without reconfiguring sort and visible types. */
    private MarketMenu.Orden orden = TelsaLioConfig.recordado(
        TelsaLioConfig.LAST_SORT, MarketMenu.Orden.class, MarketMenu.Orden.PRECIO_ASC);
    /**
     * Falls back to TODAS when nothing has been remembered yet.
     */
    private MarketMenu.FiltroTipo filtroTipo = TelsaLioConfig.recordado(
        TelsaLioConfig.LAST_TYPE_FILTER, MarketMenu.FiltroTipo.class, MarketMenu.FiltroTipo.TODAS);

    @Override public MarketMenu.Orden orden() {
        return orden;
    }

    @Override public MarketMenu.FiltroTipo filtroTipo() {
        return filtroTipo;
    }

    private Component etiquetaOrden() {
        // The key comes from the enum name, e.g. PRECIO_ASC becomes
        // "gui.telsalio.sort.precio_asc". Locale.ROOT keeps the lowercasing the same in every
        // user locale.
        return Lang.c("gui.telsalio.sort." + orden.name().toLowerCase(Locale.ROOT));
    }

    private Component etiquetaTipo() {
        return Lang.c("gui.telsalio.type." + filtroTipo.name().toLowerCase(Locale.ROOT));
    }

    /** Updates the labels and tooltips of the sort and type selectors. */
    private void refrescarSelectores() {
        ordenBtn.setMessage(etiquetaOrden());
        ordenBtn.setTooltip(Tooltip.create(Lang.c("gui.telsalio.label.sort", etiquetaOrden())));
        tipoBtn.setMessage(etiquetaTipo());
        tipoBtn.setTooltip(Tooltip.create(Lang.c("gui.telsalio.label.show", etiquetaTipo())));
    }

    public GlobalMarketTab(MarketTabContext ctx) {
        super(ctx);
    }

    @Override
    public boolean soloAsequibles() {
        return soloAsequibles;
    }

    @Override
    public void construir() {
        super.construir();

        asequiblesBtn = ctx.registrar(new IconButton(0, 0, ASEQUIBLE_BTN_W, IconButton.Icon.MONEDA_FILTRO,
            Lang.c("gui.telsalio.tooltip.affordable"),
            b -> {
                // Paging is reset before the request so the new filter starts from the first page.
                soloAsequibles = !soloAsequibles;
                asequiblesBtn.setToggledOn(soloAsequibles);
                reiniciarPagina();
                ctx.pedirPagina(true);
                MarketSounds.click();
            }));
        // The icon starts in step with the flag, which construir does not reset.
        asequiblesBtn.setToggledOn(soloAsequibles);

        // Each click advances the carousel; the real position is set in recolocar.
        ordenBtn = ctx.registrar(new FlatButton(0, 0, SELECTOR_W, ROW_H, etiquetaOrden(), b -> {
            orden = orden.siguiente();
            // Saved at once so the next opening restores this sort.
            TelsaLioConfig.recordar(TelsaLioConfig.LAST_SORT, orden);
            refrescarSelectores();
            reiniciarPagina();
            ctx.pedirPagina(true);
            MarketSounds.click();
        }));

        tipoBtn = ctx.registrar(new FlatButton(0, 0, SELECTOR_W, ROW_H, etiquetaTipo(), b -> {
            filtroTipo = filtroTipo.siguiente();
            TelsaLioConfig.recordar(TelsaLioConfig.LAST_TYPE_FILTER, filtroTipo);
            refrescarSelectores();
            reiniciarPagina();
            ctx.pedirPagina(true);
            MarketSounds.click();
        }));

        // The constructors only set the labels; this also sets the initial tooltips.
        refrescarSelectores();
    }

    /**
     * Reserves the search box and the affordable button, then checks whether enough width is left for the two
     * selectors. At narrow widths the selectors are hidden.
     */
    private boolean cabenSelectores(int ancho) {
        // Example: ancho 371 gives a 123 px search box and 281 px used, leaving exactly 90, so the
        // selectors fit; at ancho 370 only 89 is left and they are hidden.
        int anchoBuscador = Math.min(240, Math.max(110, ancho / 3));
        int usado = 6 + anchoBuscador + HUECO + ASEQUIBLE_BTN_W + 2 * SELECTOR_W + 2 * HUECO;
        return ancho - usado >= 90;
    }

    @Override
    public void recolocar(int ancho) {
        super.recolocar(ancho); // search
        // recolocar can run before construir has created the widgets.
        if (asequiblesBtn == null) {
            return;
        }
        // Must use the same formula as cabenSelectores, or the fit check and the actual layout
        // disagree.
        int anchoBuscador = Math.min(240, Math.max(110, ancho / 3));
        int stripY = MarketTheme.filaControlY(ctx.contentY());

        // Right to left: search, gap, affordable button.
        int derecha = ctx.contentX() + ancho - 6 - anchoBuscador - HUECO;
        asequiblesBtn.setX(derecha - ASEQUIBLE_BTN_W);
        asequiblesBtn.setY(stripY);

        // Selectors (Sort, Show) to the left of the affordable button; hidden when the width can't fit them.
        boolean caben = cabenSelectores(ancho);
        // Positions are set even when the selectors end up hidden, so they are already placed if a
        // wider layout shows them.
        if (tipoBtn != null) {
            derecha -= ASEQUIBLE_BTN_W + HUECO;
            tipoBtn.setX(derecha - SELECTOR_W);
            tipoBtn.setY(stripY);
            derecha -= SELECTOR_W + HUECO;
            ordenBtn.setX(derecha - SELECTOR_W);
            ordenBtn.setY(stripY);
        }
        // Visibility is only changed while the tab is shown; otherwise alMostrarse applies the fit
        // check when the tab appears.
        if (estaVisible()) {
            ctx.mostrar(tipoBtn, caben);
            ctx.mostrar(ordenBtn, caben);
        }
    }

    @Override
    protected void alMostrarse(boolean visible) {
        super.alMostrarse(visible);
        ctx.mostrar(asequiblesBtn, visible);
        // The selectors are only shown when they fit.
        boolean caben = visible && cabenSelectores(ctx.contentW());
        ctx.mostrar(ordenBtn, caben);
        ctx.mostrar(tipoBtn, caben);
    }

    @Override
    protected OrderListWidget.Mode modo() {
        return OrderListWidget.Mode.EXPLORAR;
    }

    @Override
    protected void alPulsarFila(MarketOrder orden, boolean dobleClic) {
        ctx.alComprar(orden, dobleClic);
    }

    @Override
    protected String textoVacio() {
        // The message depends on whether a search is active.
        return ctx.textoBusqueda().isEmpty()
            ? Lang.t("gui.telsalio.empty.no_other_orders")   // No search text
            : Lang.t("gui.telsalio.empty.no_match");          // Search found nothing
    }

    /** The explore tab is not limited to the player's own orders. */
    @Override public boolean soloMias() {
        return false;
    }
}
