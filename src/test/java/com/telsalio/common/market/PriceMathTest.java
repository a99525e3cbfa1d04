/*
 * Covers PriceMath, the arithmetic behind shop price moves: clamping to a band around the base
 * price, the step a buy or sell applies, and the totals for a batch. It also covers drifting a
 * price back toward its base and keeping the sell price from exceeding the buy price. Each method
 * is a pure function of its arguments, so each assertion is a worked example.
 */
package com.telsalio.common.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Server shop price moves: the band, buy/sell steps, batch totals, drift to base and margin fix. */
class PriceMathTest {

    @Test
    void bandAnchorsToBaseTimesFactors() {
        // The band is base × 0.5 to base × 2.0, here 50 to 200.
        assertEquals(200, PriceMath.clampToBase(300, 100, 0.5, 2.0));
        assertEquals(50, PriceMath.clampToBase(10, 100, 0.5, 2.0));
        assertEquals(200, PriceMath.clampToBase(10, 100, 2.0, 0.5)); // swapped factors: max never below min
        assertEquals(1, PriceMath.clampToBase(0, 1, 0.1, 2.0));      // band minimum is 1
        assertEquals(500, PriceMath.clampToBase(500, 0, 0.5, 2.0));  // base 0: no band
        assertEquals(0, PriceMath.clampToBase(-5, 0, 0.5, 2.0));
    }

    @Test
    void buyingRaisesAndSellingLowersByAtLeastOne() {
        // 100 with factor 0.01 for 5 units lands on 105. 10 for one unit would move only 0.1 but
        // is raised to 11 by the one-unit minimum step. 199 plus 20 units overshoots and is
        // clamped to 200.
        assertEquals(105, PriceMath.trasCompra(100, 5, 0.01, 100, 0.5, 2.0));
        assertEquals(11, PriceMath.trasCompra(10, 1, 0.01, 10, 0.5, 2.0));
        assertEquals(200, PriceMath.trasCompra(199, 20, 0.01, 100, 0.5, 2.0));
        assertEquals(100, PriceMath.trasCompra(100, 5, 0.0, 100, 0.5, 2.0));
        assertEquals(95, PriceMath.trasVenta(100, 5, 0.01, 100, 0.5, 2.0));
        assertEquals(9, PriceMath.trasVenta(10, 1, 0.01, 10, 0.5, 2.0));
        // Selling 50 from 60 would go below the band floor of 100 × 0.5, so the price stops at 50.
        assertEquals(50, PriceMath.trasVenta(60, 50, 0.01, 100, 0.5, 2.0));
        assertEquals(1, PriceMath.trasVenta(100, 200, 0.01, 0, 0.5, 2.0)); // factor stops at 0, raised to 1
    }

    @Test
    void batchPricesUnitIFromStartAfterISteps() {
        // Unit i is priced from the start price after i single-unit steps: 100, 101, 102 when
        // buying and 100, 99, 98 when selling.
        assertEquals(100 + 101 + 102, PriceMath.costeCompraLote(100, 3, 0.01, 100, 0.5, 2.0));
        assertEquals(100 + 99 + 98, PriceMath.ingresoVentaLote(100, 3, 0.01, 100, 0.5, 2.0));
        assertEquals(300, PriceMath.costeCompraLote(100, 3, 0.0, 100, 0.5, 2.0));
        // Base 0 means no band, and 3 × (MAX / 2) saturates at Long.MAX_VALUE instead of wrapping.
        assertEquals(Long.MAX_VALUE, PriceMath.costeCompraLote(Long.MAX_VALUE / 2, 3, 0.0, 0, 0.5, 2.0));
        assertEquals(0, PriceMath.ingresoVentaLote(100, 0, 0.01, 100, 0.5, 2.0));
    }

    @Test
    void driftMovesTowardBaseWithoutCrossingIt() {
        // Drift closes the given fraction of the gap. A gap of 100 × 0.25 moves the price 25
        // toward the base from either side.
        assertEquals(175, PriceMath.haciaBase(200, 100, 0.25));
        assertEquals(125, PriceMath.haciaBase(100, 200, 0.25));
        assertEquals(100, PriceMath.haciaBase(101, 100, 0.1)); // forced -1
        assertEquals(100, PriceMath.haciaBase(99, 100, 0.1));  // forced +1
        // Fraction 3.0 would carry the price past the base, so it stops at the base.
        assertEquals(100, PriceMath.haciaBase(200, 100, 3.0));
        assertEquals(200, PriceMath.haciaBase(200, 100, 0.0));
    }

    @Test
    void sellNeverPaysMoreThanBuyCosts() {
        // A sell price of 120 above a buy price of 100 is cut to 100. A buy price of 0 turns the
        // check off, matching margenInvertido.
        assertEquals(100, PriceMath.margenCorregido(100, 120));
        assertEquals(80, PriceMath.margenCorregido(100, 80));
        assertEquals(120, PriceMath.margenCorregido(0, 120));
        assertTrue(PriceMath.margenInvertido(100, 120));
        assertFalse(PriceMath.margenInvertido(100, 100));
        assertFalse(PriceMath.margenInvertido(0, 120));
    }
}
