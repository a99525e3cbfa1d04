package com.telsalio.client.screen;

import com.telsalio.client.MarketSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Botón-icono GENÉRICO del chrome de la pantalla: se dibuja sobre el mismo chip de
 * cristal que los botones de texto ({@link MarketTheme#controlChip}) y lleva un icono
 * pixel-art pintado con rectángulos (sin texturas).
 */
public class IconButton extends Button {
    public enum Icon {
        /** Sobre de correo (buzón). */
        SOBRE,
        /** Silueta de persona. */
        PERSONA,
        /** Filtro por moneda: moneda con lupa. */
        MONEDA_FILTRO
    }

    private final Icon icon;
    private boolean badge;
    /** Contador del aviso: 0 = solo punto rojo. */
    private int badgeCount;
    /** Filtro activo: se pinta el chip con borde dorado sostenido. */
    private boolean toggledOn;

    /** Duración de la pulsación visual del icono. */
    private static final long PULSACION_MS = 90L;

    /**
     * The button is square: size is both width and height. The label stays empty so only the icon
     * is drawn; the tooltip carries the text.
     */
    public IconButton(int x, int y, int size, Icon icon, Component tooltip, OnPress onPress) {
        super(x, y, size, size, Component.empty(), onPress, DEFAULT_NARRATION);
        this.icon = icon;
        setTooltip(Tooltip.create(tooltip));
    }

    /** Pinta u oculta el aviso rojo. Sin contador: solo el punto. */
    public void setBadge(boolean encendido) {
        this.badge = encendido;
    }

    /**
     * Número visible en el aviso: 0 deja el punto rojo clásico; más de 0 pinta una píldora con la
     * cantidad. Un número pintado ya es aviso de por sí, pero se mantiene {@code badge} por coherencia.
     */
    public void setBadgeCount(int cantidad) {
        // Negative counts become 0. A count of 0 also switches the badge off, so the plain dot
        // needs setBadge(true) after this call.
        this.badgeCount = Math.max(0, cantidad);
        this.badge = this.badgeCount > 0;
    }

    /** Marca el filtro como encendido: el chip queda en borde dorado sostenido. */
    public void setToggledOn(boolean on) {
        this.toggledOn = on;
    }

    /**
     * Time of the last press. Starting at 0 keeps the icon raised until the first click.
     */
    private long pulsadoEnMs = 0L;
    private boolean estabaEncima;

    @Override
    public void onPress() {
        pulsadoEnMs = System.currentTimeMillis();
        super.onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Sunk for 90 ms after a press, and only while active. Both y1 and y2 move down 1 px, so
        // the chip keeps its height.
        boolean hundido = System.currentTimeMillis() - pulsadoEnMs < PULSACION_MS && active;
        int offsetY = hundido ? 1 : 0;
        int x1 = getX(), y1 = getY() + offsetY;
        int x2 = x1 + getWidth(), y2 = getY() + getHeight() + offsetY;
        boolean hover = isHoveredOrFocused() && active;
        // The sound plays only on the frame the pointer enters, not on every frame it stays.
        if (hover && !estabaEncima) MarketSounds.hover();
        estabaEncima = hover;

        // Chip de cristal: el filtro encendido lleva borde dorado sostenido; el resto borde cyan al hover.
        int acento = toggledOn ? MarketTheme.ACCENT_GOLD : MarketTheme.ACCENT_CYAN;
        int fg = toggledOn ? MarketTheme.ACCENT_GOLD
                : (hover ? MarketTheme.ACCENT_CYAN : MarketTheme.TEXT_PRIMARY);
        MarketTheme.controlChip(gfx, x1, y1, x2, y2, acento, hover || toggledOn, hundido, 1f);

        // Icono pintado en la caja de 16px centrada.
        int ox = x1 + (getWidth() - 16) / 2;
        int oy = y1 + (getHeight() - 16) / 2;
        switch (icon) {
            case SOBRE -> drawEnvelope(gfx, ox, oy, fg);
            case PERSONA -> drawPerson(gfx, ox, oy, fg);
            // This icon ignores fg; its colors depend only on the toggle.
            case MONEDA_FILTRO -> drawCoinFilter(gfx, ox, oy, !toggledOn);
            default -> { }
        }

        if (badge) {
            if (badgeCount > 0) {
                // Píldora con número en la esquina superior derecha.
                Font font = Minecraft.getInstance().font;
                // Counts above 99 become "99+" to keep the pill narrow. The pill is text width
                // plus 4 px and overhangs the top-right corner by 3 px. The halo is 1 px larger on
                // every side and is filled first so the red covers it.
                String texto = badgeCount > 99 ? "99+" : String.valueOf(badgeCount);
                int w = font.width(texto) + 4;
                int bx = x2 - w + 3, by = y1 - 3;
                gfx.fill(bx - 1, by - 1, bx + w + 1, by + 10, MarketTheme.BADGE_HALO);
                gfx.fill(bx, by, bx + w, by + 9, MarketTheme.BADGE_RED);
                gfx.drawString(font, texto, bx + 2, by + 1, MarketTheme.TEXT_PRIMARY, false);
            } else {
                MarketTheme.puntoAviso(gfx, x2 - 6, y1 + 1);
            }
        }
    }

    // ---- Iconos (píxel a píxel, 16x16) ----

    /** Sobre: rectángulo con la solapa del correo en V. */
    private void drawEnvelope(GuiGraphics gfx, int ox, int oy, int color) {
        int left = ox + 1, top = oy + 3, right = ox + 15, bottom = oy + 13;
        gfx.fill(left, top, right, top + 1, color);          // borde superior
        gfx.fill(left, bottom - 1, right, bottom, color);    // borde inferior
        gfx.fill(left, top, left + 1, bottom, color);        // borde izquierdo
        gfx.fill(right - 1, top, right, bottom, color);      // borde derecho
        // Two diagonals of 6 px each. At i = 5 they reach ox+7 and ox+8 and meet at the center.
        for (int i = 0; i < 6; i++) { // solapa en V (cae al centro)
            gfx.fill(left + 1 + i, top + 1 + i, left + 2 + i, top + 2 + i, color);
            gfx.fill(right - 2 - i, top + 1 + i, right - 1 - i, top + 2 + i, color);
        }
    }

    /**
     * Filtro por moneda: MONEDA (helper compartido) con una lupa encima en la esquina inferior
     * derecha. Apagado: moneda apagada y aro gris. Encendido: aro blanco.
     */
    private void drawCoinFilter(GuiGraphics gfx, int ox, int oy, boolean apagado) {
        MarketTheme.moneda(gfx, ox + 2, oy + 2, MarketTheme.MONEDA, apagado);
        int aro = apagado ? MarketTheme.TEXT_DISABLED : MarketTheme.TEXT_PRIMARY;
        int sombra = MarketTheme.ICONO_SOMBRA;

        // Lupa: fondo de sombra y aro cuadrado de 5x5.
        int lx = ox + 8, ly = oy + 8;
        // Order matters because each fill overwrites the last. The shadow goes first, the hollow
        // re-darkens the ring's interior, and only then is the handle drawn on its corner.
        gfx.fill(lx - 1, ly - 1, lx + 6, ly + 6, sombra);
        gfx.fill(lx, ly, lx + 5, ly + 1, aro);
        gfx.fill(lx, ly + 4, lx + 5, ly + 5, aro);
        gfx.fill(lx, ly, lx + 1, ly + 5, aro);
        gfx.fill(lx + 4, ly, lx + 5, ly + 5, aro);
        // Interior hueco del aro.
        gfx.fill(lx + 1, ly + 1, lx + 4, ly + 4, sombra);
        // Mango en la esquina inferior derecha.
        gfx.fill(lx + 4, ly + 4, lx + 6, ly + 6, aro);
    }

    /** Silueta de persona: cabeza y hombros. */
    private void drawPerson(GuiGraphics gfx, int ox, int oy, int color) {
        gfx.fill(ox + 6, oy + 2, ox + 10, oy + 3, color);     // cabeza (tope)
        gfx.fill(ox + 5, oy + 3, ox + 11, oy + 7, color);     // cabeza
        gfx.fill(ox + 6, oy + 7, ox + 10, oy + 8, color);     // cuello
        // Rows oy+8 and oy+9 stay empty to separate neck from shoulders. The shoulders then widen
        // to 6, 8 and 10 px.
        gfx.fill(ox + 5, oy + 10, ox + 11, oy + 11, color);   // hombros
        gfx.fill(ox + 4, oy + 11, ox + 12, oy + 12, color);
        gfx.fill(ox + 3, oy + 12, ox + 13, oy + 14, color);
    }
}
