/*
 * Tests the replay guard on transaction nonces: each player has their own remembered set, the
 * sentinel NONCE_INVALIDO is always refused, and forget wipes one player's memory. The ring test
 * counts on the guard keeping only the most recent TAMANO accepted nonces.
 */
package com.telsalio.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Replay guard of the transaction packets: per player, a ring of the last 64 nonces. */
class TransactionNonceTrackerTest {

    private final UUID jugador = UUID.randomUUID();

    @AfterEach
    void limpiar() {
        // The tracker's state is static, so it is cleared after each test.
        TransactionNonceTracker.resetServerState();
    }

    @Test
    void replayIsRefusedPerPlayerAndSentinelNeverAccepted() {
        // The sentinel is refused even as the player's first nonce.
        assertFalse(TransactionNonceTracker.tryAcquire(jugador, TransactionNonceTracker.NONCE_INVALIDO));
        assertTrue(TransactionNonceTracker.tryAcquire(jugador, 7));
        assertFalse(TransactionNonceTracker.tryAcquire(jugador, 7));
        // Memory is kept per player, so a second UUID may use nonce 7.
        assertTrue(TransactionNonceTracker.tryAcquire(UUID.randomUUID(), 7));
        TransactionNonceTracker.forget(jugador);
        assertTrue(TransactionNonceTracker.tryAcquire(jugador, 7));
    }

    @Test
    void ringRemembersExactlyTheLast64() {
        for (long n = 1; n <= TransactionNonceTracker.TAMANO; n++) {
            assertTrue(TransactionNonceTracker.tryAcquire(jugador, n));
        }
        assertFalse(TransactionNonceTracker.tryAcquire(jugador, 1));
        assertTrue(TransactionNonceTracker.tryAcquire(jugador, 65)); // wraps, overwriting nonce 1
        // Once 65 is accepted, the last 64 accepted are 2..65, so 2 is still a replay.
        assertFalse(TransactionNonceTracker.tryAcquire(jugador, 2));
        // Nonce 1 has fallen out and is accepted again, which leaves 3..65 plus 1. Nonce 64 is
        // still among them, so it is refused.
        assertTrue(TransactionNonceTracker.tryAcquire(jugador, 1));
        assertFalse(TransactionNonceTracker.tryAcquire(jugador, 64));
    }
}
