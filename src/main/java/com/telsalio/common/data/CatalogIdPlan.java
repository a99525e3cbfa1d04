package com.telsalio.common.data;

/**
 * Plan PURO de reparto de ids de catálogo:
 *
 *  - reparto: los ids ya concedidos (mayor o igual que {@link #PRIMER_ID}) no se tocan; los que siguen sin
 *    asignar (menores que {@link #PRIMER_ID}) reciben el siguiente id libre, nunca uno que ya esté en uso.
 *  - saneado del contador: el contador nunca queda por debajo de {@link #PRIMER_ID} ni por debajo de
 *    ningún id vivo.
 *
 * Sin Minecraft.
 */
public final class CatalogIdPlan {

    private CatalogIdPlan() {}

    /** Valor centinela "sin asignar". */
    public static final long ID_NINGUNO = 0L;
    /** Primer id que se concede. */
    public static final long PRIMER_ID = 1L;

    /** Resultado del reparto: ids definitivos (en el mismo orden de entrada) y contador corregido. */
    public record Reparto(long[] ids, long siguiente) {}

    /**
     * Concede ids a los no asignados a partir de {@code siguienteDeclarado}, sin tocar ningún id vivo y sin
     * repetir uno. Pura: no muta la entrada.
     */
    public static Reparto repartir(long[] ids, long siguienteDeclarado) {
        // Clones so the caller's array is never written. A null input counts as empty and gives an
        // empty result.
        long[] salida = ids == null ? new long[0] : ids.clone();
        long siguiente = Math.max(PRIMER_ID, siguienteDeclarado);
        // Sube el cursor por encima de todo id vivo antes de repartir, para no conceder uno repetido.
        for (long id : salida) {
            // Only live ids (at least PRIMER_ID) push the counter. The rest are left for the next
            // loop.
            if (id >= PRIMER_ID && id + 1L > siguiente) siguiente = id + 1L;
        }
        for (int i = 0; i < salida.length; i++) {
            // Example: ids {0, 7, 0, 3} with declared counter 2 become {8, 7, 9, 3}, and the
            // counter ends at 10.
            if (salida[i] < PRIMER_ID) salida[i] = siguiente++;
        }
        return new Reparto(salida, siguiente);
    }

    /**
     * ¿Cambiaría algo al repartir? Cierto si el contador declarado debe corregirse o si algún id quedaría
     * distinto.
     */
    public static boolean necesitaReparto(long[] ids, long siguienteDeclarado) {
        Reparto r = repartir(ids, siguienteDeclarado);
        // Compared against the clamped value, so a declared 0 with nothing else to raise is not
        // reported as a change.
        if (r.siguiente() != Math.max(PRIMER_ID, siguienteDeclarado)) return true;
        // ids is only indexed when the result has entries, so a null input reads nothing here.
        for (int i = 0; i < r.ids().length; i++) if (r.ids()[i] != ids[i]) return true;
        return false;
    }
}
