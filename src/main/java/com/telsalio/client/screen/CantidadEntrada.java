package com.telsalio.client.screen;

import com.telsalio.common.util.MarketMath;

/**
 * El campo de CANTIDAD del comercio. Puro (sin Minecraft): la recepción de
 * teclas la hace la pestaña que lo usa; el valor nunca sale de [1, {@link #maximo}].
 */
final class CantidadEntrada {

    /** Un {@code long} tiene como mucho 19 dígitos. */
    private static final int MAX_DIGITOS = 19;

    /** El máximo de esta compra. Nunca &lt; 1. */
    private long maximo = 1;
    /** El texto mostrado; se acota al escribir y también al leer el valor. */
    private String texto = "1";
    /** Recién fijado: el primer dígito reemplaza el texto y el borrado lo vacía. */
    private boolean preseleccionado = true;

    /** Rearma el campo con su máximo y su valor de partida. */
    void reiniciar(long maximo, long inicial) {
        // The maximum is floored at 1, so the range [1, maximo] is never empty.
        this.maximo = Math.max(1, maximo);
        fijar(inicial);
    }

    /** El valor acotado a [1, máximo]. */
    long valor() {
        return acotar(parse(texto));
    }

    long maximo() {
        return maximo;
    }

    String texto() {
        return texto;
    }

    /** Añade un dígito (respetando el tope de dígitos). Devuelve si la tecla se consumió. */
    boolean escribir(char c) {
        if (c < '0' || c > '9') return false;
        String base = preseleccionado ? "" : texto; // sobre un valor preseleccionado: reemplaza
        preseleccionado = false;
        // At 19 digits the key is swallowed without changing the text.
        if (base.length() >= MAX_DIGITOS) return true;
        // Un 0 a la izquierda no se escribe.
        if (base.isEmpty() && c == '0') {
            texto = base;
            return true;
        }
        // Each keystroke clamps the text. With maximo 64, typing "6" then "5" shows 64, not 65.
        texto = String.valueOf(acotar(parse(base + c)));
        return true;
    }

    /** Borra el último dígito, o todo si el valor estaba preseleccionado.
     *  Devuelve si hubo cambio. */
    boolean borrar() {
        // On a preselected value, the first delete clears everything.
        if (preseleccionado && !texto.isEmpty()) {
            limpiar();
            return true;
        }
        if (texto.isEmpty()) return false;
        texto = texto.substring(0, texto.length() - 1);
        return true;
    }

    /** Vacía el campo y quita la preselección. */
    void limpiar() {
        texto = "";
        preseleccionado = false;
    }

    /** Escribe un valor concreto, acotado, y lo deja preseleccionado. */
    void fijar(long valor) {
        texto = String.valueOf(acotar(valor));
        preseleccionado = true;
    }

    /** Suma/resta sin desborde, acotado. */
    void ajustar(long delta) {
        // Starts from the clamped value, so an empty field adjusts from 1. safeAdd keeps a huge
        // delta from wrapping around.
        fijar(MarketMath.safeAdd(valor(), delta));
    }

    /** Salta al máximo. */
    void alMaximo() {
        fijar(maximo);
    }

    private long acotar(long valor) {
        return Math.max(1, Math.min(maximo, valor));
    }

    /**
     * Lectura saturada de dígitos: vacío = 0, y un número que no cabe en un
     * {@code long} = {@code Long.MAX_VALUE} (luego lo acota el máximo).
     */
    private static long parse(String s) {
        if (s.isEmpty()) return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // 19 digits can still exceed Long.MAX_VALUE (for example nineteen 9s). Such input
            // saturates instead of failing.
            return Long.MAX_VALUE; // demasiado grande: que acote el máximo
        }
    }
}
