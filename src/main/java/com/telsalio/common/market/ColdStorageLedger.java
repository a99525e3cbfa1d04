package com.telsalio.common.market;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Ledger PURO de perfiles archivados en frío, por id de jugador. Mantiene el orden de inserción.
 */
public final class ColdStorageLedger {

    private final Map<UUID, ColdRecord> registros = new LinkedHashMap<>();

    /** Archiva. {@code false} si ya había un registro para ese id (jamás se pisa uno con otro). */
    public boolean archivar(UUID jugador, ColdRecord registro) {
        if (jugador == null || registro == null) return false;
        // The existing record is kept and the new one rejected. restaurar must remove it before
        // archiving again.
        if (registros.containsKey(jugador)) return false;
        registros.put(jugador, registro);
        return true;
    }

    /** Saca (y borra) el registro para restaurarlo. {@code null} si no había. */
    public ColdRecord restaurar(UUID jugador) {
        if (jugador == null) return null;
        // Removes the record, so a second call for the same id returns null.
        return registros.remove(jugador);
    }

    public ColdRecord ver(UUID jugador) {
        if (jugador == null) return null;
        return registros.get(jugador);
    }

    /** ¿Hay un registro para este id? */
    public boolean contiene(UUID jugador) {
        return jugador != null && registros.containsKey(jugador);
    }

    /** Vista inmutable para el guardado a disco (orden de inserción). */
    public Map<UUID, ColdRecord> todos() {
        // A read-only view, not a copy: later archives and restores show through it.
        return Collections.unmodifiableMap(registros);
    }

    public int tamano() {
        return registros.size();
    }

    public boolean estaVacio() {
        return registros.isEmpty();
    }

    /** Carga un registro desde disco; un id repetido deja el primero. */
    public void cargar(UUID jugador, ColdRecord registro) {
        if (jugador == null || registro == null) return;
        // Unlike archivar, a duplicate is dropped silently with no result.
        registros.putIfAbsent(jugador, registro);
    }
}
