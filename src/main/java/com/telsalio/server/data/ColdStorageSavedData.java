package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.ColdRecord;
import com.telsalio.common.market.ColdStorageLedger;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Perfiles archivados en frío (jugadores inactivos), guardados con el mundo.
 *
 * Es una envoltura del libro {@link ColdStorageLedger}, que es quien lleva las reglas.
 * Aquí solo se traduce el libro a NBT. Quien archiva y restaura es {@link ColdStorage}.
 */
public class ColdStorageSavedData extends SavedData {

    /** Archivo nuevo: no hay nombres antiguos que heredar. */
    private static final String ID = "telsalio_coldstorage";

    private final ColdStorageLedger libro = new ColdStorageLedger();

    public static ColdStorageSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, ColdStorageSavedData::load, ColdStorageSavedData::new, ID);
    }

    public static ColdStorageSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        tag = SchemaMigrations.alDia(tag, ID, registries);
        ColdStorageSavedData data = new ColdStorageSavedData();
        int descartados = 0;
        ListTag list = tag.getList("Archivados", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // Un registro ilegible no se lleva por delante a los demás.
            try {
                // A missing LimiteCustom means the automatic limit (-1), as in the stats file.
                ColdRecord registro = new ColdRecord(
                        e.getString("Nombre"),
                        e.getLong("UltimaConexion"),
                        e.getLong("Saldo"),
                        e.getLong("RepSuma"),
                        e.getInt("RepVotos"),
                        e.getLong("Ventas"),
                        e.getLong("Compras"),
                        e.getLong("Ganadas"),
                        e.getLong("Gastadas"),
                        e.contains("LimiteCustom") ? e.getInt("LimiteCustom") : -1,
                        e.getLong("UltimaPublicacion"),
                        e.getBoolean("SalarioEntregado"),
                        e.getInt("EntregasBuzon"));
                data.libro.cargar(e.getUUID("Id"), registro);
            } catch (RuntimeException ex) {
                descartados++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable cold-storage entry #{} ({}). "
                        + "That player's archived balance and stats are NOT restored. Raw entry: {}",
                        i, ex.toString(), e);
            }
        }
        if (descartados > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt cold-storage entr(y/ies) skipped; "
                    + "the remaining {} were loaded normally.", descartados, data.libro.tamano());
        }
        SavedDataMigration.reescribirSiEsAntiguo(data, SavedDataMigration.versionDe(tag));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // These keys must match the ones load reads; renaming one makes that field read back as 0.
        for (Map.Entry<UUID, ColdRecord> entrada : libro.todos().entrySet()) {
            ColdRecord r = entrada.getValue();
            CompoundTag e = new CompoundTag();
            e.putUUID("Id", entrada.getKey());
            e.putString("Nombre", r.nombre());
            e.putLong("UltimaConexion", r.ultimaConexionMs());
            e.putLong("Saldo", r.saldo());
            e.putLong("RepSuma", r.repSuma());
            e.putInt("RepVotos", r.repVotos());
            e.putLong("Ventas", r.ventas());
            e.putLong("Compras", r.compras());
            e.putLong("Ganadas", r.monedasGanadas());
            e.putLong("Gastadas", r.monedasGastadas());
            e.putInt("LimiteCustom", r.limiteCustom());
            e.putLong("UltimaPublicacion", r.ultimaPublicacionMs());
            e.putBoolean("SalarioEntregado", r.salarioEntregado());
            e.putInt("EntregasBuzon", r.entregasBuzon());
            list.add(e);
        }
        tag.put("Archivados", list);
        return SavedDataMigration.sellar(tag);
    }

    /** Vista de solo lectura de todos los archivados, en orden de archivo. */
    public Map<UUID, ColdRecord> todos() {
        return libro.todos();
    }

    public ColdRecord ver(UUID jugador) {
        return libro.ver(jugador);
    }

    public boolean contiene(UUID jugador) {
        return libro.contiene(jugador);
    }

    /** Archiva. {@code false} si ya había un registro para ese id (no se marca dirty). */
    public boolean archivar(UUID jugador, ColdRecord registro) {
        boolean archivado = libro.archivar(jugador, registro);
        if (archivado) {
            setDirty();
        }
        return archivado;
    }

    /** Saca y borra el registro. {@code null} si no había. */
    public ColdRecord restaurar(UUID jugador) {
        ColdRecord registro = libro.restaurar(jugador);
        if (registro != null) {
            setDirty();
        }
        return registro;
    }
}
