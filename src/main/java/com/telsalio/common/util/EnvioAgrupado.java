/*
 * Collects dirty keys and releases them together once every intervaloTicks ticks; a key marked
 * several times is sent once, in first-marked order.
 */
package com.telsalio.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class EnvioAgrupado<K> {

    private final int intervaloTicks;
    private final Set<K> sucios = new LinkedHashSet<>();
    private int ticksDesdeEnvio = 0;

    public EnvioAgrupado(int intervaloTicks) {
        this.intervaloTicks = Math.max(1, intervaloTicks);
    }

    public void marcar(K clave) {
        if (clave != null) sucios.add(clave);
    }

    public List<K> tick() {
        // The counter runs even when nothing is marked: with 3, ticks 1 and 2 return empty and
        // tick 3 flushes.
        if (++ticksDesdeEnvio < intervaloTicks) return List.of();
        ticksDesdeEnvio = 0;
        if (sucios.isEmpty()) return List.of();
        List<K> salida = List.copyOf(sucios);
        sucios.clear();
        return salida;
    }

    public boolean pendiente(K clave) { return sucios.contains(clave); }

    public void limpiar() {
        sucios.clear();
        ticksDesdeEnvio = 0;
    }
}
