package com.telsalio.common.market;

/**
 * Presupuesto de bytes para el envío por lotes de las entradas del buzón.
 */
public final class PresupuestoBuzon {

    /** Tope duro por entrada. */
    public static final int MAX_BYTES_ENTRADA = 32_768;
    private PresupuestoBuzon() {}

    /**
     * Toma el prefijo de entradas que cabe en {@code presupuesto}: las entradas a partir de la
     * primera que desborda quedan fuera. Si la primera no cabe pero no supera {@code maxEntrada},
     * va sola.
     *
     * @param bytesPorEntrada bytes de cada entrada en su orden de envío.
     * @param presupuesto     bytes disponibles para este envío.
     * @param maxEntrada      tope duro por entrada.
     * @return cuántas entradas embarcar (0 = no entra ninguna).
     */
    public static int cuantasCaben(int[] bytesPorEntrada, int presupuesto, int maxEntrada) {
        // With no entries the result is always 0, even if the budget is positive.
        if (bytesPorEntrada == null || bytesPorEntrada.length == 0) return 0;
        long acumulado = 0L;
        int caben = 0;
        for (int bytes : bytesPorEntrada) {
            // Negative sizes count as zero. The sum is a long so large sizes cannot overflow.
            acumulado += Math.max(0, bytes);
            if (acumulado > presupuesto) break;
            ++caben;
        }
        // An oversized first entry still goes alone so the queue keeps moving. For example, budget
        // 1000 and sizes [5000, 10] with max 32768 give 1.
        if (caben == 0 && bytesPorEntrada[0] <= maxEntrada) return 1;
        return caben;
    }

    /** Bytes que suman las primeras {@code cuantas} entradas, acotado a {@code Integer.MAX_VALUE}. */
    public static int bytesDe(int[] bytesPorEntrada, int cuantas) {
        long total = 0L;
        for (int i = 0; i < Math.min(cuantas, bytesPorEntrada.length); ++i) {
            total += Math.max(0, bytesPorEntrada[i]);
        }
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }
}
