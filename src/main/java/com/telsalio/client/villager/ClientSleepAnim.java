package com.telsalio.client.villager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

/**
 * Progreso de "estoy durmiendo" (0..1) por aldeano — SOLO VISUAL del cliente.
 *
 * <p>La pose real llega del servidor y cambia de golpe en un tick. Aquí se suaviza ese
 * cambio repartiéndolo en {@link #TICKS_TRANSICION} ticks, sintetizando la transición
 * localmente a partir de la pose actual (0 ó 1).
 */
public final class ClientSleepAnim {

    /** 12 ticks ≈ 0,6 s a tasa normal. */
    private static final float TICKS_TRANSICION = 12f;

    /**
     * Both values stay in 0..1; each frame blends them by partialTick.
     */
    private static final class Estado {
        float anterior;           // progreso del tick anterior (frame actual lo interpola)
        float actual;             // progreso del último tick simulado
        int ultimoTick = Integer.MIN_VALUE; // último tickCount con el que avanzamos
    }

    /**
     * Keyed by entity id; entries are only dropped by reiniciar, so a villager's state lasts until
     * logout.
     */
    private static final Map<Integer, Estado> ESTADOS = new HashMap<>();

    private ClientSleepAnim() {}

    /**
     * Progreso de la pose-sueño de {@code entity} este frame, 0 = de pie, 1 = dormido.
     */
    public static float progreso(Entity entity, float partialTick) {
        float objetivo = entity.hasPose(Pose.SLEEPING) ? 1f : 0f;
        // Solo se animan las tiendas sincronizadas; el resto encaja la pose directamente.
        if (!ClientVillagerConfig.esTienda(entity.getId())) return objetivo;
        Estado e = ESTADOS.computeIfAbsent(entity.getId(), id -> new Estado());

        // Advances at most once per tickCount; every frame within the same tick reuses the same
        // pair.
        if (e.ultimoTick != entity.tickCount) {
            if (e.ultimoTick == Integer.MIN_VALUE) {
                // Primera vez que lo vemos: se toma directamente el estado final.
                e.anterior = objetivo;
                e.actual = objetivo;
            } else {
                // Pasaron n ticks desde el último avance → avanzar hasta n×paso hacia el
                // objetivo (clamp: nunca nos pasamos).
                int pasos = Math.max(1, entity.tickCount - e.ultimoTick);
                e.anterior = e.actual;
                float paso = pasos / TICKS_TRANSICION;
                e.actual = objetivo > e.actual
                        ? Math.min(objetivo, e.actual + paso)
                        : Math.max(objetivo, e.actual - paso);
            }
            e.ultimoTick = entity.tickCount;
        }

        // The curve keeps 0, 0.5 and 1 fixed: 0.25 becomes 0.0625 × 2.5 = 0.156 and 0.75 becomes
        // 0.844.
        float bruto = Mth.lerp(partialTick, e.anterior, e.actual);
        // Hermite: pendiente 0 en los extremos → se acuesta/levanta suave.
        return bruto * bruto * (3f - 2f * bruto);
    }

    /** Limpia los estados (al salir del servidor). */
    public static void reiniciar() {
        ESTADOS.clear();
    }
}
