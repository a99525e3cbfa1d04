package com.telsalio.client.screen;

import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.OrigenBuzon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Lista scrollable de items del buzón del jugador. Cada item es reclamable
 * (click → {@link ClaimAction}) y el widget conserva el índice original del item
 * en la lista recibida.
 */
public class MailboxListWidget extends ObjectSelectionList<MailboxListWidget.MailEntry> {

    @FunctionalInterface
    public interface ClaimAction {
        /**
         * Receives the position in the list passed to setItems, not the visible row, so it stays
         * valid under any filter or sort.
         */
        void reclamar(int indiceOriginal);
    }

    /** Sub-orden del listado: por recepción, nombre o cantidad. */
    public enum Orden { RECIBIDO, NOMBRE, CANTIDAD }

    private final ClaimAction onClaim;

    // ---- Filtro / orden LOCALES: sobre los entries ya recibidos ----
    /** Los entries tal como se recibieron (incluyen vacíos para conservar índices). */
    private List<EntregaBuzon> completa = List.of();
    /** Búsqueda por nombre, en lowercase; vacío = sin filtro. */
    private String filtro = "";
    private Orden orden = Orden.RECIBIDO;
    /** Categoría por origen del cobro; null = todas las fuentes. */
    private OrigenBuzon categoria;

    /** Escoge la fuente a mostrar. */
    public void setCategoria(OrigenBuzon nueva) {
        // The same value returns early to skip a rebuild; null shows every source.
        if (nueva == this.categoria) return;
        this.categoria = nueva;
        reconstruir();
    }

    public OrigenBuzon getCategoria() {
        return categoria;
    }

    /** Cuántos cobros no vacíos hay de la categoría indicada (null = todas). */
    public int cuantosDe(OrigenBuzon cat) {
        // Counts by category and non-empty stack only; the search text is ignored.
        int n = 0;
        for (EntregaBuzon e : completa) {
            if (!e.stack().isEmpty()
                    && (cat == null || e.origen() == cat)) {
                n++;
            }
        }
        return n;
    }

    /** Fija el orden de forma IDEMPOTENTE. */
    public void setOrden(Orden nuevo) {
        // null keeps the current order.
        if (nuevo == null || nuevo == this.orden) return;
        this.orden = nuevo;
        reconstruir();
    }

    public MailboxListWidget(Minecraft mc, int x, int width, int height, int y, int itemHeight, ClaimAction onClaim) {
        super(mc, width, height, y, itemHeight);
        this.setX(x);
        this.onClaim = onClaim;
    }

    /** Aplica la lista cruda y reconstruye las filas respetando filtro y orden. */
    public void setItems(List<EntregaBuzon> stacks) {
        // The list is kept by reference, not copied, and must not be null. Empty stacks stay in so
        // indices match the caller's list.
        this.completa = stacks;
        reconstruir();
    }

    /** Filtro por nombre: substring case-insensitive; vacío desactiva. */
    public void setFiltro(String texto) {
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the user's
        // locale.
        String limpio = texto == null ? "" : texto.trim().toLowerCase(Locale.ROOT);
        if (limpio.equals(filtro)) return;
        this.filtro = limpio;
        reconstruir();
    }

    /** Cicla RECIBIDO → NOMBRE → CANTIDAD y reconstruye. Devuelve el orden nuevo. */
    public Orden siguienteOrden() {
        Orden[] valores = Orden.values();
        // Always rebuilds, even with nothing else changed. After CANTIDAD it wraps back to
        // RECIBIDO.
        this.orden = valores[(orden.ordinal() + 1) % valores.length];
        reconstruir();
        return orden;
    }

    private void reconstruir() {
        // Conserva el scroll a través de la reconstrucción.
        double scroll = getScrollAmount();
        clearEntries();
        List<MailEntry> visibles = new ArrayList<>();
        for (int i = 0; i < completa.size(); i++) {
            EntregaBuzon entrega = completa.get(i);
            ItemStack stack = entrega.stack();
            if (stack.isEmpty()) continue;
            if (categoria != null && entrega.origen() != categoria) continue;
            if (!filtro.isEmpty()) {
                String nombre = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
                if (!nombre.contains(filtro)) continue;
            }
            visibles.add(new MailEntry(stack, i));
        }
        // List.sort is stable, so ties keep reception order. CANTIDAD puts the largest stack
        // first.
        switch (orden) {
            case NOMBRE -> visibles.sort(Comparator.comparing(
                    e -> e.stack.getHoverName().getString(), String.CASE_INSENSITIVE_ORDER));
            case CANTIDAD -> visibles.sort(Comparator
                    .comparingInt((MailEntry e) -> e.stack.getCount()).reversed());
            default -> { /* se mantiene el orden de recepción */ }
        }
        for (MailEntry e : visibles) addEntry(e);
        setScrollAmount(scroll);
    }

    public int getItemCountPublic() {
        return getItemCount();
    }

    // ---- Tooltip del item bajo cursor ----
    private ItemStack hoveredStack = ItemStack.EMPTY;

    /** El stack del entry bajo el cursor en el último fotograma, o vacío. */
    public ItemStack getHoveredStack() {
        return hoveredStack;
    }

    @Override
    public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Cleared before the rows render, and a row under the pointer sets it again, so it never
        // lingers from an earlier frame.
        hoveredStack = ItemStack.EMPTY;
        super.renderWidget(gfx, mouseX, mouseY, partialTick);
    }

    /** Ancho de contenido de cada fila: reserva el slot de la barra de scroll. */
    @Override
    public int getRowWidth() {
        // 14 px stay free on the right; the scrollbar sits 8 px in from the widget's right edge.
        return width - 14;
    }

    /** Sin fondo por defecto del contenedor. */
    @Override
    protected void renderListBackground(GuiGraphics gfx) { }

    /** Sin separadores del contenedor. */
    @Override
    protected void renderListSeparators(GuiGraphics gfx) { }

    /** Barra de scroll dentro del espacio reservado a la derecha. */
    @Override
    protected int getScrollbarPosition() {
        return getX() + width - 8;
    }

    public class MailEntry extends ObjectSelectionList.Entry<MailEntry> {
        private final ItemStack stack;
        private final int indiceOriginal;

        public MailEntry(ItemStack stack, int indiceOriginal) {
            this.stack = stack;
            this.indiceOriginal = indiceOriginal;
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left button claims. With no action set, the click is not consumed.
            if (button == 0 && onClaim != null) {
                MailboxListWidget.this.setSelected(this);
                onClaim.reclamar(indiceOriginal);
                return true;
            }
            return false;
        }

        @Override
        public void render(GuiGraphics gfx, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            Minecraft mc = MailboxListWidget.this.minecraft;

            // The card is inset 1 px top and bottom so adjacent rows show a gap.
            int cardTop = top + 1;
            int cardBottom = top + height - 1;
            int cardRight = left + width;
            int cardH = cardBottom - cardTop;

            // ---- Card ----
            gfx.fill(left, cardTop, cardRight, cardBottom,
                    hovering ? MarketTheme.BG_CARD_HOVER : MarketTheme.BG_CARD);

            // Acento izquierdo
            gfx.fill(left, cardTop, left + 3, cardBottom, MarketTheme.ACCENT);
            MarketTheme.outline(gfx, left, cardTop, cardRight, cardBottom, MarketTheme.BORDER);

            // Item a la izquierda
            int iconX = left + 9;
            int iconY = cardTop + (cardH - 16) / 2;
            gfx.renderItem(stack, iconX, iconY);
            gfx.renderItemDecorations(mc.font, stack, iconX, iconY);

            // Se anota el stack bajo el cursor (bbox exacto del icono) para pintar su tooltip fuera.
            if (mouseX >= iconX && mouseX < iconX + 16 && mouseY >= iconY && mouseY < iconY + 16) {
                hoveredStack = stack;
            }

            // Nombre + cantidad: el ancho del nombre se recorta según el contador real.
            int textX = iconX + 22;
            String countTxt = "x" + stack.getCount();
            int countW = mc.font.width(countTxt);
            // Leaves 10 px of right padding after the count and an 8 px gap before it. For
            // cardRight 200, textX 41 and a 17 px count, the name gets 124 px; it never goes below
            // 0.
            int nameMaxW = Math.max(0, cardRight - 10 - countW - 8 - textX);
            String name = MarketTheme.recortar(mc.font, stack.getHoverName().getString(), nameMaxW);

            int textY = MarketTheme.yTexto(cardTop, cardTop + cardH);
            gfx.drawString(mc.font, name, textX, textY, MarketTheme.TEXT_PRIMARY, false);
            gfx.drawString(mc.font, countTxt, cardRight - countW - 10, textY, MarketTheme.ACCENT_BRIGHT, false);
        }

        @Override
        public Component getNarration() {
            return stack.getHoverName();
        }

    }
}
