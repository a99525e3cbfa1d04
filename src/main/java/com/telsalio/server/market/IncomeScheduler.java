package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.IncomeLedger;
import com.telsalio.common.market.IncomeMath;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.util.MarketMath;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.IncomeSavedData;
import com.telsalio.server.data.TradeStatsData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Cron de ingresos pasivos. Cada {@link #INTERVALO_REVISION_TICKS} ticks recorre
 * las entradas del {@link IncomeLedger} y decide qué cobrar.
 */
public final class IncomeScheduler {

    private IncomeScheduler() {}

    /** Intervalo del recorrido en ticks (1 seg). El cobro real lo decide cada entrada. */
    private static final int INTERVALO_REVISION_TICKS = 20;

    /**
     * Static, so it outlives a world. resetServerState must clear it on server change.
     */
    private static int contadorTicks = 0;

    /** Ejecutado una vez por tick del servidor. Solo revisa cada {@link #INTERVALO_REVISION_TICKS}. */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // Pre-increment: the body runs on every 20th call. The counter keeps running while income
        // is disabled, so enabling it does not shift the cadence.
        if (++contadorTicks < INTERVALO_REVISION_TICKS) return;
        contadorTicks = 0;

        if (!TelsaLioConfig.INCOME_ENABLED.get()) return;

        IncomeSavedData nominas = IncomeSavedData.get(server);
        if (nominas.estaVacio()) return;

        // Wall-clock epoch ms, the same unit as lastPayoutEpochMs, not game ticks.
        long ahora = System.currentTimeMillis();
        boolean pagarDesconectados = TelsaLioConfig.INCOME_PAY_OFFLINE.get();
        int maxAtrasados = TelsaLioConfig.INCOME_MAX_CATCH_UP.get();

        EconomyData economia = EconomyData.get(server);
        TradeStatsData stats = TradeStatsData.get(server);

        // Acumulamos los pagos del tick para UN aviso por jugador, no uno por entrada.
        Map<UUID, Long> cobradoAhora = null;

        for (Map.Entry<UUID, List<IncomeLedger.Entrada>> fila : nominas.vistaViva().entrySet()) {
            UUID jugadorId = fila.getKey();
            ServerPlayer jugador = server.getPlayerList().getPlayer(jugadorId);
            // Una cuenta congelada no cobra ingresos pasivos.
            boolean congelado = stats.isFrozen(jugadorId);
            // A frozen account is never paid, even when online. Offline players are paid only when
            // the config allows it.
            boolean puedeCobrar = !congelado && (jugador != null || pagarDesconectados);

            for (IncomeLedger.Entrada entrada : fila.getValue()) {
                IncomeMath.Decision decision = IncomeMath.decidir(
                    entrada.lastPayoutEpochMs(), entrada.intervalMs(), ahora,
                    puedeCobrar, maxAtrasados);

                // The anchor is saved on its own schedule, so an entry that pays nothing can still
                // move its anchor.
                if (decision.tocaReanclar()) {
                    nominas.registrarPago(jugadorId, entrada.id(), decision.nuevaAncla());
                }
                if (!decision.tocaPagar()) continue;

                // Several catch-up payouts are settled at once, capped through maxAtrasados.
                long total = IncomeMath.total(entrada.amount(), decision.pagos());
                economia.addBalance(jugadorId, total);

                if (cobradoAhora == null) cobradoAhora = new HashMap<>();
                // Amounts from several entries are merged with MarketMath.safeAdd, not plain
                // addition, giving one message per player.
                cobradoAhora.merge(jugadorId, total, MarketMath::safeAdd);

                // One audit line per entry, even when the player gets a single combined message.
                AuditLog.adminAction("SYSTEM", "INCOME_PAID",
                    "target=" + jugadorId + (jugador == null ? " [offline]" : "")
                        + " | income_id=" + entrada.id()
                        + " | amount=" + entrada.amount()
                        + " | payouts=" + decision.pagos()
                        + " | total=" + total);
            }
        }

        if (cobradoAhora != null) avisar(server, economia, cobradoAhora);
    }

    /**
     * Aviso por actionbar con el total cobrado en el tick y, si el jugador tiene el
     * panel abierto, saldo fresco.
     */
    private static void avisar(MinecraftServer server, EconomyData economia, Map<UUID, Long> cobrado) {
        if (cobrado.isEmpty()) return;
        for (Map.Entry<UUID, Long> pago : cobrado.entrySet()) {
            ServerPlayer jugador = server.getPlayerList().getPlayer(pago.getKey());
            // Offline players are paid but not notified.
            if (jugador == null) continue;
            jugador.displayClientMessage(
                Component.translatable("message.telsalio.income_paid",
                    TelsaLioConfig.moneda(pago.getValue())), true);
            // Balance is pushed only while the market menu is open.
            if (jugador.containerMenu instanceof MarketMenu) {
                MarketManager.sendBalance(jugador, economia);
            }
        }
    }

    public static void resetServerState() {
        contadorTicks = 0;
    }
}
