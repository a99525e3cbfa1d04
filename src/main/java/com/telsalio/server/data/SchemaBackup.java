package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.data.CopiaAtomica;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Resguardo de los ficheros {@code .dat} de {@code world/data/} cuando esta versión del mod
 * abre uno escrito por una versión POSTERIOR ({@link #preservarSiEsDelFuturo}).
 * <p>
 * Se copia el fichero junto al original con sufijo {@code .dat.bak}. Esta versión puede
 * reescribir el fichero vivo en su formato, así que la copia es la única completa.
 * La copia se toma UNA vez por fichero y ejecución ({@link #YA_COPIADOS}), y nunca se
 * sobrescribe un .bak existente: para entonces el fichero vivo podría estar ya reescrito.
 */
public final class SchemaBackup {

    /** Sufijo de la copia, junto al original y con su mismo nombre. */
    private static final String SUFIJO = ".bak";

    /** Marca que distingue el aviso de "no hay fichero que copiar", para darlo solo una vez. */
    private static final String CLAVE_SIN_FICHERO = "#sin-fichero";

    /** Ficheros cuyo aviso ya se dio en esta ejecución; evita repetirlo en cada carga. */
    private static final Set<String> YA_AVISADOS = new HashSet<>();

    /** Ficheros con su copia de resguardo ya tomada (o ya existente) en esta ejecución. */
    private static final Set<String> YA_COPIADOS = new HashSet<>();

    private SchemaBackup() {}

    /**
     * Si el fichero fue escrito por una versión posterior del mod, avisa y toma una copia
     * intacta. Si es de esta versión o de una anterior no hace nada.
     *
     * @param id            el nombre lógico del fichero: el que se loggea y con el que se localiza
     *                      el archivo.
     * @param versionLeida  la {@code DataVersion} de este fichero.
     * @param versionActual la que escribe esta versión del mod.
     */
    public static void preservarSiEsDelFuturo(String id, int versionLeida, int versionActual) {
        // An equal version counts as current.
        if (versionLeida <= versionActual) return; // al día o antiguo: nada que hacer aquí

        // Avisar solo una vez por fichero y ejecución.
        if (YA_AVISADOS.add(id)) {
            TelsaLio.LOGGER.warn("LK Shop&Market: '{}.dat' was written by a NEWER version of the mod (schema {} > {}). "
                    + "It will be read with the rules this version understands, and anything it does not understand "
                    + "may be dropped the next time the file is written. Downgrading is not supported.",
                    id, versionLeida, versionActual);
        }
        // Checked after the warning, so the warning does not depend on whether the copy ever
        // succeeds.
        if (YA_COPIADOS.contains(id)) return; // ya tiene su copia de resguardo en esta ejecución

        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                // Sin servidor no se puede calcular la ruta; se reintentará en la próxima carga.
                TelsaLio.LOGGER.debug("LK Shop&Market: no server available yet to back up '{}.dat'; will retry.", id);
                // The id is not added to YA_COPIADOS, so the next load tries again.
                return;
            }
            Path original = server.getWorldPath(LevelResource.ROOT)
                    .resolve("data").resolve(id + ".dat").normalize();
            if (!Files.exists(original)) {
                // Avisar una sola vez de que no hay nada que copiar.
                if (YA_AVISADOS.add(id + CLAVE_SIN_FICHERO)) {
                    TelsaLio.LOGGER.warn("LK Shop&Market: no file to back up at {} (it may be stored under an "
                            + "older name). If this world is being downgraded, copy the mod's .dat files out of "
                            + "<world>/data by hand before playing.", original);
                }
                return;
            }

            Path copia = original.resolveSibling(id + ".dat" + SUFIJO);
            // A .bak from an earlier run may predate this version's rewrite of the live file.
            if (Files.exists(copia)) {
                // No sobrescribir la copia existente: es la completa.
                YA_COPIADOS.add(id);
                TelsaLio.LOGGER.warn("LK Shop&Market: a backup of '{}.dat' already exists at {} and is NOT "
                        + "being overwritten, because by now the live file may already have been rewritten by "
                        + "this older version. That copy is the complete one.", id, copia);
                return;
            }

            // The id is recorded only after copiar returns. A throw skips the add, and the copy is
            // retried.
            CopiaAtomica.copiar(original, copia);
            YA_COPIADOS.add(id);
            TelsaLio.LOGGER.warn("LK Shop&Market: an untouched copy of '{}.dat' has been saved to {}. "
                    + "The mod may rewrite the live file in the older format, so that copy is the only "
                    + "complete one: keep it.", id, copia);
        } catch (IOException | RuntimeException e) {
            // No se marca como copiado: se reintentará en la próxima carga.
            TelsaLio.LOGGER.error("LK Shop&Market: could not back up '{}.dat' before reading it ({}). "
                    + "There is NO safety copy of that file yet; it will be retried on the next load.", id, e.toString());
        }
    }

    /**
     * Olvida qué se avisó y qué se copió, para que el siguiente servidor de la misma ejecución
     * vuelva a avisar y a copiar.
     */
    public static void resetServerState() {
        // Both sets are static and outlive a server. Without this call, a second server in the
        // same JVM would get no warning or copy.
        YA_AVISADOS.clear();
        YA_COPIADOS.clear();
    }
}
