package com.telsalio.common.market;

/**
 * Foto de un perfil archivado en frío.
 *
 * El constructor sanea los valores: nombre nulo pasa a vacío, contadores y tiempos negativos pasan a cero
 * y {@code limiteCustom} menor que -1 pasa a -1.
 *
 * {@code entregasBuzon} = entregas del buzón durante la vida fría; un registro con entregas no se restaura.
 */
public record ColdRecord(
        String nombre,
        long ultimaConexionMs,
        long saldo,
        long repSuma,
        int repVotos,
        long ventas,
        long compras,
        long monedasGanadas,
        long monedasGastadas,
        int limiteCustom,
        long ultimaPublicacionMs,
        boolean salarioEntregado,
        int entregasBuzon
) {
    /**
     * Every field is clamped on construction, so a record never carries a negative counter or
     * time.
     */
    public ColdRecord {
        nombre = nombre == null ? "" : nombre;
        saldo = Math.max(0L, saldo);
        repSuma = Math.max(0L, repSuma);
        repVotos = Math.max(0, repVotos);
        ventas = Math.max(0L, ventas);
        compras = Math.max(0L, compras);
        monedasGanadas = Math.max(0L, monedasGanadas);
        monedasGastadas = Math.max(0L, monedasGastadas);
        ultimaConexionMs = Math.max(0L, ultimaConexionMs);
        ultimaPublicacionMs = Math.max(0L, ultimaPublicacionMs);
        entregasBuzon = Math.max(0, entregasBuzon);
        // Values from -1 upward pass unchanged. Only those below are pulled up to -1.
        if (limiteCustom < -1) limiteCustom = -1;
    }

    /**
     * ¿Se puede restaurar al volver? Solo mientras el buzón no entregó nada durante la vida fría.
     */
    public boolean esRestaurable() {
        // A single mailbox delivery during cold life is enough to block restoring.
        return entregasBuzon == 0;
    }
}
