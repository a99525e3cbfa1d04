package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Medidor de rendimiento interno del mercado. Se activa desde la configuración.
 *
 * <p>Funciona contando cada operación rotulada: veces que se ejecuta, tiempo total y el peor caso.
 */
public final class MarketProfiler {

    /** Acumulado de una operación rotulada. */
    public static final class Medida {
        /** Número de veces que se ha ejecutado la operación. */
        public long llamadas;
        /** Tiempo total en nanosegundos. */
        public long nanosTotales;
        /** Peor caso observado, en nanosegundos. */
        public long peorNanos;

        public double mediaMs() {
            // For example, 3 calls totalling 6,000,000 ns give 2.0 ms. With zero calls it returns
            // 0 instead of dividing by zero.
            return llamadas == 0 ? 0.0 : (nanosTotales / (double) llamadas) / 1.0E6;
        }

        public double totalMs() {
            return nanosTotales / 1.0E6;
        }

        public double peorMs() {
            return peorNanos / 1.0E6;
        }
    }

    private static final Map<String, Medida> MEDIDAS = new LinkedHashMap<>();
    /**
     * The window starts when the class loads and restarts on every reiniciar().
     */
    private static long desdeMs = System.currentTimeMillis();

    private MarketProfiler() {
    }

    /**
     * Marca el inicio de una operación. Devuelve el instante a guardar; con el análisis
     * desactivado devuelve 0 y no se toma ninguna medida.
     */
    public static long inicio() {
        // A return value of 0 is the signal to fin() that nothing was measured, so callers must
        // pass it back unchanged.
        return TelsaLioConfig.isProfilingEnabled() ? System.nanoTime() : 0L;
    }

    /** Cierra una operación abierta con {@link #inicio()}. */
    public static void fin(String operacion, long desde) {
        // Skips operations opened while profiling was off. A later enable mid-operation does not
        // produce a half measurement.
        if (desde == 0L) return;
        long transcurrido = System.nanoTime() - desde;
        Medida m = MEDIDAS.computeIfAbsent(operacion, k -> new Medida());
        m.llamadas++;
        m.nanosTotales += transcurrido;
        if (transcurrido > m.peorNanos) m.peorNanos = transcurrido;
    }

    /**
     * This is a read-only view, not a copy, so later fin() and reiniciar() calls show through it.
     */
    public static Map<String, Medida> medidas() {
        return Collections.unmodifiableMap(MEDIDAS);
    }

    /** Milisegundos desde la última puesta a cero: cuándo empezó la ventana que muestran las medidas. */
    public static long ventanaMs() {
        return System.currentTimeMillis() - desdeMs;
    }

    /**
     * Pone a cero el acumulado y reinicia la ventana.
     */
    public static void reiniciar() {
        MEDIDAS.clear();
        desdeMs = System.currentTimeMillis();
    }
}
