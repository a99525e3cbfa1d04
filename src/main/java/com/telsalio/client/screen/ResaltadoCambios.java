package com.telsalio.client.screen;

import java.util.Arrays;

/**
 * Detecta qué posiciones de una lista visible acaban de cambiar y cuándo, para que el llamador
 * pueda resaltarlas. Una "posición" es un índice estable dentro de la página leída (no una
 * identidad del elemento), así que el llamador tiene que llamar a {@link #reiniciar()} cada vez
 * que cambie lo que esa página representa.
 */
public final class ResaltadoCambios {
    /** Cuánto dura el destello tras un cambio. */
    public static final long DURACION_MS = 2500L;

    private final long[] firmas;
    private final long[] cambioMs;
    private boolean conReferencia;
    /** Último cambio registrado en cualquier posición; Long.MIN_VALUE si todavía no hubo ninguno. */
    private long ultimoCambioMs = Long.MIN_VALUE;

    public ResaltadoCambios(int posiciones) {
        // A negative size becomes zero positions; then every update reports no change.
        this.firmas = new long[Math.max(0, posiciones)];
        this.cambioMs = new long[this.firmas.length];
        reiniciar();
    }

    /** Compara las firmas nuevas con las previas y marca las posiciones cambiadas. La primera
     *  lectura tras reiniciar solo se toma como referencia, sin marcar ningún cambio. */
    public boolean actualizar(long[] nuevas, long ahoraMs) {
        // Only the first n positions are compared. Extra new entries are ignored, and positions
        // past a shorter array keep their old signature.
        int n = Math.min(firmas.length, nuevas == null ? 0 : nuevas.length);
        if (!conReferencia) {
            // A null reading still counts as the reference, so the next call already marks
            // changes.
            System.arraycopy(nuevas == null ? new long[0] : nuevas, 0, firmas, 0, n);
            conReferencia = true;
            return false;
        }
        boolean alguno = false;
        for (int i = 0; i < n; i++) {
            if (nuevas[i] != firmas[i]) {
                firmas[i] = nuevas[i];
                cambioMs[i] = ahoraMs;
                alguno = true;
            }
        }
        if (alguno) ultimoCambioMs = ahoraMs;
        return alguno;
    }

    /** Intensidad del destello 1→0 durante los primeros {@link #DURACION_MS}, o 0 si nunca hubo
     *  o ya se desvaneció. */
    public float intensidad(int posicion, long ahoraMs) {
        if (posicion < 0 || posicion >= cambioMs.length) return 0f;
        return intensidadDesde(cambioMs[posicion], ahoraMs);
    }

    /** ¿Sigue activo el destello del último cambio registrado en cualquier posición? */
    public boolean algunaActiva(long ahoraMs) {
        return intensidadDesde(ultimoCambioMs, ahoraMs) > 0f;
    }

    public void reiniciar() {
        Arrays.fill(firmas, 0L);
        // Long.MIN_VALUE marks "never changed", so intensity is 0 instead of being computed from a
        // huge elapsed time.
        Arrays.fill(cambioMs, Long.MIN_VALUE);
        conReferencia = false;
        ultimoCambioMs = Long.MIN_VALUE;
    }

    private static float intensidadDesde(long desdeMs, long ahoraMs) {
        if (desdeMs == Long.MIN_VALUE) return 0f;
        long pasado = ahoraMs - desdeMs;
        // A timestamp ahead of ahoraMs gives full intensity, never above 1.
        if (pasado < 0) return 1f;
        if (pasado >= DURACION_MS) return 0f;
        // E.g. 1000 ms elapsed gives 1 - 1000/2500 = 0.6.
        return 1f - ((float) pasado / DURACION_MS);
    }
}
