package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.IncomeLedger;

import java.util.ArrayList;
import java.util.List;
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
 * Recurring income ("wages") persisted in the world save so it survives restarts.
 *
 * Es una envoltura del libro {@link IncomeLedger}, que es quien lleva las reglas.
 * Aquí solo se traduce el libro a NBT.
 *
 * Cada entrada lleva su cantidad, su intervalo y el momento del último pago (epoch
 * millis).
 */
public class IncomeSavedData extends SavedData {

    /**
     * Unlike the economy data, no legacy node names are read here.
     */
    private static final String ID = "telsalio_income";

    private final IncomeLedger libro = new IncomeLedger();

    public static final int MAX_ENTRADAS_POR_JUGADOR = 16;

    /**
     * Intervals are in seconds. The maximum, 31,536,000, equals 365 × 86,400, one 365-day year.
     */
    public static final int INTERVALO_MINIMO = 1;
    public static final int INTERVALO_MAXIMO = 31536000;

    public static IncomeSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, IncomeSavedData::load, IncomeSavedData::new, ID);
    }

    public static IncomeSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        tag = SchemaMigrations.alDia(tag, ID, registries);
        IncomeSavedData data = new IncomeSavedData();
        int descartadas = 0;
        int reanclada = 0;
        // The time is read once, so every re-anchored entry in this load shares the same anchor.
        long ahora = System.currentTimeMillis();
        ListTag list = tag.getList("Nominas", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.getCompound(i);
            // One unreadable entry must NOT erase every player's wages: skip it and
            // keep the rest, logging the raw entry so it can be fixed by hand.
            try {
                UUID jugador = entry.getUUID("Id");
                List<IncomeLedger.Entrada> entradas = new ArrayList<>();
                ListTag suyas = entry.getList("Entradas", Tag.TAG_COMPOUND);
                for (int j = 0; j < suyas.size(); j++) {
                    CompoundTag e = suyas.getCompound(j);
                    try {
                        // Un ancla ausente o imposible se reancla a «ahora».
                        long crudo = e.getLong("UltimoPago");
                        long ultimoPago = IncomeLedger.anclaValida(crudo, ahora);
                        // This is counted before the validity check below, so an entry that is
                        // later discarded can still trigger the rewrite.
                        if (ultimoPago != crudo) {
                            reanclada++;
                        }
                        // Importe o intervalo no válidos: la entrada se descarta al cargar.
                        long cantidad = e.getLong("Cantidad");
                        int intervalo = e.getInt("Intervalo");
                        // Invalid entries are dropped silently and only counted. The ledger never
                        // holds an amount or interval that entradaValida rejects.
                        if (!IncomeLedger.entradaValida(cantidad, intervalo)) {
                            descartadas++;
                            continue;
                        }
                        entradas.add(new IncomeLedger.Entrada(
                                e.getInt("Entrada"), cantidad, intervalo, ultimoPago));
                    } catch (RuntimeException ex) {
                        descartadas++;
                    }
                }
                // A missing SiguienteId reads as 0. A player whose entries were all discarded is
                // still handed to the ledger, with an empty list.
                data.libro.cargar(jugador, entradas, entry.getInt("SiguienteId"));
            } catch (RuntimeException e) {
                descartadas++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable income entry #{} ({}). "
                        + "That player's recurring income is NOT restored. Raw entry: {}",
                        i, e.toString(), entry);
            }
        }
        if (descartadas > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt income entr(y/ies) skipped; "
                    + "the remaining {} player(s) were loaded normally.", descartadas, data.libro.jugadoresConNomina());
        }
        if (reanclada > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} income entr(y/ies) had a missing or impossible "
                    + "payout timestamp and were re-anchored to now. They will pay one interval from "
                    + "now instead of immediately.", reanclada);
            // Persisting the new anchors matters: if they were not saved, every restart would
            // re-anchor to a later "now" and keep postponing the payout.
            data.setDirty();
        }
        SavedDataMigration.reescribirSiEsAntiguo(data, SavedDataMigration.versionDe(tag));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, List<IncomeLedger.Entrada>> jugador : libro.vistaViva().entrySet()) {
            if (jugador.getValue().isEmpty()) {
                continue; // jamás escribimos huecos vacíos
            }
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", jugador.getKey());
            // Se guarda el contador real: si se persistiera solo la lista, la
            // primera nómina nueva tras un reinicio reusaría un ID antiguo.
            entry.putInt("SiguienteId", libro.siguienteIdDe(jugador.getKey()));
            ListTag suyas = new ListTag();
            // These keys must match the ones load reads; renaming one makes that field read back
            // as 0.
            for (IncomeLedger.Entrada e : jugador.getValue()) {
                CompoundTag t = new CompoundTag();
                t.putInt("Entrada", e.id());
                t.putLong("Cantidad", e.amount());
                t.putInt("Intervalo", e.intervalSeconds());
                t.putLong("UltimoPago", e.lastPayoutEpochMs());
                suyas.add(t);
            }
            entry.put("Entradas", suyas);
            list.add(entry);
        }
        tag.put("Nominas", list);
        return SavedDataMigration.sellar(tag);
    }

    /** Entradas de un jugador. */
    public List<IncomeLedger.Entrada> de(UUID jugador) {
        return libro.de(jugador);
    }

    /** Todas las entradas, por jugador. */
    public Map<UUID, List<IncomeLedger.Entrada>> todas() {
        return libro.todas();
    }

    /**
     * Vista viva del libro, sin copiar. Los llamantes solo iteran.
     */
    public Map<UUID, List<IncomeLedger.Entrada>> vistaViva() {
        // Changes to the ledger show up through this map. Callers that modify the ledger while
        // iterating it would interfere with their own loop.
        return libro.vistaViva();
    }

    public int jugadoresConNomina() {
        return libro.jugadoresConNomina();
    }

    public boolean estaVacio() {
        return libro.estaVacio();
    }

    /**
     * Agrega una entrada anclada en {@code ahora}. null = el libro la rechazó
     * (no se marca dirty).
     */
    public IncomeLedger.Entrada agregar(UUID jugador, long cantidad, int intervaloSegundos, long ahora) {
        // All validation, including limits, lives in the ledger. This wrapper only decides whether
        // to mark the save dirty.
        IncomeLedger.Entrada nueva = libro.agregar(jugador, cantidad, intervaloSegundos, ahora);
        if (nueva != null) {
            setDirty();
        }
        return nueva;
    }

    public boolean quitar(UUID jugador, int id) {
        // Each mutator marks the save dirty only when the ledger reports a change, so no-op calls
        // never trigger a save.
        boolean quitada = libro.quitar(jugador, id);
        if (quitada) {
            setDirty();
        }
        return quitada;
    }

    public int limpiar(UUID jugador) {
        int habia = libro.limpiar(jugador);
        if (habia > 0) {
            setDirty();
        }
        return habia;
    }

    public boolean registrarPago(UUID jugador, int id, long cuando) {
        boolean apuntado = libro.registrarPago(jugador, id, cuando);
        if (apuntado) {
            setDirty();
        }
        return apuntado;
    }

    /** Borra al jugador del libro de nóminas. */
    public void olvidar(UUID jugador) {
        if (libro.olvidar(jugador)) {
            setDirty();
        }
    }
}
