package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Placa de saldo del jugador: su widget, la animación del contador y el destello al cambiar el
 * saldo. El cambio se detecta comparando el saldo de cada frame con el anterior, y la animación se
 * calcula por frame.
 */
final class PlacaSaldo {
    /** Animación del saldo: el contador se desliza desde el valor anterior. */
    private static final int ANIM_MS = 400;
    private static final int ALTO = 18;
    private static final int PAD = 8;
    private static final int HUECO = 5;
    private static final int MONEDA = 9;

    /**
     * Long.MIN_VALUE in hasta means no balance has been read yet. The first frame shows the real
     * balance without animating.
     */
    private long desde = Long.MIN_VALUE;
    private long hasta = Long.MIN_VALUE;
    private long inicioMs = 0L;
    private boolean subiendo = true;

    private int x1, y1, x2, y2;

    boolean contiene(int mouseX, int mouseY) {
        return mouseX >= x1 && mouseX < x2 && mouseY >= y1 && mouseY < y2;
    }

    void dibujar(GuiGraphics gfx, Font font, int panelY, int anclaDerecha, int mouseX, int mouseY) {
        String cifra = MarketFormat.dinero(animado());
        int anchoTexto = font.width(cifra);
        // Chip width follows the formatted figure: text 30 wide gives 8+9+5+30+8 = 60, anchored 10
        // px left of anclaDerecha.
        int ancho = PAD + MONEDA + HUECO + anchoTexto + PAD;
        x2 = anclaDerecha - 10;
        x1 = x2 - ancho;
        y1 = panelY + 7;
        y2 = y1 + ALTO;

        boolean hover = contiene(mouseX, mouseY);
        float destello = destello();
        // A drop shows the charge flash; a rise shows the coin halo instead.
        boolean cobrando = !subiendo && destello > 0.01f;
        int acento = cobrando ? MarketTheme.FLASH_COBRO : MarketTheme.ACCENT_GOLD;
        MarketTheme.controlChip(gfx, x1, y1, x2, y2, acento, hover || cobrando, false, 1f);
        if (cobrando) {
            // Brillo que se desvanece tras un cobro.
            int alfa = Math.round(0x4D * destello);
            gfx.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, (alfa << 24) | (MarketTheme.FLASH_COBRO & 0x00FFFFFF));
        }
        int iconoX = x1 + PAD;
        int iconoY = y1 + (ALTO - MONEDA) / 2;
        float halo = Math.max(hover ? 0.45f : 0f, subiendo ? destello : 0f);
        MarketTheme.monedaHalo(gfx, iconoX, iconoY, MONEDA, halo);
        MarketTheme.moneda(gfx, iconoX, iconoY, MONEDA, false);
        gfx.drawString(font, cifra, iconoX + MONEDA + HUECO, MarketTheme.yTexto(y1, y2),
                MarketTheme.TEXT_GOLD, true);
    }

    private long animado() {
        long real = ClientMarketCache.getBalance();
        if (hasta == Long.MIN_VALUE) {
            desde = real;
            hasta = real;
            return real;
        }
        if (real != hasta) {
            subiendo = real > hasta;
            // Restarting from the current interpolated value rather than the old target avoids a
            // jump when the balance changes mid-animation.
            desde = interpolado();
            hasta = real;
            inicioMs = System.currentTimeMillis();
        }
        return interpolado();
    }

    private long interpolado() {
        if (desde == hasta) return hasta;
        float t = (System.currentTimeMillis() - inicioMs) / (float) ANIM_MS;
        if (t >= 1f) {
            desde = hasta;
            return hasta;
        }
        // Ease-out cubic: at t=0.5 the counter has covered 1-0.125 = 87.5% of the distance.
        float eased = 1f - (float) Math.pow(1f - Math.max(0f, t), 3);
        return desde + Math.round((hasta - desde) * (double) eased);
    }

    /** 1 recién cambiado el saldo, 0 tras {@link #ANIM_MS}. */
    private float destello() {
        // inicioMs starts at 0, so before any change the elapsed time is huge and the result is 0.
        return 1f - Math.min(1f, (System.currentTimeMillis() - inicioMs) / (float) ANIM_MS);
    }
}
