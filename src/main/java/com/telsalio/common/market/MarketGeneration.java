package com.telsalio.common.market;

/**
 * Contador de generación del mercado. Empieza en {@link #INICIAL}; {@link #avanzar} suma uno y vuelve a
 * {@link #INICIAL} si el valor es inválido (menor que 1) o llegó a {@code Integer.MAX_VALUE}.
 *
 * Sin Minecraft.
 */
public final class MarketGeneration {

    private MarketGeneration() {
    }

    /** Generación inicial. */
    public static final int INICIAL = 1;

    public static int avanzar(int actual) {
        // Example: 5 becomes 6, while Integer.MAX_VALUE and 0 both become 1. The result is never
        // below 1.
        return (actual < 1 || actual >= Integer.MAX_VALUE) ? INICIAL : actual + 1;
    }
}
