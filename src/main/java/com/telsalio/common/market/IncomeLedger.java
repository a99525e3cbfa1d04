package com.telsalio.common.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * La contabilidad PURA de las nóminas: qué nóminas tiene cada jugador y cuándo se le pagó cada una por
 * última vez, más el contador de ids por jugador. Sin Minecraft.
 */
public final class IncomeLedger {

    public static final int MAX_ENTRADAS_POR_JUGADOR = 16;

    /** Límites del intervalo, en segundos. */
    public static final int INTERVALO_MINIMO = 1;
    public static final int INTERVALO_MAXIMO = 31_536_000;

    /**
     * Una nómina de un jugador. {@code id} la identifica dentro del jugador; {@code lastPayoutEpochMs} es el
     * momento del último pago.
     */
    public record Entrada(int id, long amount, int intervalSeconds, long lastPayoutEpochMs) {
        public long intervalMs() {
            // Multiplied as a long: the largest interval, 31,536,000 s, is 31,536,000,000 ms,
            // beyond int range.
            return intervalSeconds * 1000L;
        }

        public Entrada pagadaEn(long cuando) {
            return new Entrada(id, amount, intervalSeconds, cuando);
        }
    }

    private final Map<UUID, List<Entrada>> nominas = new HashMap<>();
    private final Map<UUID, Integer> siguienteId = new HashMap<>();

    // --- Contratos puros sobre el guardado -----------------------------------------------------

    /**
     * El ancla de pago de una entrada al cargar: se respeta el valor guardado si es positivo y no está en el
     * futuro; si no, se ancla en {@code ahora}.
     */
    public static long anclaValida(long guardado, long ahora) {
        // Example with now 9000: saved 5000 stays 5000, while saved 0 or 12000 becomes 9000.
        return guardado > 0 && guardado <= ahora ? guardado : ahora;
    }

    /**
     * ¿Es válida una definición de nómina leída de disco? Cantidad positiva e intervalo de al menos
     * {@link #INTERVALO_MINIMO}.
     */
    public static boolean entradaValida(long cantidad, int intervaloSegundos) {
        return cantidad > 0 && intervaloSegundos >= INTERVALO_MINIMO;
    }

    /**
     * El contador de IDs al cargar: nunca por debajo del mayor id vivo más uno, para no repetir ids.
     */
    public static int contadorSeguro(int guardado, int mayorIdVivo) {
        // Example: saved counter 3 with live id 7 gives 8, so a new entry cannot reuse 7.
        return Math.max(guardado, mayorIdVivo + 1);
    }

    /**
     * Carga las nóminas de un jugador y su contador ya blindado. Una lista vacía no hace nada; si el
     * jugador ya tenía nóminas, se reemplazan.
     */
    public void cargar(UUID jugador, List<Entrada> entradas, int siguienteIdGuardado) {
        // Skipping empty lists keeps the rule that no player maps to an empty list.
        if (entradas.isEmpty()) return;
        // Starting at 0 keeps the counter at least 1, even when every id is 0 or negative.
        int mayor = 0;
        for (Entrada e : entradas) mayor = Math.max(mayor, e.id());
        // Copied so later changes to the caller's list do not reach the ledger.
        nominas.put(jugador, new ArrayList<>(entradas));
        siguienteId.put(jugador, contadorSeguro(siguienteIdGuardado, mayor));
    }

    /** Las nóminas de un jugador (copia defensiva, nunca la lista viva). Lista vacía si no tiene. */
    public List<Entrada> de(UUID jugador) {
        List<Entrada> suyas = nominas.get(jugador);
        return suyas == null ? List.of() : List.copyOf(suyas);
    }

    /**
     * Copia inmutable por jugador, para el guardado a disco.
     */
    public Map<UUID, List<Entrada>> todas() {
        Map<UUID, List<Entrada>> copia = new HashMap<>(nominas.size());
        for (Map.Entry<UUID, List<Entrada>> e : nominas.entrySet()) copia.put(e.getKey(), List.copyOf(e.getValue()));
        return Collections.unmodifiableMap(copia);
    }

    /**
     * La misma vista que {@link #todas()} pero SIN copiar. No retener lo que devuelve: el ledger la sigue
     * mutando; para retener está {@link #todas()}.
     */
    public Map<UUID, List<Entrada>> vistaViva() {
        return Collections.unmodifiableMap(nominas);
    }

    /** Jugadores con al menos una nómina. */
    public int jugadoresConNomina() {
        return nominas.size();
    }

    /** ¿No hay ningún jugador con nóminas? */
    public boolean estaVacio() {
        return nominas.isEmpty();
    }

    /**
     * El ID que tomaría la próxima nómina del jugador, sin consumirlo.
     */
    public int siguienteIdDe(UUID jugador) {
        return siguienteId.getOrDefault(jugador, 1);
    }

    // --- Mutaciones ----------------------------------------------------------------------------

    /**
     * Alta con un id nuevo; {@code null} si la cantidad o el intervalo no son válidos o el jugador no tiene
     * cupo (máx {@value #MAX_ENTRADAS_POR_JUGADOR}). El primer pago se cuenta desde {@code ahora}.
     */
    public Entrada agregar(UUID jugador, long cantidad, int intervaloSegundos, long ahora) {
        if (cantidad <= 0) return null;
        // The interval range is checked before computeIfAbsent, so a rejected add never leaves an
        // empty list behind.
        if (intervaloSegundos < INTERVALO_MINIMO || intervaloSegundos > INTERVALO_MAXIMO) return null;
        List<Entrada> suyas = nominas.computeIfAbsent(jugador, k -> new ArrayList<>());
        // The cap counts current entries, not ids used. Removing one frees a slot.
        if (suyas.size() >= MAX_ENTRADAS_POR_JUGADOR) {
            if (suyas.isEmpty()) nominas.remove(jugador);
            return null;
        }
        int id = siguienteId.getOrDefault(jugador, 1);
        // The counter only grows. Removed ids are not handed out again until limpiar or olvidar.
        siguienteId.put(jugador, id + 1);
        Entrada nueva = new Entrada(id, cantidad, intervaloSegundos, ahora);
        suyas.add(nueva);
        return nueva;
    }

    /** Quita la nómina con ese id; {@code false} si el jugador no la tenía. */
    public boolean quitar(UUID jugador, int id) {
        List<Entrada> suyas = nominas.get(jugador);
        if (suyas == null) return false;
        if (!suyas.removeIf(e -> e.id() == id)) return false;
        // Removing the last entry drops the player but keeps the counter, so ids continue rather
        // than restart.
        if (suyas.isEmpty()) nominas.remove(jugador);
        return true;
    }

    /**
     * Quita todas las nóminas y borra el contador: los IDs se reinician desde 1. Devuelve la cantidad quitada.
     */
    public int limpiar(UUID jugador) {
        List<Entrada> suyas = nominas.remove(jugador);
        // Dropping the counter is what restarts ids at 1.
        siguienteId.remove(jugador);
        return suyas == null ? 0 : suyas.size();
    }

    /**
     * Marca una entrada como pagada en {@code cuando}, sin tocar las demás. {@code false} si no existe.
     */
    public boolean registrarPago(UUID jugador, int id, long cuando) {
        List<Entrada> suyas = nominas.get(jugador);
        if (suyas == null) return false;
        for (int i = 0; i < suyas.size(); i++) {
            if (suyas.get(i).id() == id) {
                // Replaced in place so entry order and the other entries stay as they were.
                suyas.set(i, suyas.get(i).pagadaEn(cuando));
                return true;
            }
        }
        return false;
    }

    /** Olvida todo del jugador. Devuelve si había algo. */
    public boolean olvidar(UUID jugador) {
        boolean cambio = nominas.remove(jugador) != null;
        // True if either map held the player, including a counter left with no entries.
        cambio |= siguienteId.remove(jugador) != null;
        return cambio;
    }
}
