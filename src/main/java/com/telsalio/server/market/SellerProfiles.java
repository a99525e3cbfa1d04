package com.telsalio.server.market;

import com.telsalio.network.packets.SyncSellerProfilePacket;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.ReputationData;
import com.telsalio.server.data.TradeStatsData;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ensambla el perfil de un vendedor con los datos que mantiene el servidor
 * y lo manda al cliente.
 */
public final class SellerProfiles {

    private SellerProfiles() {
    }

    /**
     * Monta el perfil y se lo manda a quien lo ha pedido. La "última conexión" que lleva
     * {@link SyncSellerProfilePacket} es el tiempo transcurrido en milisegundos y no un instante;
     * vale -1 si el vendedor está conectado ahora mismo o no se conoce.
     */
    public static void enviar(ServerPlayer destinatario, UUID vendedor) {
        if (destinatario == null || vendedor == null) return;
        MinecraftServer server = destinatario.getServer();
        // A player that is no longer attached to a server gets no reply.
        if (server == null) return;

        TradeStatsData stats = TradeStatsData.get(server);
        TradeStatsData.PlayerStats ficha = stats.verStats(vendedor);
        ReputationData reputacion = ReputationData.get(server);
        long ahora = System.currentTimeMillis();

        boolean conectado = server.getPlayerList().getPlayer(vendedor) != null;
        long desdeConexion = -1;
        // Stays at -1 while the seller is online, with no stats or with no recorded connection.
        // For example, now 10,000 and a last connection at 4,000 give 6,000.
        if (!conectado && ficha != null && ficha.ultimaConexionMs > 0L) {
            desdeConexion = ahora - ficha.ultimaConexionMs;
        }

        // Stays empty when there is no stats record, no best-selling id or no item for it.
        String estrella = "";
        if (ficha != null) {
            ResourceLocation id = ficha.itemMasVendido();
            if (id != null) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item != null && BuiltInRegistries.ITEM.containsKey(id)) {
                    estrella = item.getDescription().getString();
                }
            }
        }
        PacketDistributor.sendToPlayer(destinatario, new SyncSellerProfilePacket(
            vendedor,
            ficha == null || ficha.nombre.isEmpty() ? "?" : ficha.nombre,
            ficha == null ? 0L : ficha.ventas,
            ficha == null ? 0L : ficha.monedasGanadas,
            reputacion.getAverage(vendedor),
            reputacion.getVotes(vendedor),
            ordenesActivas(server, vendedor),
            desdeConexion, estrella));
    }

    private static int ordenesActivas(MinecraftServer server, UUID vendedor) {
        return MarketData.get(server).countOrdersOf(vendedor);
    }
}
