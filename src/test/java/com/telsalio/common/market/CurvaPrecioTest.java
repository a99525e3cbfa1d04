package com.telsalio.common.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Batch totals the shop charges and the screen quotes: each side uses its own step; off is flat. */
class CurvaPrecioTest {

    @Test
    void activeCurveUsesBuyStepForBuyingAndSellStepForSellingInactiveIsFlat() {
        CurvaPrecio curva = new CurvaPrecio(true, 0.01, 0.02, 0.5, 2.0);
        assertEquals(100 + 101 + 102, curva.totalCompra(100, 100, 3));
        assertEquals(100 + 98 + 96, curva.totalVenta(100, 100, 3));

        CurvaPrecio apagada = new CurvaPrecio(false, 0.01, 0.02, 0.5, 2.0);
        assertEquals(300, apagada.totalCompra(100, 100, 3));
        assertEquals(300, apagada.totalVenta(100, 100, 3));
        assertEquals(300, CurvaPrecio.PLANA.totalCompra(100, 100, 3));
    }
}
