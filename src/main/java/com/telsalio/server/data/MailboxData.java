package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.network.packets.SyncWalletPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Pending deliveries per player, persisted with the world. Each entry is a stack plus an
 * {@link com.telsalio.common.market.OrigenBuzon origin}; equal stacks of the same
 * origin merge up to {@code maxStack}, while entries of different origin stay distinct.
 *
 * <p>Each player holds at most {@link #maxStacksPorJugador()} distinct slots (merged
 * stacks count as one), taken from
 * {@link com.telsalio.common.config.TelsaLioConfig#getMaxMailboxSlots()};
 * callers check it with {@link #tieneEspacioPara}.</p>
 */
public class MailboxData extends SavedData {

    private static final String ID = "telsalio_mailbox";
    private static final String[] IDS_ANTIGUOS = {"openmarket_mailbox", "tienda_buzon"};

    /** Maximum distinct slots per player (from the config). */
    public static int maxStacksPorJugador() {
        // The value is read on every call and not cached here.
        return TelsaLioConfig.getMaxMailboxSlots();
    }
    /** Fixed upper bound on synced mailbox stacks. */
    public static int maxStacksSincronizados() { return SyncWalletPacket.MAX_ENTRADAS; }

    private final Map<UUID, List<EntregaBuzon>> pending = new HashMap<>();
    /** Monedas del formato antiguo del buzón (versión < 1); se entregan una sola vez
     *  mediante {@link #drainLegacyCoins()}. */
    private final Map<UUID, Long> monedasHeredadas = new HashMap<>();

    public static MailboxData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, MailboxData::load, MailboxData::new,
                ID, IDS_ANTIGUOS);
    }

    public static MailboxData load(CompoundTag tag, HolderLookup.Provider registros) {
        // Normalizar antes de leer: aplica cualquier migración pendiente.
        tag = SchemaMigrations.alDia(tag, ID, registros);
        MailboxData data = new MailboxData();
        CompoundTag byPlayer = tag.getCompound("Buzones");
        int descartados = 0;
        for (String key : byPlayer.getAllKeys()) {
            // One bad key or one unreadable stack drops that player's whole mailbox; the other
            // players still load.
            try {
                UUID id = UUID.fromString(key);
                // A list of another type reads as empty, and its key is then skipped by the check
                // below.
                ListTag list = byPlayer.getList(key, Tag.TAG_COMPOUND);
                List<EntregaBuzon> entradas = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag guardado = list.getCompound(i);
                    entradas.add(new EntregaBuzon(
                            SavedDataMigration.leerStack(guardado, registros),
                            OrigenBuzon.porId(guardado.getInt(CLAVE_ORIGEN))));
                }
                // Players with no entries get no key, the same as the live state: hasPending,
                // drain and eliminarStacks all rely on absent rather than empty.
                if (!entradas.isEmpty()) data.pending.put(id, entradas);
            } catch (RuntimeException e) {
                descartados++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable mailbox under key '{}' ({}). "
                        + "Its contents are NOT recovered automatically.", key, e.toString());
            }
        }
        // Solo los formatos anteriores a la v1 guardaban monedas en el buzón.
        int version = SavedDataMigration.versionDe(tag);
        // Coins are read only from data older than version 1. save never writes them, so they are
        // gone from disk after the next save.
        if (version < 1) {
            CompoundTag coins = tag.getCompound("Monedas");
            for (String key : coins.getAllKeys()) {
                long amount = coins.getLong(key);
                // Zero and negative amounts are dropped without counting them as corrupt.
                if (amount <= 0) continue;
                try {
                    data.monedasHeredadas.put(UUID.fromString(key), amount);
                } catch (RuntimeException e) {
                    descartados++;
                    TelsaLio.LOGGER.warn("TelsaLio: skipping legacy mailbox coins under key '{}' ({}).",
                            key, e.toString());
                }
            }
        }
        if (descartados > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt mailbox entr(ies) skipped; "
                    + "the remaining {} were loaded normally.", descartados, data.pending.size());
        }
        SavedDataMigration.reescribirSiEsAntiguo(data, version);
        return data;
    }

    // Caché del NBT serializado por jugador: una entrada por jugador, que se invalida al
    // cambiar SU lista. Así un save no vuelve a serializar buzones que no cambiaron.
    private final Map<UUID, ListTag> nbtCache = new HashMap<>();

    /** Clave NBT del {@link EntregaBuzon#origen() origen}; se omite en las entregas DESCONOCIDO. */
    private static final String CLAVE_ORIGEN = "Origen";

    /** Olvidar la lista cacheada de {@code playerId}: se regenera en el siguiente save. */
    private void olvidarNbt(UUID playerId) {
        nbtCache.remove(playerId);
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        CompoundTag byPlayer = new CompoundTag();
        for (Map.Entry<UUID, List<EntregaBuzon>> entry : pending.entrySet()) {
            // The cache is reused only if every change to a player's list calls olvidarNbt first.
            // Stacks handed out by viewPending or verEntrada are the live ones, and changing them
            // in place would leave a stale cached list.
            ListTag list = nbtCache.computeIfAbsent(entry.getKey(), id -> {
                ListTag nueva = new ListTag();
                for (EntregaBuzon e : entry.getValue()) {
                    CompoundTag guardado = SavedDataMigration.escribirStack(e.stack(), registros);
                    // DESCONOCIDO no se escribe: ahorra bytes por entrega.
                    if (e.origen() != OrigenBuzon.DESCONOCIDO) guardado.putInt(CLAVE_ORIGEN, e.origen().id());
                    nueva.add(guardado);
                }
                return nueva;
            });
            byPlayer.put(entry.getKey().toString(), list);
        }
        tag.put("Buzones", byPlayer);

        // Las monedas heredadas no se vuelven a escribir.
        return SavedDataMigration.sellar(tag);
    }

    // ─── Lectura ─────────────────────────────────────────────────────────────
    public boolean hasPending(UUID playerId) {
        List<EntregaBuzon> list = pending.get(playerId);
        return list != null && !list.isEmpty();
    }

    /**
     * Extract the not-yet-migrated legacy coins and clear them. Clearing is persisted,
     * so the coins are handed out only once.
     */
    public Map<UUID, Long> drainLegacyCoins() {
        // When there is nothing to drain, no dirty mark is set and the returned map is immutable.
        // Otherwise the returned map is a mutable copy.
        if (monedasHeredadas.isEmpty()) return Map.of();
        Map<UUID, Long> copia = new HashMap<>(monedasHeredadas);
        monedasHeredadas.clear();
        setDirty();
        return copia;
    }

    public List<ItemStack> viewPending(UUID playerId) {
        List<EntregaBuzon> list = pending.get(playerId);
        if (list == null) return List.of();
        // La lista devuelta es inmutable; los stacks son los mismos del buzón.
        List<ItemStack> stacks = new ArrayList<>(list.size());
        for (EntregaBuzon e : list) stacks.add(e.stack());
        return List.copyOf(stacks);
    }

    /**
     * At most {@code limite} entries of the player's mailbox, as an immutable copy of the
     * list. Unlike {@link #allPending()}, it only touches this player's mailbox.
     */
    public List<EntregaBuzon> viewEntradas(UUID playerId, int limite) {
        List<EntregaBuzon> list = pending.get(playerId);
        if (list == null || list.isEmpty()) return List.of();
        // A limite of 0 gives an empty list. A negative one makes subList throw
        // IllegalArgumentException.
        if (list.size() <= limite) return List.copyOf(list);
        return List.copyOf(list.subList(0, limite));
    }

    public int countPending(UUID playerId) {
        List<EntregaBuzon> list = pending.get(playerId);
        return list == null ? 0 : list.size();
    }

    /** Does the player's mailbox have room for {@code stacks} more distinct slots? */
    public boolean tieneEspacioPara(UUID playerId, int stacks) {
        // This counts slots, not units. Units that merge into existing slots need no free slot;
        // see unidadesQueCaben. Example: 9 slots used, a limit of 10 and 2 asked gives false.
        return countPending(playerId) + stacks <= maxStacksPorJugador();
    }

    /**
     * Copia inmutable del buzón de todos los jugadores (solo los stacks, sin origen).
     */
    public Map<UUID, List<ItemStack>> allPending() {
        Map<UUID, List<ItemStack>> copia = new HashMap<>();
        for (Map.Entry<UUID, List<EntregaBuzon>> e : pending.entrySet()) {
            List<ItemStack> stacks = new ArrayList<>(e.getValue().size());
            for (EntregaBuzon entrada : e.getValue()) stacks.add(entrada.stack());
            copia.put(e.getKey(), List.copyOf(stacks));
        }
        return Collections.unmodifiableMap(copia);
    }

    /**
     * Reemplaza el buzón entero. No aplica el tope de {@link #maxStacksPorJugador()}.
     * Todo lo restaurado queda con origen DESCONOCIDO; cada stack vacío se descarta y
     * cada jugador con lista vacía queda sin clave, con la misma forma que el estado en vivo.
     */
    public void reemplazarTodo(Map<UUID, List<ItemStack>> nuevos) {
        pending.clear();
        // Every list is replaced, so no cached tag can still be valid.
        nbtCache.clear();
        for (Map.Entry<UUID, List<ItemStack>> entrada : nuevos.entrySet()) {
            List<EntregaBuzon> copia = new ArrayList<>();
            // Copies keep later changes to the caller's stacks out of the mailbox.
            for (ItemStack stack : entrada.getValue()) if (!stack.isEmpty())
                copia.add(new EntregaBuzon(stack.copy(), OrigenBuzon.DESCONOCIDO)); // copia defensiva
            if (!copia.isEmpty()) pending.put(entrada.getKey(), copia);
        }
        setDirty();
    }

    // ─── Escritura ───────────────────────────────────────────────────────────
    /** Add an item with origin {@link OrigenBuzon#DESCONOCIDO}, merging with compatible stacks. */
    public void addPending(UUID playerId, ItemStack stack) {
        addPending(playerId, stack, OrigenBuzon.DESCONOCIDO);
    }

    /**
     * Add an item with the given origin. It only merges with entries of the same origin;
     * a {@code null} origin counts as {@link OrigenBuzon#DESCONOCIDO}.
     */
    public void addPending(UUID playerId, ItemStack stack, OrigenBuzon origen) {
        // An empty stack changes nothing: it creates no list and sets no dirty mark.
        if (stack.isEmpty()) return;
        // Un origen nulo cae a DESCONOCIDO.
        OrigenBuzon origenReal = origen == null ? OrigenBuzon.DESCONOCIDO : origen;
        // The list cannot end up empty. A new list gets nothing merged into it, so the non-empty
        // remainder is appended.
        List<EntregaBuzon> lista = pending.computeIfAbsent(playerId, k -> new ArrayList<>());
        // Fold compatible stacks (up to maxStack) of the SAME origin, then append the
        // remainder as a new slot.
        ItemStack restante = stack.copy();
        int maxStack = restante.getMaxStackSize();
        // Items that stack to 1 never merge; each one takes its own slot.
        if (maxStack > 1) {
            for (EntregaBuzon entrada : lista) {
                if (restante.isEmpty()) break;
                // Entradas de distinto origen nunca se acumulan entre sí.
                if (entrada.origen() != origenReal) continue;
                ItemStack existente = entrada.stack();
                if (existente.getCount() >= maxStack) continue;
                if (!ItemStack.isSameItemSameComponents(existente, restante)) continue;
                // Example: maxStack 64, existing 50, remaining 30. This gives cabe 14, the slot
                // reaches 64, and the other 16 go on to later entries or become a new slot.
                int cabe = Math.min(maxStack - existente.getCount(), restante.getCount());
                // The stack inside the stored entry grows in place, so the slot keeps its position
                // and origin.
                existente.grow(cabe);
                restante.shrink(cabe);
            }
        }
        if (!restante.isEmpty()) lista.add(new EntregaBuzon(restante, origenReal));
        olvidarNbt(playerId);
        setDirty();
    }

    /**
     * ¿Cuántas UNIDADES más cabrían fundidas en los stacks existentes de {@code playerId}
     * para este tipo y este origen? Simula la MISMA fusión que {@link #addPending}.
     * Devuelve 0 si el tipo no apila (no hay fusión posible) o si el buzón está vacío.
     */
    public long unidadesQueCaben(UUID playerId, ItemStack plantilla, OrigenBuzon origen) {
        List<EntregaBuzon> lista = pending.get(playerId);
        if (lista == null || lista.isEmpty()) return 0L;
        int maxStack = plantilla.getMaxStackSize();
        // Every unit of such an item needs a new slot, so only tieneEspacioPara applies.
        if (maxStack <= 1) return 0L; // sin fusión posible, añadir un stack es añadir un slot
        OrigenBuzon origenReal = origen == null ? OrigenBuzon.DESCONOCIDO : origen;
        long total = 0;
        for (EntregaBuzon entrada : lista) {
            if (entrada.origen() != origenReal) continue;
            ItemStack existente = entrada.stack();
            if (existente.getCount() >= maxStack) continue;
            if (!ItemStack.isSameItemSameComponents(existente, plantilla)) continue;
            // Example: maxStack 16 and same-origin slots of 10, 16 and 3 give 6 + 13 = 19. The
            // full slot is skipped.
            total += maxStack - existente.getCount();
        }
        return total;
    }

    /**
     * Quita de todos los buzones cada stack que cumpla {@code filtro}.
     * Devuelve cuántos stacks se eliminaron.
     */
    public int eliminarStacks(Predicate<ItemStack> filtro) {
        int quitados = 0;
        Iterator<Map.Entry<UUID, List<EntregaBuzon>>> iterador = pending.entrySet().iterator();
        while (iterador.hasNext()) {
            Map.Entry<UUID, List<EntregaBuzon>> entrada = iterador.next();
            List<EntregaBuzon> lista = entrada.getValue();
            int antes = lista.size();
            // The filter sees the live stacks.
            lista.removeIf(e -> filtro.test(e.stack()));
            if (lista.size() != antes) olvidarNbt(entrada.getKey());
            quitados += antes - lista.size();
            // The key is removed so no empty list remains.
            if (lista.isEmpty()) iterador.remove(); // jamás lista vacía
        }
        if (quitados > 0) setDirty();
        return quitados;
    }

    /**
     * La entrada completa de {@code playerId} en {@code indice} (stack + origen), sin
     * retirarla, o {@code null} si no hay.
     */
    public EntregaBuzon verEntrada(UUID playerId, int indice) {
        List<EntregaBuzon> list = pending.get(playerId);
        return (list == null || indice < 0 || indice >= list.size()) ? null : list.get(indice);
    }

    /**
     * Descontar del stack de {@code playerId} en {@code indice} hasta {@code unidades}
     * unidades, sin entregarlas. Si no queda nada, la entrada se retira.
     * Devuelve si el slot se vació del todo; un índice inválido no toca nada.
     */
    public boolean descontar(UUID playerId, int indice, int unidades) {
        List<EntregaBuzon> list = pending.get(playerId);
        if (list == null || indice < 0 || indice >= list.size()) return false;
        EntregaBuzon entrada = list.get(indice);
        // A negative amount counts as 0, so the stack never grows. Example: count 10 minus 4 keeps
        // 6; minus 15 removes the entry and returns true.
        int resto = entrada.stack().getCount() - Math.max(0, unidades);
        boolean retirada = resto <= 0;
        if (retirada) {
            list.remove(indice);
            // The key is removed so no empty list remains.
            if (list.isEmpty()) pending.remove(playerId);
        } else {
            // A copy is written instead of shrinking in place, so stacks handed out earlier keep
            // their old count.
            ItemStack menos = entrada.stack().copy();
            menos.setCount(resto);
            // set, no remove+add: la entrada conserva su origen y su posición.
            list.set(indice, entrada.con(menos));
        }
        olvidarNbt(playerId);
        setDirty();
        return retirada;
    }

    /**
     * Remove and return all of a player's pending entries (an empty list if there are none).
     */
    public List<EntregaBuzon> drain(UUID playerId) {
        // The caller receives the internal list itself, now detached. The empty case returns a new
        // mutable list so callers can add to it.
        List<EntregaBuzon> list = pending.remove(playerId);
        olvidarNbt(playerId);
        if (list != null) setDirty();
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Vuelve a guardar entradas en el buzón, p. ej. cuando no se pudieron entregar todas
     * las que devolvió {@link #drain}. No aplica el tope de {@link #maxStacksPorJugador()}
     * ni fusiona stacks, y cada entrada conserva su origen. Las entradas vacías se
     * descartan y no se crea lista vacía.
     */
    public void store(UUID playerId, List<EntregaBuzon> entradas) {
        List<EntregaBuzon> toStore = new ArrayList<>();
        // Entries are stored as given, without copying their stacks or merging, so the same
        // mergeable item can occupy several slots.
        for (EntregaBuzon e : entradas) if (!e.stack().isEmpty()) toStore.add(e);
        if (toStore.isEmpty()) return;
        pending.computeIfAbsent(playerId, k -> new ArrayList<>()).addAll(toStore);
        olvidarNbt(playerId);
        setDirty();
    }

    /**
     * Etiqueta un lote sin origen conocido como {@link OrigenBuzon#DESCONOCIDO}.
     */
    public static List<EntregaBuzon> sinOrigen(List<ItemStack> stacks) {
        List<EntregaBuzon> lista = new ArrayList<>(stacks.size());
        // Empty stacks are neither removed nor copied here. store is what drops the empty ones.
        for (ItemStack s : stacks) lista.add(new EntregaBuzon(s, OrigenBuzon.DESCONOCIDO));
        return lista;
    }
}
