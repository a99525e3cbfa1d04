/*
 * Reloads an optional palette text resource each time the resource manager reloads. The text, read
 * as UTF-8 under a size cap, goes to PaletteScanner.leer and the result to MarketPalette.aplicar,
 * followed by a log summary. When the resource is absent, too large, or any step throws,
 * MarketPalette.restaurarDefectos is called instead.
 */
package com.telsalio.client.screen;

import com.telsalio.TelsaLio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class MarketThemeReloader implements ResourceManagerReloadListener {

    public static final ResourceLocation RUTA = ResourceLocation.fromNamespaceAndPath(
            "telsalio", "theme/palette.json");

    /**
     * The cap is 262144 bytes; a file of exactly that size is still accepted.
     */
    private static final int MAX_BYTES = 256 * 1024;

    private static final int MAX_NOMBRES_EN_AVISO = 8;

    /**
     * The catch covers reading, scanning, applying and logging, so an exception at any of those
     * steps still ends in restaurarDefectos and a warning.
     */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try {
            Optional<Resource> recurso = manager.getResource(RUTA);
            if (recurso.isEmpty()) {
                MarketPalette.restaurarDefectos();
                return;
            }
            String texto = leer(recurso.get());
            // leer returns null only for oversized data; I/O errors throw and reach the catch.
            if (texto == null) {
                MarketPalette.restaurarDefectos();
                return;
            }
            PaletteScanner.Lectura lectura = PaletteScanner.leer(texto);
            int repintadas = MarketPalette.aplicar(lectura);
            avisar(lectura, repintadas);
        } catch (Exception e) {
            // Any failure falls back to the built-in palette
            MarketPalette.restaurarDefectos();
            TelsaLio.LOGGER.warn(
                    "TelsaLio: no se ha podido leer {}; se usa la paleta de serie. Causa: {}",
                    RUTA, e.toString());
        }
    }

    /**
     * Try-with-resources closes the stream on every path, and malformed UTF-8 bytes are replaced
     * by the String constructor rather than failing the read.
     */
    private static String leer(Resource recurso) throws IOException {
        try (InputStream in = recurso.open()) {
            // Read one byte past the limit to detect oversized files
            byte[] datos = in.readNBytes(MAX_BYTES + 1);
            if (datos.length > MAX_BYTES) {
                TelsaLio.LOGGER.warn(
                        "TelsaLio: {} pasa de {} KiB, que no es un fichero de colores. Se ignora.",
                        RUTA, MAX_BYTES / 1024);
                return null;
            }
            return new String(datos, StandardCharsets.UTF_8);
        }
    }

    /**
     * An info line is logged only when at least one colour was repainted. The unknown names and
     * unparsed values each get their own warning, listing at most 8 names per list.
     */
    private static void avisar(PaletteScanner.Lectura lectura, int repintadas) {
        if (repintadas > 0) {
            TelsaLio.LOGGER.info(
                    "TelsaLio: paleta del paquete de recursos aplicada, {} de {} colores repintados.",
                    repintadas, MarketPalette.total());
        }
        List<String> desconocidas = MarketPalette.desconocidas(lectura);
        if (!desconocidas.isEmpty()) {
            TelsaLio.LOGGER.warn(
                    "TelsaLio: {} nombra colores que no existen y se ignoran: {}",
                    RUTA, recortar(desconocidas));
        }
        if (!lectura.ignoradas().isEmpty()) {
            TelsaLio.LOGGER.warn(
                    "TelsaLio: en {} estos colores no se entienden y se quedan como estaban: {}."
                            + " Se admite \"#RRGGBB\", \"#AARRGGBB\" o un entero.",
                    RUTA, recortar(lectura.ignoradas()));
        }
    }

    /**
     * Past the limit only the first 8 names are listed, with a count of the rest, so 11 names give
     * the first 8 plus " (y 3 mas)".
     */
    private static String recortar(List<String> nombres) {
        if (nombres.size() <= MAX_NOMBRES_EN_AVISO) {
            return String.join(", ", nombres);
        }
        return String.join(", ", nombres.subList(0, MAX_NOMBRES_EN_AVISO))
                + " (y " + (nombres.size() - MAX_NOMBRES_EN_AVISO) + " mas)";
    }
}
