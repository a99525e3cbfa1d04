/*
 * Holds the market screen's colours, layout sizes and drawing helpers, all built from GuiGraphics
 * fills, gradients and text calls. Colours are packed ARGB ints kept in public static fields that
 * are not final, so they can be reassigned at runtime, and each helper reads the current value
 * when it draws; the layout sizes are final. Larger shapes are stacked from smaller ones: card
 * goes through panel to outline, and controlChip and ranura layer roundedGradient, bevel lines,
 * glow and roundedFrame, so later layers paint over earlier ones.
 */
package com.telsalio.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class MarketTheme {

    private MarketTheme() {
    }

    /**
     * Alpha sits in the top byte, as oscurecer and withAlpha unpack it; the values can be replaced
     * at runtime and take effect on the next draw call.
     */
    public static int BG_PANEL = 0xF20E121B, BG_HEADER = 0xFF141A26, BG_CARD = 0xFF161C29,
            BG_CARD_HOVER = 0xFF1F2738, BG_FIELD = 0xFF0B0F17, BG_TAB_ACTIVE = 0xFF1B2437,
            BG_TAB_INACTIVE = 0xFF141A26, BG_BUTTON = 0xFF181E2B, BG_BUTTON_HOVER = 0xFF222B3D,
            BG_BUTTON_DISABLED = 0xFF12161F;
    public static int ACCENT = 0xFF35B3FF, ACCENT_DIM = 0xFF2A3550, ACCENT_BRIGHT = 0xFF7ED4FF, BORDER = 0xFF1C2433;
    public static int EDGE_ACTIVE = 0x8038BDF8, SOMBRA_INTERIOR = 0x33000000, SOMBRA_PANEL = 0x77000000,
            VELO_MODAL = 0xAA000000;
    public static int BADGE_HALO = 0xFF2A0000;

    public static int TEXT_PRIMARY = 0xFFE9F4FF, TEXT_SECONDARY = 0xFF8FA6C2, TEXT_DISABLED = 0xFF6B7789,
            TEXT_GOLD = 0xFFFFD24C;

    public static int SELL_GREEN = 0xFF4CD97B, BUY_ORANGE = 0xFFFFA94C, DANGER_RED = 0xFFFF6B6B,
            BADGE_RED = 0xFFFF2D2D, BADGE_RED_LIGHT = 0xFFFF8080, BADGE_SERVER = 0xFFB98CFF,
            BADGE_SERVER_BG = 0x40B98CFF, FLASH_COBRO = 0xFFEF4444,
            AVISO_FONDO = 0xEE0A1220, ICONO_SOMBRA = 0xFF0A1220, PODIO_ORO = 0xFFFFD24C,
            PODIO_PLATA = 0xFFC8D6E5, PODIO_BRONCE = 0xFFCD7F32;

    /**
     * Scales red, green and blue by factor, rounding and capping each at 255 so a factor above 1
     * cannot spill into the next channel; alpha is kept. For example, a channel of 200 with factor
     * 0.85 becomes 170.
     */
    public static int oscurecer(int argb, float factor) {
        // The unsigned shift keeps alpha in 0..255 for opaque colours, whose top bit would
        // otherwise sign-extend.
        int a = argb >>> 24;
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return (a << 24) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * Multiplies the existing alpha by factor clamped to 0..1, so it can only lower opacity. For
     * example, alpha 128 with factor 0.5 gives 64, and a factor of 2 leaves the alpha unchanged.
     */
    public static int withAlpha(int argb, float factor) {
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * The fill goes first so the border drawn by outline lands on top of it along the outer
     * one-pixel ring.
     */
    public static void panel(GuiGraphics g, int x1, int y1, int x2, int y2, int bg, int border) {
        g.fill(x1, y1, x2, y2, bg);
        outline(g, x1, y1, x2, y2, border);
    }

    public static int GLASS_TOP = 0xFF181E2B, GLASS_BOTTOM = 0xFF10141D, GLASS_TOP_HOVER = 0xFF222B3D,
            GLASS_BOTTOM_HOVER = 0xFF161C28, ACCENT_CYAN = 0xFF38BDF8, ACCENT_GOLD = 0xFFFBBF24, EDGE_IDLE = 0xFF2A3550;

    static int BEVEL_LIGHT = 0x22FFFFFF, BEVEL_DARK = 0x33000000;

    public static final int CARD_STRIP_H = 22, HEADER_H = 32, TEXTO_H = 8, PAD_PANEL = 12, PAD_CARD = 10,
            RANURA = 18, CONTROL_H = 16;

    public static final String ELIPSIS = "...";

    public static final int MONEDA = 9;

    /**
     * Each side stops one pixel short of the corners, so the four corner pixels stay empty and no
     * pixel is painted twice, which keeps translucent colours even.
     */
    public static void roundedFrame(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        g.fill(x1 + 1, y1, x2 - 1, y1 + 1, c);
        g.fill(x1 + 1, y2 - 1, x2 - 1, y2, c);
        g.fill(x1, y1 + 1, x1 + 1, y2 - 1, c);
        g.fill(x2 - 1, y1 + 1, x2, y2 - 1, c);
    }

    /**
     * Below 3 pixels in either direction the inner band would be empty or the whole edge, so a
     * plain gradient is used. Otherwise the solid top and bottom rows are inset by one pixel at
     * each end, leaving the corners empty.
     */
    public static void roundedGradient(GuiGraphics g, int x1, int y1, int x2, int y2, int top, int bottom) {
        if (y2 - y1 < 3 || x2 - x1 < 3) {
            g.fillGradient(x1, y1, x2, y2, top, bottom);
            return;
        }
        g.fill(x1 + 1, y1, x2 - 1, y1 + 1, top);
        g.fillGradient(x1, y1 + 1, x2, y2 - 1, top, bottom);
        g.fill(x1 + 1, y2 - 1, x2 - 1, y2, bottom);
    }

    public static void glow(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int capas) {
        for (int i = 1; i <= capas; i++) {
            // Alpha falls off with the square of the distance from the edge, scaled by the colour's
            // own alpha
            int alfa = Math.round(80f / (i * i));
            // With an opaque colour the first two rings get alpha 80 and 20; if the colour's alpha
            // is 128, the first ring drops to round(80 × 128/255) = 40.
            int c = withAlpha((alfa << 24) | (color & 0xFFFFFF), ((color >>> 24) & 0xFF) / 255f);
            roundedFrame(g, x1 - i, y1 - i, x2 + i, y2 + i, c);
        }
    }

    /**
     * The layers are drawn in a fixed order: the gradient body, a bevel line below the top and
     * above the bottom, a two-ring glow only when resaltado, then the frame last so it sits on
     * top. The alpha argument scales every layer, and acento is used only when resaltado;
     * otherwise the frame uses EDGE_IDLE.
     */
    public static void controlChip(GuiGraphics g, int x1, int y1, int x2, int y2, int acento,
                                   boolean resaltado, boolean hundido, float alpha) {
        int arriba = resaltado ? GLASS_TOP_HOVER : GLASS_TOP;
        int abajo = resaltado ? GLASS_BOTTOM_HOVER : GLASS_BOTTOM;
        // A pressed chip flips its gradient and darkens both ends to 85%; t holds the darkened
        // bottom because abajo is overwritten before arriba is set.
        if (hundido) {
            int t = oscurecer(abajo, 0.85f);
            abajo = oscurecer(arriba, 0.85f);
            arriba = t;
        }
        roundedGradient(g, x1, y1, x2, y2, withAlpha(arriba, alpha), withAlpha(abajo, alpha));
        // The bevel colours swap when hundido, putting the dark line on top and the light line at
        // the bottom.
        int luz = withAlpha(hundido ? BEVEL_DARK : BEVEL_LIGHT, alpha);
        int sombra = withAlpha(hundido ? BEVEL_LIGHT : BEVEL_DARK, alpha);
        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, luz);
        g.fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, sombra);
        if (resaltado) glow(g, x1, y1, x2, y2, withAlpha(acento, alpha), 2);
        roundedFrame(g, x1, y1, x2, y2, withAlpha(resaltado ? acento : EDGE_IDLE, alpha));
    }

    /**
     * Centres a TEXTO_H-tall line with integer division, so an odd leftover rounds toward y1:
     * 0..22 gives 7 and 0..21 gives 6. A span shorter than 8 places the text above y1.
     */
    public static int yTexto(int y1, int y2) {
        return y1 + ((y2 - y1) - TEXTO_H) / 2;
    }

    public static int filaControlY(int contentY) {
        return contentY + 3;
    }

    /**
     * Removes PAD_CARD from both sides, so 200 gives 180; cards narrower than 20 give a negative
     * width.
     */
    public static int anchoUtil(int anchoTarjeta) {
        return anchoTarjeta - 2 * PAD_CARD;
    }

    /**
     * The gradient's top colour is BG_FIELD, darkened to 70% when apagada, and a translucent line
     * just below the top edge darkens it further. The frame is drawn last in the caller's borde
     * colour.
     */
    public static void ranura(GuiGraphics g, int x, int y, int borde, boolean apagada) {
        int fondo = apagada ? oscurecer(BG_FIELD, 0.7f) : BG_FIELD;
        roundedGradient(g, x, y, x + RANURA, y + RANURA, fondo, GLASS_BOTTOM);
        g.fill(x + 1, y + 1, x + RANURA - 1, y + 2, SOMBRA_INTERIOR);
        roundedFrame(g, x, y, x + RANURA, y + RANURA, borde);
    }

    /**
     * The separator row is painted twice, first with BORDER and then with the translucent
     * EDGE_ACTIVE over it, so the visible line is a mix of the two.
     */
    public static void cabecera(GuiGraphics g, int x1, int y1, int x2, int alto) {
        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + alto, BG_HEADER);
        g.fill(x1 + 1, y1 + alto, x2 - 1, y1 + alto + 1, BORDER);
        g.fill(x1 + 1, y1 + alto, x2 - 1, y1 + alto + 1, EDGE_ACTIVE);
    }

    /**
     * Text wider than the box gets a negative offset and starts left of x1.
     */
    public static void estadoVacio(GuiGraphics g, Font font, int x1, int y1, int x2, int y2, String texto) {
        g.drawString(font, texto, x1 + (x2 - x1 - font.width(texto)) / 2, yTexto(y1, y2), TEXT_DISABLED, false);
    }

    /**
     * The 6×6 halo is drawn first so the 4×4 dot covers its centre and leaves a one-pixel ring,
     * then a 2×1 highlight goes on top.
     */
    public static void puntoAviso(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 5, y + 5, BADGE_HALO);
        g.fill(x, y, x + 4, y + 4, BADGE_RED);
        g.fill(x + 1, y + 1, x + 3, y + 2, BADGE_RED_LIGHT);
    }

    public static void card(GuiGraphics g, int x1, int y1, int x2, int y2) {
        panel(g, x1, y1, x2, y2, BG_CARD, BORDER);
    }

    public static void titledCard(GuiGraphics g, Font font, int x1, int y1, int x2, int y2, String titulo) {
        card(g, x1, y1, x2, y2);
        cardStrip(g, font, x1, y1, x2, titulo);
    }

    /**
     * The strip's last row is the ACCENT_DIM divider, and the title is centred over the full strip
     * height, which with the current sizes is y1 + 7. The title is not trimmed, so long titles
     * must be shortened with recortar.
     */
    public static void cardStrip(GuiGraphics g, Font font, int x1, int y1, int x2, String titulo) {
        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + CARD_STRIP_H - 1, BG_HEADER);
        g.fill(x1 + 1, y1 + CARD_STRIP_H - 1, x2 - 1, y1 + CARD_STRIP_H, ACCENT_DIM);
        g.drawString(font, titulo, x1 + PAD_CARD, yTexto(y1, y1 + CARD_STRIP_H), ACCENT_BRIGHT, false);
    }

    /**
     * The 3-pixel colour bar covers the card's left border. The value is drawn at double scale, 14
     * pixels below the label.
     */
    public static void statCard(GuiGraphics g, Font font, int x, int y, int w, int h,
                                String etiqueta, String valor, int color) {
        card(g, x, y, x + w, y + h);
        g.fill(x, y, x + 3, y + h, color);
        g.drawString(font, etiqueta, x + PAD_CARD, y + PAD_CARD - 2, TEXT_SECONDARY, false);
        scaledText(g, font, valor, x + PAD_CARD, y + PAD_CARD + 12, color, 2f);
    }

    /**
     * The ratio is clamped before the fill width is rounded, so w=100 with 0.333 fills 33 and with
     * 1.5 fills 100; at 0 only the background shows.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float ratio, int color) {
        g.fill(x, y, x + w, y + h, BG_FIELD);
        int relleno = Math.round(w * Math.max(0f, Math.min(1f, ratio)));
        if (relleno > 0) g.fill(x, y, x + relleno, y + h, color);
    }

    /**
     * Cuts the text to the widest prefix that still leaves room for ELIPSIS. When anchoMax is
     * narrower than the ellipsis itself, the result is just "...", which can still be wider than
     * anchoMax.
     */
    public static String recortar(Font font, String texto, int anchoMax) {
        if (font.width(texto) <= anchoMax) return texto;
        return font.plainSubstrByWidth(texto, Math.max(0, anchoMax - font.width(ELIPSIS))) + ELIPSIS;
    }

    /**
     * Translating before scaling keeps the text's top-left at x,y while it grows right and down.
     * The push and pop must stay paired, or the transform leaks into later drawing.
     */
    public static void scaledText(GuiGraphics g, Font font, String texto, int x, int y, int color, float escala) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(escala, escala, 1f);
        g.drawString(font, texto, 0, 0, color, false);
        g.pose().popPose();
    }

    public static int scaledWidth(Font font, String texto, float escala) {
        return Math.round(font.width(texto) * escala);
    }

    /**
     * Unlike roundedFrame, the corner pixels are covered by two fills, so translucent colours look
     * denser at the corners.
     */
    public static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * The coin colours are fixed literals picked by apagada rather than palette fields, so
     * reassigning the static colours does not change the coin.
     */
    public static void moneda(GuiGraphics g, int x, int y, int s, boolean apagada) {
        int aro = apagada ? 0xFF2E3742 : 0xFF8A5E0A;
        int caraAlta = apagada ? 0xFF6A7581 : 0xFFFFE067;
        int caraBaja = apagada ? 0xFF49535E : 0xFFD99A18;
        int sombra = apagada ? 0xFF3C4650 : 0xFFA8720C;
        int brillo = apagada ? 0xFF98A2AE : 0xFFFFFBE0;

        // Rim with clipped corners
        g.fill(x + 1, y, x + s - 1, y + s, aro);
        g.fill(x, y + 1, x + s, y + s - 1, aro);

        // The face gradient is inset one pixel, which leaves a one-pixel rim ring around it.
        g.fillGradient(x + 1, y + 1, x + s - 1, y + s - 1, caraAlta, caraBaja);

        // At s = 8 the face spans 6×6 pixels, and the shading takes its last row and last column.
        if (s >= 8) {
            // Shade along the bottom and right edges
            g.fill(x + 2, y + s - 2, x + s - 1, y + s - 1, sombra);
            g.fill(x + s - 2, y + 2, x + s - 1, y + s - 1, sombra);
            // Highlight in the top-left corner
            g.fill(x + 2, y + 2, x + 4, y + 3, brillo);
            g.fill(x + 2, y + 3, x + 3, y + 4, brillo);
        } else {
            // Small coins only get a single highlight pixel
            g.fill(x + 2, y + 2, x + 3, y + 3, brillo);
        }
    }

    /**
     * Draws two rings outside the s-square at alpha round(68 × i) and round(17 × i), with the
     * intensity capped at 1; intensity 0.5 gives 34 and 9. Rings whose alpha rounds to 0 are
     * skipped, and the RGB is fixed rather than taken from a palette field.
     */
    public static void monedaHalo(GuiGraphics g, int x, int y, int s, float intensidad) {
        if (intensidad <= 0.01f) return;
        int base = 0x00FFD24C;
        for (int i = 1; i <= 2; i++) {
            int alfa = Math.round(68f / (i * i) * Math.min(1f, intensidad));
            if (alfa > 0) roundedFrame(g, x - i, y - i, x + s + i, y + s + i, (alfa << 24) | base);
        }
    }
}
