/*
 * Helpers for balances, fees and stack counts; the add, multiply and credit helpers turn overflow
 * into Long.MAX_VALUE instead of throwing.
 */
package com.telsalio.common.util;

public final class MarketMath {

    private MarketMath() {}

    public static long safeAdd(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    public static long saldoTrasAbono(long actual, long abono) {
        // A stored negative balance counts as zero, and a non-positive credit leaves it unchanged.
        long base = Math.max(0L, actual);
        if (abono <= 0L) return base;
        if (base > Long.MAX_VALUE - abono) return Long.MAX_VALUE;
        return base + abono;
    }

    public static long saldoLeido(long guardado) {
        return Math.max(0L, guardado);
    }

    public static long safeMultiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    public static long netoTrasImpuesto(long bruto, double tasa) {
        if (tasa <= 0.0) return bruto;
        // The tax is rounded to the nearest unit: 1000 at 0.05 pays 50 and leaves 950, and the
        // result never drops below zero.
        long impuesto = Math.round(bruto * tasa);
        return Math.max(0L, bruto - impuesto);
    }

    public static long comisionPublicacion(long valorTotal, long fija, double porcentaje) {
        long variable = porcentaje <= 0.0 ? 0L : Math.round(valorTotal * porcentaje);
        return safeAdd(fija, variable);
    }

    public static int stacksNecesarios(int maxStack, long unidades) {
        if (unidades <= 0) return 0;
        int porStack = Math.max(1, maxStack);
        long stacks = unidades / porStack;
        // Ceiling division: 130 units at 64 per stack need 3 stacks, and a stack size below 1
        // counts as 1.
        if (unidades % porStack != 0) stacks++;
        return (int) Math.min(Integer.MAX_VALUE, stacks);
    }
}
