package com.telsalio.common.market;

/**
 * Topes duros compartidos entre cliente y servidor, para que cada punto de entrada valide con la
 * misma definición de "demasiado grande".
 */
public final class MarketLimits {

    /** Cantidad de unidades por transacción. */
    public static final long MAX_CANTIDAD = 1_000_000;

    /** Precio unitario o total aceptado. Evita overflows y valores absurdos. */
    public static final long MAX_PRECIO = 1_000_000_000;

    /** Tamaño máximo en bytes de la plantilla de una orden. */
    public static final int MAX_BYTES_PLANTILLA = 16_384;

    /**
     * Holds only constants; the private constructor prevents instances.
     */
    private MarketLimits() {}
}
