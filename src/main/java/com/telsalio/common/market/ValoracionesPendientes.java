package com.telsalio.common.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Valoraciones pendientes por comprador, a lo sumo una por vendedor y
 * {@link #MAX_POR_COMPRADOR} por comprador. Los ids los genera el
 * {@code Supplier} inyectado.
 */
public final class ValoracionesPendientes {

    /**
     * Una valoración pendiente: su {@code id}, el vendedor y el producto.
     */
    public record Pendiente(UUID id, UUID sellerId, String sellerName, String itemName) {}

    /** Tope de pendientes por comprador. */
    public static final int MAX_POR_COMPRADOR = 20;

    private final Map<UUID, List<Pendiente>> porComprador = new HashMap<>();
    private final Supplier<UUID> generador;

    public ValoracionesPendientes() {
        // Random UUIDs by default.
        this(UUID::randomUUID);
    }

    /** Permite inyectar el generador de ids (p. ej. para ids reproducibles). */
    public ValoracionesPendientes(Supplier<UUID> generador) {
        this.generador = generador;
    }

    /**
     * Registra la valoración de una venta y la devuelve, o {@code null} si no
     * procedía: datos nulos, venta a uno mismo, el comprador ya tiene una
     * pendiente de ese vendedor, o llegó al tope de pendientes.
     */
    public Pendiente agregar(UUID comprador, UUID vendedor, String nombreVendedor, String nombreItem) {
        if (comprador == null || vendedor == null || comprador.equals(vendedor)) return null;
        // A list is created even when the call is then rejected. compradores() prunes such empty
        // lists.
        List<Pendiente> lista = porComprador.computeIfAbsent(comprador, id -> new ArrayList<>());
        // The duplicate-seller check runs before the cap check, so a repeat seller is rejected
        // whatever the list size.
        for (Pendiente p : lista) {
            if (p.sellerId().equals(vendedor)) return null;
        }
        if (lista.size() >= MAX_POR_COMPRADOR) return null;
        // The generator is called only after every check passes, so rejected calls consume no ids.
        Pendiente nueva = new Pendiente(generador.get(), vendedor, nombreVendedor, nombreItem);
        lista.add(nueva);
        return nueva;
    }

    /**
     * Carga una valoración ya creada, conservando su {@code id}. A diferencia de
     * {@link #agregar} nunca genera id. {@code false} si no procedía (datos nulos,
     * autoventa, ya hay una con ese id o de ese vendedor, o se llegó al tope).
     */
    public boolean cargar(UUID comprador, Pendiente p) {
        if (comprador == null || p == null || p.id() == null || p.sellerId() == null) return false;
        if (comprador.equals(p.sellerId())) return false;
        List<Pendiente> lista = porComprador.computeIfAbsent(comprador, id -> new ArrayList<>());
        for (Pendiente otra : lista) {
            // Both the id and the seller must be new to this buyer. Otherwise the stored id could
            // collide with one from agregar or with an earlier load.
            if (otra.id().equals(p.id()) || otra.sellerId().equals(p.sellerId())) return false;
        }
        if (lista.size() >= MAX_POR_COMPRADOR) return false;
        lista.add(p);
        return true;
    }

    /** Copia de las pendientes de un comprador (vacía si no tiene). */
    public List<Pendiente> de(UUID comprador) {
        List<Pendiente> lista = porComprador.get(comprador);
        // A copy, so callers can neither change the internal list nor see later changes.
        return lista == null ? List.of() : List.copyOf(lista);
    }

    /**
     * Quita la valoración {@code id} de un comprador y la devuelve, o
     * {@code null} si no existía. Si la lista queda vacía se borra la entrada.
     */
    public Pendiente consumir(UUID comprador, UUID id) {
        if (comprador == null || id == null) return null;
        List<Pendiente> lista = porComprador.get(comprador);
        if (lista == null) return null;
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).id().equals(id)) {
                Pendiente p = lista.remove(i);
                // Dropping the emptied entry keeps compradores() limited to buyers who still have
                // pendings.
                if (lista.isEmpty()) porComprador.remove(comprador);
                return p;
            }
        }
        return null;
    }

    /** Olvida todas las pendientes de un comprador; {@code false} si no tenía entrada. */
    public boolean olvidar(UUID comprador) {
        return porComprador.remove(comprador) != null;
    }

    /** Vista no modificable de los compradores con pendientes. */
    public Set<UUID> compradores() {
        // Removing through the values view also removes those keys from the map.
        porComprador.values().removeIf(List::isEmpty); // descarta las listas vacías
        // This is a live read-only view, so later agregar or consumir calls show up in it.
        return Collections.unmodifiableSet(porComprador.keySet());
    }

    /** Estrellas válidas: de 1 a 5. */
    public static boolean estrellasValidas(int estrellas) {
        return estrellas >= 1 && estrellas <= 5;
    }
}
