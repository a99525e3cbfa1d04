package com.telsalio.common.market;

import java.util.Locale;

/**
 * Reglas de los ids de tienda, en un solo sitio para que todos los usos las
 * apliquen igual.
 */
public final class ShopIds {

    private ShopIds() {}

    /**
     * Forma canónica de un id introducido por jugador: recortado y en minúsculas,
     * de modo que «Central» y «central» son la misma tienda. {@code null} pasa a
     * cadena vacía.
     */
    public static String normalizar(String bruto) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale. For example,
        // "I" stays "i" under a Turkish locale.
        return bruto == null ? "" : bruto.trim().toLowerCase(Locale.ROOT);
    }

    /** {@code true} si el id normalizado está vacío. */
    public static boolean ninguno(String bruto) {
        return normalizar(bruto).isEmpty();
    }
}
