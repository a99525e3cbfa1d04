package com.telsalio.common.market;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Plan de altas del sembrado del catálogo base — PURO: decide qué ids dar de alta en este pase y cuántos
 * quedan fuera, sin tocar registros ni el disco.
 *
 * El pase recorre todos los candidatos contra el catálogo y solo da de alta los ids que todavía faltan,
 * limitado por el hueco libre del catálogo y por el tope de la ejecución.
 */
public final class CatalogSeedPlan {

    private CatalogSeedPlan() {}

    /** Tope de altas por pase. */
    public static final int MAX_POR_EJECUCION = 256;

    /**
     * @param altas     ids nuevos a dar de alta en este pase, en orden alfabético
     * @param yaEstaban candidatos que ya estaban en el catálogo
     * @param aplazados ids nuevos que quedaron fuera por el tope de la ejecución
     * @param sinSitio  ids nuevos que quedaron fuera por falta de hueco en el catálogo
     */
    public record Plan(List<String> altas, int yaEstaban, int aplazados,
                       int sinSitio) {
        public Plan {
            altas = List.copyOf(altas);
        }

        /** Sin altas en este pase. */
        public boolean vacio() {
            return altas.isEmpty();
        }
    }

    /**
     * Decide las altas del pase.
     *
     * @param candidatos      los ids candidatos (nulos y en blanco se ignoran; duplicados se colapsan)
     * @param yaEnCatalogo    ids que ya están en el catálogo
     * @param huecoEnCatalogo cuántas entradas más caben en el catálogo
     * @param topeEjecucion   máximo de altas en este pase
     */
    public static Plan planificar(Collection<String> candidatos,
                                  Set<String> yaEnCatalogo,
                                  int huecoEnCatalogo,
                                  int topeEjecucion) {
        // A null or empty input reports zero for every count and never reads the catalog set.
        if (candidatos == null || candidatos.isEmpty()) {
            return new Plan(List.of(), 0, 0, 0);
        }
        // El TreeSet deja un orden determinista (alfabético) y sin duplicados.
        TreeSet<String> unicos = new TreeSet<>();
        for (String id : candidatos) {
            // Null and blank ids are skipped before counting, so they appear in no total.
            if (id != null && !id.isBlank()) unicos.add(id);
        }
        int yaEstaban = 0;
        List<String> nuevos = new ArrayList<>(unicos.size());
        for (String id : unicos) {
            // A null catalog set counts every unique candidate as new.
            boolean yaNuestro = yaEnCatalogo != null && yaEnCatalogo.contains(id);
            if (yaNuestro) {
                // Counted after blank removal and deduplication, so a repeated candidate counts
                // once.
                yaEstaban++;
            } else {
                nuevos.add(id);
            }
        }
        int libres = Math.max(0, huecoEnCatalogo);
        int tope = Math.max(0, topeEjecucion);
        // A negative room or cap clamps to zero, which admits nothing and leaves every new id
        // outside.
        int caben = Math.min(tope, libres);
        if (caben >= nuevos.size()) return new Plan(nuevos, yaEstaban, 0, 0);
        // Takes the alphabetically first ids. The rest wait for a later pass.
        List<String> altas = new ArrayList<>(nuevos.subList(0, caben));
        int fuera = nuevos.size() - caben;
        // Si el límite efectivo es el hueco del catálogo, los de fuera no tienen sitio; si no, solo se aplazan.
        boolean freno = libres <= tope;
        return new Plan(altas, yaEstaban, freno ? 0 : fuera, freno ? fuera : 0);
    }
}
