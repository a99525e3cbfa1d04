package com.telsalio.common.market;

import com.telsalio.common.util.MarketMath;

/**
 * Matemática PURA del cobro de nóminas: cuántos pagos tocan y a dónde se mueve el ancla del último pago.
 * Sin Minecraft.
 */
public final class IncomeMath {

    private IncomeMath() {
    }

    /**
     * Lo que toca hacer ahora: cuántos pagos hacer y el nuevo ancla. {@code nuevaAncla} vale
     * {@link #SIN_CAMBIO} cuando el ancla no se mueve.
     */
    public record Decision(long pagos, long nuevaAncla) {

        /** Sin cambio de ancla. */
        public static final long SIN_CAMBIO = Long.MIN_VALUE;

        public boolean tocaPagar() {
            return pagos > 0;
        }

        public boolean tocaReanclar() {
            return nuevaAncla != SIN_CAMBIO;
        }
    }

    private static final Decision NADA = new Decision(0, Decision.SIN_CAMBIO);

    /**
     * Decide el cobro.
     *
     * @param puedeCobrar  si es {@code false} y el pago ya venció, no se paga y se reancla en {@code ahoraMs}
     * @param maxAtrasados tope de pagos por decisión (al menos 1); si vencieron más, se pagan solo esos y se
     *                     reancla en {@code ahoraMs}
     */
    public static Decision decidir(long ultimoPagoMs, long intervaloMs, long ahoraMs,
                                   boolean puedeCobrar, int maxAtrasados) {
        // A zero or negative interval never pays and never moves the anchor.
        if (intervaloMs <= 0) return NADA;
        long transcurrido = ahoraMs - ultimoPagoMs;
        // A future anchor pays nothing and is pulled back to now.
        if (transcurrido < 0) return new Decision(0, ahoraMs); // ancla en el futuro: reanclar en ahora
        if (transcurrido < intervaloMs) return NADA;           // todavía no vence
        // A due period that cannot be collected is dropped, not carried over: the anchor jumps to
        // now.
        if (!puedeCobrar) return new Decision(0, ahoraMs);
        long vencidos = transcurrido / intervaloMs;
        // A cap of zero or below still allows one payment.
        long pagos = Math.min(vencidos, Math.max(1, maxAtrasados));
        // Si se pagó todo lo vencido, el ancla avanza intervalos enteros; si se recortó por el tope, se
        // reancla en ahora y el resto se descarta.
        long nuevaAncla = vencidos > pagos ? ahoraMs : ultimoPagoMs + pagos * intervaloMs;
        return new Decision(pagos, nuevaAncla);
    }

    /** Lo que deposita una nómina por {@code pagos}: cantidad por pagos, con multiplicación segura. */
    public static long total(long cantidad, long pagos) {
        return MarketMath.safeMultiply(cantidad, pagos);
    }
}
