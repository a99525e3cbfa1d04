package com.telsalio.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Currency name/symbol from config or the rules packet: cleaning, limits, formatting and the config validator. */
class CurrencyStyleTest {

    @Test
    void textIsCleanedTrimmedAndCutOnCodePoints() {
        CurrencyStyle s = new CurrencyStyle(" §a Gold\u0007 ", "§", false);
        assertEquals("Gold", s.nombre());
        assertEquals(CurrencyStyle.SIMBOLO_DEFECTO, s.simbolo());
        assertEquals("😀😀😀😀", new CurrencyStyle("x", "😀😀😀😀😀", false).simbolo());
        assertEquals("a".repeat(23), new CurrencyStyle("a".repeat(23) + " bcdef", "$", false).nombre());
        assertEquals(CurrencyStyle.NOMBRE_DEFECTO, new CurrencyStyle(null, null, false).nombre());
    }

    @Test
    void amountsFormatWithSymbolOrName() {
        CurrencyStyle delante = new CurrencyStyle("Coins", "$", false);
        assertEquals("-$5", delante.conSimbolo(-5));
        assertEquals("$5", delante.conSimbolo(5));
        assertEquals("5 Coins", delante.conNombre(5));
        assertEquals("-5 €", new CurrencyStyle("Euro", "€", true).conSimbolo(-5));
    }

    @Test
    void validatorRejectsInsteadOfRepairing() {
        assertTrue(CurrencyStyle.valido("Coins", CurrencyStyle.MAX_NOMBRE));
        assertTrue(CurrencyStyle.valido("😀".repeat(4), CurrencyStyle.MAX_SIMBOLO));
        assertFalse(CurrencyStyle.valido("😀".repeat(5), CurrencyStyle.MAX_SIMBOLO));
        assertFalse(CurrencyStyle.valido(" Coins", CurrencyStyle.MAX_NOMBRE));
        assertFalse(CurrencyStyle.valido("", CurrencyStyle.MAX_NOMBRE));
        assertFalse(CurrencyStyle.valido(null, CurrencyStyle.MAX_NOMBRE));
        assertFalse(CurrencyStyle.valido("§aCoins", CurrencyStyle.MAX_NOMBRE));
        assertFalse(CurrencyStyle.valido("Co\nins", CurrencyStyle.MAX_NOMBRE));
    }
}
