package com.telsalio.server.data;

import com.telsalio.TelsaLio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Ingresos automáticos del servidor: cada ingreso se paga a una sola cuenta con un importe y
 * un intervalo.
 *
 * <p>Almacena cada ingreso como entrada propia (id, beneficiario, importe, intervalo en
 * segundos y el instante de su último pago). Cada entrada conserva su último pago, así que
 * un ingreso se reanuda tras reiniciar el servidor (ver
 * {@link com.telsalio.server.income.IncomeScheduler}).
 */
public class IncomeData extends SavedData {
    /**
     * The same key is passed both to cargar and to versionDe, so loading and the version lookup
     * always refer to one stored record.
     */
    private static final String ID = "telsalio_income";

    /** Un ingreso automático vivo. */
    public record Entrada(UUID id, UUID playerUuid, long amount, int intervalSeconds, long lastPayoutEpochMs) {
        public long intervaloMs() {
            // Multiplying by 1000L makes the product long. The one-year maximum of 31_536_000 s
            // becomes 31_536_000_000 ms, which does not fit in an int.
            return intervalSeconds * 1000L;
        }

        /** Próximo pago en el reloj real: ancla al último pago. */
        public long proximoPagoMs() {
            // This is anchored to the last payment, not to the moment of the check. A late check
            // therefore does not push back later due times.
            return lastPayoutEpochMs + intervaloMs();
        }

        /** Copia con el reloj de pago avanzado hasta {@code epochMs}. */
        public Entrada conUltimoPago(long epochMs) {
            return new Entrada(id, playerUuid, amount, intervalSeconds, epochMs);
        }

        /** Id corto de 8 hexadecimales para mostrar. */
        public String idCorto() {
            // The canonical UUID text starts with an 8-digit hex group, so the substring is always
            // the first group.
            return id.toString().substring(0, 8);
        }
    }

    /** Importe máximo de un ingreso. */
    public static final long IMPORTE_MAX = 1_000_000_000L;
    /** Intervalo mínimo (1 s). */
    public static final int INTERVALO_MIN_SEG = 1;
    /** Intervalo máximo (1 año). */
    public static final int INTERVALO_MAX_SEG = 86_400 * 365;

    /** Tope de ingresos automáticos por jugador. */
    public static final int MAX_POR_JUGADOR = 16;

    /** jugador → sus ingresos. */
    private final Map<UUID, List<Entrada>> porJugador = new HashMap<>();

    public static IncomeData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return SavedDataMigration.cargar(overworld, IncomeData::load, IncomeData::new, ID);
    }

    public static IncomeData load(CompoundTag tag) {
        IncomeData data = new IncomeData();
        ListTag lista = tag.m_128437_("Incomes", 10);
        int descartados = 0;
        // One timestamp is read for the whole load, so every entry sanitised in this pass gets the
        // same replacement value.
        long ahora = System.currentTimeMillis();
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag t = lista.m_128728_(i);
            // Each entry has its own try block. One corrupt entry is counted and logged with its
            // raw tag, and the rest still load.
            try {
                UUID id = t.m_128342_("Id");
                UUID jugador = t.m_128342_("Player");
                long importe = t.m_128454_("Amount");
                int intervalo = t.m_128451_("Interval");
                long ultimo = t.m_128454_("LastPayout");
                // Una entrada impagable (importe ≤ 0 o intervalo < 1) se descarta.
                if (importe <= 0 || intervalo < INTERVALO_MIN_SEG) {
                    descartados++;
                    TelsaLio.LOGGER.warn("LK Shop&Market: dropping income entry {} for {}: amount={}, interval={} is not payable.",
                            id, jugador, importe, intervalo);
                    continue;
                }
                // A player list is only created for a payable entry. A player whose entries were
                // all dropped never gets a key, and is not counted in the summary below.
                data.porJugador.computeIfAbsent(jugador, k -> new ArrayList<>())
                        .add(new Entrada(id, jugador, importe, intervalo, saneadoUltimoPago(ultimo, ahora)));
            } catch (RuntimeException e) {
                descartados++;
                TelsaLio.LOGGER.warn("LK Shop&Market: skipping unreadable income entry #{} ({}). Raw entry: {}", i, e.toString(), t);
            }
        }
        if (descartados > 0) {
            TelsaLio.LOGGER.warn("LK Shop&Market: {} unusable income entr(ies) skipped; {} player(s) keep theirs.",
                    descartados, data.porJugador.size());
        }
        // This runs after every entry has been read and sanitised, so it sees the final data set.
        SavedDataMigration.reescribirSiEsAntiguo(data, SavedDataMigration.versionDe(tag, ID));
        return data;
    }

    /**
     * Conserva el último pago leído si es positivo y no está en el futuro; en otro caso usa
     * el instante actual.
     */
    private static long saneadoUltimoPago(long leido, long ahora) {
        // For example, a stored 0 (or a negative value, or one ahead of now) becomes now. The
        // first payment then comes one interval after loading. Otherwise calcular would see a huge
        // backlog and pay up to its catch-up cap at once.
        return (leido <= 0L || leido > ahora) ? ahora : leido;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag lista = new ListTag();
        // Entries are written flat, without the map key. On load the owner comes back from each
        // entry's Player field, so playerUuid must match the key it is stored under.
        for (List<Entrada> entradas : porJugador.values()) {
            for (Entrada e : entradas) {
                lista.add(escribirEntrada(e));
            }
        }
        tag.m_128365_("Incomes", lista);
        return SavedDataMigration.sellar(tag);
    }

    /** Serializa una entrada (formato compartido por el guardado y {@link #extraer}). */
    private static CompoundTag escribirEntrada(Entrada e) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", e.id());
        t.m_128362_("Player", e.playerUuid());
        t.m_128356_("Amount", e.amount());
        t.m_128405_("Interval", e.intervalSeconds());
        t.m_128356_("LastPayout", e.lastPayoutEpochMs());
        return t;
    }

    /**
     * Copia todos los ingresos del jugador a una etiqueta, sin quitarlos del estado global.
     *
     * @return los ingresos en formato intercambiable (lista vacía si no tenía).
     */
    public CompoundTag extraer(UUID playerId) {
        // The entries stay live here. A caller moving them elsewhere also has to call quitar or
        // limpiar.
        ListTag lista = new ListTag();
        for (Entrada e : de(playerId)) {
            lista.add(escribirEntrada(e));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Incomes", lista);
        return tag;
    }

    /**
     * Lee un archivo de ingresos restaurable: las entradas válidas vuelven vivas para
     * {@code playerId}, con el reloj de cobro rearrancado desde ahora, con su propio id y
     * respetando el tope por jugador.
     */
    public void restaurar(UUID playerId, CompoundTag tag) {
        // The payment clock restarts at now, not at the archived LastPayout. A restore therefore
        // never triggers catch-up payments.
        long ahora = System.currentTimeMillis();
        ListTag lista = tag.m_128437_("Incomes", 10);
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag t = lista.m_128728_(i);
            try {
                long importe = t.m_128454_("Amount");
                int intervalo = t.m_128451_("Interval");
                // Unpayable entries are skipped silently, unlike load, which logs them.
                if (importe <= 0 || intervalo < INTERVALO_MIN_SEG) {
                    continue;
                }
                // The archived Id is read inside the try block and before the player's list is
                // created, so an unreadable id skips only this entry and leaves no empty list.
                UUID id = t.m_128342_("Id");
                List<Entrada> entradas = porJugador.computeIfAbsent(playerId, k -> new ArrayList<>());
                // Reaching the cap stops the whole restore. Later entries in the list are not
                // looked at.
                if (entradas.size() >= MAX_POR_JUGADOR) {
                    return; // respeta el tope por jugador, como al añadir
                }
                entradas.add(new Entrada(id, playerId, importe, intervalo, ahora));
                m_77762_();
            } catch (RuntimeException e) {
                TelsaLio.LOGGER.warn("LK Shop&Market: skipping unreadable archived income entry #{} for {} ({}).",
                        i, playerId, e.toString());
            }
        }
    }

    /** {@code true} si no queda ningún ingreso. */
    public boolean isEmpty() {
        // This relies on quitar and limpiar removing a player's list once it empties.
        return porJugador.isEmpty();
    }

    /** Ingresos de un jugador, en orden de creación. Vista inmutable. */
    public List<Entrada> de(UUID playerId) {
        List<Entrada> entradas = porJugador.get(playerId);
        // This is a view over the live list, not a copy, so it reflects later additions and
        // removals.
        return entradas == null ? List.of() : Collections.unmodifiableList(entradas);
    }

    /** Todos los ingresos del servidor. */
    public List<Entrada> todas() {
        // This returns a fresh list, so callers can change the stored lists while iterating it.
        List<Entrada> salida = new ArrayList<>();
        for (List<Entrada> entradas : porJugador.values()) {
            salida.addAll(entradas);
        }
        return salida;
    }

    /** Número total de ingresos del servidor. */
    public int cuantas() {
        int total = 0;
        for (List<Entrada> entradas : porJugador.values()) {
            total += entradas.size();
        }
        return total;
    }

    /** Busca un ingreso concreto de un jugador, o {@code null}. */
    public Entrada buscar(UUID playerId, UUID incomeId) {
        for (Entrada e : de(playerId)) {
            if (e.id().equals(incomeId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Busca el ingreso de un jugador cuyo id empiece por {@code prefijo}. {@code null} si no
     * hay ninguno o son varios (prefijo no único).
     */
    public Entrada buscarPorPrefijo(UUID playerId, String prefijo) {
        if (prefijo == null || prefijo.isBlank()) {
            return null;
        }
        // UUID text is lowercase, so lowering the prefix makes the match case-insensitive.
        String buscado = prefijo.toLowerCase(Locale.ROOT);
        Entrada encontrada = null;
        for (Entrada e : de(playerId)) {
            if (e.id().toString().startsWith(buscado)) {
                if (encontrada != null) {
                    // An ambiguous prefix returns null, just like no match. cuantasEmpiezanPor
                    // tells the two cases apart.
                    return null; // más de uno → ambiguo
                }
                encontrada = e;
            }
        }
        return encontrada;
    }

    /** Cuántos ingresos de un jugador empiezan por ese prefijo de id. */
    public int cuantasEmpiezanPor(UUID playerId, String prefijo) {
        if (prefijo == null || prefijo.isBlank()) {
            return 0;
        }
        String buscado = prefijo.toLowerCase(Locale.ROOT);
        int cuantas = 0;
        for (Entrada e : de(playerId)) {
            if (e.id().toString().startsWith(buscado)) {
                cuantas++;
            }
        }
        return cuantas;
    }

    /**
     * Añade un ingreso para {@code playerId}. El reloj de cobro arranca en {@code ahoraMs}.
     *
     * @return la entrada creada, o {@code null} si el importe o el intervalo no son válidos, o si
     *         el jugador ya tiene {@link #MAX_POR_JUGADOR} ingresos.
     */
    public Entrada agregar(UUID playerId, long amount, int intervalSeconds, long ahoraMs) {
        if (amount <= 0 || intervalSeconds < INTERVALO_MIN_SEG) {
            return null;
        }
        List<Entrada> entradas = porJugador.get(playerId);
        // The cap is checked before any list is created, so a rejected add leaves no empty list
        // behind.
        if (entradas != null && entradas.size() >= MAX_POR_JUGADOR) {
            return null;
        }
        if (entradas == null) {
            entradas = new ArrayList<>();
            porJugador.put(playerId, entradas);
        }
        Entrada nueva = new Entrada(UUID.randomUUID(), playerId, amount, intervalSeconds, ahoraMs);
        entradas.add(nueva);
        m_77762_();
        return nueva;
    }

    /** Quita un ingreso. {@code true} si existía. */
    public boolean quitar(UUID playerId, UUID incomeId) {
        List<Entrada> entradas = porJugador.get(playerId);
        if (entradas == null) {
            return false;
        }
        if (!entradas.removeIf(e -> e.id().equals(incomeId))) {
            return false;
        }
        // The emptied list is dropped so that isEmpty and de keep treating the player as having no
        // incomes.
        if (entradas.isEmpty()) {
            porJugador.remove(playerId);
        }
        m_77762_();
        return true;
    }

    /** Quita todos los ingresos de un jugador; devuelve cuántos había. */
    public int limpiar(UUID playerId) {
        List<Entrada> entradas = porJugador.remove(playerId);
        // When nothing was removed, the data is left unmarked.
        if (entradas == null || entradas.isEmpty()) {
            return 0;
        }
        m_77762_();
        return entradas.size();
    }

    /** Olvida a un jugador: quita todos sus ingresos. */
    public void olvidar(UUID playerId) {
        limpiar(playerId);
    }

    /**
     * Avanza el reloj de pago de un ingreso concreto de un jugador.
     * @return {@code true} si existía ese ingreso.
     */
    public boolean avanzarUltimoPago(UUID playerId, UUID incomeId, long epochMs) {
        List<Entrada> entradas = porJugador.get(playerId);
        if (entradas == null) {
            return false;
        }
        for (int i = 0; i < entradas.size(); i++) {
            Entrada e = entradas.get(i);
            if (e.id().equals(incomeId)) {
                // Records are immutable, so the list slot is replaced with an updated copy in the
                // same position.
                entradas.set(i, e.conUltimoPago(epochMs));
                m_77762_();
                return true;
            }
        }
        return false;
    }
}
