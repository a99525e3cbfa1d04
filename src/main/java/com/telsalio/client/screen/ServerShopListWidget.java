package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.Lang;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.util.CurrencyStyle;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Lista scrollable del catálogo de la tienda del server: tarjeta por item (acento izquierdo,
 * icono, nombre + precios, botones COMPRAR/VENDER). Reutiliza el {@link ObjectSelectionList} de
 * vanilla para el scroll y el click; solo cambia cómo se pinta cada entrada y se retiran el fondo
 * y los separadores de la lista.
 *
 * <p><b>Modo edición:</b> se conmuta con {@link #setModoEdicion}. En ese modo los botones de cada
 * entrada pasan a ser EDITAR y ELIMINAR, y se añade una última entrada "+ añadir ítem". El índice
 * reportado al {@link EditAction} es la posición en el catálogo recibido.
 */
public class ServerShopListWidget extends ObjectSelectionList<ServerShopListWidget.CatalogEntry> {
    /** Edición de entradas (solo modo edición). El índice es la posición en el catálogo. */
    public interface EditAction {
        void editar(int indice);

        void eliminar(int indice);

        void añadir();
    }

    /**
     * Receives the catalogue index and true for buy, false for sell.
     */
    private final BiConsumer<Integer, Boolean> onTrade;
    private final EditAction onEdit;
    private boolean modoEdicion;
    // Item bajo el cursor del último frame, para que la pantalla pueda pintar su tooltip.
    private ItemStack hoveredStack = ItemStack.EMPTY;

    public ServerShopListWidget(Minecraft minecraft, int x, int width, int height, int y, int itemHeight,
                                BiConsumer<Integer, Boolean> onTrade, EditAction onEdit) {
        super(minecraft, width, height, y, itemHeight);
        this.setX(x);
        this.onTrade = onTrade;
        this.onEdit = onEdit;
    }

    /**
     * Only stores the flag; the add row appears or disappears on the next setCatalog or refrescar.
     */
    public void setModoEdicion(boolean modoEdicion) {
        this.modoEdicion = modoEdicion;
    }

    public boolean isModoEdicion() {
        return modoEdicion;
    }

    // Último catálogo recibido, para que refrescar() pueda reconstruir la lista según el modo actual.
    private List<ServerShopEntry> ultimoCatalogo = List.of();

    public void setCatalog(List<ServerShopEntry> catalog) {
        // Las entradas se reconstruyen desde cero conservando el scroll.
        ultimoCatalogo = catalog;
        // Scroll is captured before the entries are cleared and restored after they are re-added,
        // so the view keeps its position across rebuilds.
        double scroll = this.getScrollAmount();
        this.clearEntries();
        for (int i = 0; i < catalog.size(); i++) {
            // The stored index is the catalogue position, which is what both callbacks receive.
            this.addEntry(new CatalogEntry(catalog.get(i), i));
        }
        // En modo edición, una entrada final fija para añadir un ítem.
        if (modoEdicion) {
            // Uses a null entry and -1. This row's click goes to añadir(), so -1 never reaches
            // editar or eliminar.
            this.addEntry(new CatalogEntry(null, -1));
        }
        this.setScrollAmount(scroll);
    }

    /** Repinta la lista con el último catálogo y el modo vigente (p.ej. al entrar/salir de edición). */
    public void refrescar() {
        setCatalog(ultimoCatalogo);
    }

    /** Número de filas de la lista, expuesto públicamente. */
    public int getItemCountPublic() {
        return getItemCount();
    }

    public ItemStack getHoveredStack() {
        return hoveredStack;
    }

    @Override
    public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Cleared before the rows render, so the stack is only set while the cursor is over an
        // icon in this frame.
        hoveredStack = ItemStack.EMPTY;
        super.renderWidget(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public int getRowWidth() {
        // Ancho de cada tarjeta, dejando hueco para el scrollbar a la derecha.
        return this.width - 14;
    }

    @Override
    protected void renderListBackground(GuiGraphics gfx) {
        // Sin fondo de lista.
    }

    @Override
    protected void renderListSeparators(GuiGraphics gfx) {
        // Sin separadores: las tarjetas llevan su propio borde.
    }

    @Override
    protected int getScrollbarPosition() {
        return getX() + this.width - 8;
    }

    public class CatalogEntry extends ObjectSelectionList.Entry<CatalogEntry> {
        // null en la fila sintética "+ añadir ítem" del modo edición.
        private final ServerShopEntry entry;
        /** Posición en el catálogo recibido (no visual). */
        private final int index;
        // Geometría de los dos botones, guardada en render para el hit-test de mouseClicked.
        private int buyX, buyY, sellX, sellY, btnW, btnH;

        public CatalogEntry(ServerShopEntry entry, int index) {
            this.entry = entry;
            this.index = index;
        }

        private boolean esFilaAñadir() {
            return entry == null;
        }

        @Override
        public void render(GuiGraphics gfx, int idx, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovering, float partialTick) {
            Minecraft mc = ServerShopListWidget.this.minecraft;
            if (esFilaAñadir()) {
                renderFilaAñadir(gfx, mc, top, left, width, height, mouseX, mouseY);
                return;
            }
            int cardTop = top + 1;
            int cardBottom = top + height - 1;
            int cardRight = left + width;
            int cardH = cardBottom - cardTop;

            gfx.fill(left, cardTop, cardRight, cardBottom, hovering ? MarketTheme.BG_CARD_HOVER : MarketTheme.BG_CARD);
            gfx.fill(left, cardTop, left + 3, cardBottom, MarketTheme.ACCENT);
            MarketTheme.outline(gfx, left, cardTop, cardRight, cardBottom, MarketTheme.BORDER);

            int iconX = left + 9;
            int iconY = cardTop + (cardH - 16) / 2;
            gfx.renderItem(entry.item, iconX, iconY);
            gfx.renderItemDecorations(mc.font, entry.item, iconX, iconY);
            // La pantalla pinta el tooltip: la lista solo registra el ítem.
            if (mouseX >= iconX && mouseX < iconX + 16 && mouseY >= iconY && mouseY < iconY + 16) {
                ServerShopListWidget.this.hoveredStack = entry.item;
            }

            btnW = 56;
            btnH = 16;
            // Buttons are right-aligned with a 5 px margin and a 4 px gap: cardRight 300 gives
            // sellX 239 and buyX 179.
            sellX = cardRight - btnW - 5;
            buyX = sellX - btnW - 4;
            buyY = cardTop + (cardH - btnH) / 2;
            sellY = buyY;

            // Nombre + precios en la franja izquierda, truncados para no invadir los botones.
            int line1 = cardTop + (cardH - 18) / 2;
            int line2 = line1 + 10;
            int textX = iconX + 22;
            String name = MarketTheme.recortar(mc.font, entry.item.getHoverName().getString(),
                    Math.max(0, buyX - 8 - textX));
            gfx.drawString(mc.font, name, textX, line1, MarketTheme.TEXT_PRIMARY, false);

            StringBuilder info = new StringBuilder();
            CurrencyStyle moneda = ClientMarketCache.currency();
            // seVende drives the player's buy side and seCompra the sell side, both here and in
            // mouseClicked.
            if (entry.seVende()) {
                info.append(Lang.t("gui.telsalio.label.buy_price")).append(": ")
                        .append(moneda.conSimbolo(entry.precioCompra));
            }
            if (entry.seCompra()) {
                if (info.length() > 0) info.append("  |  ");
                info.append(Lang.t("gui.telsalio.label.sell_price")).append(": ")
                        .append(moneda.conSimbolo(entry.precioVenta));
            }
            // Stock is always shown; an unlimited entry shows the label instead of the number.
            info.append(Lang.t("gui.telsalio.label.stock_inline",
                    entry.stockInfinito() ? Lang.t("gui.telsalio.label.unlimited") : String.valueOf(entry.stock)));
            gfx.drawString(mc.font, info.toString(), textX, line2, MarketTheme.TEXT_SECONDARY, false);

            if (ServerShopListWidget.this.modoEdicion) {
                // Modo edición: EDITAR (lápiz, acento) y ELIMINAR (papelera, rojo).
                drawIconButton(gfx, mc, buyX, buyY, "\u270e", MarketTheme.ACCENT_BRIGHT, mouseX, mouseY);
                drawIconButton(gfx, mc, sellX, sellY, "\uD83D\uDDD1", MarketTheme.DANGER_RED, mouseX, mouseY);
            } else {
                // Buy needs the entry on sale and at least one unit in stock. mouseClicked repeats
                // this check, so a disabled button never trades.
                drawButton(gfx, mc, buyX, buyY, Lang.t("gui.telsalio.button.buy"),
                        entry.seVende() && entry.hayStock(1), mouseX, mouseY);
                drawButton(gfx, mc, sellX, sellY, Lang.t("gui.telsalio.button.sell"), entry.seCompra(), mouseX, mouseY);
            }
        }

        /** Fila sintética "+ Añadir ítem" del modo edición, resaltada con el cursor encima. */
        private void renderFilaAñadir(GuiGraphics gfx, Minecraft mc, int top, int left, int width, int height,
                                      int mouseX, int mouseY) {
            int cardTop = top + 1;
            int cardBottom = top + height - 1;
            int cardRight = left + width;
            boolean hover = mouseX >= left && mouseX < cardRight && mouseY >= cardTop && mouseY < cardBottom;
            gfx.fill(left, cardTop, cardRight, cardBottom, hover ? MarketTheme.BG_CARD_HOVER : MarketTheme.BG_FIELD);
            MarketTheme.outline(gfx, left, cardTop, cardRight, cardBottom,
                    hover ? MarketTheme.ACCENT_BRIGHT : MarketTheme.ACCENT_DIM);
            String texto = Lang.t("gui.telsalio.modal.add_entry");
            gfx.drawString(mc.font, texto, left + (width - mc.font.width(texto)) / 2,
                    cardTop + (cardBottom - cardTop - MarketTheme.TEXTO_H) / 2,
                    hover ? MarketTheme.TEXT_PRIMARY : MarketTheme.TEXT_SECONDARY, false);
        }

        /** Botón-icono del modo edición (editar/eliminar). */
        private void drawIconButton(GuiGraphics gfx, Minecraft mc, int x, int y, String icono, int acento,
                                    int mouseX, int mouseY) {
            // Same rectangle as inside(), so the hover highlight matches the clickable area.
            boolean hover = mouseX >= x && mouseX < x + btnW && mouseY >= y && mouseY < y + btnH;
            MarketTheme.controlChip(gfx, x, y, x + btnW, y + btnH, acento, hover, false, 1f);
            gfx.drawString(mc.font, icono, x + (btnW - mc.font.width(icono)) / 2, y + (btnH - MarketTheme.TEXTO_H) / 2, acento, true);
        }

        private void drawButton(GuiGraphics gfx, Minecraft mc, int x, int y, String label, boolean enabled,
                                int mouseX, int mouseY) {
            boolean hover = enabled && mouseX >= x && mouseX < x + btnW && mouseY >= y && mouseY < y + btnH;
            int text = enabled ? MarketTheme.TEXT_PRIMARY : MarketTheme.TEXT_DISABLED;
            if (enabled) {
                MarketTheme.controlChip(gfx, x, y, x + btnW, y + btnH, MarketTheme.ACCENT_CYAN, hover, false, 1f);
            } else {
                MarketTheme.roundedGradient(gfx, x, y, x + btnW, y + btnH,
                        MarketTheme.BG_BUTTON_DISABLED, MarketTheme.BG_BUTTON_DISABLED);
                MarketTheme.roundedFrame(gfx, x, y, x + btnW, y + btnH, MarketTheme.BORDER);
            }
            gfx.drawString(mc.font, label, x + (btnW - mc.font.width(label)) / 2, y + (btnH - MarketTheme.TEXTO_H) / 2, text, true);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // The add row reacts to a click anywhere on it, with any mouse button.
            if (esFilaAñadir()) {
                ServerShopListWidget.this.onEdit.añadir();
                return true;
            }
            // In edit mode trade callbacks never fire, and a click outside both buttons is not
            // consumed.
            if (ServerShopListWidget.this.modoEdicion) {
                // index = posición en el catálogo, no visual.
                if (inside(mouseX, mouseY, buyX, buyY)) {
                    ServerShopListWidget.this.onEdit.editar(index);
                    return true;
                }
                if (inside(mouseX, mouseY, sellX, sellY)) {
                    ServerShopListWidget.this.onEdit.eliminar(index);
                    return true;
                }
                return false;
            }
            if (entry.seVende() && entry.hayStock(1) && inside(mouseX, mouseY, buyX, buyY)) {
                ServerShopListWidget.this.onTrade.accept(index, true);
                return true;
            }
            if (entry.seCompra() && inside(mouseX, mouseY, sellX, sellY)) {
                ServerShopListWidget.this.onTrade.accept(index, false);
                return true;
            }
            return false;
        }

        private boolean inside(double mx, double my, int x, int y) {
            return mx >= x && mx < x + btnW && my >= y && my < y + btnH;
        }

        @Override
        public Component getNarration() {
            return esFilaAñadir() ? Lang.c("gui.telsalio.modal.new_item") : entry.item.getHoverName();
        }
    }
}
