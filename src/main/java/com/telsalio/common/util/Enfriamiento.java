/*
 * Rate-limits actions per key by remembering, for each key, the time at which it may act again;
 * callers pass the current time in milliseconds.
 */
package com.telsalio.common.util;

import java.util.HashMap;
import java.util.Map;

public final class Enfriamiento<K> {

    private final long esperaMs;
    private final Map<K, Long> libreDesde = new HashMap<>();

    public Enfriamiento(long esperaMs) {
        this.esperaMs = Math.max(0L, esperaMs);
    }

    public boolean intentar(K clave, long ahoraMs) {
        if (clave == null) return false;
        Long libre = libreDesde.get(clave);
        // With esperaMs 1000, a success at 0 blocks the key until 1000; a refused attempt does not
        // push that time back.
        if (libre != null && ahoraMs < libre) return false;
        libreDesde.put(clave, ahoraMs + esperaMs);
        return true;
    }

    public long restanteMs(K clave, long ahoraMs) {
        Long libre = libreDesde.get(clave);
        return libre == null ? 0L : Math.max(0L, libre - ahoraMs);
    }

    public void olvidar(K clave) { libreDesde.remove(clave); }

    public void purgar(long ahoraMs) { libreDesde.values().removeIf(libre -> ahoraMs >= libre); }

    public int tamano() { return libreDesde.size(); }

    public void limpiar() { libreDesde.clear(); }
}
