/*
 * Covers StockMath, which keeps shop stock between zero and a ceiling derived from the base stock.
 * It moves stock back toward the base on restock, subtracts on buys, adds on sells and reports the
 * room left before the ceiling. The special value INFINITO passes through the stock-returning
 * methods unchanged.
 */
package com.telsalio.common.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Server shop stock with a ceiling: the ceiling, restock drift, buys, sells and room left. */
class StockMathTest {

    /**
     * The marker for unlimited stock; haciaBase, trasCompra and trasVenta return it as given.
     */
    private static final int INF = StockMath.INFINITO;
    private static final int MAX = Integer.MAX_VALUE;

    @Test
    void ceilingIsRoundedBaseTimesFactorNeverBelowBase() {
        // The ceiling is the rounded base × factor but never below the base: 10 × 1.5 = 15, and 10
        // × 0.5 = 5 is raised to 10. Base 0, factor 0 or an overflowing product all mean no
        // ceiling, shown as Integer.MAX_VALUE.
        assertEquals(15, StockMath.tope(10, 1.5));
        assertEquals(10, StockMath.tope(10, 0.5));
        assertEquals(MAX, StockMath.tope(0, 1.5));
        assertEquals(MAX, StockMath.tope(10, 0.0));
        assertEquals(MAX, StockMath.tope(MAX / 2, 4.0));
    }

    @Test
    void restockMovesTowardBaseByAtLeastOneWithoutPassingIt() {
        // The gap of 3 × 0.1 is only 0.3, so the step is raised to one.
        assertEquals(8, StockMath.haciaBase(7, 10, 0.1));
        assertEquals(12, StockMath.haciaBase(13, 10, 0.1));
        assertEquals(10, StockMath.haciaBase(0, 10, 2.0));
        assertEquals(15, StockMath.haciaBase(20, 10, 0.5));
        assertEquals(INF, StockMath.haciaBase(INF, 10, 0.5));
        assertEquals(7, StockMath.haciaBase(7, 0, 0.5));
    }

    @Test
    void buyingOnlySubtractsDownToZero() {
        assertEquals(7, StockMath.trasCompra(10, 3));
        assertEquals(0, StockMath.trasCompra(5, 10));
        assertEquals(INF, StockMath.trasCompra(INF, 3));
    }

    @Test
    void sellingAddsUpToCeilingButNeverLowersStock() {
        // The sold amount is added up to ceiling 15, and stock already above it, 20, is left as it
        // is.
        assertEquals(8, StockMath.trasVenta(3, 10, 1.5, 5));
        assertEquals(15, StockMath.trasVenta(12, 10, 1.5, 5));
        assertEquals(20, StockMath.trasVenta(20, 10, 1.5, 5));
        assertEquals(MAX, StockMath.trasVenta(MAX - 1, 0, 1.5, 5)); // no ceiling: saturates
        assertEquals(INF, StockMath.trasVenta(INF, 10, 1.5, 5));
    }

    @Test
    void roomLeftBeforeCeiling() {
        // From 12 toward ceiling 15, only 3 of the 5 offered fit. With infinite stock or no
        // ceiling, the whole amount fits.
        assertEquals(3, StockMath.cabenHastaTope(12, 10, 1.5, 5));
        assertEquals(0, StockMath.cabenHastaTope(20, 10, 1.5, 5));
        assertEquals(15, StockMath.cabenHastaTope(-5, 10, 1.5, 20)); // negative non-infinite counts as 0
        assertEquals(5, StockMath.cabenHastaTope(INF, 10, 1.5, 5));
        assertEquals(5, StockMath.cabenHastaTope(12, 0, 1.5, 5));
        assertEquals(0, StockMath.cabenHastaTope(0, 10, 1.5, 0));
    }
}
