package com.telsalio.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Caja de texto sin borde de vanilla, con fondo y marco propios.
 *
 * <p>El cuerpo dibujado se expande {@link #PAD_X} por cada lado sobre la X y el
 * ancho del {@code EditBox}; {@link #isMouseOverBox} contempla ese padding.
 * Opcionalmente muestra una ✕ para vaciar el texto.
 */
public class FlatEditBox extends EditBox {

    /** Colchón horizontal (px) del cuerpo más allá de la X/ancho del EditBox.
     *  El cuerpo pasa a ser [x-PAD_X, x+ancho+PAD_X). */
    public static final int PAD_X = 6;

    /** Dibuja el fondo oscurecido. */
    private boolean atenuado;

    // La ✕ de vaciar es un glifo dentro del propio recuadro, a la derecha; el
    // texto se estrecha por dentro (getInnerWidth) para dejarle sitio.
    private static final int LIMPIAR_W = 8;
    private static final String LIMPIAR = "\u00d7"; // ×
    private final net.minecraft.client.gui.Font fuente;
    /** Qué hace la ✕. Null = sin glifo. */
    private Runnable alLimpiar;

    public FlatEditBox(net.minecraft.client.gui.Font font, int boxX, int boxY, int boxW, int boxH,
                       net.minecraft.network.chat.Component message) {
        // El EditBox se desplaza PAD_X a la derecha y se estrecha en consecuencia;
        // el cuerpo dibujado recupera ese padding por ambos lados.
        super(font, boxX + PAD_X, boxY, boxW - 2 * PAD_X, boxH, message);
        this.fuente = font;
        setBordered(false);
        setTextColor(MarketTheme.TEXT_PRIMARY);
    }

    /** Cablea la ✕ de vaciar: solo aparece cuando hay texto; al pulsarla vacía
     *  la caja y ejecuta {@code alLimpiar}. */
    public void setBotonLimpiar(Runnable alLimpiar) {
        this.alLimpiar = alLimpiar;
    }

    private boolean muestraLimpiar() {
        // Requiring visibility means a hidden box shows no glyph and cannot take the clear click.
        return alLimpiar != null && visible && !getValue().isEmpty();
    }

    /** Separación del glifo respecto al borde derecho del cuerpo. */
    private static final int ENCAJE = 3;

    /** Zona pulsable del glifo, pegada al borde derecho del cuerpo. */
    private boolean sobreLimpiar(double mouseX, double mouseY) {
        int x2 = getX() + getWidth() + PAD_X;
        // x2 is the body's right edge. The hit zone is its last PAD_X + LIMPIAR_W = 14 px, wider
        // than the 8 px glyph.
        return mouseX >= x2 - PAD_X - LIMPIAR_W && mouseX < x2
                && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    @Override
    public int getInnerWidth() {
        int ancho = super.getInnerWidth();
        // The text area shrinks only while the glyph shows. It never drops below 1 px.
        return muestraLimpiar() ? Math.max(1, ancho - LIMPIAR_W) : ancho;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Checked before super, so a left click on the glyph clears the box instead of moving the
        // cursor.
        if (button == 0 && muestraLimpiar() && sobreLimpiar(mouseX, mouseY)) {
            // The box is emptied before the callback runs, so alLimpiar sees an empty value.
            setValue("");
            alLimpiar.run();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** ¿Está el cursor sobre el cuerpo expandido ({@link #PAD_X} por cada lado)? */
    public boolean isMouseOverBox(double mouseX, double mouseY) {
        return visible && mouseX >= getX() - PAD_X && mouseX < getX() + getWidth() + PAD_X
                && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    /** Oscurece el fondo de la caja; el texto no se toca. */
    public void setAtenuado(boolean valor) {
        this.atenuado = valor;
    }

    @Override
    public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Cuerpo expandido PAD_X por cada lado, igual que en isMouseOverBox.
        int x1 = getX() - PAD_X, y1 = getY();
        int x2 = getX() + getWidth() + PAD_X, y2 = y1 + getHeight();
        // Dimming darkens only the top colour of the gradient. The bottom stays GLASS_BOTTOM.
        int fondo = atenuado ? MarketTheme.oscurecer(MarketTheme.BG_FIELD, 0.7f) : MarketTheme.BG_FIELD;
        MarketTheme.roundedGradient(gfx, x1, y1, x2, y2, fondo, MarketTheme.GLASS_BOTTOM);
        gfx.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, MarketTheme.SOMBRA_INTERIOR);
        MarketTheme.roundedFrame(gfx, x1, y1, x2, y2, isFocused() ? MarketTheme.ACCENT_CYAN : MarketTheme.BORDER);
        // Centra verticalmente el texto de vanilla dentro de la caja.
        gfx.pose().pushPose();
        // Vanilla text is laid out for an 8 px line. A 20 px box shifts it down (20 − 8) / 2 = 6
        // px. Push/pop keeps the shift off the glyph drawn afterwards.
        gfx.pose().translate(0.0f, (getHeight() - MarketTheme.TEXTO_H) / 2.0f, 0.0f);
        super.renderWidget(gfx, mouseX, mouseY, partialTick);
        gfx.pose().popPose();
        if (muestraLimpiar()) {
            int color = sobreLimpiar(mouseX, mouseY) ? MarketTheme.TEXT_PRIMARY : MarketTheme.TEXT_SECONDARY;
            // The glyph is centred in an 8 px slot that ends ENCAJE px inside the body's right
            // edge.
            int lx = x2 - ENCAJE - LIMPIAR_W + (LIMPIAR_W - fuente.width(LIMPIAR)) / 2;
            gfx.drawString(fuente, LIMPIAR, lx, MarketTheme.yTexto(y1, y2), color, false);
        }
    }
}
