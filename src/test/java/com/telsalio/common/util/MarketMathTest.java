/*
 * Covers MarketMath, the arithmetic for wallet balances, sale tax, listing fees and stack counts.
 * Every operation saturates rather than wrapping, and none lets a balance or net amount drop below
 * zero. Each assertion is a worked input and output.
 */
package com.telsalio.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Balances, tax, fees and stack counts the market and wallet compute through MarketMath. */
class MarketMathTest {

    @Test
    void overflowSaturatesInsteadOfWrapping() {
        assertEquals(Long.MAX_VALUE, MarketMath.safeAdd(Long.MAX_VALUE, 1));
        assertEquals(Long.MAX_VALUE, MarketMath.safeMultiply(Long.MAX_VALUE / 2, 3));
        // Here the fixed part is already Long.MAX_VALUE, so adding 10% of 1000 saturates.
        assertEquals(Long.MAX_VALUE, MarketMath.comisionPublicacion(1000, Long.MAX_VALUE, 0.1));
    }

    @Test
    void creditTreatsNegativeBalanceAsZeroAndNeverLowersIt() {
        // A stored balance of -50 counts as 0, so crediting 10 gives 10. A negative credit leaves
        // 100 unchanged.
        assertEquals(10, MarketMath.saldoTrasAbono(-50, 10));
        assertEquals(100, MarketMath.saldoTrasAbono(100, -5));
        assertEquals(Long.MAX_VALUE, MarketMath.saldoTrasAbono(Long.MAX_VALUE - 1, 5));
        assertEquals(0, MarketMath.saldoLeido(-3));
    }

    @Test
    void taxRoundsToNearestAndNetNeverGoesNegative() {
        // Tax 1000 × 0.025 = 25, leaving a net of 975.
        assertEquals(975, MarketMath.netoTrasImpuesto(1000, 0.025));
        assertEquals(990, MarketMath.netoTrasImpuesto(999, 0.009)); // tax 8.991 rounds to 9
        assertEquals(1000, MarketMath.netoTrasImpuesto(1000, 0.0));
        // A rate above one would make the net negative, so it stops at 0.
        assertEquals(0, MarketMath.netoTrasImpuesto(1000, 1.5));
    }

    @Test
    void listingFeeIsFixedPlusRoundedPercentage() {
        // Fixed 10 plus 1000 × 0.05 = 50 gives 60.
        assertEquals(60, MarketMath.comisionPublicacion(1000, 10, 0.05));
        assertEquals(10, MarketMath.comisionPublicacion(1000, 10, 0.0));
    }

    @Test
    void stacksNeededIsCeilingDivision() {
        // This is ceiling division: 130 items at 64 per stack need 3 stacks. A stack size of 0 is
        // treated as one per stack, and a count too large for int saturates at Integer.MAX_VALUE.
        assertEquals(3, MarketMath.stacksNecesarios(64, 130));
        assertEquals(2, MarketMath.stacksNecesarios(64, 128));
        assertEquals(5, MarketMath.stacksNecesarios(0, 5));
        assertEquals(0, MarketMath.stacksNecesarios(64, 0));
        assertEquals(Integer.MAX_VALUE, MarketMath.stacksNecesarios(1, Long.MAX_VALUE));
    }
}
