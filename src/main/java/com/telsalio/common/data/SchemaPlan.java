package com.telsalio.common.data;

/**
 * Reglas PURAS de la versión del esquema de un archivo: una versión mayor que la actual se reconoce como
 * del futuro; las versiones que faltan avanzan paso a paso; v0 cuenta como "sin versión".
 *
 * Decisiones por versión en entero puro, sin Minecraft ni IO.
 */
public final class SchemaPlan {

    private SchemaPlan() {}

    /** Techo de pasos de migración: un salto mayor se trata como versión basura. */
    public static final int MAX_PASOS = 64;

    /** v0 = archivo sin versión. */
    public static final int VERSION_BASE = 0;

    /** La versión saneada de lo leído en disco: negativos cuentan como v0. */
    public static int versionSaneada(int leida) {
        return Math.max(VERSION_BASE, leida);
    }

    /** ¿El archivo es de una versión posterior a la actual? */
    public static boolean esDelFuturo(int leida, int actual) {
        // Compares the raw value. A negative read is never counted as coming from the future.
        return leida > actual;
    }

    /** ¿Hay versiones que faltan escalar? */
    public static boolean necesitaMigracion(int leida, int actual) {
        return versionSaneada(leida) < actual;
    }

    /** Los pasos a correr, en orden: para cada {@code nivel} en el array, migrar {@code nivel-1 → nivel}. */
    public static int[] pasos(int leida, int actual) {
        int desde = versionSaneada(leida);
        if (desde >= actual) return new int[0];
        // Computed as a long so the difference cannot wrap. desde is never negative here.
        long saltos = (long) actual - desde;
        // A jump beyond MAX_PASOS gives no steps, the same as needing no migration. saltoIncreible
        // tells the two apart.
        if (saltos > MAX_PASOS) return new int[0];
        int[] destinos = new int[(int) saltos];
        // Example: read 2 with current 5 gives {3, 4, 5}, meaning steps 2→3, 3→4 and 4→5.
        for (int i = 0; i < destinos.length; i++) destinos[i] = desde + 1 + i;
        return destinos;
    }

    /** ¿El salto excede el techo? */
    public static boolean saltoIncreible(int leida, int actual) {
        int desde = versionSaneada(leida);
        return desde < actual && (long) actual - desde > MAX_PASOS;
    }
}
