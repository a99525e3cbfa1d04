/*
 * Exercises IncomeMath.decidir, which takes the last-payout anchor, the interval, the current
 * time, an allowed flag and a payout cap. It returns how many payouts are due and where the anchor
 * moves. total multiplies one payout by that count and saturates instead of overflowing.
 */
package com.telsalio.common.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Income payouts: how many are due and where the last-payout anchor moves. */
class IncomeMathTest {

    private static void decide(long pagos, long ancla, IncomeMath.Decision d) {
        assertEquals(pagos, d.pagos(), "payouts");
        assertEquals(ancla, d.nuevaAncla(), "anchor");
    }

    @Test
    void nothingHappensBeforeDueOrWithoutInterval() {
        IncomeMath.Decision antes = IncomeMath.decidir(1000, 100, 1099, true, 5);
        assertFalse(antes.tocaPagar());
        assertFalse(antes.tocaReanclar());
        assertFalse(IncomeMath.decidir(0, 0, 5000, true, 5).tocaReanclar());
        assertFalse(IncomeMath.decidir(1000, 100, 1099, false, 5).tocaReanclar());
    }

    @Test
    void duePaymentsAdvanceAnchorByWholeIntervals() {
        decide(1, 1100, IncomeMath.decidir(1000, 100, 1100, true, 5));
        // Anchor 1000 with interval 100 at time 1350: three whole intervals have passed, so three
        // payouts are due. The anchor moves to 1300 and keeps the leftover 50.
        decide(3, 1300, IncomeMath.decidir(1000, 100, 1350, true, 5));
        decide(3, 1300, IncomeMath.decidir(1000, 100, 1300, true, 3));
    }

    @Test
    void overdueBeyondCapPaysCapAndReanchorsAtNow() {
        // Ten intervals are overdue but the cap is 3, so three are paid and the anchor jumps to
        // now, 2000.
        decide(3, 2000, IncomeMath.decidir(1000, 100, 2000, true, 3));
        // With cap 0 the expected result is a single payout and an anchor reset to now.
        decide(1, 1350, IncomeMath.decidir(1000, 100, 1350, true, 0));
    }

    @Test
    void blockedOrFutureAnchorPaysNothingAndReanchorsAtNow() {
        decide(0, 1350, IncomeMath.decidir(1000, 100, 1350, false, 5));
        // Time 500 is before anchor 1000, so nothing is paid and the anchor moves back to now.
        decide(0, 500, IncomeMath.decidir(1000, 100, 500, true, 5));
    }

    @Test
    void totalSaturates() {
        assertEquals(150, IncomeMath.total(50, 3));
        assertEquals(Long.MAX_VALUE, IncomeMath.total(Long.MAX_VALUE / 2, 3));
    }
}
