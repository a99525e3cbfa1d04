package com.telsalio.common.market;

/**
 * Matemática pura del <b>stock con techo</b>: todo ints, donde
 * {@link #INFINITO -1} es el stock infinito.
 */
public final class StockMath {

    /** Stock infinito: no se resta, no se suma y no se topa. */
    public static final int INFINITO = -1;
    /** Valor que indica que no hay tope. */
    public static final int SIN_TOPE = 2147483647;

    private StockMath() {}

    /** {@code true} si el stock es infinito. */
    public static boolean infinito(int stock) {
        return stock == INFINITO;
    }

    /**
     * Tope absoluto de una entry: {@code base·factorTope} redondeado, saturado y
     * nunca menor que {@code base}. Con base ≤ 0 o factor ≤ 0 no hay tope
     * ({@link Integer#MAX_VALUE}).
     */
    public static int tope(int base, double factorTope) {
        if (base <= 0 || factorTope <= 0.0) return Integer.MAX_VALUE;
        // Example: base 10 with factor 1.5 gives 15. Factor 0.5 gives 5, but the result is raised
        // to the base, 10.
        long techo = Math.round((double) base * factorTope);
        // Compared as long before the cast, so a huge product saturates instead of wrapping.
        if (techo >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.max((long) base, techo);
    }

    /**
     * Acerca el stock a su base en una fracción {@code ratio} de la diferencia
     * (redondeada, al menos una unidad). Una entry infinita queda infinita; un
     * ratio ≤ 0 o una base ≤ 0 no mueven nada; nunca sobrepasa la base.
     */
    public static int haciaBase(int actual, int base, double ratio) {
        if (infinito(actual) || base <= 0 || ratio <= 0.0) return actual;
        if (actual == base) return actual;
        // Example: actual 7, base 10, ratio 0.1 rounds 0.3 to 0. The next line forces +1, giving
        // 8.
        long delta = Math.round(((long) base - actual) * ratio);
        if (delta == 0) delta = base > actual ? 1 : -1; // avanza siempre al menos una unidad
        long resultado = actual + delta;
        // Clamping stops a ratio above 1 from jumping past the base. Example: actual 0, base 10,
        // ratio 2 gives 10, not 20.
        resultado = base > actual ? Math.min(resultado, base) : Math.max(resultado, base);
        return (int) Math.max(0L, resultado);
    }

    /**
     * Tras una compra: solo se resta, con mínimo 0. Infinito queda infinito.
     */
    public static int trasCompra(int actual, int cantidad) {
        if (infinito(actual) || cantidad <= 0) return actual;
        // Subtracted as long, so a large cantidad cannot wrap around.
        return (int) Math.max(0L, (long) actual - cantidad);
    }

    /**
     * Cuántas unidades caben en una entry sin pasar su tope: holgura
     * {@code techo − actual}, nunca negativa. Infinito o sin tope → {@code cantidad}.
     */
    public static int cabenHastaTope(int actual, int base, double factorTope, int cantidad) {
        if (cantidad <= 0) return 0;
        if (infinito(actual)) return cantidad;
        int techo = tope(base, factorTope);
        if (techo == Integer.MAX_VALUE) return cantidad;
        // A negative stock other than INFINITO counts as 0 here.
        long hueco = (long) techo - Math.max(0, actual);
        if (hueco <= 0) return 0;
        return (int) Math.min(cantidad, hueco);
    }

    /**
     * Tras una venta del jugador: suma <b>hasta el tope</b>, pero <b>nunca baja</b>:
     * una entry que ya estaba por encima del techo conserva su stock. Infinito
     * queda infinito.
     */
    public static int trasVenta(int actual, int base, double factorTope, int cantidad) {
        if (infinito(actual) || cantidad <= 0) return actual;
        long nuevo = (long) actual + cantidad;
        int techo = tope(base, factorTope);
        // Example: base 10, factor 1.5, ceiling 15. Actual 12 selling 5 gives 15. Actual 20
        // selling 5 stays at 20.
        long limite = techo == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(techo, Math.max(0, actual));
        return (int) Math.min(nuevo, limite);
    }
}
