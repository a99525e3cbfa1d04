package com.telsalio.client;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Source of per-request numeric identifiers, starting from a secure-random base
 * instead of 0 so different clients are unlikely to produce the same ids.
 */
public final class ClientNonce {

    /**
     * Starts at a random point in the whole long range. Increments may wrap past Long.MAX_VALUE.
     */
    private static final AtomicLong SIGUIENTE = new AtomicLong(new SecureRandom().nextLong());

    private ClientNonce() {}

    /** @return a nonzero id. */
    public static long siguiente() {
        long valor = SIGUIENTE.incrementAndGet();
        // Wrapping from -1 gives 0. That value is skipped by taking the next increment.
        if (valor == 0L) valor = SIGUIENTE.incrementAndGet();
        return valor;
    }
}
