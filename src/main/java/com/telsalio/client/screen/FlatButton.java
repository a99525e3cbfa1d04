package com.telsalio.client.screen;

import com.telsalio.client.MarketSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Botón plano con la paleta del mercado.
 */
public class FlatButton extends Button {

    private boolean toggledOn;
    private boolean badge;
    /** Opacidad propia 0..1 (1 = totalmente opaco). */
    private float uiAlpha = 1f;

    public FlatButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** Indica si el botón representa un estado "encendido" (p. ej. pestaña activa). */
    public void setToggledOn(boolean toggledOn) {
        this.toggledOn = toggledOn;
    }

    /** Indica si el botón lleva un punto de aviso. */
    public void setBadge(boolean badge) {
        this.badge = badge;
    }

    /** Opacidad propia del botón (1 = opaco). */
    public void setUiAlpha(float uiAlpha) {
        this.uiAlpha = uiAlpha;
    }

    // Feedback de pulsación: el botón se hunde 1 px durante un instante tras pulsarlo.
    private long pulsadoEnMs = 0L;

    /** Anota el instante de la pulsación antes de llamar al manejador. */
    @Override
    public void onPress() {
        pulsadoEnMs = System.currentTimeMillis();
        // The press time is recorded before the handler runs. The button stays sunk for
        // PULSACION_MS from this instant.
        super.onPress();
    }

    /** ¿Sigue dentro de la ventana de pulsación? */
    private boolean pulsado() {
        // pulsadoEnMs starts at 0, so a button never pressed is never shown sunk.
        return System.currentTimeMillis() - pulsadoEnMs < PULSACION_MS;
    }

    /** Duración del hundido tras una pulsación (ms). */
    private static final long PULSACION_MS = 90L;

    /** Estado del hover del frame anterior: detecta la entrada para el sonido. */
    private boolean estabaEncima;

    /** Padding horizontal de botones. */
    public static final int PAD_X = 4;

    @Override
    protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Inactive buttons neither sink nor highlight on hover.
        boolean hundido = pulsado() && active;
        int offsetY = hundido ? 1 : 0; // la pulsación hunde el botón
        int x1 = getX(), y1 = getY() + offsetY, x2 = x1 + getWidth(), y2 = getY() + getHeight() + offsetY;
        boolean hover = isHoveredOrFocused() && active;
        // Sonido al entrar el cursor (o el foco) en el botón.
        if (hover && !estabaEncima) MarketSounds.hover();
        estabaEncima = hover;
        boolean resaltado = hover || toggledOn;
        int acento = toggledOn ? MarketTheme.ACCENT_GOLD : MarketTheme.ACCENT_CYAN;
        int text = active ? MarketTheme.TEXT_PRIMARY : MarketTheme.TEXT_DISABLED;

        if (!active) {
            // Disabled buttons get a flat fill (same colour at both ends), scaled by the button's
            // own opacity.
            MarketTheme.roundedGradient(gfx, x1, y1, x2, y2,
                    MarketTheme.withAlpha(MarketTheme.BG_BUTTON_DISABLED, uiAlpha),
                    MarketTheme.withAlpha(MarketTheme.BG_BUTTON_DISABLED, uiAlpha));
            MarketTheme.roundedFrame(gfx, x1, y1, x2, y2, MarketTheme.withAlpha(MarketTheme.BORDER, uiAlpha));
        } else {
            MarketTheme.controlChip(gfx, x1, y1, x2, y2, acento, resaltado, hundido, uiAlpha);
        }

        Font font = Minecraft.getInstance().font;
        // Si el texto no cabe en el ancho útil, se recorta.
        int disponible = getWidth() - 10;
        String etiqueta = disponible > 0
                ? MarketTheme.recortar(font, getMessage().getString(), disponible)
                : getMessage().getString();
        int textWidth = font.width(etiqueta);
        // The +1 rounds an odd leftover toward the right. Width 40 with a 25 px label: (40 − 25 +
        // 1) / 2 = 8.
        int tx = x1 + (getWidth() - textWidth + 1) / 2;
        int ty = MarketTheme.yTexto(y1, y1 + getHeight());
        gfx.drawString(font, etiqueta, tx, ty, MarketTheme.withAlpha(text, uiAlpha), true);

        if (badge) {
            MarketTheme.puntoAviso(gfx, x2 - 7, y1 + 3);
        }
    }
}
