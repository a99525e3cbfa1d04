package com.telsalio.common.market;

import java.util.UUID;

/** Valida anclas de página sin asumir que el contenido vivo sigue igual. */
public final class PageAnchor {

    private PageAnchor() {}

    /** Datos mínimos que se memorizan para recuperar la página. */
    public record Estado(int revision, String firma, int indiceFin, UUID idFin, int cuenta) {}

    /**
     * True only if the anchor has the same revision and signature, ends exactly where the new page
     * starts, and the item at its end still has the same id.
     */
    public static boolean sirve(Estado ancla, int revision, String firma, int desde,
                                int tamanoLista, UUID idEnUltima, UUID cursorId) {
        if (ancla == null || ancla.revision() != revision || firma == null
                || !firma.equals(ancla.firma())) return false;
        // Una página anterior debe terminar exactamente donde comienza la página nueva.
        if (ancla.cuenta() != desde) return false;
        // indiceFin must lie in 1..tamanoLista for the live list.
        if (ancla.indiceFin() <= 0 || ancla.indiceFin() > tamanoLista) return false;
        if (idEnUltima == null || !idEnUltima.equals(ancla.idFin())) return false;
        // Si hay cursor, debe apuntar al mismo elemento final del ancla.
        return cursorId == null || cursorId.equals(ancla.idFin());
    }
}
