package com.telsalio.network.packets;

import com.telsalio.network.PacketGuards;
import com.telsalio.server.market.MarketFeedback;
import com.telsalio.server.market.MarketManager;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Cliente -> Servidor: retirar una orden propia por id (pestaña Mis órdenes). */
public record CancelOrderPacket(UUID orderId, long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CancelOrderPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "cancel_order"));

    /**
     * Wire order: order UUID, then nonce as a VarLong.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelOrderPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CancelOrderPacket::orderId,
                    ByteBufCodecs.VAR_LONG, CancelOrderPacket::nonce,
                    CancelOrderPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The nonce is acquired after the menu and guard checks, so a packet rejected earlier keeps
     * its nonce usable.
     */
    public static void handle(CancelOrderPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;
        // Solo con el mercado abierto; después, sanidad del jugador y nonce.
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu)) return;
        if (!PacketGuards.puedeOperar(player, "CancelOrderPacket")) return;
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        // Ownership, quarantine and a missing order are checked by cancelOrder, which answers
        // with the matching message.
        Component resultado = MarketManager.cancelOrder(player, packet.orderId());
        MarketFeedback.send(player, resultado);
    }
}
