package com.telsalio.server.income;

import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.command.PlayerLookup;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.IncomeData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.TradeStatsData;
import com.telsalio.server.market.MarketManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Motor de ingresos automáticos del servidor. Cada cierto número de ticks comprueba los
 * vencimientos contra el reloj real y abona los pagos debidos; a los jugadores conectados se
 * les avisa por el actionbar, y los pagos se auditan en un resumen por ventana de 60 s.
 *
 * <p>Con el mercado en pausa no se paga nada.
 */
public final class IncomeScheduler {
    /** Cada cuántos ticks se comprueban los vencimientos. */
    private static final int INTERVALO_COMPROBACION_TICKS = 20;

    /** Periodos máximos que se entregan de golpe por recuperación. */
    private static final int MAX_PERIODOS_ATRASADOS = 24;
    private static final long INTERVALO_AUDITORIA_MS = 60_000L;

    /**
     * These fields are static, so they outlive a single server; resetServerState clears them.
     */
    private static int ticks = 0;
    /** Acumulado de pagos automáticos pendientes de volcar al archivo de auditoría. */
    private static final Map<UUID, Acumulado> PENDIENTE_AUDITORIA = new HashMap<>();

    /** Total agregado pendiente de auditar por ingreso. */
    private static final class Acumulado {
        private final UUID jugador;
        private final String nombre;
        private long total;
        private long periodos;
        private long omitidos;
        private final long desdeMs;

        private Acumulado(UUID jugador, String nombre, long desdeMs) {
            this.jugador = jugador;
            this.nombre = nombre;
            this.desdeMs = desdeMs;
        }
    }

    private IncomeScheduler() {}

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The check runs on every 20th call. The counter resets only once a check actually runs.
        if (++ticks < INTERVALO_COMPROBACION_TICKS) {
            return;
        }
        ticks = 0;
        // The wall clock is used rather than ticks, so due times hold across restarts and lag.
        long ahora = System.currentTimeMillis();
        IncomeData nominas = IncomeData.get(server);
        if (!nominas.isEmpty() && !MarketStateData.get(server).isPaused()) {
            pagarVencidas(server, nominas, ahora);
        }
        // This runs even when paused or with no incomes, so pending totals still get flushed once
        // their window ends.
        volcarAuditoria(ahora, false);
    }

    /** Avanza el reloj de cada ingreso vencido y abona su importe si procede. */
    private static void pagarVencidas(MinecraftServer server, IncomeData nominas, long ahora) {
        EconomyData economia = EconomyData.get(server);
        TradeStatsData stats = TradeStatsData.get(server);
        // This iterates a copy from todas, because avanzarUltimoPago replaces list elements during
        // the loop.
        for (IncomeData.Entrada entrada : nominas.todas()) {
            IncomeMath.Vencimiento vencimiento = IncomeMath.calcular(ahora, entrada.lastPayoutEpochMs(),
                    entrada.intervaloMs(), MAX_PERIODOS_ATRASADOS);
            // Continuing here skips entries that are not due and have no future timestamp.
            if (!vencimiento.avanzaReloj()) {
                continue;
            }
            // Avanza el reloj antes de pagar; si la entrada ya no existe, no se paga.
            boolean sigueViva = nominas.avanzarUltimoPago(entrada.playerUuid(), entrada.id(),
                    vencimiento.nuevoUltimoPagoMs());
            if (!sigueViva || !vencimiento.hayPago() || stats.isFrozen(entrada.playerUuid())) {
                continue; // cuenta congelada: el reloj avanza pero no se cobra
            }
            // Saturated at Long.MAX_VALUE, so a large amount times several periods cannot wrap
            // negative.
            long total = IncomeMath.importePor(entrada.amount(), vencimiento.periodosPagados());
            if (total <= 0) {
                continue; // nada que abonar
            }
            economia.addBalance(entrada.playerUuid(), total);
            ServerPlayer jugador = server.m_6846_().m_11259_(entrada.playerUuid());
            // Payments are audited whether or not the player is online. Only the notice needs a
            // connected player.
            acumularParaAuditoria(server, entrada, total, vencimiento, ahora);
            if (jugador == null) {
                continue;
            }
            jugador.m_5661_(Component.m_237110_("message.telsalio.income_paid", total)
                    .m_130940_(ChatFormatting.GREEN), true);
            MarketManager.sendBalance(jugador, economia);
        }
    }

    private static void acumularParaAuditoria(MinecraftServer server, IncomeData.Entrada entrada, long total,
            IncomeMath.Vencimiento vencimiento, long ahora) {
        // Entries are keyed by income id. The name lookup and desdeMs happen only on the first
        // payment of a window.
        Acumulado acumulado = PENDIENTE_AUDITORIA.computeIfAbsent(entrada.id(),
                id -> new Acumulado(entrada.playerUuid(), PlayerLookup.nombreDe(server, entrada.playerUuid()), ahora));
        acumulado.total = sumarSaturado(acumulado.total, total);
        acumulado.periodos += vencimiento.periodosPagados();
        acumulado.omitidos += vencimiento.periodosOmitidos();
    }

    private static long sumarSaturado(long actual, long sumando) {
        try {
            return Math.addExact(actual, sumando);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    private static void volcarAuditoria(long ahora, boolean forzarTodas) {
        if (PENDIENTE_AUDITORIA.isEmpty()) {
            return;
        }
        for (Iterator<Map.Entry<UUID, Acumulado>> it = PENDIENTE_AUDITORIA.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Acumulado> fila = it.next();
            Acumulado acumulado = fila.getValue();
            // The 60 s window counts from the first payment in it, not from the last flush.
            if (!forzarTodas && ahora - acumulado.desdeMs < INTERVALO_AUDITORIA_MS) {
                continue;
            }
            AuditLog.adminAction("SYSTEM", "INCOME_PAID",
                    "player=" + acumulado.nombre + " (" + acumulado.jugador + ")"
                            + " | income=" + fila.getKey().toString().substring(0, 8)
                            + " | amount=" + acumulado.total
                            + " | periods=" + acumulado.periodos
                            + (acumulado.omitidos > 0 ? " | skipped=" + acumulado.omitidos : ""));
            // Removal goes through the iterator, which is what allows changing the map while
            // iterating it.
            it.remove();
        }
    }

    /** Vuelca todo el resumen pendiente y reinicia el estado. */
    public static void resetServerState() {
        // Everything is flushed first, so accumulated payments are logged rather than lost when
        // the state is cleared.
        volcarAuditoria(System.currentTimeMillis(), true);
        PENDIENTE_AUDITORIA.clear();
        ticks = 0;
    }
}
