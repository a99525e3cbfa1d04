package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.ValoracionesPendientes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
 * Sistema de reputación. Guarda por vendedor un {@code Score} con la
 * suma de estrellas y el nº de votos, de donde sale la media.
 * Las medias se consultan por UUID de jugador; sin votos valen 0.0F.
 */
public class ReputationData extends SavedData {

    private static final String ID = "telsalio_reputation";

    /**
     * Nombres del mismo estado en versiones anteriores. Se heredan automáticamente
     * (ver {@link SavedDataMigration}): al actualizar, los mundos siguen donde se habían quedado.
     */
    private static final String[] IDS_ANTIGUOS = {"openmarket_reputation", "tienda_reputacion"};

    /**
     * The mean is suma / votos: suma 13 with votos 3 gives about 4.33, shown as "4.3".
     */
    private static class Score { long suma; int votos; }

    private final Map<UUID, Score> scores = new HashMap<>();

    /**
     * Valoraciones pendientes de cada comprador, cada una con su id estable
     * ({@link ValoracionesPendientes}).
     */
    private final ValoracionesPendientes pendientes = new ValoracionesPendientes();

    public static ReputationData get(MinecraftServer server) {
        return SavedDataMigration.cargar(server.overworld(),
                ReputationData::load, ReputationData::new, ID, IDS_ANTIGUOS);
    }

    public static ReputationData load(CompoundTag tag, HolderLookup.Provider registros) {
        tag = SchemaMigrations.alDia(tag, ID, registros);
        ReputationData d = new ReputationData();
        // Aislamiento por entrada: una entrada ilegible se descarta sin perder las demás.
        int descartadas = 0;
        ListTag list = tag.getList("Reputaciones", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            try {
                Score s = new Score();
                s.suma = e.getLong("Suma");
                s.votos = e.getInt("Votos");
                // Entries with zero or negative votes are not kept, so a loaded score never has a
                // zero divisor. A read that throws skips only this entry.
                if (s.votos > 0) d.scores.put(e.getUUID("Id"), s);
            } catch (RuntimeException ex) {
                descartadas++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable reputation entry #{} ({}). "
                        + "That seller's score is lost. Raw entry: {}", i, ex.toString(), e);
            }
        }
        // La misma barrera para las valoraciones pendientes.
        ListTag pend = tag.getList("Pendientes", Tag.TAG_COMPOUND);
        for (int i = 0; i < pend.size(); i++) {
            CompoundTag e = pend.getCompound(i);
            try {
                UUID comprador = e.getUUID("Comprador");
                ListTag items = e.getList("Lista", Tag.TAG_COMPOUND);
                for (int j = 0; j < items.size(); j++) {
                    CompoundTag p = items.getCompound(j);
                    // An unreadable item loses only itself, not the rest of that buyer's queue. It
                    // is counted but gets no line of its own.
                    try {
                        // Las entradas guardadas sin id reciben uno nuevo.
                        UUID id = p.hasUUID("Id") ? p.getUUID("Id") : UUID.randomUUID();
                        d.pendientes.cargar(comprador, new ValoracionesPendientes.Pendiente(
                                id, p.getUUID("Vendedor"), p.getString("Nombre"), p.getString("Item")));
                    } catch (RuntimeException ex) {
                        descartadas++;
                    }
                }
            } catch (RuntimeException ex) {
                descartadas++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable pending-rating entry #{} ({}). "
                        + "That buyer loses their pending votes. Raw entry: {}", i, ex.toString(), e);
            }
        }
        if (descartadas > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt reputation entr(y/ies) skipped; "
                    + "the remaining {} scores were loaded normally.", descartadas, d.scores.size());
        }
        // Si el archivo venía de una versión anterior, se reescribe ya en formato nuevo.
        SavedDataMigration.reescribirSiEsAntiguo(d, SavedDataMigration.versionDe(tag));
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag list = new ListTag();
        for (var e : scores.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", e.getKey());
            c.putLong("Suma", e.getValue().suma);
            c.putInt("Votos", e.getValue().votos);
            list.add(c);
        }
        tag.put("Reputaciones", list);

        // Pendientes por comprador, con su id. Los ids NO se generan aquí: se guardan los que
        // ya tienen las entradas.
        ListTag pend = new ListTag();
        // Buyers are written in the order pendientes.compradores() yields them, each with their
        // queue as pendientes.de returns it.
        for (UUID comprador : pendientes.compradores()) {
            CompoundTag p = new CompoundTag();
            p.putUUID("Comprador", comprador);
            ListTag items = new ListTag();
            for (var v : pendientes.de(comprador)) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Id", v.id());
                t.putUUID("Vendedor", v.sellerId());
                t.putString("Nombre", v.sellerName());
                t.putString("Item", v.itemName());
                items.add(t);
            }
            p.put("Lista", items);
            pend.add(p);
        }
        tag.put("Pendientes", pend);
        return SavedDataMigration.sellar(tag);
    }

    /** Media de un vendedor; 0.0F si no tiene votos. */
    public float getAverage(UUID sellerId) {
        Score s = scores.get(sellerId);
        if (s == null || s.votos == 0) return 0.0f;
        // Float division: suma 9 over votos 2 gives 4.5, not 4.
        return (float) s.suma / s.votos;
    }

    public int getVotes(UUID sellerId) {
        Score s = scores.get(sellerId);
        return s == null ? 0 : s.votos;
    }

    /**
     * Suma de estrellas acumulada. Junto con {@link #getVotes} describe el score completo:
     * media y votos solos no bastan para sumar más votos encima sin falsear la media.
     */
    public long sumaDe(UUID sellerId) {
        Score s = scores.get(sellerId);
        return s == null ? 0L : s.suma;
    }

    /**
     * Restaura un score recibido de fuera.
     * <p>
     * <b>SUMA</b>, no reemplaza: los votos que ya hubiera se conservan. Ignora vendedor nulo y
     * valores no positivos.
     */
    public void restaurar(UUID sellerId, long suma, int votos) {
        // Rejecting non-positive values keeps votos above zero for every stored score.
        if (sellerId == null || votos <= 0 || suma <= 0) return;
        Score s = scores.computeIfAbsent(sellerId, k -> new Score());
        // Adds to what is there. Suma 8 and votos 2 plus restaurar(12, 3) gives 20 / 5 = 4.0.
        s.suma += suma;
        s.votos += votos;
        // La media cacheada ya no vale: cambió la suma.
        mediasFormateadas.remove(sellerId);
        setDirty();
    }

    /**
     * Olvida a un jugador: borra su score como vendedor y sus valoraciones pendientes como
     * comprador.
     */
    public void olvidar(UUID playerId) {
        boolean cambio = scores.remove(playerId) != null;
        // The non-short-circuit |= makes the pending cleanup always run, even when a score was
        // already removed.
        cambio |= pendientes.olvidar(playerId);
        // Dropped unconditionally: an entry of "" may be cached for a player who has no score.
        mediasFormateadas.remove(playerId);
        if (cambio) setDirty();
    }

    /** Añade una valoración. Anula la media cacheada (mediasFormateadas) del vendedor. */
    private void addRating(UUID sellerId, int estrellas) {
        // The star count is not range-checked here; rate validates it before calling.
        Score s = scores.computeIfAbsent(sellerId, k -> new Score());
        s.suma += estrellas;
        s.votos++;
        mediasFormateadas.remove(sellerId); // invalida caché de ese vendedor
        setDirty();
    }

    /**
     * Caché de cadenas de media ya formateadas (vendedorId → "4.2" o "").
     * Evita repetir String.format en cada consulta.
     * <p>
     * Al superar MAX_MEDIAS_CACHEADAS se quita la entrada accedida hace más tiempo (orden de
     * ACCESO), para que la caché no crezca sin límite.
     */
    private static final int MAX_MEDIAS_CACHEADAS = 512;
    /**
     * The true flag selects access order, so get() moves an entry to the end and eviction removes
     * the one read longest ago. The cache is never saved.
     */
    private final Map<UUID, String> mediasFormateadas =
            new LinkedHashMap<UUID, String>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, String> eldest) {
            // Checked after each put, so the map holds at most MAX_MEDIAS_CACHEADAS entries.
            return size() > MAX_MEDIAS_CACHEADAS;
        }
    };

    /** Registra una compra en la cola del comprador, a la espera de su valoración. */
    public void addPending(UUID comprador, UUID vendedor, String nombreVendedor, String nombreItem) {
        // Marks dirty only when agregar reports that something was added.
        if (pendientes.agregar(comprador, vendedor, nombreVendedor, nombreItem) != null) setDirty();
    }

    /** Cola entera de valoraciones pendientes de un comprador. */
    public List<ValoracionesPendientes.Pendiente> getPending(UUID comprador) {
        return pendientes.de(comprador);
    }

    /**
     * Aplica el voto de UNA compra concreta: la pendiente {@code ratingId} sale de la cola y suma
     * a la reputación del vendedor de ESA compra. Sin una pendiente que lo respalde, no cuenta.
     */
    public boolean rate(UUID comprador, UUID ratingId, int estrellas) {
        // Validating before consumir leaves the pending rating in the queue when the star count is
        // out of range.
        if (!ValoracionesPendientes.estrellasValidas(estrellas)) return false; // rango inválido → no añadir nada
        ValoracionesPendientes.Pendiente p = pendientes.consumir(comprador, ratingId);
        // consumir removes the entry, so each ratingId can add stars at most once.
        if (p == null) return false; // valoración forjada o repetida: nadie la pidió
        addRating(p.sellerId(), estrellas);
        return true;
    }

    /**
     * Media formateada para mostrar: "" si no tiene valoraciones, si no "%.1f" ROOT.
     * Cachea el resultado por vendedor (se invalida al cambiar su score).
     */
    public String formatAverage(UUID sellerId) {
        String cacheada = mediasFormateadas.get(sellerId);
        if (cacheada != null) return cacheada;
        int votos = getVotes(sellerId);
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale. "" is
        // non-null, so "no votes" is cached as well.
        String media = votos == 0 ? "" : String.format(Locale.ROOT, "%.1f", getAverage(sellerId));
        mediasFormateadas.put(sellerId, media);
        return media;
    }
}
