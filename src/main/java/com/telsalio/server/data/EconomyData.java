package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.util.MarketMath;

import java.util.Collections;
import java.util.HashMap;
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
 * Persistent player balances. Stored inside the world save via SavedData so it
 * survives server restarts as long as a world is being played.
 */
public class EconomyData extends SavedData {

    /**
     * Name of the node this data is saved under. Renaming it would stop existing worlds from
     * finding their balances unless the old name is added to IDS_ANTIGUOS.
     */
    private static final String ID = "telsalio_economy";
    /** Node ids from earlier releases, still read (and migrated) for old worlds. */
    private static final String[] IDS_ANTIGUOS = {"openmarket_economy", "tienda_economia"};

    /** UUID -> balance. */
    private final Map<UUID, Long> balances = new HashMap<>();

    /**
     * Always read from the overworld, so every dimension shares a single economy.
     */
    public static EconomyData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, EconomyData::load, EconomyData::new, ID, IDS_ANTIGUOS);
    }

    public static EconomyData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Bring the tag up to the current schema first, so the keys read below match the current
        // layout.
        tag = SchemaMigrations.alDia(tag, ID, registries);
        EconomyData data = new EconomyData();
        ListTag list = tag.getList("Balances", Tag.TAG_COMPOUND);
        int descartados = 0;
        int corregidos = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // One unreadable entry must NOT destroy the whole economy: skip it and keep
            // the rest.
            try {
                // A missing "Saldo" reads as 0, so the entry loads as an empty balance rather than
                // failing.
                long guardado = entry.getLong("Saldo");
                long saldo = com.telsalio.common.util.MarketMath.saldoLeido(guardado);
                // Any difference between the stored and the read value counts as a correction,
                // which forces a rewrite below.
                if (saldo != guardado) {
                    corregidos++;
                    TelsaLio.LOGGER.warn("TelsaLio: negative balance {} for {} clamped to 0.",
                            guardado, entry.getUUID("Id"));
                }
                // The put comes last, so an entry that throws earlier leaves no partial balance. A
                // duplicate Id overwrites the earlier entry.
                data.balances.put(entry.getUUID("Id"), saldo);
            } catch (RuntimeException e) {
                descartados++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable balance entry #{} ({}). "
                        + "That player's balance is NOT recovered automatically. Raw entry: {}",
                        i, e.toString(), entry);
            }
        }
        if (descartados > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt balance entr(ies) skipped; "
                    + "the remaining {} were loaded normally.", descartados, data.balances.size());
        }
        // Si había saldos negativos hay que reescribir la partida para que no vuelvan.
        if (corregidos > 0) {
            // Marking dirty writes the corrected values back; otherwise every load would clamp and
            // warn again.
            data.setDirty();
        }
        SavedDataMigration.reescribirSiEsAntiguo(data, SavedDataMigration.versionDe(tag));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", entry.getKey());
            t.putLong("Saldo", entry.getValue());
            list.add(t);
        }
        tag.put("Balances", list);
        return SavedDataMigration.sellar(tag);
    }

    public long getBalance(UUID playerId) {
        // Unknown players read as 0, and reading never creates an entry.
        return balances.getOrDefault(playerId, 0L);
    }

    /** Sum of all balances in circulation, saturating at Long.MAX_VALUE. */
    public long getTotalInCirculation() {
        long total = 0L;
        for (long saldo : balances.values()) {
            // Adding without saturation could wrap: Long.MAX_VALUE - 1 plus 5 would turn negative,
            // where saturation yields Long.MAX_VALUE.
            total = com.telsalio.common.util.MarketMath.safeAdd(total, saldo);
            if (total == Long.MAX_VALUE) {
                break; // más allá de esto ya no hay número que mostrar fielmente
            }
        }
        return total;
    }

    public Map<UUID, Long> allBalances() {
        // This view is read-only and reflects later changes. Every write has to go through the
        // methods below so that setDirty is called.
        return java.util.Collections.unmodifiableMap(balances);
    }

    /**
     * Reemplaza el estado entero del registro; los saldos negativos quedan en 0.
     */
    public void reemplazarTodo(Map<UUID, Long> nuevos) {
        // Clearing first means any player not in nuevos loses their balance entirely.
        balances.clear();
        for (Map.Entry<UUID, Long> entrada : nuevos.entrySet()) {
            balances.put(entrada.getKey(), Math.max(0L, entrada.getValue()));
        }
        setDirty();
    }

    /**
     * Borra por completo al jugador del registro de saldos.
     */
    public void olvidar(UUID playerId) {
        // The save is marked dirty only when an entry actually existed.
        if (balances.remove(playerId) != null) {
            setDirty();
        }
    }

    public void setBalance(UUID playerId, long amount) {
        // For example, setBalance(id, -50) stores 0.
        balances.put(playerId, Math.max(0L, amount));
        setDirty();
    }

    /**
     * Nunca sube el saldo si el abono es 0 o negativo.
     */
    public void addBalance(UUID playerId, long amount) {
        // A zero credit does nothing and does not mark the save dirty.
        if (amount == 0) {
            return;
        }
        if (amount < 0) {
            TelsaLio.LOGGER.warn("TelsaLio: refused a negative credit of {} to {}.",
                    amount, playerId);
            return;
        }
        long current = getBalance(playerId);
        long updated = com.telsalio.common.util.MarketMath.saldoTrasAbono(current, amount);
        if (updated == current) {
            return; // ya estaba en el tope: nada que guardar
        }
        balances.put(playerId, updated);
        setDirty();
    }

    /**
     * Retira como maximo lo que haya, devolviendo lo retirado. A diferencia de
     * {@link #removeBalance} no se niega a retirar menos de lo pedido.
     */
    public long removeUpTo(UUID playerId, long amount) {
        if (amount <= 0) {
            return 0L;
        }
        long current = getBalance(playerId);
        // Example: with a balance of 30, a request for 50 removes 30, leaves 0 and returns 30.
        long retirado = Math.min(current, amount);
        if (retirado > 0) {
            balances.put(playerId, current - retirado);
            setDirty();
        }
        return retirado;
    }

    /** Returns false (without removing) if the player can't afford it. */
    public boolean removeBalance(UUID playerId, long amount) {
        // A negative amount is refused, never treated as a credit.
        if (amount < 0) {
            return false;
        }
        // A zero amount always succeeds, even for a player with no entry, and nothing is marked
        // dirty.
        if (amount == 0) {
            return true;
        }
        long current = getBalance(playerId);
        // All or nothing: with a balance of 30, a request for 50 returns false and leaves 30.
        if (current < amount) {
            return false;
        }
        balances.put(playerId, current - amount);
        setDirty();
        return true;
    }
}
