package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.util.MarketMath;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utilidades de formato COMPARTIDAS del mercado: números acotados en ancho y dinero
 * SIEMPRE con la moneda.
 */
public final class MarketFormat {

    private MarketFormat() { }

    /** Parsea un entero desde un campo de texto tolerando blancos; ante un número inválido
     *  devuelve el valor de respaldo en vez de tronar. */
    public static long parseLong(String texto, long respaldo) {
        // texto must not be null, since only NumberFormatException is caught. Values beyond the
        // long range also give respaldo.
        try {
            return Long.parseLong(texto.trim());
        } catch (NumberFormatException ignorada) {
            return respaldo;
        }
    }

    /** Producto precio×cantidad SATURADO, para que no se desborde en silencio. */
    public static long saturado(long a, long b) {
        return MarketMath.safeMultiply(a, b);
    }

    /** Compacta un entero a una etiqueta corta ("8000", "1.5K", "2.0M"). */
    public static String compacto(long valor) {
        long abs = Math.abs(valor);
        // Below 10,000 the value prints in full, e.g. 8000, while 15,000 gives "15.0K".
        // Long.MIN_VALUE keeps its sign under abs and also prints in full.
        if (abs < 10_000) return String.valueOf(valor);
        if (abs < 1_000_000) return String.format(Locale.ROOT, "%.1fK", valor / 1_000.0);
        if (abs < 1_000_000_000) return String.format(Locale.ROOT, "%.1fM", valor / 1_000_000.0);
        return String.format(Locale.ROOT, "%.1fB", valor / 1_000_000_000.0);
    }

    /** Dinero SIEMPRE con su moneda. */
    public static String dinero(long monto) {
        return ClientMarketCache.currency().conSimbolo(conSeparadores(monto));
    }

    /** Dinero COMPACTO con su moneda. */
    public static String dineroCompacto(long monto) {
        return ClientMarketCache.currency().conSimbolo(compacto(monto));
    }

    /**
     * Monto con separadores de miles ("1,234,567"); desde mil millones se acota con B
     * ("1.27B").
     */
    public static String conSeparadores(long monto) {
        if (Math.abs(monto) >= 1_000_000_000L) {
            // Uses the default locale, unlike compacto, so decimal and group separators follow the
            // user's settings.
            return String.format(Locale.getDefault(), "%.2fB", monto / 1_000_000_000.0);
        }
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(monto);
    }
}
