package com.telsalio.common.market;

import com.telsalio.common.util.MarketMath;

/**
 * Funciones puras de precio dinámico: el precio cambia al comprar/vender y vuelve hacia el base
 * con el tiempo. Sin dependencias de Minecraft. Comparten el ancla: franja [factorMin · base,
 * factorMax · base].
 */
public final class PriceMath {
    private PriceMath() {}

    /** Ancla {@code precio} a la franja [factorMin · base, factorMax · base], mínimo 1. */
    public static long clampToBase(long precio, long base, double factorMin, double factorMax) {
        // A base ≤ 0 turns off the band, and only negative prices are raised to 0.
        if (base <= 0) return Math.max(0, precio);
        // For example, base 100 with factors 0.5 and 2.0 gives [50, 200]. max never drops below
        // min, even if the factors are swapped.
        long min = Math.max(1L, Math.round(base * factorMin));
        long max = Math.max(min, Math.round(base * factorMax));
        return Math.max(min, Math.min(max, precio));
    }

    /**
     * Precio de compra tras que el jugador compra {@code cantidad} ítems (la tienda se encarece).
     * Garantiza al menos +1 antes de anclar a la franja.
     */
    public static long trasCompra(long precioCompra, int cantidad, double pasoPorUnidad, long base, double factorMin, double factorMax) {
        if (precioCompra <= 0 || pasoPorUnidad <= 0.0 || cantidad <= 0) return precioCompra;
        // For example, 100 with step 0.01 and 5 units gives round(105.0) = 105.
        long nuevo = Math.round(precioCompra * (1.0 + pasoPorUnidad * cantidad));
        // At small prices rounding can leave the price unchanged. For example, 10 × 1.01 rounds to
        // 10, so it is forced to 11.
        if (nuevo == precioCompra) nuevo = precioCompra + 1;
        return clampToBase(nuevo, base, factorMin, factorMax);
    }

    /**
     * Precio de venta tras que el jugador vende {@code cantidad} ítems (el sistema paga menos).
     * Garantiza al menos −1, sin bajar de 1, antes de anclar a la franja.
     */
    public static long trasVenta(long precioVenta, int cantidad, double pasoPorUnidad, long base, double factorMin, double factorMax) {
        if (precioVenta <= 0 || pasoPorUnidad <= 0.0 || cantidad <= 0) return precioVenta;
        // The factor stops at 0, so a large batch can round to 0 before being raised to 1.
        double factor = Math.max(0.0, 1.0 - pasoPorUnidad * cantidad);
        long nuevo = Math.round(precioVenta * factor);
        if (nuevo == precioVenta) nuevo = precioVenta - 1;
        return clampToBase(Math.max(1L, nuevo), base, factorMin, factorMax);
    }

    /**
     * Coste total de comprar {@code cantidad} ítems uno a uno desde {@code precioCompra}: la primera
     * unidad cuesta {@code precioCompra} y la unidad i cuesta el precio tras i compras.
     */
    public static long costeCompraLote(long precioCompra, int cantidad, double pasoPorUnidad, long base, double factorMin, double factorMax) {
        return recorrerLote(true, precioCompra, cantidad, pasoPorUnidad, base, factorMin, factorMax);
    }

    /** Ingreso total de vender {@code cantidad} ítems uno a uno desde {@code precioVenta}. */
    public static long ingresoVentaLote(long precioVenta, int cantidad, double pasoPorUnidad, long base, double factorMin, double factorMax) {
        return recorrerLote(false, precioVenta, cantidad, pasoPorUnidad, base, factorMin, factorMax);
    }

    private static long recorrerLote(boolean compra, long precio, int cantidad, double pasoPorUnidad, long base, double factorMin, double factorMax) {
        if (cantidad <= 0 || precio <= 0) return 0L;
        // With no step every unit costs the same price.
        if (pasoPorUnidad <= 0.0) return MarketMath.safeMultiply(precio, cantidad);
        long total = 0L;
        for (int i = 0; i < cantidad; i++) {
            // Unit i is priced from the starting price after i steps rather than chained, and the
            // loop runs once per unit.
            long unidad = i == 0 ? precio
                    : (compra
                            ? trasCompra(precio, i, pasoPorUnidad, base, factorMin, factorMax)
                            : trasVenta(precio, i, pasoPorUnidad, base, factorMin, factorMax));
            total = MarketMath.safeAdd(total, unidad);
        }
        return total;
    }

    /**
     * Mueve {@code actual} hacia el precio {@code base} una fracción {@code ratio} de la distancia,
     * sin cruzar el base. Mínimo ±1 para que un ratio bajo también avance.
     */
    public static long haciaBase(long actual, long base, double ratio) {
        if (actual == base || ratio <= 0.0) return actual;
        // For example, actual 200, base 100 and ratio 0.25 give delta -25, so the result is 175.
        long delta = Math.round((base - actual) * ratio);
        if (delta == 0) delta = base > actual ? 1 : -1;
        long resultado = actual + delta;
        // The clamp keeps the forced ±1 from passing the base.
        return base > actual ? Math.min(resultado, base) : Math.max(resultado, base);
    }

    /**
     * Venta corregida para no pagar más de lo que se cobra: si la venta supera a la compra, se baja
     * al nivel de la compra. Con {@code compra ≤ 0} devuelve la venta sin tocar.
     */
    public static long margenCorregido(long precioCompra, long precioVenta) {
        if (precioCompra <= 0 || precioVenta <= precioCompra) return precioVenta;
        return precioCompra;
    }

    /**
     * {@code true} si el precio de venta supera al de compra, ambos positivos.
     */
    public static boolean margenInvertido(long precioCompra, long precioVenta) {
        return precioCompra > 0 && precioVenta > 0 && precioVenta > precioCompra;
    }
}
