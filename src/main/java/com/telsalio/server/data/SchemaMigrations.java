package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.data.CatalogIdPlan;
import com.telsalio.common.data.SchemaPlan;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Migraciones del esquema de los archivos de estado del mundo ({@code .dat} en {@code world/data/}).
 * <p>
 * Cada archivo registra sus pasos por versión de destino; al cargar, {@link #alDia} aplica en
 * orden los que falten entre la {@code DataVersion} leída y la actual. Un archivo de una versión
 * posterior no se migra: se resguarda con {@link SchemaBackup}.
 */
public final class SchemaMigrations {

    /** Pasos registrados por nombre de dato y versión de destino. */
    private static final Map<String, Map<Integer, SchemaUpgrader>> PASOS = new HashMap<>();
    private static final String CLAVE_SIGUIENTE_ID = "SiguienteId";

    static {
        // Paso a 1: la lista de tiendas pasa de 'Tiendas' a 'Shops'.
        registrar("telsalio_shops", 1, (tag, registros) -> {
            // Renames only when Shops is absent. If both keys exist, Tiendas is left as it is.
            if (tag.contains("Tiendas") && !tag.contains("Shops")) {
                ListTag lista = tag.getList("Tiendas", Tag.TAG_COMPOUND);
                tag.put("Shops", lista);
                tag.remove("Tiendas");
                TelsaLio.LOGGER.info("LK Shop&Market: schema step renamed 'Tiendas' to 'Shops' ({} shop(s)).",
                        lista.size());
                return tag;
            }
            return tag;
        });
        // Paso a 3: cada línea de catálogo recibe un id estable y cada tienda su siguiente id.
        registrar("telsalio_shops", 3, (tag, registros) -> {
            ListTag tiendas = tag.getList("Shops", Tag.TAG_COMPOUND);
            int lineasConId = 0;
            int tiendasTocadas = 0;
            for (int t = 0; t < tiendas.size(); t++) {
                CompoundTag tienda = tiendas.getCompound(t);
                ListTag catalogo = tienda.getList("Catalogo", Tag.TAG_COMPOUND);
                long[] actuales = new long[catalogo.size()];
                for (int e = 0; e < actuales.length; e++) {
                    // A line without Id reads as 0.
                    actuales[e] = catalogo.getCompound(e).getLong("Id");
                }
                // reparto.ids() is read at every index of actuales, so it must have the same
                // length.
                CatalogIdPlan.Reparto reparto = CatalogIdPlan.repartir(actuales, tienda.getLong(CLAVE_SIGUIENTE_ID));
                boolean cambio = false;
                for (int e = 0; e < actuales.length; e++) {
                    if (actuales[e] != reparto.ids()[e]) {
                        // Only lines whose id changed are rewritten. The edit goes into the list
                        // held by tag.
                        catalogo.getCompound(e).putLong("Id", reparto.ids()[e]);
                        lineasConId++;
                        cambio = true;
                    }
                }
                // SiguienteId is also written when it was missing, even if no line id changed.
                if (cambio || !tienda.contains(CLAVE_SIGUIENTE_ID)) {
                    tienda.putLong(CLAVE_SIGUIENTE_ID, reparto.siguiente());
                    tiendasTocadas++;
                }
            }
            if (lineasConId > 0 || tiendasTocadas > 0) {
                TelsaLio.LOGGER.info("LK Shop&Market: schema step handed out {} stable catalog id(s) across {} shop(s); "
                        + "positional indexes are no longer used to address entries.", lineasConId, tiendasTocadas);
            }
            return tag;
        });
    }

    private SchemaMigrations() {}

    /** Declara el paso que lleva los datos de {@code id} a la versión {@code destino}. */
    private static void registrar(String id, int destino, SchemaUpgrader paso) {
        PASOS.computeIfAbsent(id, k -> new HashMap<>()).put(destino, paso);
    }

    /** Punto de entrada al cargar un {@code .dat}: devuelve el tag llevado a la versión actual. */
    public static CompoundTag alDia(CompoundTag tag, String id, HolderLookup.Provider registros) {
        // A null tag becomes an empty one, so the loaders read every field at its default.
        if (tag == null) return new CompoundTag();

        int leida = SavedDataMigration.versionDe(tag);
        int actual = SavedDataMigration.VERSION_ACTUAL;

        // Escrito por una versión posterior: no se migra, solo se resguarda y se avisa.
        if (SchemaPlan.esDelFuturo(leida, actual)) {
            SchemaBackup.preservarSiEsDelFuturo(id, leida, actual);
            return tag;
        }

        if (!SchemaPlan.necesitaMigracion(leida, actual)) return tag;

        // Una versión absurda no se migra: se trata como formato actual y se deja intacta.
        if (SchemaPlan.saltoIncreible(leida, actual)) {
            TelsaLio.LOGGER.warn("LK Shop&Market: '{}' declares schema version {}, which is not a credible number "
                    + "(more than {} steps away from {}). Treating the file as the current format and leaving it "
                    + "untouched; if its contents really are old, restore a backup rather than letting it be "
                    + "rewritten.", id, leida, SchemaPlan.MAX_PASOS, actual);
            return tag;
        }

        int[] destinos = SchemaPlan.pasos(leida, actual);
        if (destinos.length == 0) return tag;

        Map<Integer, SchemaUpgrader> delFichero = PASOS.get(id);
        if (delFichero == null || delFichero.isEmpty()) return tag; // este archivo no tiene pasos

        CompoundTag actualizado = tag;
        // Steps run in array order, and each one receives the previous step's output.
        for (int destino : destinos) {
            SchemaUpgrader paso = delFichero.get(destino);
            // Versions with no step, such as 2 for the shops file, pass the tag through unchanged.
            if (paso == null) continue; // sin cambios para esta versión

            // Un paso que falla se salta y se sigue con los datos tal como estaban antes de él.
            TelsaLio.LOGGER.info("LK Shop&Market: migrating '{}' schema {} to {}.", id, destino - 1, destino);
            try {
                CompoundTag salida = paso.migrar(actualizado, registros);
                // A null result keeps the tag from before this step.
                if (salida != null) actualizado = salida;
            } catch (RuntimeException e) {
                TelsaLio.LOGGER.error("LK Shop&Market: schema step {} to {} failed for '{}' ({}). "
                        + "Continuing with the data as it was before that step; some fields of that version "
                        + "may stay in their old shape.", destino - 1, destino, id, e.toString());
            }
        }
        // The DataVersion is not changed here; it becomes VERSION_ACTUAL only when sellar runs on
        // save.
        return actualizado;
    }

}
