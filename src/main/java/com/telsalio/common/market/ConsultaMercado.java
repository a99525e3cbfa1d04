package com.telsalio.common.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * La consulta de búsqueda del Mercado separada en filtros — PURO: las palabras del texto,
 * los MODS del token {@code @mod} y las ETIQUETAS del token {@code #etiqueta}, más el texto libre
 * (los trozos que no son filtros).
 */
public record ConsultaMercado(List<String> palabras,
                              List<String> mods,
                              List<String> etiquetas,
                              String textoLibre) {

    public ConsultaMercado {
        palabras = List.copyOf(palabras);
        mods = List.copyOf(mods);
        etiquetas = List.copyOf(etiquetas);
        textoLibre = textoLibre == null ? "" : textoLibre;
    }

    /** Marcadores de filtro en el texto de búsqueda: {@code @mod} y {@code #etiqueta}. */
    public static final char PREFIJO_MOD = '@';
    public static final char PREFIJO_ETIQUETA = '#';

    private static final ConsultaMercado VACIA = new ConsultaMercado(List.of(), List.of(), List.of(), "");

    public static ConsultaMercado parse(String consulta) {
        // Null or blank input shares one empty instance.
        if (consulta == null || consulta.isBlank()) return VACIA;
        List<String> palabras = new ArrayList<>();
        List<String> mods = new ArrayList<>();
        List<String> etiquetas = new ArrayList<>();
        // Los trozos que no son filtros se guardan también tal cual como texto libre.
        StringBuilder libre = new StringBuilder();
        // Lowercased with Locale.ROOT so case folding does not depend on the server locale. Tokens
        // split on any run of whitespace.
        for (String trozo : consulta.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (trozo.isEmpty()) continue;
            char primero = trozo.charAt(0);
            // Example: "@Mine #forge:ingots Iron-Ore" gives mods [mine], etiquetas [forge:ingots],
            // palabras [iron, ore] and free text "iron-ore".
            if (primero == PREFIJO_MOD) {
                String mod = soloCaracteres(trozo.substring(1), "_.-");
                // A bare "@", or one with only disallowed characters, is dropped and does not
                // reach the free text.
                if (!mod.isEmpty()) mods.add(mod);
            } else if (primero == PREFIJO_ETIQUETA) {
                // Tags also keep ':' and '/', so a namespaced or nested path can be searched.
                String etiqueta = soloCaracteres(trozo.substring(1), "_.-:/");
                if (!etiqueta.isEmpty()) etiquetas.add(etiqueta);
            } else {
                // Accented and other non-ASCII letters split words and are dropped.
                for (String palabra : trozo.split("[^a-z0-9]+")) {
                    if (!palabra.isEmpty()) palabras.add(palabra);
                }
                if (libre.length() > 0) libre.append(' ');
                // The free text keeps the lowercased token whole, punctuation included.
                libre.append(trozo);
            }
        }
        return new ConsultaMercado(palabras, mods, etiquetas, libre.toString());
    }

    /** ¿No hay nada con lo que filtrar? */
    public boolean sinFiltros() {
        return palabras.isEmpty() && mods.isEmpty() && etiquetas.isEmpty();
    }

    /** El término con prefijo de un namespace de mod, en minúsculas. */
    public static String terminoMod(String namespace) {
        return PREFIJO_MOD + namespace.toLowerCase(Locale.ROOT);
    }

    /**
     * Los términos para el índice: las palabras, y cada filtro de mod como "@mod".
     * Sin etiquetas: esas se filtran con {@link #casaEtiquetas}.
     */
    public List<String> terminosIndice() {
        // Returns palabras itself when there are no mod filters. It is already immutable from the
        // constructor.
        if (mods.isEmpty()) return palabras;
        List<String> terminos = new ArrayList<>(palabras.size() + mods.size());
        terminos.addAll(palabras);
        // Same "@mod" form as terminoMod, so query terms line up with index terms.
        for (String mod : mods) terminos.add(PREFIJO_MOD + mod);
        return terminos;
    }

    /** ¿El namespace empieza por TODOS los filtros de mod? Sin filtros de mod, casa siempre. */
    public boolean casaMod(String namespace) {
        if (mods.isEmpty()) return true;
        if (namespace == null) return false;
        for (String mod : mods) {
            // Every filter must be a prefix, so "@mine" together with "@craft" matches no
            // namespace.
            if (!namespace.startsWith(mod)) return false;
        }
        return true;
    }

    /**
     * ¿El item cumple TODAS las etiquetas buscadas (AND)?
     * {@code delItem} son sus etiquetas completas como "namespace:ruta".
     */
    public boolean casaEtiquetas(Iterable<String> delItem) {
        if (etiquetas.isEmpty()) return true;
        for (String buscada : etiquetas) {
            boolean alguna = false;
            // delItem is walked once per searched tag, so it must be iterable more than once.
            for (String etiqueta : delItem) {
                if (etiquetaCasa(buscada, etiqueta)) {
                    alguna = true;
                    break;
                }
            }
            if (!alguna) return false;
        }
        return true;
    }

    /**
     * Una etiqueta buscada contra una etiqueta del item: si la buscada lleva {@code ':'}, casa como prefijo
     * de la etiqueta completa; si no, casa como prefijo de la ruta o de cualquier tramo de la ruta tras una
     * {@code '/'}.
     */
    static boolean etiquetaCasa(String buscada, String etiqueta) {
        if (buscada.isEmpty() || etiqueta == null) return false;
        // Example with etiqueta "c:ingots/iron": "c:ing" and "ingots" match as prefixes, "iron"
        // matches after the slash, and "ron" matches nothing.
        if (buscada.indexOf(':') >= 0) return etiqueta.startsWith(buscada);
        int dosPuntos = etiqueta.indexOf(':');
        String ruta = dosPuntos < 0 ? etiqueta : etiqueta.substring(dosPuntos + 1);
        if (ruta.startsWith(buscada)) return true;
        // Each '/' starts a new segment to try. A search never matches in the middle of a segment.
        for (int barra = ruta.indexOf('/'); barra >= 0; barra = ruta.indexOf('/', barra + 1)) {
            if (ruta.startsWith(buscada, barra + 1)) return true;
        }
        return false;
    }

    /** Deja solo minúsculas, dígitos y los caracteres permitidos. */
    private static String soloCaracteres(String texto, String permitidos) {
        StringBuilder sb = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            // Only ASCII a-z and 0-9 pass besides the allowed set. parse has already lowercased
            // the input.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || permitidos.indexOf(c) >= 0) sb.append(c);
        }
        return sb.toString();
    }
}
