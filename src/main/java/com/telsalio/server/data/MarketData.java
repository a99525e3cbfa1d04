package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.MarketLimits;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.TamanoPlantilla;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent order book (SavedData). Survives restarts.
 */
public class MarketData extends SavedData {

    private static final String ID = "telsalio_orders";
    private static final String[] IDS_ANTIGUOS = {"openmarket_orders", "tienda_market"};

    /**
     * Insertion order decides the order of save output and of iteration. Putting an existing id
     * again keeps its old position.
     */
    private final Map<UUID, MarketOrder> orders = new LinkedHashMap<>();
    /** ownerId→number of active orders. Keeps the count O(1) instead of scanning the
     *  whole order book. */
    private final Map<UUID, Integer> countByOwner = new HashMap<>();
    /** Index of the order book by item: lets you filter matches without scanning every
     *  order. Kept in sync with {@link #orders}. */
    private final Map<Item, List<MarketOrder>> byItem = new HashMap<>();
    /** Cola de vencimiento por timestamp de creación. El barrido la drena mientras la
     *  cabeza ya venció, en vez de iterar todas las órdenes. Puede contener entradas
     *  obsoletas (orden ya removida), que el barrido descarta al encontrarlas. */
    private final PriorityQueue<MarketOrder> expiryQueue =
            new PriorityQueue<>(java.util.Comparator.comparingLong(o -> o.timestamp));

    public static MarketData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, MarketData::load, MarketData::new,
                ID, IDS_ANTIGUOS);
    }

    public static MarketData load(CompoundTag tag, HolderLookup.Provider registros) {
        // Normalizar antes de leer: aplica cualquier migración pendiente.
        tag = SchemaMigrations.alDia(tag, ID, registros);
        MarketData data = new MarketData();
        // 10 is the compound tag type. An entry of another type yields an empty list, not an
        // error.
        ListTag list = tag.getList("Orders", Tag.TAG_COMPOUND);
        int descartadas = 0;
        int retenidasPorTamano = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entrada = list.getCompound(i);
            MarketOrder order;
            try {
                order = MarketOrder.fromNbt(entrada, registros);
            } catch (RuntimeException e) {
                descartadas++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable order #{} in the order book ({}). "
                        + "Its escrowed items or coins are NOT recoverable automatically. Raw entry: {}",
                        i, e.toString(), entrada);
                continue;
            }
            // bytesPlantilla es estado derivado: se RECALCULA desde la plantilla guardada,
            // para que la cuarentena opere sobre un valor que la propia forma serializada respalda.
            order.bytesPlantilla = medirPlantilla(entrada.getCompound("Item"));
            // Una orden con la plantilla sobre el límite no vuelve a orden viva: queda en
            // cuarentena y los admins la liberan o cancelan con /market admin.
            if (TamanoPlantilla.excede(order.bytesPlantilla) && !order.enCuarentena) {
                order.enCuarentena = true;
                retenidasPorTamano++;
                TelsaLio.LOGGER.warn("TelsaLio: order {} of {} held on load, its item template is over {} bytes of NBT. "
                        + "Its deposit is untouched; release or cancel it with /market admin.",
                        order.orderId, order.ownerName, MarketLimits.MAX_BYTES_PLANTILLA);
            }
            data.orders.put(order.orderId, order);
            data.indexar(order);
        }
        if (descartadas > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt order(s) skipped; "
                    + "the remaining {} were loaded normally.", descartadas, data.orders.size());
        }
        if (retenidasPorTamano > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} order(s) put on hold for an oversized item template.",
                    retenidasPorTamano);
            // La cuarentena se persiste en el próximo guardado.
            data.setDirty();
        }
        SavedDataMigration.reescribirSiEsAntiguo(data, SavedDataMigration.versionDe(tag));
        return data;
    }

    /** How many NBT bytes one item entry costs: the tag id byte plus the tag written
     *  to the output measured by {@link TamanoPlantilla#medir}. */
    public static int medirPlantilla(Tag item) {
        return TamanoPlantilla.medir(salida -> {
            // The id byte is counted along with the payload, since item.write emits only the
            // payload.
            salida.writeByte(item.getId());
            item.write(salida);
        });
    }

    /** Bytes of the item template; measured on first use ({@code -1} means not measured
     *  yet) and kept on the order. */
    public static int bytesPlantilla(MarketOrder order, HolderLookup.Provider registros) {
        // A measured size is at least 1 (the id byte), so the -1 sentinel never matches a real
        // size.
        if (order.bytesPlantilla == TamanoPlantilla.DESCONOCIDO) {
            order.bytesPlantilla = medirPlantilla(
                    SavedDataMigration.escribirStack(order.itemTemplate, registros));
        }
        return order.bytesPlantilla;
    }

    // Caché del CompoundTag serializado de cada orden, para no volver a serializar todas
    // las órdenes en cada save. La entrada se registra con la cantidad de la orden: si la
    // cantidad cambia se regenera; cualquier otro cambio la olvida con olvidarNbt.
    private final Map<UUID, CompoundTag> nbtCache = new HashMap<>();
    private final Map<UUID, Long> nbtCacheCantidad = new HashMap<>();

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag list = new ListTag();
        for (MarketOrder order : orders.values()) {
            Long cantidadCacheada = nbtCacheCantidad.get(order.orderId);
            CompoundTag cached = nbtCache.get(order.orderId);
            // The cache is keyed on cantidad alone. Any other in-place change to an order must
            // call olvidarNbt, as setCuarentena does, or save writes the old tag. The Long is
            // unboxed, so this compares values, not references.
            if (cached == null || cantidadCacheada == null || cantidadCacheada != order.cantidad) {
                cached = order.toNbt(registros);
                nbtCache.put(order.orderId, cached);
                nbtCacheCantidad.put(order.orderId, order.cantidad);
            }
            list.add(cached);
        }
        tag.put("Orders", list);

        return SavedDataMigration.sellar(tag);
    }

    /** Olvida el NBT cacheado de UNA orden: el próximo save regenera el tag desde la
     *  memoria. No-op si no estaba cacheada. */
    private void olvidarNbt(UUID orderId) {
        nbtCache.remove(orderId);
        nbtCacheCantidad.remove(orderId);
    }

    // ─── Revisión de contenidos con deltas ──────────────────────────────
    // Sube con cada cambio de las órdenes, para que quien la consulte solo recalcule si cambió.
    private int revision = 0;
    public int getRevision() { return revision; }

    /**
     * Cambio apuntado para el diff incremental.
     * {@code alta == false} no distingue BAJA del lado viejo de un cambio de cantidad.
     */
    public record Cambio(MarketOrder orden, boolean alta) { }
    private final java.util.List<Cambio> diario = new java.util.ArrayList<>();
    private int diarioDesde = 0;
    /** Revisión del diario: sube con cada apunte (altas, bajas y cambios de cantidad). */
    private int revisionEstructural = 0;
    /** Tamaño máximo del diario; al llenarse se vacía y los diffs anteriores dejan de
     *  estar disponibles. */
    private static final int MAX_DIARIO = 1024;

    /** Holgura de la cola de caducidad sobre el número de órdenes antes de reconstruirla. */
    private static final int MARGEN_COLA = 64;

    /** Revisión del diario de cambios; la usa {@link #cambiosDesde}. */
    public int getRevisionEstructural() { return revisionEstructural; }

    private void apuntar(MarketOrder orden, boolean alta) {
        // Rule: diario.get(i) is the change that took revisionEstructural from diarioDesde + i to
        // diarioDesde + i + 1. With 1024 entries logged from revision 0, the next call clears the
        // diary and sets diarioDesde to 1024. A request for revision 1000 then gets null.
        if (diario.size() >= MAX_DIARIO) {
            diario.clear();
            diarioDesde = revisionEstructural; // diff history broken: force snapshot
        }
        diario.add(new Cambio(orden, alta));
        revisionEstructural++;
    }

    /**
     * Diff since {@code desdeRevision}, or {@code null} if there is no continuous history
     * from that revision (the diary was trimmed or the revision is out of range)
     * → the caller does a full snapshot.
     */
    public java.util.List<Cambio> cambiosDesde(int desdeRevision) {
        if (desdeRevision < diarioDesde || desdeRevision > revisionEstructural) return null;
        // When desdeRevision equals revisionEstructural this returns an empty list, not null. The
        // copy stays valid after later appends.
        return java.util.List.copyOf(diario.subList(desdeRevision - diarioDesde, diario.size()));
    }

    /**
     * Cambia la cantidad de una orden in-place y la apunta en el diario como baja y alta.
     * No hace nada si la orden es {@code null} o la cantidad no cambia.
     */
    public void cambiarCantidad(MarketOrder orden, long nueva) {
        if (orden == null || nueva == orden.cantidad) return;
        // Two entries are logged, so revisionEstructural rises by 2 for one quantity change.
        apuntar(orden, false); // baja con la cantidad VIEJA
        orden.cantidad = nueva;
        apuntar(orden, true);   // alta con la cantidad nueva
        // El NBT serializado debe regenerarse en el próximo save.
        olvidarNbt(orden.orderId);
        revision++;
        setDirty();
    }

    public List<MarketOrder> getAllOrders() {
        // This is a snapshot copy, safe to iterate while orders are added or removed.
        return new ArrayList<>(orders.values());
    }

    /**
     * Vista de solo lectura del order book, SIN copiar (a diferencia de {@link #getAllOrders}).
     */
    public Collection<MarketOrder> viewAllOrders() {
        // This is a live view: it reflects later adds and removes, and iterating it while the book
        // changes fails with ConcurrentModificationException.
        return Collections.unmodifiableCollection(orders.values());
    }

    /**
     * Órdenes cuya plantilla es de este item (vista de solo lectura, sin copiar).
     */
    public List<MarketOrder> ordersOfItem(Item item) {
        List<MarketOrder> lista = byItem.get(item);
        // This is a live view of the index list. Adding or removing orders of this item while
        // iterating it fails with ConcurrentModificationException.
        return lista == null ? List.of() : Collections.unmodifiableList(lista);
    }

    public MarketOrder getOrder(UUID orderId) {
        return orders.get(orderId);
    }

    /** Number of active orders for an owner (O(1) via index). */
    public int countOrdersOf(UUID ownerId) {
        return countByOwner.getOrDefault(ownerId, 0);
    }

    public void addOrder(MarketOrder order) {
        orders.put(order.orderId, order);
        indexar(order);
        apuntar(order, true);
        revision++;
        setDirty();
    }

    public void removeOrder(UUID orderId) {
        MarketOrder removed = orders.remove(orderId);
        if (removed != null) {
            desindexar(removed);
            olvidarNbt(orderId);
            apuntar(removed, false);
            revision++;
            setDirty();
        }
    }

    /** Mark a change without adding/removing orders. */
    public void markDirty() {
        // Only revision rises here. The diary and the NBT cache are left as they are.
        revision++;
        setDirty();
    }

    /** Vacía TODO el order book y lo SUSTITUYE por {@code nuevas}. Los índices, la caché de
     *  NBT y el diario se reinician, así que los diffs anteriores dejan de estar
     *  disponibles y se fuerza un snapshot completo. */
    public void reemplazarTodo(Collection<MarketOrder> nuevas) {
        orders.clear();
        countByOwner.clear();
        byItem.clear();
        expiryQueue.clear();
        nbtCache.clear();
        nbtCacheCantidad.clear();
        for (MarketOrder order : nuevas) {
            orders.put(order.orderId, order);
            indexar(order);
        }
        diario.clear();
        // Un order book completo bajo revisión nueva.
        revisionEstructural++;
        diarioDesde = revisionEstructural;
        revision++;
        setDirty();
    }

    /**
     * Sets the quarantine flag of an order and forgets its cached NBT. Returns whether
     * the order exists.
     */
    public boolean setCuarentena(UUID orderId, boolean valor) {
        MarketOrder order = orders.get(orderId);
        if (order == null) return false;
        order.enCuarentena = valor;
        olvidarNbt(orderId);
        markDirty();
        return true;
    }

    private void indexar(MarketOrder order) {
        countByOwner.merge(order.ownerId, 1, Integer::sum);
        // The order is indexed under its template's item at this moment. desindexar looks it up
        // the same way, so the item must not change while the order is in the book.
        byItem.computeIfAbsent(order.itemTemplate.getItem(), k -> new ArrayList<>()).add(order);
        expiryQueue.add(order);
    }

    private void desindexar(MarketOrder order) {
        // Returning null removes the owner's key when its last order goes, so countByOwner never
        // holds zeros.
        countByOwner.computeIfPresent(order.ownerId, (id, count) -> count > 1 ? count - 1 : null);
        List<MarketOrder> lista = byItem.get(order.itemTemplate.getItem());
        if (lista != null) {
            lista.remove(order);
            // The empty list is dropped. A view from ordersOfItem taken earlier keeps pointing at
            // it and will not see orders indexed later under a new list.
            if (lista.isEmpty()) byItem.remove(order.itemTemplate.getItem());
        }
    }

    /**
     * Saca de la cola toda orden activa con {@code timestamp <= corte}, por orden de
     * timestamp, y la devuelve. Las órdenes en cuarentena o que {@code retener} acepte
     * vuelven a la cola.
     *
     * <p>Las entradas obsoletas (la orden ya fue removida o reemplazada en
     * {@link #orders}) se descartan sin devolverlas: una orden no se da por vencida dos
     * veces. Coste: O(vencidas · log n).</p>
     */
    public List<MarketOrder> dueForExpiry(long corte, java.util.function.Predicate<MarketOrder> retener) {
        List<MarketOrder> caducadas = new ArrayList<>();
        List<MarketOrder> retenidasPorLote = new ArrayList<>();
        MarketOrder vencida;
        while (!expiryQueue.isEmpty()) {
            MarketOrder cabeza = expiryQueue.peek();
            // Obsoleta: la orden ya no existe o fue REEMPLAZADA por otro objeto.
            // Se mira la instancia, no solo el id.
            if (orders.get(cabeza.orderId) != cabeza) { expiryQueue.poll(); continue; }
            // The head has the smallest timestamp, so once it is past corte every later entry is
            // too.
            if (cabeza.timestamp > corte) break;
            vencida = expiryQueue.poll();
            if (vencida.enCuarentena || retener.test(vencida)) retenidasPorLote.add(vencida);
            else caducadas.add(vencida);
        }
        // Se devuelven tras el bucle para no volver a sacarlas en esta misma pasada.
        expiryQueue.addAll(retenidasPorLote);
        return caducadas;
    }

    /**
     * Compacta la {@link #expiryQueue} cuando ha crecido demasiado por entradas
     * obsoletas: la reconstruye desde el estado vivo si excede
     * {@code orders.size() + MARGEN_COLA}. Devuelve cuántas entradas se descartaron.
     */
    public int compactarColaCaducidad() {
        int antes = expiryQueue.size();
        // Example: with 100 orders the threshold is 164, so a queue of 170 is rebuilt and 70 is
        // returned.
        if (antes <= orders.size() + MARGEN_COLA) return 0;
        rebuildExpiryQueue();
        return antes - expiryQueue.size();
    }

    /**
     * Rebuilds the expiry queue from the live orders.
     */
    public void rebuildExpiryQueue() {
        expiryQueue.clear();
        // Quarantined orders are included, as dueForExpiry expects.
        expiryQueue.addAll(orders.values());
    }
}
