/*
 * Carries a request to post a buy order from the market screen the player has open. The codec
 * sends quantity, unit price and nonce as three variable-length longs. handle lets it through only
 * after the rate limiter, an open MarketMenu, PacketGuards and the nonce check all pass. It then
 * hands the menu and amounts to MarketManager.createBuyOrder and sends back whatever message that
 * returns.
 */
package com.telsalio.network.packets;

import com.telsalio.network.PacketGuards;
import com.telsalio.server.market.MarketFeedback;
import com.telsalio.server.market.MarketManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Crear una orden de compra. */
public record CreateBuyOrderPacket(long cantidad, long precioUnidad, long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CreateBuyOrderPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "create_buy_order"));

    /**
     * Field order here must match the record constructor; VAR_LONG lets small values take fewer
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateBuyOrderPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_LONG, CreateBuyOrderPacket::cantidad,
                    ByteBufCodecs.VAR_LONG, CreateBuyOrderPacket::precioUnidad,
                    ByteBufCodecs.VAR_LONG, CreateBuyOrderPacket::nonce,
                    CreateBuyOrderPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CreateBuyOrderPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;
        // Solo con el mercado abierto; después, sanidad del jugador y nonce.
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu menu)) return;
        if (!PacketGuards.puedeOperar(player, "CreateBuyOrderPacket")) return;
        // The nonce is claimed only after the earlier checks pass, so a request dropped before
        // this point leaves its nonce unused; a refused nonce ends the request with no reply.
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        Component resultado = MarketManager.createBuyOrder(player, menu, packet.cantidad(), packet.precioUnidad());
        MarketFeedback.send(player, resultado);
    }
}
