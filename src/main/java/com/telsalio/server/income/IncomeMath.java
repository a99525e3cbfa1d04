package com.telsalio.server.income;

/**
 * Aritmética pura de los ingresos automáticos: cuándo vence un pago y cuánto se da, sin tocar
 * datos, el servidor ni el reloj del sistema. El reloj entra como parámetro.
 */
public final class IncomeMath {
    private IncomeMath() {}

    /** Qué debe pagarse ahora y hasta dónde avanza el reloj. */
    public record Vencimiento(boolean hayPago, long periodosPagados, long periodosOmitidos, long nuevoUltimoPagoMs,
            boolean avanzaReloj) {}

    private static Vencimiento quieto(long ultimoPagoMs) {
        return new Vencimiento(false, 0, 0, ultimoPagoMs, false);
    }

    /**
     * Calcula los vencimientos pendientes de un ingreso. Cada periodo devengado avanza el
     * reloj; una recuperación larga entrega como mucho {@code maxAtrasos} importes (al menos
     * uno) y omite el resto.
     */
    public static Vencimiento calcular(long ahoraMs, long ultimoPagoMs, long intervaloMs, long maxAtrasos) {
        // A non-positive interval would divide by zero below, so the entry is left untouched.
        if (intervaloMs <= 0) {
            return quieto(ultimoPagoMs);
        }
        long transcurrido = ahoraMs - ultimoPagoMs;
        if (transcurrido < 0) {
            // Último pago en el futuro: se rebaja al presente sin pagar.
            return new Vencimiento(false, 0, 0, ahoraMs, true);
        }
        if (transcurrido < intervaloMs) {
            return quieto(ultimoPagoMs);
        }
        long periodos = transcurrido / intervaloMs;
        // Math.max(1, ...) means a cap of zero or below still pays one period.
        long pagados = Math.min(periodos, Math.max(1, maxAtrasos));
        // The clock moves by whole periods, including skipped ones. Example: last 0, interval
        // 10_000, now 255_000 gives 25 periods. With a cap of 24, 24 are paid, 1 is skipped, and
        // the new last payment is 250_000; the 5_000 remainder carries over.
        long nuevoUltimo = ultimoPagoMs + periodos * intervaloMs;
        return new Vencimiento(true, pagados, periodos - pagados, nuevoUltimo, true);
    }

    /**
     * Importe de una tanda de periodos, saturado en {@link Long#MAX_VALUE} en vez de
     * desbordarse; 0 si el importe o los periodos no son positivos.
     */
    public static long importePor(long importe, long periodos) {
        if (importe <= 0 || periodos <= 0) {
            return 0;
        }
        try {
            // For example, an amount of 1_000_000_000 over 24 periods is 24_000_000_000, which
            // still fits. Only far larger products saturate.
            return java.lang.Math.multiplyExact(importe, periodos);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
