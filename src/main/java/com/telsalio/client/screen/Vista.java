package com.telsalio.client.screen;

/**
 * La sección que está a la vista del panel unificado.
 */
enum Vista {
    /** Explorar las órdenes abiertas. */
    EXPLORAR,
    /** Crear una orden. */
    CREAR,
    /** Mis órdenes. */
    MIS_ORDENES,
    /** Buzón. */
    BUZON,
    /** Estadísticas. */
    STATS,
    /** La vista del aldeano. */
    ALDEANO;

    /** ¿Es una de las dos vistas que muestran órdenes? */
    boolean esDeOrdenes() {
        // Only EXPLORAR and MIS_ORDENES count. Every other section returns false.
        return this == EXPLORAR || this == MIS_ORDENES;
    }
}
