package com.telsalio.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Memoria anti-repetición de nonces de transacción por jugador.
 *
 * <p>Cada jugador guarda sus últimos {@value #TAMANO} nonces en un anillo; un nonce ya
 * presente se rechaza.
 */
public final class TransactionNonceTracker {

    /** Cuántos nonces recuerda cada jugador. */
    public static final int TAMANO = 64;

    /**
     * Wrapping with a mask needs TAMANO to be a power of two: with 64 the mask is 63, and cursor
     * 63 + 1 wraps to 0.
     */
    private static final int MASCARA = TAMANO - 1;

    /** Nonce centinela que nunca se acepta. */
    public static final long NONCE_INVALIDO = 0L;

    /** Anillo de nonces recientes de un jugador. */
    private static final class Historial {
        final long[] anillo = new long[TAMANO];
        int cursor;
    }

    private static final Map<UUID, Historial> HISTORIALES = new HashMap<>();

    private TransactionNonceTracker() {
    }

    /**
     * Registra un nonce para este jugador.
     *
     * @return {@code true} si el nonce es nuevo, {@code false} si es inválido o ya se usó.
     */
    public static boolean tryAcquire(UUID jugador, long nonce) {
        // The sentinel check must come first, because the empty slots of a new ring hold 0.
        if (nonce == NONCE_INVALIDO) {
            return false;
        }
        Historial historial = HISTORIALES.get(jugador);
        if (historial == null) {
            historial = new Historial();
            HISTORIALES.put(jugador, historial);
        }
        long[] anillo = historial.anillo;
        // The check scans all 64 slots on each call. A nonce pushed out by 64 newer ones is no
        // longer found and is accepted again.
        for (int i = 0; i < TAMANO; i++) {
            if (anillo[i] == nonce) {
                return false;
            }
        }
        // The cursor always points at the oldest entry, which is overwritten.
        anillo[historial.cursor] = nonce;
        historial.cursor = (historial.cursor + 1) & MASCARA;
        return true;
    }

    /** Olvida el historial de un jugador. */
    public static void forget(UUID jugador) {
        HISTORIALES.remove(jugador);
    }

    /** Olvida el historial de todos los jugadores. */
    public static void resetServerState() {
        HISTORIALES.clear();
    }

    /** Número de jugadores con historial. */
    public static int jugadoresConHistorial() {
        return HISTORIALES.size();
    }
}
