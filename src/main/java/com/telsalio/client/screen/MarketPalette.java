package com.telsalio.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Aplica al cache de color de {@link MarketTheme} las ranuras que trae una
 * {@link PaletteScanner.Lectura}. Sin lectura, cada ranura cae a su color por defecto: el
 * catálogo completo vive en UNA tabla ({@link #RANURAS}), cada fila liga el nombre de la
 * ranura, el color de fábrica y el {@link IntConsumer} que lo escribe.
 */
public final class MarketPalette {

    /** Una ranura: nombre, default de fábrica, y cómo escribir el cache. */
    private record Ranura(String nombre, int defecto, IntConsumer pintar) { }

    /** El catálogo COMPLETO de colores del mercado. */
    private static final List<Ranura> RANURAS = List.of(
            // Paneles y superficies.
            new Ranura("BG_PANEL", MarketTheme.BG_PANEL, v -> MarketTheme.BG_PANEL = v),
            new Ranura("BG_HEADER", MarketTheme.BG_HEADER, v -> MarketTheme.BG_HEADER = v),
            new Ranura("BG_CARD", MarketTheme.BG_CARD, v -> MarketTheme.BG_CARD = v),
            new Ranura("BG_CARD_HOVER", MarketTheme.BG_CARD_HOVER, v -> MarketTheme.BG_CARD_HOVER = v),
            new Ranura("BG_FIELD", MarketTheme.BG_FIELD, v -> MarketTheme.BG_FIELD = v),
            new Ranura("BG_TAB_ACTIVE", MarketTheme.BG_TAB_ACTIVE, v -> MarketTheme.BG_TAB_ACTIVE = v),
            new Ranura("BG_TAB_INACTIVE", MarketTheme.BG_TAB_INACTIVE, v -> MarketTheme.BG_TAB_INACTIVE = v),
            new Ranura("BG_BUTTON", MarketTheme.BG_BUTTON, v -> MarketTheme.BG_BUTTON = v),
            new Ranura("BG_BUTTON_HOVER", MarketTheme.BG_BUTTON_HOVER, v -> MarketTheme.BG_BUTTON_HOVER = v),
            new Ranura("BG_BUTTON_DISABLED", MarketTheme.BG_BUTTON_DISABLED, v -> MarketTheme.BG_BUTTON_DISABLED = v),
            // Acentos.
            new Ranura("ACCENT", MarketTheme.ACCENT, v -> MarketTheme.ACCENT = v),
            new Ranura("ACCENT_DIM", MarketTheme.ACCENT_DIM, v -> MarketTheme.ACCENT_DIM = v),
            new Ranura("ACCENT_BRIGHT", MarketTheme.ACCENT_BRIGHT, v -> MarketTheme.ACCENT_BRIGHT = v),
            new Ranura("ACCENT_CYAN", MarketTheme.ACCENT_CYAN, v -> MarketTheme.ACCENT_CYAN = v),
            new Ranura("ACCENT_GOLD", MarketTheme.ACCENT_GOLD, v -> MarketTheme.ACCENT_GOLD = v),
            // Bordes.
            new Ranura("BORDER", MarketTheme.BORDER, v -> MarketTheme.BORDER = v),
            new Ranura("EDGE_ACTIVE", MarketTheme.EDGE_ACTIVE, v -> MarketTheme.EDGE_ACTIVE = v),
            new Ranura("EDGE_IDLE", MarketTheme.EDGE_IDLE, v -> MarketTheme.EDGE_IDLE = v),
            // Capas de los chips de cristal.
            new Ranura("GLASS_TOP", MarketTheme.GLASS_TOP, v -> MarketTheme.GLASS_TOP = v),
            new Ranura("GLASS_BOTTOM", MarketTheme.GLASS_BOTTOM, v -> MarketTheme.GLASS_BOTTOM = v),
            new Ranura("GLASS_TOP_HOVER", MarketTheme.GLASS_TOP_HOVER, v -> MarketTheme.GLASS_TOP_HOVER = v),
            new Ranura("GLASS_BOTTOM_HOVER", MarketTheme.GLASS_BOTTOM_HOVER, v -> MarketTheme.GLASS_BOTTOM_HOVER = v),
            // Biseles y sombras.
            new Ranura("BEVEL_LIGHT", MarketTheme.BEVEL_LIGHT, v -> MarketTheme.BEVEL_LIGHT = v),
            new Ranura("BEVEL_DARK", MarketTheme.BEVEL_DARK, v -> MarketTheme.BEVEL_DARK = v),
            new Ranura("SOMBRA_INTERIOR", MarketTheme.SOMBRA_INTERIOR, v -> MarketTheme.SOMBRA_INTERIOR = v),
            new Ranura("SOMBRA_PANEL", MarketTheme.SOMBRA_PANEL, v -> MarketTheme.SOMBRA_PANEL = v),
            new Ranura("VELO_MODAL", MarketTheme.VELO_MODAL, v -> MarketTheme.VELO_MODAL = v),
            new Ranura("ICONO_SOMBRA", MarketTheme.ICONO_SOMBRA, v -> MarketTheme.ICONO_SOMBRA = v),
            new Ranura("AVISO_FONDO", MarketTheme.AVISO_FONDO, v -> MarketTheme.AVISO_FONDO = v),
            // Texto.
            new Ranura("TEXT_PRIMARY", MarketTheme.TEXT_PRIMARY, v -> MarketTheme.TEXT_PRIMARY = v),
            new Ranura("TEXT_SECONDARY", MarketTheme.TEXT_SECONDARY, v -> MarketTheme.TEXT_SECONDARY = v),
            new Ranura("TEXT_DISABLED", MarketTheme.TEXT_DISABLED, v -> MarketTheme.TEXT_DISABLED = v),
            new Ranura("TEXT_GOLD", MarketTheme.TEXT_GOLD, v -> MarketTheme.TEXT_GOLD = v),
            // Semáforos y avisos.
            new Ranura("SELL_GREEN", MarketTheme.SELL_GREEN, v -> MarketTheme.SELL_GREEN = v),
            new Ranura("BUY_ORANGE", MarketTheme.BUY_ORANGE, v -> MarketTheme.BUY_ORANGE = v),
            new Ranura("DANGER_RED", MarketTheme.DANGER_RED, v -> MarketTheme.DANGER_RED = v),
            new Ranura("FLASH_COBRO", MarketTheme.FLASH_COBRO, v -> MarketTheme.FLASH_COBRO = v),
            new Ranura("BADGE_RED", MarketTheme.BADGE_RED, v -> MarketTheme.BADGE_RED = v),
            new Ranura("BADGE_RED_LIGHT", MarketTheme.BADGE_RED_LIGHT, v -> MarketTheme.BADGE_RED_LIGHT = v),
            new Ranura("BADGE_HALO", MarketTheme.BADGE_HALO, v -> MarketTheme.BADGE_HALO = v),
            new Ranura("BADGE_SERVER", MarketTheme.BADGE_SERVER, v -> MarketTheme.BADGE_SERVER = v),
            new Ranura("BADGE_SERVER_BG", MarketTheme.BADGE_SERVER_BG, v -> MarketTheme.BADGE_SERVER_BG = v),
            // Podio.
            new Ranura("PODIO_ORO", MarketTheme.PODIO_ORO, v -> MarketTheme.PODIO_ORO = v),
            new Ranura("PODIO_PLATA", MarketTheme.PODIO_PLATA, v -> MarketTheme.PODIO_PLATA = v),
            new Ranura("PODIO_BRONCE", MarketTheme.PODIO_BRONCE, v -> MarketTheme.PODIO_BRONCE = v));

    private MarketPalette() { }

    /**
     * Escribe el cache de color con la lectura dada; las ranuras ausentes (o un null) vuelven a su
     * default de fábrica, así la paleta queda siempre en un estado conocido.
     *
     * @return cuántas ranuras vinieron de la lectura (las restantes recibieron su default)
     */
    public static int aplicar(PaletteScanner.Lectura lectura) {
        // Every slot is written on each call, so a partial reading never leaves colors from an
        // earlier palette.
        int repintadas = 0;
        // Each defecto was read from MarketTheme once, when this class was initialized. For them
        // to be the factory colors, this class must load before anything writes MarketTheme.
        for (Ranura r : RANURAS) {
            // A null reading, a missing name and a name mapped to null all give null here and fall
            // back to the default.
            Integer leido = lectura == null ? null : lectura.colores().get(r.nombre());
            r.pintar().accept(leido == null ? r.defecto() : leido);
            // Only slots taken from the reading count. The result equals total() exactly when the
            // reading covers every known name.
            if (leido != null) {
                repintadas++;
            }
        }
        return repintadas;
    }

    /** Restaura todos los colores a su default de fábrica (equivale a aplicar(null)). */
    public static void restaurarDefectos() {
        aplicar(null);
    }

    /**
     * Ranuras presentes en la lectura pero que el mercado NO conoce: se listan en vez de
     * ignorarlas en silencio. Vacío si todo cuadra.
     */
    public static List<String> desconocidas(PaletteScanner.Lectura lectura) {
        // An empty result is immutable; a non-empty one is a new mutable list.
        if (lectura == null || lectura.vacia()) {
            return List.of();
        }
        List<String> fuera = new ArrayList<>();
        // Order follows the reading's key iteration. Each name is checked against every slot in
        // turn, which stays cheap at this table size.
        for (String nombre : lectura.colores().keySet()) {
            if (RANURAS.stream().noneMatch(r -> r.nombre().equals(nombre))) {
                fuera.add(nombre);
            }
        }
        return fuera;
    }

    /** Cuántas ranuras conoce el mercado. */
    public static int total() {
        // Compare with the count from aplicar to see how many slots kept their default.
        return RANURAS.size();
    }
}
