/*
 * A scrolling list of market order rows for a client screen, each row drawing a card with the item
 * icon, price, deviation from the page's average price, the owner with reputation stars or a
 * server badge, and an action button. setOrders rebuilds the rows and keeps the scroll offset,
 * while the mouse wheel only adds to a velocity that renderWidget applies and decays each frame.
 * During super.renderWidget the rows queue their item icons, and the list then draws them on top
 * inside a scissor set to its own bounds. Clicks on a row's button, on the owner name, or a double
 * click in EXPLORAR mode go to the OrderAction or the profile consumer. moverSeleccion and
 * activarSeleccion provide the same actions from the keyboard.
 */
package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.Lang;
import com.telsalio.common.market.MarketOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class OrderListWidget extends ObjectSelectionList<OrderListWidget.OrderEntry> {

    /**
     * EXPLORAR labels the button buy or sell and enables double-click activation. MIS_ORDENES
     * labels it cancel and appends the remaining time to the row's subtitle.
     */
    public enum Mode { EXPLORAR, MIS_ORDENES }

    @FunctionalInterface
    public interface OrderAction {
        /**
         * primary is true for a double click or activarSeleccion and false for a click on the
         * row's button.
         */
        void run(MarketOrder order, boolean primary);
    }

    private final Mode mode;
    private final OrderAction onAction;

    /**
     * Optional; while null, clicks on the owner name fall through to the double-click handling.
     */
    private Consumer<MarketOrder> onPerfil;

    public void setPerfilAction(Consumer<MarketOrder> accion) {
        this.onPerfil = accion;
    }

    /**
     * Double-click state is shared by all rows of this list, and the last clicked row is matched
     * by order identity.
     */
    private static final long DOBLE_CLIC_MS = 300L;
    private long ultimoClicMs;
    private MarketOrder ultimaFilaClicada;

    /**
     * Reset to EMPTY at the start of every renderWidget, so it only holds a stack whose 16x16 icon
     * is under the mouse in the current frame.
     */
    private ItemStack hoveredStack = ItemStack.EMPTY;

    /**
     * One wheel notch adds 14 pixels of velocity; a frame multiplies it by 0.82 and zeroes it
     * below 0.12, so one notch travels roughly 14 / 0.18 ≈ 78 pixels in total.
     */
    private static final double IMPULSO_RUEDA = 14.0;

    private static final double ROZAMIENTO = 0.82;

    private static final double VELOCIDAD_MINIMA = 0.12;

    public OrderListWidget(Minecraft minecraft, int x0, int width, int height, int y0, int itemHeight,
                           Mode mode, OrderAction onAction) {
        // The superclass constructor takes no x, so the left edge is set afterwards.
        super(minecraft, width, height, y0, itemHeight);
        this.setX(x0);
        this.mode = mode;
        this.onAction = onAction;
    }

    /**
     * The offset is saved before clearing and restored after the new rows exist, so refreshing a
     * page keeps the view in place; leftover inertia is stopped so it cannot move the new content.
     * Each row gets its index on the page for per-page cache lookups.
     */
    public void setOrders(List<MarketOrder> pagina) {
        double scroll = getScrollAmount();
        pararInercia();
        clearEntries();
        for (int i = 0; i < pagina.size(); i++) addEntry(new OrderEntry(pagina.get(i), i));
        setScrollAmount(scroll);
    }

    public int getItemCountPublic() { return getItemCount(); }

    public ItemStack getHoveredStack() { return hoveredStack; }

    private double velocidadScroll = 0;

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {

        // Outside the list the event is left unhandled, so other widgets can receive it.
        if (!isMouseOver(mouseX, mouseY)) return false;
        // A positive scrollY (wheel up) lowers the offset; the actual scrolling happens in
        // aplicarInercia.
        velocidadScroll -= scrollY * IMPULSO_RUEDA;
        return true;
    }

    // Applies the accumulated wheel velocity each frame, decaying it until it stops or hits a bound.
    private void aplicarInercia() {
        if (velocidadScroll == 0) return;
        double antes = getScrollAmount();
        setScrollAmount(antes + velocidadScroll);

        // When setScrollAmount leaves the offset unchanged at either end, the velocity is dropped
        // so it does not keep building against the bound.
        if (getScrollAmount() == antes) { velocidadScroll = 0; return; }
        velocidadScroll *= ROZAMIENTO;
        if (Math.abs(velocidadScroll) < VELOCIDAD_MINIMA) velocidadScroll = 0;
    }

    public void pararInercia() { velocidadScroll = 0; }

    /**
     * With no selection, a positive delta selects the first row and any other delta the last;
     * otherwise the target index is clamped, e.g. 5 rows, index 3, delta +4 gives 4. It returns
     * false only on an empty list.
     */
    public boolean moverSeleccion(int delta) {
        int total = getItemCount();
        if (total == 0) return false;
        int actual = children().indexOf(getSelected());
        int siguiente = actual < 0
                ? (delta > 0 ? 0 : total - 1)
                : Math.max(0, Math.min(total - 1, actual + delta));
        OrderEntry destino = children().get(siguiente);
        setSelected(destino);
        // Inertia is stopped so the next frame's velocity does not scroll away from the row that
        // ensureVisible brought into view.
        pararInercia();
        ensureVisible(destino);
        return true;
    }

    /**
     * Runs the primary action, the same as a double click, and returns false when nothing is
     * selected.
     */
    public boolean activarSeleccion() {
        OrderEntry sel = getSelected();
        if (sel == null) return false;
        onAction.run(sel.order, true);
        return true;
    }

    @Override
    public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Inertia is applied before the rows render, so they are drawn at this frame's offset.
        aplicarInercia();
        hoveredStack = ItemStack.EMPTY;
        super.renderWidget(gfx, mouseX, mouseY, partialTick);
        // Queued icons of partly scrolled-out rows are clipped to the list's area.
        gfx.enableScissor(getX(), getY(), getRight(), getBottom());
        dibujarIconos(gfx);
        gfx.disableScissor();
    }

    private record IconoPendiente(ItemStack stack, int x, int y, String cantidad) {}
    private final List<IconoPendiente> iconosPendientes = new ArrayList<>();

    private void encolarIcono(ItemStack stack, int x, int y, String cantidad) {
        iconosPendientes.add(new IconoPendiente(stack, x, y, cantidad));
    }

    // Icons queued by the rows are drawn after the list, items first and decorations on top.
    private void dibujarIconos(GuiGraphics gfx) {
        if (iconosPendientes.isEmpty()) return;
        Font font = Minecraft.getInstance().font;

        // All items are drawn before any decorations, so a later item cannot cover an earlier
        // icon's count text.
        for (IconoPendiente i : iconosPendientes) gfx.renderItem(i.stack(), i.x(), i.y());

        for (IconoPendiente i : iconosPendientes) {
            gfx.renderItemDecorations(font, i.stack(), i.x(), i.y(), i.cantidad());
        }
        // The queue is emptied here; rows refill it every frame.
        iconosPendientes.clear();
    }

    /**
     * Leaves 14 pixels on the right, which holds the scrollbar placed 8 pixels from the right
     * edge.
     */
    public int getRowWidth() { return this.width - 14; }

    /**
     * The rows draw their own card backgrounds and borders, so the list's background and
     * separators are skipped.
     */
    @Override protected void renderListBackground(GuiGraphics gfx) {  }
    @Override protected void renderListSeparators(GuiGraphics gfx) {  }

    @Override
    protected int getScrollbarPosition() { return this.getX() + this.width - 8; }

    /**
     * A non-static inner class, so it can use the list's mode, actions, hover stack, icon queue
     * and double-click state. Fixed texts are built once in the constructor. The button and
     * owner-name rectangles are recorded during render and read by mouseClicked; before the first
     * render they have zero width and no click can match them.
     */
    public class OrderEntry extends ObjectSelectionList.Entry<OrderEntry> {

        private final MarketOrder order;
        private int btnX, btnY, btnW, btnH;

        private int nomX, nomY, nomW, nomH;
        private final String precioTxt;
        private final String totalTxt;
        private final String tipoTxt;

        private final String cantidadTxt;
        private final String btnLabel;
        private final String insigniaTxt;

        private final int indiceEnPagina;

        /**
         * The truncated item name is cached by the width it was cut for; -1 forces the first
         * computation because real widths are never negative.
         */
        private String nombreCache = "";
        private int nombreAnchoCache = -1;

        public OrderEntry(MarketOrder order, int indiceEnPagina) {
            this.order = order;
            this.indiceEnPagina = indiceEnPagina;
            this.precioTxt = ClientMarketCache.currency().conSimbolo(order.precioUnidad)
                    + Lang.t("gui.telsalio.label.each");

            // A total is shown only for a finite quantity above 1, computed with
            // MarketFormat.saturado from unit price and quantity.
            this.totalTxt = (order.cantidad > 1 && !order.stockInfinito)
                    ? "=" + MarketFormat.dineroCompacto(
                    MarketFormat.saturado(order.precioUnidad, order.cantidad))
                    : "";
            // Infinite stock shows ∞ both in the subtitle and as the icon's count text.
            String cuantas = order.stockInfinito ? "∞" : String.valueOf(order.cantidad);
            this.tipoTxt = (order.type.isSell() ? Lang.t("gui.telsalio.label.sale")
                    : Lang.t("gui.telsalio.label.purchase")) + "  x" + cuantas;
            this.cantidadTxt = cuantas;
            this.btnLabel = (mode == Mode.MIS_ORDENES) ? Lang.t("gui.telsalio.button.cancel")
                    : Lang.t(order.type.isSell() ? "gui.telsalio.button.buy" : "gui.telsalio.button.sell");
            this.insigniaTxt = order.esDeServidor()
                    ? Lang.t("gui.telsalio.label.server_badge") : "";
        }

        public MarketOrder getOrder() { return order; }

        @Override
        public void render(GuiGraphics gfx, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovering, float partialTick) {
            Minecraft mc = minecraft;
            boolean venta = order.type.isSell();
            int accent = venta ? MarketTheme.SELL_GREEN : MarketTheme.BUY_ORANGE;

            // The card is inset by 1 pixel above and below so adjacent rows show a gap.
            int cardTop = top + 1;
            int cardBottom = top + height - 1;
            int cardRight = left + width;

            gfx.fill(left, cardTop, cardRight, cardBottom,
                    hovering ? MarketTheme.BG_CARD_HOVER : MarketTheme.BG_CARD);

            gfx.fill(left, cardTop, left + 3, cardBottom, accent);

            MarketTheme.outline(gfx, left, cardTop, cardRight, cardBottom, MarketTheme.BORDER);

            int cardH = cardBottom - cardTop;
            // The two text lines span 18 pixels and are centred vertically, e.g. a 22-pixel card
            // puts line1 at cardTop + 2 and line2 at cardTop + 12.
            int line1 = cardTop + (cardH - 18) / 2;
            int line2 = line1 + 10;

            int iconX = left + 9;
            int iconY = cardTop + (cardH - 16) / 2;
            // Queued instead of drawn, so dibujarIconos can paint it over the card after all rows.
            encolarIcono(order.itemTemplate, iconX, iconY, cantidadTxt);
            if (mouseX >= iconX && mouseX < iconX + 16 && mouseY >= iconY && mouseY < iconY + 16) {
                hoveredStack = order.itemTemplate;
            }

            btnW = 62;
            btnH = 18;
            // The 62x18 button sits 5 pixels from the right edge, centred vertically.
            btnX = cardRight - btnW - 5;
            btnY = cardTop + (cardH - btnH) / 2;

            int infoRight = btnX - 8;

            // bordeIzq is a right-to-left cursor: the price is right-aligned at infoRight, the
            // total sits 5 pixels to its left and the deviation mark 6 pixels further left; its
            // final value limits the item name's width.
            int bordeIzq = infoRight;
            bordeIzq -= mc.font.width(precioTxt);
            gfx.drawString(mc.font, precioTxt, bordeIzq, line1, MarketTheme.TEXT_GOLD, false);
            if (!totalTxt.isEmpty()) {
                bordeIzq -= mc.font.width(totalTxt) + 5;
                gfx.drawString(mc.font, totalTxt, bordeIzq, line1, MarketTheme.TEXT_SECONDARY, false);
            }

            // The average comes from the cache by page position, and the mark is recomputed only
            // when that value changes. It is green when the price is below the average and red
            // otherwise.
            long media = ClientMarketCache.getMedia(indiceEnPagina);
            if (media != mediaCacheada) {
                mediaCacheada = media;
                marcaCacheada = calcularMarca(media);
            }
            if (marcaCacheada != null) {
                bordeIzq -= mc.font.width(marcaCacheada) + 6;
                gfx.drawString(mc.font, marcaCacheada, bordeIzq, line1,
                        order.precioUnidad < media ? MarketTheme.SELL_GREEN : MarketTheme.DANGER_RED, false);
            }

            int nombreX;
            // Server orders show a padded badge right-aligned at infoRight instead of the owner
            // and stars; nomW stays 0, so the name click never fires for them.
            if (order.esDeServidor()) {
                int ancho = mc.font.width(insigniaTxt) + 8;
                nombreX = infoRight - ancho;
                int by = line2 - 2;
                gfx.fill(nombreX, by, nombreX + ancho, by + 11, MarketTheme.BADGE_SERVER_BG);
                MarketTheme.outline(gfx, nombreX, by, nombreX + ancho, by + 11, MarketTheme.BADGE_SERVER);
                gfx.drawString(mc.font, insigniaTxt, nombreX + 4, line2, MarketTheme.BADGE_SERVER, false);
            } else {

                // reputacionCacheada starts as null, so the first comparison fails and computes
                // the stars; an empty reputation shows no stars.
                String reputacion = ClientMarketCache.getReputation(order.ownerName);
                if (!reputacion.equals(reputacionCacheada)) {
                    reputacionCacheada = reputacion;
                    estrellasCacheadas = reputacion.isEmpty() ? null : estrellasDe(reputacion);
                }

                nombreX = infoRight - mc.font.width(order.ownerName);
                boolean sobreNombre = mouseX >= nombreX && mouseX < nombreX + mc.font.width(order.ownerName)
                        && mouseY >= line2 - 1 && mouseY < line2 + 9;
                gfx.drawString(mc.font, order.ownerName, nombreX, line2,
                        sobreNombre ? MarketTheme.ACCENT_BRIGHT : MarketTheme.TEXT_SECONDARY, false);
                if (sobreNombre) {
                    gfx.fill(nombreX, line2 + 8,
                            nombreX + mc.font.width(order.ownerName), line2 + 9, MarketTheme.ACCENT_DIM);
                }
                // The name's hit box starts 1 pixel above line2 and is 10 pixels high.
                nomX = nombreX; nomY = line2 - 1;
                nomW = mc.font.width(order.ownerName); nomH = 10;

                if (estrellasCacheadas != null) {
                    nombreX -= mc.font.width(estrellasCacheadas) + 5;
                    gfx.drawString(mc.font, estrellasCacheadas, nombreX, line2, MarketTheme.TEXT_GOLD, false);
                }
            }

            int textX = iconX + 22;
            // The item name may extend up to 8 pixels before whichever column starts further left.
            // Example: textX = left + 31, bordeIzq = left + 150, nombreX = left + 170 gives 150 -
            // 8 - 31 = 111 pixels, and the result is never below 0.
            int nameMaxW = Math.max(0, Math.min(bordeIzq, nombreX) - 8 - textX);
            if (nameMaxW != nombreAnchoCache) {
                nombreAnchoCache = nameMaxW;
                nombreCache = MarketTheme.recortar(mc.font, order.itemTemplate.getHoverName().getString(), nameMaxW);
            }
            gfx.drawString(mc.font, nombreCache, textX, line1, MarketTheme.TEXT_PRIMARY, false);

            String sub = tipoTxt;
            int subColor = accent;
            // A negative remaining time keeps the plain subtitle. The combined text is rebuilt
            // only when the formatted duration changes, and it turns orange under one hour
            // (3,600,000 ms).
            if (mode == Mode.MIS_ORDENES) {
                long restante = ClientMarketCache.tiempoRestante(order);
                if (restante >= 0) {
                    String duracion = formatoDuracion(restante);
                    if (!duracion.equals(duracionCacheada)) {
                        duracionCacheada = duracion;
                        subCacheado = tipoTxt + Lang.t("gui.telsalio.label.expires_in", duracion);
                    }
                    sub = subCacheado;
                    if (restante < 3_600_000L) subColor = MarketTheme.BUY_ORANGE;
                }
            }
            gfx.drawString(mc.font, sub, textX, line2, subColor, false);

            boolean btnHover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
            MarketTheme.controlChip(gfx, btnX, btnY, btnX + btnW, btnY + btnH, MarketTheme.ACCENT_CYAN,
                    btnHover, false, 1f);
            int textW = mc.font.width(btnLabel);
            // The label is centred horizontally and vertically in the button.
            gfx.drawString(mc.font, btnLabel, btnX + (btnW - textW) / 2, btnY + (btnH - MarketTheme.TEXTO_H) / 2,
                    MarketTheme.TEXT_PRIMARY, true);
        }

        /**
         * Long.MIN_VALUE makes the first render compute the mark for any average.
         */
        private long mediaCacheada = Long.MIN_VALUE;

        private String marcaCacheada;

        private String reputacionCacheada = null;
        private String estrellasCacheadas;

        private String duracionCacheada = null;

        private String subCacheado = "";

        // Percentage deviation from the average price, shown only from 5% upwards.
        private String calcularMarca(long media) {
            if (media <= 0 || order.precioUnidad == media) return null;
            int desvio = (int) Math.round(Math.abs(order.precioUnidad - media) * 100.0 / media);
            if (desvio < 5) return null;
            return (order.precioUnidad < media ? "-" : "+") + desvio + "%";
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // The button is checked first, then the owner name, then the double click; the button
            // reacts to any mouse button.
            if (mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                onAction.run(order, false);
                return true;
            }

            if (onPerfil != null && nomW > 0 && !order.esDeServidor()
                    && mouseX >= nomX && mouseX < nomX + nomW
                    && mouseY >= nomY && mouseY < nomY + nomH) {
                // Clearing the last clicked row means a name click followed by a row click never
                // counts as a double click.
                ultimaFilaClicada = null;
                onPerfil.accept(order);
                return true;
            }

            // Left clicks only, in EXPLORAR mode. Clicks on the same order at 1000 ms and 1250 ms
            // are 250 ms apart, within 300, so the primary action runs; the tracking is then
            // cleared so a third click does not fire again. Single clicks return false.
            if (button == 0 && mode == Mode.EXPLORAR) {
                long ahora = Util.getMillis();
                boolean doble = (order == ultimaFilaClicada)
                        && (ahora - ultimoClicMs <= DOBLE_CLIC_MS);
                ultimoClicMs = ahora;
                ultimaFilaClicada = order;
                if (doble) {
                    ultimaFilaClicada = null;
                    onAction.run(order, true);
                    return true;
                }
            }
            return false;
        }

        @Override
        public Component getNarration() { return order.itemTemplate.getHoverName(); }
    }

    /**
     * Rounds the parsed value and clamps it to 0..5 filled stars, padded with empty ones to five,
     * e.g. "3.6" gives 4 filled and 1 empty; unparsable text gives "".
     */
    private static String estrellasDe(String media) {
        float valor;
        try {
            valor = Float.parseFloat(media);
        } catch (NumberFormatException e) {
            return "";
        }
        int llenas = Math.max(0, Math.min(5, Math.round(valor)));
        return "★".repeat(llenas) + "☆".repeat(5 - llenas);
    }
    /**
     * Minutes, hours and days are truncated, e.g. 5,400,000 ms is 90 minutes, shown as 1 hour.
     */
    private static String formatoDuracion(long ms) {
        long minutos = ms / 60_000L;
        if (minutos < 1) return Lang.t("gui.telsalio.time.under_minute");
        if (minutos < 60) return Lang.t("gui.telsalio.time.minute", minutos);
        long horas = minutos / 60;
        if (horas < 24) return Lang.t("gui.telsalio.time.hour", horas);
        return Lang.t("gui.telsalio.time.day", horas / 24);
    }
}
