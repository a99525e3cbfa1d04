/*
 * Reads named colours from loosely JSON-like text with a regex rather than a parser, so pairs are
 * found at any nesting depth. Each key is upper-cased, and keys starting with an underscore are
 * skipped. color turns each value into an int, and keys with unreadable values are listed as
 * ignored. A later duplicate key overwrites an earlier colour.
 */
package com.telsalio.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PaletteScanner {

    /**
     * Both collections are stored as unmodifiable copies.
     */
    public record Lectura(Map<String, Integer> colores, List<String> ignoradas) {

        public Lectura {
            colores = Map.copyOf(colores);
            ignoradas = List.copyOf(ignoradas);
        }

        public boolean vacia() { return colores.isEmpty(); }
    }

    // Matches "KEY": "value" or "KEY": number pairs.
    private static final Pattern PAREJA = Pattern.compile(
            "\"([A-Za-z0-9_]+)\"\\s*:\\s*(?:\"([^\"]*)\"|([-+]?[0-9A-Fa-fxX#]+))");

    private PaletteScanner() {}

    public static Lectura leer(String texto) {
        if (texto == null || texto.isBlank()) return new Lectura(Map.of(), List.of());

        Map<String, Integer> colores = new LinkedHashMap<>();
        List<String> ignoradas = new ArrayList<>();

        Matcher m = PAREJA.matcher(texto);
        while (m.find()) {
            String nombre = m.group(1).toUpperCase(Locale.ROOT);

            // Skipped keys appear in neither the colours nor the ignored list.
            if (nombre.startsWith("_")) continue;

            String valor = (m.group(2) != null) ? m.group(2) : m.group(3);
            OptionalInt color = color(valor);
            if (color.isPresent()) colores.put(nombre, color.getAsInt());
            else ignoradas.add(nombre);
        }
        return new Lectura(colores, ignoradas);
    }

    /**
     * Accepts #RRGGBB, #AARRGGBB, the same after 0x or 0X, or a decimal number, e.g. "#FF8800"
     * gives 0xFFFF8800.
     */
    public static OptionalInt color(String bruto) {
        if (bruto == null) return OptionalInt.empty();
        String texto = bruto.trim();
        if (texto.isEmpty()) return OptionalInt.empty();
        try {
            if (texto.startsWith("#")) return desdeHex(texto.substring(1));
            if (texto.startsWith("0x") || texto.startsWith("0X")) return desdeHex(texto.substring(2));

            long valor = Long.parseLong(texto);
            return enRango(valor);
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    private static OptionalInt desdeHex(String digitos) {
        // Digits are checked one by one because Long.parseLong would also accept a leading sign.
        if (digitos.length() != 6 && digitos.length() != 8) return OptionalInt.empty();
        for (int i = 0; i < digitos.length(); i++) {
            if (Character.digit(digitos.charAt(i), 16) < 0) return OptionalInt.empty();
        }
        long valor = Long.parseLong(digitos, 16);

        // Six digits means RGB without alpha, so make it opaque.
        if (digitos.length() == 6) valor |= 0xFF_000000L;
        return enRango(valor);
    }

    private static OptionalInt enRango(long valor) {
        // Accepts signed and unsigned 32-bit values; the cast keeps the bit pattern, so 4294967295
        // becomes -1 (0xFFFFFFFF).
        if (valor < Integer.MIN_VALUE || valor > 0xFFFFFFFFL) return OptionalInt.empty();
        return OptionalInt.of((int) valor);
    }
}
