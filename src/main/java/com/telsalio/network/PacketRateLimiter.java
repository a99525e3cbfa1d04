package com.telsalio.network;

import com.telsalio.server.audit.AuditLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Limitador de frecuencia de los paquetes C2S.
 *
 * <p>Este filtro no hace comprobaciones de negocio: sólo decide si se procesa el paquete
 * o se ignora.
 *
 * <p><b>Estado volátil</b>: el historial por jugador vive solo en memoria y se pierde al
 * reiniciar.
 */
public final class PacketRateLimiter {

    /**
     * Mínimo de ticks entre acciones críticas. 5 ticks equivalen a 4 como máximo por
     * segundo.
     */
    public static final int ACCION_TICKS = 5;

    /** Mínimo de ticks entre refrescos explícitos (0,5 segundos). */
    public static final int REFRESCO_TICKS = 10;

    /** Mínimo de ticks entre consultas de página de órdenes. */
    public static final int PAGINA_TICKS = 3;

    /** Mínimo de ticks entre movimientos de monedas en una mesa de trato. */
    public static final int TRATO_TICKS = 2;

    /** Mínimo de ticks entre aperturas de la tienda del servidor (un segundo). */
    public static final int APERTURA_TICKS = 20;

    /** Número de relojes por jugador: uno por cada tipo limitado. */
    private static final int SLOTS = 5;

    /**
     * Each index must stay below SLOTS. A new limited type needs its own index and a larger SLOTS.
     */
    private static final int SLOT_ACCION = 0;
    private static final int SLOT_REFRESCO = 1;
    private static final int SLOT_PAGINA = 2;
    private static final int SLOT_TRATO = 3;
    private static final int SLOT_APERTURA = 4;

    /** Último tick aceptado para cada jugador, indexado por slot. */
    private static final Map<UUID, int[]> ultimoTick = new HashMap<>();

    private PacketRateLimiter() {
    }

    /** Permite una acción crítica si ya pasaron al menos {@link #ACCION_TICKS}. */
    public static boolean allowAction(ServerPlayer player) {
        return allow(player, SLOT_ACCION, ACCION_TICKS);
    }

    /** Permite un refresco si ya pasaron al menos {@link #REFRESCO_TICKS}. */
    public static boolean allowRefresh(ServerPlayer player) {
        return allow(player, SLOT_REFRESCO, REFRESCO_TICKS);
    }

    /** Permite una consulta de página si ya pasaron al menos {@link #PAGINA_TICKS}. */
    public static boolean allowPageQuery(ServerPlayer player) {
        return allow(player, SLOT_PAGINA, PAGINA_TICKS);
    }

    /**
     * Permite un movimiento de monedas de trato si ya pasaron al menos {@link #TRATO_TICKS}.
     */
    public static boolean allowTradeCoins(ServerPlayer player) {
        return allow(player, SLOT_TRATO, TRATO_TICKS);
    }

    /**
     * Permite abrir la tienda del servidor si ya pasaron al menos {@link #APERTURA_TICKS}.
     */
    public static boolean allowShopOpen(ServerPlayer player) {
        return allow(player, SLOT_APERTURA, APERTURA_TICKS);
    }

    /**
     * Algoritmo compartido: si el tick actual es anterior al último aceptado (reloj
     * reiniciado), acepta y reajusta. Si han pasado menos ticks de los exigidos, rechaza.
     */
    private static boolean allow(ServerPlayer player, int slot, int minimoTicks) {
        MinecraftServer server = player.getServer();
        // Without a server there is no tick to compare, so the request is refused.
        if (server == null) {
            return false;
        }
        // Intervals count server ticks (20 per second at full speed), not wall time, so lag
        // stretches them.
        int ahora = server.getTickCount();
        // A new player's clocks start at tick 0.
        int[] ticksPorSlot = ultimoTick.computeIfAbsent(player.getUUID(), id -> new int[SLOTS]);
        int transcurrido = ahora - ticksPorSlot[slot];
        // Negative when the tick counter is behind the stored tick, as after a server restart with
        // stale state. Accepting resets the slot instead of locking the player out.
        if (transcurrido < 0) {
            ticksPorSlot[slot] = ahora;
            return true;
        }
        // Example with ACCION_TICKS 5 and a last accept at tick 100: tick 104 is refused and 105
        // accepted. Refusals do not move the clock.
        if (transcurrido < minimoTicks) {
            anotarRechazo(player, ahora);
            return false;
        }
        ticksPorSlot[slot] = ahora;
        return true;
    }

    /** Estado por jugador de los descartes agregados. */
    private static final Map<UUID, int[]> rechazos = new HashMap<>();
    /** Posición del contador de descartes. */
    private static final int IDX_CONTEO = 0;
    /** Posición del tick del último aviso emitido. */
    private static final int IDX_ULTIMO_AVISO = 1;
    /** Ticks mínimos entre dos avisos de auditoría. */
    private static final int TICKS_ENTRE_AVISOS = 200;

    /**
     * Cuenta un descarte y, como mucho cada {@link #TICKS_ENTRE_AVISOS} ticks, deja una
     * sola línea de auditoría con el total acumulado.
     */
    private static void anotarRechazo(ServerPlayer player, int ahora) {
        // The first refusal opens the window at the current tick. A line is written only when a
        // later refusal arrives 200 or more ticks after that.
        int[] acumulado = rechazos.computeIfAbsent(
                player.getUUID(), id -> new int[]{0, ahora});
        acumulado[IDX_CONTEO]++;
        int enVentana = ahora - acumulado[IDX_ULTIMO_AVISO];
        if (enVentana < 0) {
            acumulado[IDX_ULTIMO_AVISO] = ahora;
            return;
        }
        if (enVentana < TICKS_ENTRE_AVISOS) {
            return;
        }
        // Example: 37 drops over 240 ticks logs "37 ... en 12s". The seconds are truncated.
        AuditLog.rejectedPacket(
                player.getGameProfile().getName(),
                player.getUUID(),
                "PacketRateLimiter",
                acumulado[IDX_CONTEO] + " paquete(s) descartado(s) por exceso de frecuencia"
                        + " en " + (enVentana / 20) + "s");
        acumulado[IDX_CONTEO] = 0;
        acumulado[IDX_ULTIMO_AVISO] = ahora;
    }

    /** Bytes permitidos por jugador en cada ventana de 20 ticks. */
    private static final int PRESUPUESTO_POR_SEGUNDO = 48 * 1024;

    /** Estado por jugador del presupuesto de bytes en la ventana actual. */
    private static final Map<UUID, int[]> presupuesto = new HashMap<>();
    /** Posición de los bytes gastados. */
    private static final int IDX_GASTADO = 0;
    /** Posición del tick en que empezó la ventana. */
    private static final int IDX_INICIO_VENTANA = 1;

    /**
     * Presupuesto agregado de bytes por segundo.
     *
     * <p>El primer paquete de cada ventana siempre se admite, aunque supere el
     * presupuesto por sí solo.
     */
    public static boolean allowBytes(ServerPlayer player, int bytes) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        int ahora = server.getTickCount();
        int[] estado = presupuesto.computeIfAbsent(
                player.getUUID(), id -> new int[]{0, ahora});
        int transcurrido = ahora - estado[IDX_INICIO_VENTANA];
        // Ventana agotada o reloj reiniciado: se empieza una nueva.
        if (transcurrido >= 20 || transcurrido < 0) {
            estado[IDX_GASTADO] = 0;
            estado[IDX_INICIO_VENTANA] = ahora;
        }
        // The long sum keeps a huge byte count from overflowing, and negative counts add nothing.
        long puesto = (long) estado[IDX_GASTADO] + Math.max(0, bytes);
        // Example: 40 KiB spent plus a 10 KiB packet is 50 KiB, over 48 KiB, so it is refused.
        // With 0 spent, a 60 KiB packet passes and spending is capped at 49152, so the rest of the
        // window is refused.
        if (puesto > PRESUPUESTO_POR_SEGUNDO && estado[IDX_GASTADO] > 0) {
            return false;
        }
        estado[IDX_GASTADO] = (int) Math.min(puesto, (long) PRESUPUESTO_POR_SEGUNDO);
        return true;
    }

    /** Olvida el estado de un jugador cuando abandona la sesión. */
    public static void forget(UUID playerId) {
        // All three maps must be cleared, or a returning player inherits old clocks, budget and
        // drop counts.
        ultimoTick.remove(playerId);
        presupuesto.remove(playerId);
        rechazos.remove(playerId);
    }

    /** Borra todo el estado de todos los jugadores. */
    public static void resetServerState() {
        ultimoTick.clear();
        presupuesto.clear();
        rechazos.clear();
    }
}
