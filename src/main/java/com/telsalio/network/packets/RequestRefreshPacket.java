/*
 * Asks the server to resend every piece of market state the client shows: the order listing,
 * wallet, stats and reputation. The payload has no fields, so the player and the open menu decide
 * everything.
 */
package com.telsalio.network.packets;

import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.server.market.MarketManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Refresco general del mercado: reenvía al jugador las órdenes, la cartera,
 * las estadísticas y la reputación.
 */
public record RequestRefreshPacket() implements CustomPacketPayload {
    /**
     * One shared instance is enough because the record has no state.
     */
    public static final RequestRefreshPacket INSTANCE = new RequestRefreshPacket();

    public static final CustomPacketPayload.Type<RequestRefreshPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "request_refresh"));
    /**
     * Writes no bytes. Decoding always yields INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRefreshPacket> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The rate limit is only checked after the player, the server and an open MarketMenu are
     * confirmed.
     */
    public static void handle(RequestRefreshPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        if (!(player.containerMenu instanceof MarketMenu)) return;

        if (!PacketRateLimiter.allowRefresh(player)) return;
        // The four updates go out one after another in this order, and only when the refresh limit
        // allows it.
        MarketManager.broadcastOrdersTo(player);
        MarketManager.sendWallet(player);
        MarketManager.sendStats(player);
        MarketManager.sendReputation(player);
    }
}
