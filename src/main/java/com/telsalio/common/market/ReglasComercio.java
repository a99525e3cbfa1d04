package com.telsalio.common.market;

/**
 * Reglas puras del núcleo comercial frente a cuarentena, congelación o permisos creativos. No
 * conoce Minecraft ni estado mutable.
 */
public final class ReglasComercio {

    private ReglasComercio() {}

    /** Motivo principal que bloquea una acción en el momento de cumplirla. */
    public enum Rechazo {
        NINGUNO,
        ORDEN_RETENIDA,
        DUENO_CONGELADO,
        PROPIA,
        MODO_CREATIVO
    }

    /** Una orden queda retenida si lo está ella misma o si está congelado su dueño. */
    public static boolean retenida(boolean enCuarentena, boolean duenoCongelado) {
        return enCuarentena || duenoCongelado;
    }

    /**
     * Las retenidas sólo son visibles para su dueño. Una plantilla excedida queda fuera del listado
     * para todos.
     */
    public static boolean visibleEnListado(boolean propia, boolean retenida, boolean plantillaExcede) {
        // An oversized template hides the order even from its owner.
        if (plantillaExcede) return false;
        return propia || !retenida;
    }

    /** El modo creativo bloquea la acción salvo que esté permitido. */
    public static boolean creativoBloqueado(boolean enCreativo, boolean permitido) {
        return enCreativo && !permitido;
    }

    /**
     * Evalúa una acción en el momento de cumplimiento. Orden de prioridad: cuarentena, dueño
     * congelado, orden propia y restricción creativa.
     */
    public static Rechazo alCumplir(
            boolean enCuarentena,
            boolean duenoCongelado,
            boolean propia,
            OrderType tipo,
            boolean enCreativo,
            boolean creativoPermitido) {
        // The first matching reason wins, so reordering these checks changes which rejection is
        // reported.
        if (enCuarentena) return Rechazo.ORDEN_RETENIDA;
        if (duenoCongelado) return Rechazo.DUENO_CONGELADO;
        if (propia) return Rechazo.PROPIA;
        // The creative restriction applies only to COMPRA orders.
        if (tipo == OrderType.COMPRA && creativoBloqueado(enCreativo, creativoPermitido)) {
            return Rechazo.MODO_CREATIVO;
        }
        return Rechazo.NINGUNO;
    }
}
