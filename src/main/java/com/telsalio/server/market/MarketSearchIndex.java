/*
 * Builds a word index over a list of texts, where each lowercased word maps to a bit set holding
 * the list positions of the texts that contain it. A search splits the query the same way and
 * treats each term as a prefix of indexed words. It then intersects the per-term results, so a
 * text matches only if every term matches. The map is not changed after construction.
 */
package com.telsalio.server.market;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class MarketSearchIndex {
    public static final MarketSearchIndex VACIO = new MarketSearchIndex(new TreeMap<>(), 0);

    private final TreeMap<String, BitSet> porPalabra;
    private final int documentos;

    private MarketSearchIndex(TreeMap<String, BitSet> porPalabra, int documentos) {
        this.porPalabra = porPalabra;
        this.documentos = documentos;
    }

    /**
     * Bit i stands for textos.get(i), so search results map back to the input list by position.
     * Null or empty input returns VACIO.
     */
    public static MarketSearchIndex construir(List<String> textos) {
        if (textos == null || textos.isEmpty()) return VACIO;
        TreeMap<String, BitSet> indice = new TreeMap<>();
        for (int i = 0; i < textos.size(); i++) {
            for (String palabra : trocear(textos.get(i))) {
                indice.computeIfAbsent(palabra, p -> new BitSet()).set(i);
            }
        }
        return new MarketSearchIndex(indice, textos.size());
    }

    /**
     * Returns null when the query yields no terms, and an empty set when any term matches nothing.
     * For "esp hie", the result is the texts having a word starting with "esp" and one starting
     * with "hie".
     */
    public BitSet buscar(String consulta) {
        List<String> terminos = trocear(consulta);
        if (terminos.isEmpty()) return null;
        BitSet acumulado = null;
        for (String termino : terminos) {
            BitSet delTermino = porPrefijo(termino);
            if (delTermino.isEmpty()) return new BitSet();
            if (acumulado == null) acumulado = delTermino;
            else {
                // Here and() changes acumulado, which is a new union built by porPrefijo, so the
                // index's own sets stay untouched.
                acumulado.and(delTermino);
                if (acumulado.isEmpty()) return acumulado;
            }
        }
        return acumulado;
    }

    private BitSet porPrefijo(String prefijo) {
        BitSet union = new BitSet();
        // All indexed words starting with the prefix lie between it and prefix + '\uffff'
        Map<String, BitSet> franja = porPalabra.subMap(prefijo, true, prefijo + Character.MAX_VALUE, false);
        for (BitSet bits : franja.values()) union.or(bits);
        return union;
    }

    /**
     * Splits on each char that is not a letter or digit, so "Espada-de Hierro" gives [espada, de,
     * hierro].
     */
    static List<String> trocear(String texto) {
        List<String> salida = new ArrayList<>();
        if (texto == null || texto.isEmpty()) return salida;
        StringBuilder actual = new StringBuilder();
        String minusculas = texto.toLowerCase(Locale.ROOT);
        for (int i = 0; i < minusculas.length(); i++) {
            char c = minusculas.charAt(i);
            if (Character.isLetterOrDigit(c)) actual.append(c);
            else if (actual.length() > 0) {
                salida.add(actual.toString());
                actual.setLength(0);
            }
        }
        if (actual.length() > 0) salida.add(actual.toString());
        return salida;
    }

    public int documentos() {
        return documentos;
    }

    public int palabras() {
        return porPalabra.size();
    }
}
