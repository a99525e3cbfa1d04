package com.telsalio.common.market;

/**
 * Origen de una entrada del buzón del jugador, identificado por un id estable. Un id desconocido
 * cae en {@link #DESCONOCIDO}.
 */
public enum OrigenBuzon {

    /** Sin origen reconocible. */
    DESCONOCIDO(0),

    COMPRA(1),

    VENTA(2),

    REEMBOLSO(3);

    /**
     * Ids must stay within 0..15. A larger id makes the static block throw at class
     * initialisation.
     */
    private static final OrigenBuzon[] POR_ID = new OrigenBuzon[16];

    static {
        for (OrigenBuzon o : values()) POR_ID[o.id] = o;
    }

    private final int id;

    OrigenBuzon(int id) {
        this.id = id;
    }

    /** Id estable del origen. */
    public int id() {
        return id;
    }

    /** Resuelve un id; {@link #DESCONOCIDO} para los ids no registrados. */
    public static OrigenBuzon porId(int id) {
        if (id < 0 || id >= POR_ID.length) return DESCONOCIDO;
        OrigenBuzon o = POR_ID[id];
        // Gaps in the table also resolve to DESCONOCIDO.
        return o == null ? DESCONOCIDO : o;
    }
}
