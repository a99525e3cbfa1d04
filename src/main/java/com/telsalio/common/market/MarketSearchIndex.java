/*
 * Maps each term to a BitSet of order positions and answers queries by OR-ing the sets of all
 * terms in a prefix range, then AND-ing across query terms. A separate set records every indexed
 * position, so a null, blank or termless query returns all of them. indexOrder and removeOrder
 * must get the same terms for a position so that emptied term sets get dropped.
 */
package com.telsalio.common.market;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Índice invertido para el buscador de órdenes: asocia términos con posiciones de órdenes y
 * busca por prefijo.
 */
public final class MarketSearchIndex {

    /**
     * A sorted map keeps all terms sharing a prefix in one contiguous key range.
     */
    private final NavigableMap<String, BitSet> porTermino = new TreeMap<>();
    private final BitSet ocupadas = new BitSet();

    public void indexOrder(int posicion, Collection<String> terminos) {
        if (posicion < 0 || terminos == null) return;
        ocupadas.set(posicion);
        for (String termino : terminos) {
            if (termino == null || termino.isEmpty()) continue;
            porTermino.computeIfAbsent(termino, t -> new BitSet()).set(posicion);
        }
    }

    public void removeOrder(int posicion, Collection<String> terminos) {
        if (posicion < 0 || terminos == null) return;
        ocupadas.clear(posicion);
        for (String termino : terminos) {
            if (termino == null || termino.isEmpty()) continue;
            BitSet bits = porTermino.get(termino);
            if (bits == null) continue;
            bits.clear(posicion);
            // Dropping emptied sets keeps terminosIndexados counting only terms that still match
            // some order.
            if (bits.isEmpty()) porTermino.remove(termino);
        }
    }

    public void clear() {
        porTermino.clear();
        ocupadas.clear();
    }

    public BitSet search(String consulta) {
        if (consulta == null || consulta.isBlank()) return (BitSet) ocupadas.clone();
        // Example: "Iron-Ingot 2" becomes ["iron","ingot","2"]. A leading separator yields an
        // empty first element, which searchTerms skips.
        return searchTerms(Arrays.asList(consulta.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")));
    }

    public BitSet searchTerms(Collection<String> terminos) {
        if (terminos == null) return (BitSet) ocupadas.clone();
        BitSet resultado = null;
        for (String termino : terminos) {
            if (termino == null || termino.isEmpty()) continue;
            BitSet delTermino = bitsPorPrefijo(termino);
            // A term matching nothing forces an empty intersection, so the search stops early.
            if (delTermino.isEmpty()) return new BitSet();
            // The prefix union is a fresh BitSet, so AND-ing into it in place leaves the index
            // untouched.
            if (resultado == null) resultado = delTermino;
            else {
                resultado.and(delTermino);
                if (resultado.isEmpty()) return resultado;
            }
        }
        return resultado == null ? (BitSet) ocupadas.clone() : resultado;
    }

    private BitSet bitsPorPrefijo(String prefijo) {
        BitSet union = new BitSet();
        // The upper bound is exclusive: for "ir" it is "is", which covers "iron" and "iridium" but
        // not "is".
        SortedMap<String, BitSet> rango = porTermino.subMap(prefijo, siguientePrefijo(prefijo));
        for (BitSet bits : rango.values()) union.or(bits);
        return union;
    }

    private static String siguientePrefijo(String prefijo) {
        char ultimo = prefijo.charAt(prefijo.length() - 1);
        if (ultimo == Character.MAX_VALUE) return prefijo; // evita desbordar el carácter final.
        return prefijo.substring(0, prefijo.length() - 1) + (char) (ultimo + 1);
    }

    public int terminosIndexados() {
        return porTermino.size();
    }

    public int ordenesIndexadas() {
        return ocupadas.cardinality();
    }

    public boolean contieneTermino(String termino) {
        return porTermino.containsKey(termino);
    }

    public Map<String, BitSet> vista() {
        return Collections.unmodifiableMap(porTermino);
    }
}
