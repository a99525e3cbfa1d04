package com.telsalio.client.screen.tabs;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.Lang;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.client.screen.OrderListWidget;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.network.packets.SyncStatsPacket;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Pestaña "Mis órdenes": SOLO las órdenes propias del jugador. Clic = cancelar.
 */
public class MyOrdersTab extends OrdersTabBase {

    public MyOrdersTab(MarketTabContext ctx) {
        super(ctx);
    }

    @Override
    protected OrderListWidget.Mode modo() {
        return OrderListWidget.Mode.MIS_ORDENES;
    }

    @Override
    protected void alPulsarFila(MarketOrder orden, boolean dobleClic) {
        // En "Mis órdenes" el clic cancela; lo gestiona el contexto.
        ctx.alCancelar(orden);
    }

    @Override
    protected String textoVacio() {
        return Lang.t("gui.telsalio.empty.no_own_orders");
    }

    @Override
    public boolean soloMias() {
        return true;
    }

    // Cache del contador de cupo (pie de Mis órdenes).
    private String textoLimite = "";
    /**
     * Integer.MIN_VALUE can never equal a positive limit, so the first draw that passes the check
     * below always builds the text.
     */
    private int cacheActivas = Integer.MIN_VALUE;
    private int cacheLimite = Integer.MIN_VALUE;

    /** Cupo de órdenes a la derecha del pie de paginación, si el servidor lo limita. */
    @Override
    protected void dibujarExtraPie(GuiGraphics gfx, int y) {
        SyncStatsPacket stats = ClientMarketCache.getStats();
        // A missing stats packet or a limit of 0 or less means there is no quota to show, so
        // nothing is drawn.
        if (stats == null || stats.limiteOrdenes() <= 0) return;
        // The string is rebuilt only when the count or the limit changes, not on every frame.
        if (stats.ordenesActivas() != cacheActivas || stats.limiteOrdenes() != cacheLimite) {
            cacheActivas = stats.ordenesActivas();
            cacheLimite = stats.limiteOrdenes();
            textoLimite = Lang.t("gui.telsalio.label.orders_count", cacheActivas + " / " + cacheLimite);
        }
        // Right-aligned with a 10 px margin from the content's right edge, inside the space the
        // base class reserves on the right of the footer.
        int x = ctx.contentX() + ctx.contentW() - 10 - ctx.font().width(textoLimite);
        // The count turns red once active orders reach or pass the limit, e.g. 5 / 5.
        gfx.drawString(ctx.font(), textoLimite, x, y + 8,
                stats.ordenesActivas() >= stats.limiteOrdenes() ? MarketTheme.DANGER_RED : MarketTheme.TEXT_SECONDARY, false);
    }
}
