/*
 * Checks the wealth leaderboard. MEJOR_PRIMERO orders rows, and top merges live balances with cold
 * records, keeping only the best k. Where a player has both, the live balance and the looked-up
 * name and operation count replace the cold record. operaciones adds sales and purchases, ignores
 * negatives and saturates.
 */
package com.telsalio.common.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The wealth leaderboard: its order, the k bound, and live balances winning over cold records. */
class WealthRankingTest {

    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);
    private static final UUID C = new UUID(0, 3);
    private static final UUID D = new UUID(0, 4);

    /**
     * Builds a cold record in which only the name, balance, sales and purchases differ between
     * callers.
     */
    private static ColdRecord frio(String nombre, long saldo, long ventas, long compras) {
        return new ColdRecord(nombre, 0, saldo, 0, 0, ventas, compras, 0, 0, -1, 0, false, 0);
    }

    @Test
    void orderIsFortuneThenOperationsDescThenNameThenUuid() {
        // Fila takes id, name, fortune and operations. The expected order is fortune descending,
        // then operations descending, then name, then UUID.
        WealthRanking.Fila rico = new WealthRanking.Fila(D, "zed", 500, 0);
        WealthRanking.Fila activo = new WealthRanking.Fila(C, "zed", 100, 9);
        WealthRanking.Fila ana = new WealthRanking.Fila(B, "ana", 100, 1);
        WealthRanking.Fila bob1 = new WealthRanking.Fila(A, "bob", 100, 1);
        WealthRanking.Fila bob2 = new WealthRanking.Fila(B, "bob", 100, 1);
        List<WealthRanking.Fila> filas = new ArrayList<>(List.of(bob2, ana, bob1, activo, rico));
        filas.sort(WealthRanking.MEJOR_PRIMERO);
        assertEquals(List.of(rico, activo, ana, bob1, bob2), filas);
    }

    @Test
    void topKeepsBestKAndLiveBalanceWinsOverColdRecord() {
        Map<UUID, Long> vivos = Map.of(A, 100L, B, 50L);
        // A is in both maps, so its live balance of 100 replaces the stale 999. With k = 2 the
        // result is C at 300 and A at 100, ahead of B at 50 and D at 10.
        Map<UUID, ColdRecord> frios = Map.of(C, frio("cold", 300, 1, 2), A, frio("stale", 999, 0, 0), D, frio("poor", 10, 0, 0));
        List<WealthRanking.Fila> top = WealthRanking.top(2, vivos, frios,
                id -> id.equals(A) ? new WealthRanking.Ficha("alive", 7) : null);
        // C has no live entry, so it keeps its cold name and 1 + 2 = 3 operations. A takes "alive"
        // and 7 from the lookup.
        assertEquals(List.of(new WealthRanking.Fila(C, "cold", 300, 3), new WealthRanking.Fila(A, "alive", 100, 7)), top);

        // Four distinct UUIDs across both maps give four rows, while k = 0 or null maps give an
        // empty list.
        assertEquals(4, WealthRanking.top(10, vivos, frios, null).size());
        assertEquals(List.of(), WealthRanking.top(0, vivos, frios, null));
        assertEquals(List.of(), WealthRanking.top(3, null, null, null));
    }

    @Test
    void operationsIgnoreNegativesAndSaturate() {
        // The negative count is treated as zero, so 0 + 3 = 3.
        assertEquals(3, WealthRanking.operaciones(-5, 3));
        assertEquals(Long.MAX_VALUE, WealthRanking.operaciones(Long.MAX_VALUE, 1));
    }
}
