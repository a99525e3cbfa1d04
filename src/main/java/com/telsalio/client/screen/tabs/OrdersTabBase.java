package com.telsalio.client.screen.tabs;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.FlatButton;
import com.telsalio.client.screen.FlatEditBox;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.client.screen.OrderListWidget;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.menu.MarketMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Base de las pestañas de la lista paginada: la {@link OrderListWidget}, el pie de paginación
 * (|< < > >| + ir-a-página) y el ciclo construir / dibujar / refrescar. Comparten estado
 * (página, consulta aplicada, versión construida) y delegan en las subclases lo que cambia: el
 * {@link OrderListWidget.Mode modo} de fila, qué pasa al pulsar una fila ({@link #alPulsarFila}),
 * el estado vacío y si el lado servidor debe filtrar por propietario.
 */
public abstract class OrdersTabBase extends MarketTabBase {

    /** Alto de la barra de paginación (el footer del panel). */
    public static final int FOOTER_H = 22;

    private static final int NAV_BTN_W = 18;
    private static final int SALTO_W = 34;
    private static final int NAV_H = 16;
    /** Hueco reservado a la derecha del pie para el cupo de órdenes en "Mis órdenes". */
    private static final int RESERVA_DERECHA = 80;

    protected OrderListWidget lista;

    private FlatButton pagPrimera, pagAnterior, pagSiguiente, pagUltima;
    private FlatEditBox campoSalto;

    /** Página + consulta + versión traídas: comandan cuándo pedir al lado servidor. */
    private int pagina = 0;
    private String consultaAplicada = "";
    /**
     * Integer.MIN_VALUE works as a "nothing built" marker, so the first refrescar always loads the
     * cached orders into the list.
     */
    private int versionConstruida = Integer.MIN_VALUE;

    protected OrdersTabBase(MarketTabContext ctx) {
        super(ctx);
    }

    /* --------- lo que cambia entre las pestañas --------- */

    /** Modo del {@link OrderListWidget}. */
    protected abstract OrderListWidget.Mode modo();

    /** Qué hacer al pulsar una fila; {@code dobleClic} indica un doble clic. */
    protected abstract void alPulsarFila(MarketOrder orden, boolean dobleClic);

    /** Mensaje cuando no hay órdenes que mostrar. */
    protected abstract String textoVacio();

    /** true si el lado servidor debe filtrar a las órdenes del jugador (vista "Mis órdenes"). */
    public abstract boolean soloMias();

    /* --------- dirección de la consulta, propia de cada pestaña --------- */

    /** Si solo se listan las órdenes asequibles. Por defecto, no. */
    public boolean soloAsequibles() { return false; }

    /** Criterio de ordenación de la lista. Por defecto, barato primero. */
    public MarketMenu.Orden orden() { return MarketMenu.Orden.PRECIO_ASC; }

    /** Filtro por tipo. Por defecto, sin acotar. */
    public MarketMenu.FiltroTipo filtroTipo() { return MarketMenu.FiltroTipo.TODAS; }

    /** Página actual (0‑based). */
    public int pagina() { return pagina; }

    /** Fija la página en 0. */
    protected void reiniciarPagina() { pagina = 0; }

    /**
     * The list is emptied as well, so old rows are not shown until the next refrescar reloads
     * them.
     */
    public void invalidar() {
        // Vacía la lista y olvida la versión para que el próximo refresco la rellene de inmediato.
        if (lista != null) lista.setOrders(List.of());
        versionConstruida = Integer.MIN_VALUE;
    }

    /* --------- ciclo de vida --------- */

    @Override
    public void construir() {
        int top = ctx.listTop();
        int listW = Math.max(60, ctx.contentW() - 4);
        int listH = Math.max(40, ctx.contentBottom() - 2 - top);
        // The row height of 26 must match the 26 used in recolocar and in the skeleton step, or
        // rows per page and placeholders drift from the real rows.
        lista = new OrderListWidget(ctx.mc(), ctx.contentX() + 2, listW,
            listH, top, 26, modo(), this::alPulsarFila);
        // El nombre del vendedor abre su perfil.
        lista.setPerfilAction(ctx::verPerfilVendedor);

        pagPrimera = ctx.registrar(new FlatButton(0, 0, NAV_BTN_W, NAV_H,
            Component.literal("|<"), b -> irAPagina(0)));
        pagAnterior = ctx.registrar(new FlatButton(0, 0, NAV_BTN_W, NAV_H,
            Component.literal("<"), b -> cambiarPagina(-1)));
        pagSiguiente = ctx.registrar(new FlatButton(0, 0, NAV_BTN_W, NAV_H,
            Component.literal(">"), b -> cambiarPagina(1)));
        // The last page is total - 1. irAPagina clamps it, so with 0 pages the target -1 becomes
        // page 0.
        pagUltima = ctx.registrar(new FlatButton(0, 0, NAV_BTN_W, NAV_H,
            Component.literal(">|"),
            b -> irAPagina(ClientMarketCache.getTotalPaginas() - 1)));

        // Salto a página directo: solo dígitos, hasta 5.
        campoSalto = ctx.registrar(new FlatEditBox(ctx.font(), 0, 0, SALTO_W, NAV_H,
            Lang.c("gui.telsalio.field.goto_page")));
        // An empty string also passes allMatch, so the field can still be cleared.
        campoSalto.setFilter(s -> s.chars().allMatch(Character::isDigit));
        // At most 5 digits keeps the value at 99999 or less, well within int, so parseInt cannot
        // overflow.
        campoSalto.setMaxLength(5);
        campoSalto.setHint(Lang.c("gui.telsalio.field.goto_page_hint"));
        campoSalto.setTooltip(Tooltip.create(
            Lang.c("gui.telsalio.field.goto_page")));
    }

    /**
     * Salta a la página indicada en el campo del pie y lo limpia. {@code true} si había un número
     * válido.
     */
    public boolean confirmarSalto() {
        if (campoSalto == null) return false;
        String txt = campoSalto.getValue().trim();
        // The field is cleared before parsing, so it ends up empty even when the jump fails.
        campoSalto.setValue("");
        if (txt.isEmpty()) return false;
        try {
            // The user types a 1-based page. "3" becomes index 2, and "0" becomes -1, which
            // irAPagina clamps to 0.
            irAPagina(Integer.parseInt(txt) - 1);
            return true;
        } catch (NumberFormatException ignorada) {
            return false;
        }
    }

    /** Campo de salto a página. */
    public List<FlatEditBox> camposTexto() {
        return campoSalto == null ? List.of() : List.of(campoSalto);
    }

    /* --------- navegación a página --------- */

    private void irAPagina(int destino) {
        int total = ClientMarketCache.getTotalPaginas();
        // The target is clamped to [0, total - 1]. With 5 pages, a target of 7 gives 4. With 0
        // pages the result is 0.
        int nueva = Math.max(0, Math.min(destino, total - 1));
        // An unchanged page sends no request and plays no click.
        if (nueva == pagina) return;
        pagina = nueva;
        // Paginar SIEMPRE pide al servidor.
        ctx.pedirPagina(true);
        MarketSounds.click();
    }

    @Override
    public void recolocar(int ancho) {
        // La lista recoge ancho y alto. El alto descuenta el footer de la paginación y fija
        // cuántas filas caben por página.
        int top = ctx.listTop();
        int listW = Math.max(60, ancho - 4);
        int listH = Math.max(40, ctx.contentBottom() - 2 - top);
        // The footer is subtracted from the list height, keeping at least one row. For example,
        // listH 200 gives 178.
        int listHPaginada = Math.max(26, listH - FOOTER_H);
        if (lista != null) {
            lista.updateSizeAndPosition(listW, listHPaginada, top);
            lista.setX(ctx.contentX() + 2);
        }
        // Rows per page come from the paginated height, e.g. 178 / 26 = 6, and never drop below 1.
        ctx.ajustarFilasPorPagina(Math.max(1, listHPaginada / 26));

        int footerY = ctx.contentBottom() - FOOTER_H + 3;
        int cx = ctx.contentX() + ancho / 2;
        // All footer controls are created together in construir, so checking one of them is
        // enough.
        if (pagAnterior == null) return; // aún sin construir
        // The buttons leave a 120 px gap around cx (the "<" button ends at cx - 60 and ">" starts
        // at cx + 60) for the centred page text.
        pagPrimera.setX(cx - 100); pagPrimera.setY(footerY);
        pagAnterior.setX(cx - 78); pagAnterior.setY(footerY);
        pagSiguiente.setX(cx + 60); pagSiguiente.setY(footerY);
        pagUltima.setX(cx + 82); pagUltima.setY(footerY);
        // El campo va a la derecha de los botones y solo se muestra si cabe antes del hueco
        // reservado a la derecha del pie.
        int saltoX = cx + 82 + NAV_BTN_W + 6;
        // The slot fits only if its right edge stays left of the RESERVA_DERECHA space on the
        // right, where the quota counter of "Mis órdenes" is drawn.
        cabeSalto = saltoX + SALTO_W <= ctx.contentX() + ancho - RESERVA_DERECHA;
        // The box is inset 6 px and made 12 px narrower, so it stays inside its SALTO_W slot.
        campoSalto.setX(saltoX + 6); campoSalto.setY(footerY);
        campoSalto.setWidth(SALTO_W - 12);
        // While hidden, alMostrarse applies cabeSalto when the tab is shown again.
        if (estaVisible()) ctx.mostrar(campoSalto, cabeSalto);
    }

    /** ¿Cabe el salto de página entre los botones y el hueco de la derecha? */
    private boolean cabeSalto = false;

    /** Mostrar/ocultar los controles del pie con la pestaña. */
    @Override
    protected void alMostrarse(boolean visible) {
        ctx.mostrar(pagPrimera, visible);
        ctx.mostrar(pagAnterior, visible);
        ctx.mostrar(pagSiguiente, visible);
        ctx.mostrar(pagUltima, visible);
        // Even with the tab visible, the field stays hidden if it does not fit.
        ctx.mostrar(campoSalto, visible && cabeSalto);
        if (!visible && campoSalto != null) campoSalto.setValue(""); // sin número a medias al volver
    }

    @Override
    public void actualizar() {
        if (pagAnterior == null) return;
        // The button states follow the page held in ClientMarketCache, not the local pagina, so
        // they match what has actually been received.
        boolean hayAnterior = ClientMarketCache.getPagina() > 0;
        boolean haySiguiente = ClientMarketCache.getPagina() < ClientMarketCache.getTotalPaginas() - 1;
        pagPrimera.active = hayAnterior;
        pagAnterior.active = hayAnterior;
        pagSiguiente.active = haySiguiente;
        pagUltima.active = haySiguiente;
    }

    public void refrescar() {
        // Cambió la búsqueda → página 0 y recarga.
        String consulta = ctx.textoBusqueda();
        // A changed search resets to page 0 so results start from the first page.
        if (!consulta.equals(consultaAplicada)) {
            consultaAplicada = consulta;
            ctx.marcarTecleo();
            pagina = 0;
        }
        // This call passes false, while page navigation passes true.
        ctx.pedirPagina(false);

        int version = ClientMarketCache.getVersion();
        // The list is rebuilt only when the cache version changes, not on every refresh.
        if (versionConstruida != version) {
            versionConstruida = version;
            lista.setOrders(ClientMarketCache.getOrders());
        }
    }

    private void cambiarPagina(int delta) { irAPagina(pagina + delta); }

    /* --------- dibujo y entrada --------- */

    @Override
    public ItemStack dibujar(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        lista.render(gfx, mouseX, mouseY, partialTick);
        // Before the first page arrives an empty list means loading, so the skeleton is drawn.
        // After that it means there really are no results.
        if (lista.getItemCountPublic() == 0) {
            // Esqueleto mientras llega la primera página; luego el vacío real.
            if (ClientMarketCache.haRecibidoPagina()) {
                ctx.estadoVacio(gfx, textoVacio(), ctx.listTop(), ctx.contentBottom() - FOOTER_H);
            } else {
                dibujarEsqueleto(gfx);
            }
        }
        dibujarPaginacion(gfx);
        return lista.getHoveredStack();
    }

    /** Franjas latiendo ocupando el área de filas mientras se carga. */
    private void dibujarEsqueleto(GuiGraphics gfx) {
        int x = ctx.contentX() + 2;
        int ancho = Math.max(60, ctx.contentW() - 4);
        int top = ctx.listTop();
        int fondo = ctx.contentBottom() - FOOTER_H - 2;
        int h = 24;
        // pulso moves between 0 and 1 over about 2.5 s (2π × 400 ms), so alfa moves between 24 and
        // 44.
        float pulso = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 400.0);
        int alfa = 24 + Math.round(20 * pulso);
        // Placeholders step by the real row height of 26, and only whole rows that end above the
        // footer are drawn.
        for (int y = top + 1; y + h <= fondo; y += 26) {
            // The computed alpha replaces the top byte of the theme colour, and the RGB part is
            // kept.
            gfx.fill(x, y, x + ancho, y + h, (alfa << 24) | (MarketTheme.BG_CARD & 0xFFFFFF));
            MarketTheme.outline(gfx, x, y, x + ancho, y + h,
                MarketTheme.withAlpha(MarketTheme.BORDER, pulso * 0.6f));
            // Cuadro del icono y dos bloques de texto de ancho dispar, como una fila real.
            gfx.fill(x + 9, y + 4, x + 9 + 16, y + 4 + 16, (alfa << 24) | (MarketTheme.BG_FIELD & 0xFFFFFF));
            gfx.fill(x + 31, y + 8, x + 31 + ancho / 3, y + 8 + 7, (alfa << 24) | (MarketTheme.BG_FIELD & 0xFFFFFF));
            gfx.fill(x + ancho - 70, y + 8, x + ancho - 10, y + 8 + 7, (alfa << 24) | (MarketTheme.BG_FIELD & 0xFFFFFF));
        }
    }

    // Texto del pie (página + detalle). Las cadenas solo se recomponen cuando cambia la página
    // o el total, no en cada cuadro.
    private String textoPagina = "";
    private String textoDetalle = "";
    private int cachePagina = Integer.MIN_VALUE;
    private int cacheTotal = Integer.MIN_VALUE;
    private int cachePaginas = Integer.MIN_VALUE;
    private int cacheTamano = Integer.MIN_VALUE;

    private void dibujarPaginacion(GuiGraphics gfx) {
        int total = ClientMarketCache.getTotalOrdenes();
        int paginas = ClientMarketCache.getTotalPaginas();
        int paginaActual = ClientMarketCache.getPagina();
        int y = ctx.contentBottom() - FOOTER_H;
        int tamano = ClientMarketCache.getTamanoPagina();
        // The cache key is page, total, page count and page size, so a resize that changes rows
        // per page also rebuilds both texts.
        if (paginaActual != cachePagina || total != cacheTotal
                || paginas != cachePaginas || tamano != cacheTamano) {
            cachePagina = paginaActual;
            cacheTotal = total;
            cachePaginas = paginas;
            cacheTamano = tamano;
            textoPagina = Lang.t("gui.telsalio.label.page", paginaActual + 1, paginas);
            // Example with 20 per page and 45 orders: page index 1 shows 21–40 of 45, and page
            // index 2 shows 41–45 of 45.
            textoDetalle = total == 0
                ? Lang.t("gui.telsalio.empty.no_orders")
                : Lang.t("gui.telsalio.label.showing",
                    paginaActual * tamano + 1, Math.min(total, (paginaActual + 1) * tamano), total);
        }

        int x = ctx.contentX();
        int w = ctx.contentW();
        gfx.fill(x + 6, y, x + w - 6, y + 1, MarketTheme.BORDER);

        int cx = x + w / 2;
        gfx.drawString(ctx.font(), textoPagina,
                cx - ctx.font().width(textoPagina) / 2, y + 8, MarketTheme.TEXT_PRIMARY, false);
        gfx.drawString(ctx.font(), textoDetalle, x + 10, y + 8, MarketTheme.TEXT_SECONDARY, false);
        // The subclass hook runs last, so it draws on top of the footer.
        dibujarExtraPie(gfx, y);
    }

    /** Hueco para que una subclase pinte algo (p. ej. el contador de cupo) en el pie. */
    protected void dibujarExtraPie(GuiGraphics gfx, int y) { }

    @Override
    public GuiEventListener lista() { return lista; }

    /**
     * The list is null-checked because these calls can come before construir.
     */
    public boolean moverSeleccion(int delta) { return lista != null && lista.moverSeleccion(delta); }

    public boolean activarSeleccion() { return lista != null && lista.activarSeleccion(); }

    public void pararInercia() { if (lista != null) lista.pararInercia(); }
}
