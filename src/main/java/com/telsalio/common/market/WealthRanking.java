package com.telsalio.common.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Function;

/**
 * Ranking de riqueza a partir del saldo vivo de los jugadores conectados y
 * del {@link ColdRecord} de los no conectados.
 */
public final class WealthRanking {

    private WealthRanking() {}

    /**
     * Ficha de un jugador conectado: su nombre y sus operaciones.
     */
    public record Ficha(String nombre, long operaciones) {
        /** Ficha vacía, usada cuando no hay ficha para un jugador conectado. */
        public static final Ficha VACIA = new Ficha("", 0L);

        public Ficha {
            // Normalised so that Fila and the comparator never receive a null name or negative
            // operations.
            nombre = nombre == null ? "" : nombre;
            operaciones = Math.max(0L, operaciones);
        }
    }

    /** Fila del ranking: identidad, nombre, fortuna y operaciones. */
    public record Fila(UUID jugador, String nombre, long fortuna, long operaciones) {
        public Fila {
            Objects.requireNonNull(jugador, "jugador");
            nombre = nombre == null ? "" : nombre;
            // Negative balances rank as 0.
            fortuna = Math.max(0L, fortuna);
            operaciones = Math.max(0L, operaciones);
        }
    }

    /**
     * Orden de ranking: mejor primero. Fortuna desc, empate por <b>operaciones</b>
     * desc, luego nombre ascendente; el UUID desempata para que el orden sea total
     * y determinista.
     */
    public static final Comparator<Fila> MEJOR_PRIMERO = Comparator
            .comparingLong(Fila::fortuna).reversed()
            .thenComparing(Comparator.comparingLong(Fila::operaciones).reversed())
            .thenComparing(Fila::nombre)
            .thenComparing(Fila::jugador);

    /**
     * Suma de ventas y compras, ignorando negativos y saturada en
     * {@link Long#MAX_VALUE} si desborda.
     */
    public static long operaciones(long ventas, long compras) {
        long suma = Math.max(0L, ventas) + Math.max(0L, compras);
        // Two non-negative longs can only overflow into a negative value. Example: Long.MAX_VALUE
        // + 1.
        return suma < 0L ? Long.MAX_VALUE : suma;
    }

    /**
     * Los {@code k} jugadores más ricos: los conectados con su saldo vivo y su
     * ficha, y los desconectados con su {@link ColdRecord}. Si un jugador está en
     * ambos mapas manda el saldo vivo. Usa una {@link PriorityQueue} acotada a
     * {@code k} filas. Sin nada que listar devuelve una lista vacía.
     *
     * @param saldosActivos saldo vivo de los conectados; {@code null} equivale a vacío
     * @param fichas proveedor de la ficha de un conectado; si es {@code null} o
     *        devuelve {@code null} se usa {@link Ficha#VACIA}
     */
    public static List<Fila> top(int k,
                                 Map<UUID, Long> saldosActivos,
                                 Map<UUID, ColdRecord> archivados,
                                 Function<UUID, Ficha> fichas) {
        if (k <= 0) return List.of();
        Map<UUID, Long> activos = saldosActivos == null ? Map.of() : saldosActivos;
        Map<UUID, ColdRecord> frios = archivados == null ? Map.of() : archivados;
        // Summed as long so that two huge map sizes cannot overflow the int.
        long universo = (long) activos.size() + frios.size();
        if (universo == 0L) return List.of();

        // Only an initial size. The real bound on retained rows is enforced by ofrecer.
        int capacidad = (int) Math.min(k, universo);
        // The reversed order puts the worst retained row at the head, so eviction is a single
        // poll.
        PriorityQueue<Fila> mejores = new PriorityQueue<>(
                Math.max(1, capacidad), MEJOR_PRIMERO.reversed());
        // Activos primero; un registro frío del mismo jugador se ignora.
        for (Map.Entry<UUID, Long> e : activos.entrySet()) {
            UUID id = e.getKey();
            // Null keys are skipped in case the map allows them.
            if (id == null) continue;
            Ficha ficha = fichas == null ? null : fichas.apply(id);
            if (ficha == null) ficha = Ficha.VACIA;
            long saldo = e.getValue() == null ? 0L : e.getValue().longValue();
            ofrecer(mejores, k, new Fila(id, ficha.nombre(), saldo, ficha.operaciones()));
        }
        for (Map.Entry<UUID, ColdRecord> e : frios.entrySet()) {
            UUID id = e.getKey();
            ColdRecord registro = e.getValue();
            // A player with a live balance is ranked once, from activos.
            if (id == null || registro == null || activos.containsKey(id)) continue;
            ofrecer(mejores, k, new Fila(id, registro.nombre(), registro.saldo(),
                    operaciones(registro.ventas(), registro.compras())));
        }

        List<Fila> salida = new ArrayList<>(mejores);
        // PriorityQueue iteration order is not sorted, so the final order comes from this sort.
        salida.sort(MEJOR_PRIMERO);
        return salida;
    }

    /** Mantiene las {@code k} mejores filas; la cabeza de la cola es la peor retenida. */
    private static void ofrecer(PriorityQueue<Fila> mejores, int k, Fila fila) {
        if (mejores.size() < k) {
            mejores.add(fila);
        } else if (MEJOR_PRIMERO.compare(fila, mejores.peek()) < 0) {
            mejores.poll();
            mejores.add(fila);
        }
    }
}
