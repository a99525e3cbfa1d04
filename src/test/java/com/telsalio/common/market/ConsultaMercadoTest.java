/*
 * Pins down how ConsultaMercado.parse turns raw search text into lowercase words, @mod filters and
 * #tag filters. It also pins how casaMod and casaEtiquetas then test a namespace or a list of tags
 * against them. Each test builds a query with parse and checks one accessor or matcher, so the
 * expected lists record the tokenizer's rules.
 */
package com.telsalio.common.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** The market search box: how the text splits into words, @mod and #tag filters, and how they match. */
class ConsultaMercadoTest {

    @Test
    void parseSplitsWordsModsTagsAndFreeText() {
        // In this input @Mine gives the mod mine, #forge:ingots keeps its colon, and a bare @ or
        // @!! gives no mod. Iron-Ore splits at the hyphen, and canción splits at ó into canci and
        // n. textoLibre keeps the words whole but lowercased.
        ConsultaMercado q = ConsultaMercado.parse("  @Mine   #forge:ingots\tIron-Ore @ @!! canción ");
        assertEquals(List.of("mine"), q.mods());
        assertEquals(List.of("forge:ingots"), q.etiquetas());
        assertEquals(List.of("iron", "ore", "canci", "n"), q.palabras());
        assertEquals("iron-ore canción", q.textoLibre());
        assertTrue(ConsultaMercado.parse("   ").sinFiltros());
        assertTrue(ConsultaMercado.parse(null).sinFiltros());
        assertTrue(ConsultaMercado.parse("@").sinFiltros());
    }

    @Test
    void parseLowercasesIndependentlyOfServerLocale() {
        Locale antes = Locale.getDefault();
        try {
            // Under the Turkish locale, IRON lowercases with a dotless i, so this passes only if
            // parse lowercases with a locale-independent rule. The previous default is restored in
            // finally.
            Locale.setDefault(Locale.forLanguageTag("tr"));
            assertEquals(List.of("iron"), ConsultaMercado.parse("IRON").palabras());
        } finally {
            Locale.setDefault(antes);
        }
    }

    @Test
    void indexTermsUseTheSameModFormAsTheTokenizer() {
        ConsultaMercado q = ConsultaMercado.parse("iron @Create");
        // terminoMod is compared against the form parse produces from @Create, so both sides must
        // lowercase the same way.
        assertEquals(List.of("iron", ConsultaMercado.terminoMod("CREATE")), q.terminosIndice());
        assertEquals(List.of("iron"), ConsultaMercado.parse("iron").terminosIndice());
    }

    @Test
    void everyModFilterMustPrefixTheNamespace() {
        assertTrue(ConsultaMercado.parse("@mine").casaMod("minecraft"));
        assertFalse(ConsultaMercado.parse("@mine").casaMod("create"));
        assertFalse(ConsultaMercado.parse("@mine").casaMod(null));
        // Every mod filter must prefix the namespace, and craft is not a prefix of minecraft, so
        // the query fails as a whole.
        assertFalse(ConsultaMercado.parse("@mine @craft").casaMod("minecraft"));
        assertTrue(ConsultaMercado.parse("iron").casaMod("create"));
    }

    @Test
    void tagsMatchFullTagOrPathSegmentPrefixesAndAllMustMatch() {
        List<String> tags = List.of("c:ingots/iron", "minecraft:beacon_payment_items");
        assertTrue(ConsultaMercado.parse("#c:ing").casaEtiquetas(tags));
        assertTrue(ConsultaMercado.parse("#ingots").casaEtiquetas(tags));
        assertTrue(ConsultaMercado.parse("#iron").casaEtiquetas(tags));
        // A tag filter matches a prefix of the full tag or of a path segment. ron sits inside iron
        // but not at a segment start, and c:iron is not a prefix of c:ingots/iron.
        assertFalse(ConsultaMercado.parse("#ron").casaEtiquetas(tags));
        assertFalse(ConsultaMercado.parse("#c:iron").casaEtiquetas(tags));
        assertTrue(ConsultaMercado.parse("#iron #beacon").casaEtiquetas(tags));
        assertFalse(ConsultaMercado.parse("#iron #gems").casaEtiquetas(tags));
        assertTrue(ConsultaMercado.parse("iron").casaEtiquetas(List.of()));
    }
}
