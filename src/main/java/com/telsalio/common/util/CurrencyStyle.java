/*
 * Holds how a currency amount is shown: a name, a symbol, and whether the symbol trails the
 * figure. The compact constructor cleans both texts and falls back to the defaults, so every
 * instance carries non-empty, trimmed, length-limited text with no control characters or
 * section-sign codes. valido checks raw text against the same rules without changing it.
 */
package com.telsalio.common.util;

public record CurrencyStyle(String nombre, String simbolo, boolean simboloDetras) {

    public static final String NOMBRE_DEFECTO = "Coins";
    public static final String SIMBOLO_DEFECTO = "$";

    public static final int MAX_NOMBRE = 24;
    public static final int MAX_SIMBOLO = 4;

    public static final int MAX_NOMBRE_CHARS = 48;
    public static final int MAX_SIMBOLO_CHARS = 8;

    public static final CurrencyStyle DEFECTO = new CurrencyStyle(NOMBRE_DEFECTO, SIMBOLO_DEFECTO, false);

    // Section sign, which introduces a formatting code
    private static final int SECCION = 167;

    public CurrencyStyle {
        nombre = saneado(nombre, MAX_NOMBRE, NOMBRE_DEFECTO);
        simbolo = saneado(simbolo, MAX_SIMBOLO, SIMBOLO_DEFECTO);
    }

    public String conNombre(long cantidad) { return conNombre(Long.toString(cantidad)); }

    public String conNombre(String cifra) { return cifra + " " + nombre; }

    public String conSimbolo(long cantidad) { return conSimbolo(Long.toString(cantidad)); }

    public String conSimbolo(String cifra) {
        if (simboloDetras) return cifra + " " + simbolo;
        // A leading minus moves ahead of the symbol, so -5 with $ becomes -$5, while a trailing
        // symbol gives -5 $.
        if (!cifra.isEmpty() && cifra.charAt(0) == '-') return "-" + simbolo + cifra.substring(1);
        return simbolo + cifra;
    }

    public static boolean valido(String texto, int maxPuntosDeCodigo) {
        // Text with leading or trailing whitespace fails rather than being trimmed.
        if (texto == null || !texto.equals(texto.trim()) || texto.isEmpty()) return false;
        if (texto.codePointCount(0, texto.length()) > maxPuntosDeCodigo) return false;
        return !tieneCaracteresProhibidos(texto);
    }

    private static String saneado(String bruto, int maxPuntosDeCodigo, String defecto) {
        if (bruto == null) return defecto;
        StringBuilder limpio = new StringBuilder(bruto.length());
        for (int i = 0; i < bruto.length(); ) {
            int cp = bruto.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == SECCION) {
                // Drop the formatting code together with the character that follows it
                if (i < bruto.length()) i += Character.charCount(bruto.codePointAt(i));
                continue;
            }
            if (Character.isISOControl(cp)) continue;
            limpio.appendCodePoint(cp);
        }
        String texto = limpio.toString().trim();
        if (texto.isEmpty()) return defecto;
        if (texto.codePointCount(0, texto.length()) > maxPuntosDeCodigo) {
            // Truncation counts code points, so a surrogate pair is never split. Trimming again
            // removes a space left at the cut, and an all-space result falls back to the default.
            texto = texto.substring(0, texto.offsetByCodePoints(0, maxPuntosDeCodigo)).trim();
            if (texto.isEmpty()) return defecto;
        }
        return texto;
    }

    private static boolean tieneCaracteresProhibidos(String texto) {
        return texto.codePoints().anyMatch(CurrencyStyle::prohibido);
    }

    private static boolean prohibido(int codePoint) {
        return codePoint == SECCION || Character.isISOControl(codePoint);
    }
}
