/*
 * Draws the market statistics tab from the stats packet cached on the client, and shows a loading
 * state while no packet has arrived. The layout runs top to bottom: a row of three figure cards
 * for sales, purchases and net profit, then, if at least 50 px remain, a lower band split into a
 * currency balance card on the left and a trader ranking on the right. All positions come from the
 * layout offered by ctx. Every path of dibujar returns ItemStack.EMPTY.
 */
package com.telsalio.client.screen.tabs;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.Lang;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.network.packets.SyncStatsPacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Stats — tarjetas-cifra, balance de las coins de la tienda y ranking.
 */
public class StatsTab extends MarketTabBase {

    private static final int STAT_CARD_H = 46;
    private static final int GAP = 8;
    private static final int FILA_H = 26;
    /**
     * Accent colours for ranking positions 1 to 3 in order; later positions use the secondary text
     * colour.
     */
    private static final int[] PODIO = { MarketTheme.PODIO_ORO, MarketTheme.PODIO_PLATA, MarketTheme.PODIO_BRONCE };

    public StatsTab(MarketTabContext ctx) {
        super(ctx);
    }

    @Override
    public ItemStack dibujar(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int top = ctx.listTop();
        SyncStatsPacket stats = ClientMarketCache.getStats();
        if (stats == null) {
            ctx.estadoVacio(gfx, Lang.t("gui.telsalio.empty.loading_stats"));
            return ItemStack.EMPTY;
        }
        int x1 = ctx.contentX();
        int ancho = ctx.contentW();

        // --- Fila de tarjetas-cifra ---
        long neto = stats.ganadas() - stats.gastadas();
        // Each of the first two cards takes a third of the width left after two gaps, and the
        // third card takes whatever remains so the row ends exactly at ancho. For example, with
        // ancho 300 the first two are (300-16)/3 = 94 wide and the third is 300-204 = 96.
        int cardW = (ancho - GAP * 2) / 3;
        tarjetaCifra(gfx, x1, top, cardW, Lang.t("gui.telsalio.label.sales"),
                formatoCompacto(stats.ventas()), MarketTheme.SELL_GREEN);
        tarjetaCifra(gfx, x1 + cardW + GAP, top, cardW, Lang.t("gui.telsalio.label.purchases"),
                formatoCompacto(stats.compras()), MarketTheme.BUY_ORANGE);
        // Profit is earned minus spent and may be negative, in which case the figure turns red.
        tarjetaCifra(gfx, x1 + (cardW + GAP) * 2, top, ancho - (cardW + GAP) * 2, Lang.t("gui.telsalio.label.profit"),
                formatoCompacto(neto), neto >= 0 ? MarketTheme.SELL_GREEN : MarketTheme.DANGER_RED);

        int filaTop = top + STAT_CARD_H + GAP;
        int filaBottom = ctx.contentBottom();
        // Below 50 px of free height the lower band is skipped entirely.
        if (filaBottom - filaTop < 50) {
            return ItemStack.EMPTY;
        }

        // --- Balance de las coins de la tienda (izquierda) ---
        int izqW = Math.max(150, Math.round((ancho - GAP) * 0.42f));
        // The left card gets 42% of the width minus one gap, but never less than 150 px. With
        // ancho 300, round(292*0.42) = 123 is raised to 150, leaving 300-150-8 = 142 for the
        // ranking.
        dibujarMonedas(gfx, stats, x1, filaTop, izqW, filaBottom);

        // --- Top traders (derecha) ---
        dibujarRanking(gfx, stats, x1 + izqW + GAP, filaTop, ancho - izqW - GAP, filaBottom);
        return ItemStack.EMPTY;
    }

    private void tarjetaCifra(GuiGraphics gfx, int x, int y, int w, String etiqueta,
                               String valor, int color) {
        MarketTheme.statCard(gfx, ctx.font(), x, y, w, STAT_CARD_H, etiqueta, valor, color);
    }

    private void dibujarMonedas(GuiGraphics gfx, SyncStatsPacket stats, int x, int y, int w, int bottom) {
        MarketTheme.titledCard(gfx, ctx.font(), x, y, x + w, bottom,
                ClientMarketCache.currency().nombre());

        // The larger of earned and spent fills its bar completely and the other is scaled against
        // it. The floor of 1 avoids dividing by zero when both are 0. With 500 earned and 250
        // spent, the bars fill 1.0 and 0.5.
        long max = Math.max(1, Math.max(stats.ganadas(), stats.gastadas()));
        int izq = x + MarketTheme.PAD_CARD;
        int der = x + w - MarketTheme.PAD_CARD;
        int barW = MarketTheme.anchoUtil(w);
        int cy = y + MarketTheme.CARD_STRIP_H + 8;

        gfx.drawString(ctx.font(), Lang.t("gui.telsalio.label.earned"), izq, cy, MarketTheme.TEXT_SECONDARY, false);
        String g = formatoCompacto(stats.ganadas());
        gfx.drawString(ctx.font(), g, der - ctx.font().width(g), cy, MarketTheme.TEXT_GOLD, false);
        MarketTheme.bar(gfx, izq, cy + 11, barW, 5, (float) stats.ganadas() / max, MarketTheme.TEXT_GOLD);
        // Each metric block is 26 px tall: the label line, then a 5 px bar 11 px below it.
        cy += 26;

        gfx.drawString(ctx.font(), Lang.t("gui.telsalio.label.spent"), izq, cy, MarketTheme.TEXT_SECONDARY, false);
        String s = formatoCompacto(stats.gastadas());
        gfx.drawString(ctx.font(), s, der - ctx.font().width(s), cy, MarketTheme.BUY_ORANGE, false);
        MarketTheme.bar(gfx, izq, cy + 11, barW, 5, (float) stats.gastadas() / max, MarketTheme.BUY_ORANGE);
        cy += 26;

        // The best-seller block needs 24 px; on shorter cards only the two bars are shown.
        if (cy + 24 > bottom) return;
        gfx.fill(izq, cy, der, cy + 1, MarketTheme.BORDER);
        cy += 8;
        gfx.drawString(ctx.font(), Lang.t("gui.telsalio.title.best_seller"), izq, cy, MarketTheme.TEXT_SECONDARY, false);
        cy += 11;
        // A missing or empty item name shows the "none yet" text, and a real name is cut to the
        // bar width.
        String item = stats.itemMasVendido() == null || stats.itemMasVendido().isEmpty()
                ? Lang.t("gui.telsalio.empty.none_yet")
                : ctx.recortar(stats.itemMasVendido(), barW);
        gfx.drawString(ctx.font(), item, izq, cy, MarketTheme.TEXT_PRIMARY, false);
    }

    private void dibujarRanking(GuiGraphics gfx, SyncStatsPacket stats, int x, int y, int w, int bottom) {
        MarketTheme.titledCard(gfx, ctx.font(), x, y, x + w, bottom, Lang.t("gui.telsalio.title.top_traders"));
        if (stats.ranking().isEmpty()) {
            MarketTheme.estadoVacio(gfx, ctx.font(), x, y + MarketTheme.CARD_STRIP_H, x + w, bottom,
                    Lang.t("gui.telsalio.empty.no_activity"));
            return;
        }
        // The floor of 1 keeps the bar fractions defined when every fortune is 0.
        long max = 1;
        for (SyncStatsPacket.RankEntry e : stats.ranking()) max = Math.max(max, e.fortuna());

        int pad = MarketTheme.PAD_CARD;
        int chapaW = 16; // chapa numérica fija: alinea los nombres en columna
        int textoX = x + pad + chapaW + 6;
        int der = x + w - pad;
        int cy = y + MarketTheme.CARD_STRIP_H + 6;
        int pos = 1;
        for (SyncStatsPacket.RankEntry entrada : stats.ranking()) {
            // Rows stop once the next 26 px row would pass the card bottom, so entries that do not
            // fit are silently left out.
            if (cy + FILA_H > bottom) break;
            int color = pos <= PODIO.length ? PODIO[pos - 1] : MarketTheme.TEXT_SECONDARY;
            // chapa numérica (consistente entre todas las filas)
            gfx.fill(x + pad, cy, x + pad + chapaW, cy + 14, MarketTheme.BG_FIELD);
            MarketTheme.outline(gfx, x + pad, cy, x + pad + chapaW, cy + 14, color);
            String num = String.valueOf(pos);
            // Centres the position number inside the fixed 16 px badge.
            gfx.drawString(ctx.font(), num,
                    x + pad + (chapaW - ctx.font().width(num)) / 2, cy + 3, color, false);
            // nombre (recortado) + fortuna a la derecha
            String fortuna = formatoCompacto(entrada.fortuna());
            // The fortune is right-aligned, and the name gets the space between the text column
            // and the fortune, minus 4 px.
            int fortunaX = der - ctx.font().width(fortuna);
            gfx.drawString(ctx.font(), ctx.recortar(entrada.nombre(), fortunaX - textoX - 4),
                    textoX, cy + 3, MarketTheme.TEXT_PRIMARY, false);
            gfx.drawString(ctx.font(), fortuna, fortunaX, cy + 3, MarketTheme.TEXT_GOLD, false);
            // operaciones + barra proporcional a la fortuna
            String ops = Lang.t("gui.telsalio.label.operations", formatoCompacto(entrada.operaciones()));
            int opsX = der - ctx.font().width(ops);
            gfx.drawString(ctx.font(), ops, opsX, cy + 14, MarketTheme.TEXT_DISABLED, false);
            // The bar runs from the text column to 6 px before the operations label and is omitted
            // when that label leaves no room.
            int barraW = opsX - 6 - textoX;
            if (barraW > 0) {
                MarketTheme.bar(gfx, textoX, cy + 17, barraW, 3, (float) entrada.fortuna() / max, color);
            }
            cy += FILA_H;
            pos++;
        }
    }

    /** Formato compacto: 1234 / 12.5K / 3.2M / 1.4B. */
    private static String formatoCompacto(long valor) {
        // Thresholds test the absolute value but divide the signed value, so the sign is kept.
        // With Locale.ROOT a dot is always the decimal mark: 9999 stays "9999", 12500 becomes
        // "12.5K", and -2500000 becomes "-2.5M".
        long abs = Math.abs(valor);
        if (abs < 10_000) {
            return String.valueOf(valor);
        }
        if (abs < 1_000_000) {
            return String.format(Locale.ROOT, "%.1fK", valor / 1_000.0);
        }
        if (abs < 1_000_000_000) {
            return String.format(Locale.ROOT, "%.1fM", valor / 1_000_000.0);
        }
        return String.format(Locale.ROOT, "%.1fB", valor / 1_000_000_000.0);
    }
}
