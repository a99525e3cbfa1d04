package com.telsalio.common.market;

/**
 * Curva de precio compilada: si está inactiva, los pasos se toman como cero. Sin Minecraft.
 *
 * {@link #PLANA} es la curva apagada.
 */
public record CurvaPrecio(boolean activa,
                          double pasoCompra,
                          double pasoVenta,
                          double factorMin,
                          double factorMax) {

    public static final CurvaPrecio PLANA = new CurvaPrecio(false, 0.0, 0.0, 0.0, 0.0);

    /** Lo que cuesta comprar un lote empezando por la unidad {@code base}, con la curva compilada. */
    public long totalCompra(long precio, long base, int cantidad) {
        // When inactive only the step is zeroed. factorMin and factorMax are passed unchanged.
        return PriceMath.costeCompraLote(precio, cantidad,
                activa ? pasoCompra : 0.0, base, factorMin, factorMax);
    }

    /** Lo que rinde vender un lote empezando por la unidad {@code base}, con la curva compilada. */
    public long totalVenta(long precio, long base, int cantidad) {
        // Selling uses pasoVenta and buying pasoCompra, so the two sides can move at different
        // rates.
        return PriceMath.ingresoVentaLote(precio, cantidad,
                activa ? pasoVenta : 0.0, base, factorMin, factorMax);
    }
}
