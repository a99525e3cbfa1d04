/*
 * Side of a market order: VENTA sells, COMPRA buys.
 */
package com.telsalio.common.market;

public enum OrderType {
    VENTA, COMPRA;

    public boolean isSell() {
        return this == VENTA;
    }
}
