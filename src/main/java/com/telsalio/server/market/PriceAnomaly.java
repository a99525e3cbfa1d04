package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.server.audit.AuditLog;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Avisa, sin bloquear, cuando una orden sale muy por encima o
 * muy por debajo de la media del mercado para ese ítem.
 */
final class PriceAnomaly {

    /** Número mínimo de precios "otros" antes de comparar. */
    private static final int MINIMO_PARA_COMPARAR = 3;

    private PriceAnomaly() {
    }

    /**
     * Manda el aviso a los ops conectados (salvo al propio vendedor) y a la auditoría.
     * Nunca bloquea nada.
     */
    static void avisarSiPrecioAnomalo(MinecraftServer server, MarketOrder order) {
        double factor = TelsaLioConfig.getPriceAnomalyFactor();
        // A factor of zero or below turns the check off.
        if (factor <= 0.0) return;
        long[] datos = MarketBookIndex.mediasDeMercado(server).get(MarketBookIndex.claveItem(order));
        // A count of 4 or more is required, so at least 3 prices besides this order's get
        // compared.
        if (datos == null || datos[1] <= MINIMO_PARA_COMPARAR) return;
        // La media excluyendo esta orden, para que una orden absurda no se arrastre a sí misma al alza.
        long media = (datos[0] - order.precioUnidad) / (datos[1] - 1);
        // For example, with a total of 100 over 5 prices and this order at 60, the average is (100
        // − 60) / 4 = 10, using truncating division.
        if (media <= 0) return;
        // With a factor of 3 and an average of 10, the order counts as high above 30 and low below
        // about 3.33.
        boolean caro = order.precioUnidad > media * factor;
        boolean barato = order.precioUnidad * factor < media;
        if (!caro && !barato) return;

        String detalle = "player=" + order.ownerName
            + " | item=" + MarketBookIndex.claveItem(order)
            + " | price=" + order.precioUnidad
            + " | average=" + media
            + " | amount=" + order.cantidad
            + " | order=" + order.orderId;
        AuditLog.adminAction("SYSTEM", "PRICE_ANOMALY", detalle);

        Component aviso = Component.translatable(caro ? "message.telsalio.anomaly_high"
                : "message.telsalio.anomaly_low",
            order.ownerName, order.itemTemplate.getHoverName(), order.precioUnidad, media);
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            // Permission level 2 picks out operators. The seller is left out even when they are an
            // operator.
            if (op.hasPermissions(2) && !op.getUUID().equals(order.ownerId)) {
                op.sendSystemMessage(aviso);
            }
        }
    }
}
