/*
 * Batches notices per recipient. The first anotar for a recipient opens a window of ventanaTicks
 * ticks, later calls add to its counters, and tick hands back each summary whose window ran out
 * and removes it. Entries keep first-noted order, so summaries that expire on the same tick come
 * out in that order.
 */
package com.telsalio.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AvisosAgrupados<K, N> {

    public record Resumen<N>(int operaciones, long unidades, long monedas, N nombre, boolean variosItems) {}

    public record Entrega<K, N>(K destinatario, Resumen<N> resumen) {}

    private static final class Acumulado<N> {
        int operaciones;
        long unidades;
        long monedas;
        String claveItem;
        N nombre;
        boolean variosItems;
        int ticksRestantes;
    }

    private final int ventanaTicks;
    private final Map<K, Acumulado<N>> pendientes = new LinkedHashMap<>();

    public AvisosAgrupados(int ventanaTicks) {
        this.ventanaTicks = Math.max(1, ventanaTicks);
    }

    /**
     * A null recipient is ignored, and negative units or coins count as zero.
     */
    public void anotar(K destinatario, String claveItem, N nombre, long unidades, long monedas) {
        if (destinatario == null) return;
        Acumulado<N> a = pendientes.get(destinatario);
        if (a == null) {
            a = new Acumulado<>();
            // The first item key and name are kept; a later note with a different key only sets
            // variosItems, so the name describes the first item.
            a.claveItem = claveItem;
            a.nombre = nombre;
            a.ticksRestantes = ventanaTicks;
            pendientes.put(destinatario, a);
        } else if (!Objects.equals(a.claveItem, claveItem)) {
            a.variosItems = true;
        }
        if (a.operaciones < Integer.MAX_VALUE) a.operaciones++;
        a.unidades = sumaSaturada(a.unidades, Math.max(0L, unidades));
        a.monedas = sumaSaturada(a.monedas, Math.max(0L, monedas));
    }

    public List<Entrega<K, N>> tick() {
        if (pendientes.isEmpty()) return List.of();
        List<Entrega<K, N>> salida = null;
        Iterator<Map.Entry<K, Acumulado<N>>> it = pendientes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Acumulado<N>> e = it.next();
            Acumulado<N> a = e.getValue();
            // With ventanaTicks 2, a notice noted before tick 1 is emitted on tick 2; notes added
            // meanwhile do not extend the window.
            if (--a.ticksRestantes > 0) continue;
            if (salida == null) salida = new ArrayList<>();
            salida.add(new Entrega<>(e.getKey(),
                    new Resumen<>(a.operaciones, a.unidades, a.monedas, a.nombre, a.variosItems)));
            it.remove();
        }
        return salida == null ? List.of() : salida;
    }

    public boolean pendiente(K destinatario) { return pendientes.containsKey(destinatario); }

    public void olvidar(K destinatario) { pendientes.remove(destinatario); }

    public void limpiar() { pendientes.clear(); }

    private static long sumaSaturada(long a, long b) {
        // Both inputs are non-negative here, so an overflow wraps below a and is caught by r < a.
        long r = a + b;
        return r < a ? Long.MAX_VALUE : r;
    }
}
