package com.telsalio.common.data;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copia de archivos ATÓMICA, sin Minecraft.
 *
 * {@link #copiar} escribe a un {@code .tmp} hermano y lo publica por {@code ATOMIC_MOVE} cuando el sistema
 * de archivos lo soporta y por move normal cuando no; siempre borra el temporal al salir. El destino nunca
 * queda a medio escribir.
 */
public final class CopiaAtomica {

    private CopiaAtomica() {}

    /** Sufijo del temporal de escritura. */
    public static final String SUFIJO_TMP = ".tmp";

    /** El archivo temporal hermano donde se escribe antes de publicar: {@code destino + ".tmp"}. */
    public static Path temporalDe(Path destino) {
        // Example: "data.json" gets "data.json.tmp" in the same directory, so the final move never
        // leaves that directory.
        return destino.resolveSibling(destino.getFileName().toString() + SUFIJO_TMP);
    }

    /**
     * Copia {@code origen} a {@code destino} sin truncarlo jamás durante la escritura.
     * Falla con {@link FileAlreadyExistsException} si {@code destino} ya existe: el llamador debe rotar
     * antes (borrar el viejo o moverlo de sitio).
     */
    public static void copiar(Path origen, Path destino) throws IOException {
        // Checked before writing so an existing destination is never replaced. Callers rotate it
        // first.
        if (Files.exists(destino)) throw new java.nio.file.FileAlreadyExistsException(destino.toString());
        Path tmp = temporalDe(destino);
        try {
            // Reemplaza un temporal que hubiera quedado de un intento anterior.
            Files.copy(origen, tmp, StandardCopyOption.REPLACE_EXISTING);
            try {
                // Readers see either no destination or the whole copy, never a partial file.
                Files.move(tmp, destino, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignorada) {
                Files.move(tmp, destino); // FS sin move atómico: move normal
            }
        } finally {
            // After a successful move the temporary is already gone. This only removes what a
            // failed copy or move left behind.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Publica {@code origen} SOBRE {@code destino} por move, atómico si el sistema de archivos lo soporta.
     */
    public static void reemplazar(Path origen, Path destino) throws IOException {
        // Unlike copiar, this overwrites an existing destination.
        try {
            Files.move(origen, destino, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignorada) {
            Files.move(origen, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
