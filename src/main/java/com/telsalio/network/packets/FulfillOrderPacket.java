/*
 * Asks the server to fill part or all of an existing market order, identified by UUID, with a
 * requested quantity. The codec writes the UUID with UUIDUtil's codec and the quantity and nonce
 * as variable-length longs. handle passes the same gates as the order-creation packets, but the
 * open MarketMenu is only required, not handed on. MarketManager.fulfillOrder receives just the
 * player, order id and quantity, and its reply goes back through MarketFeedback.
 */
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

/** Cliente -> Servidor: satisfacer una orden por id. */
public record FulfillOrderPacket(UUID orderId, long cantidad, long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FulfillOrderPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "fulfill_order"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FulfillOrderPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, FulfillOrderPacket::orderId,
                    ByteBufCodecs.VAR_LONG, FulfillOrderPacket::cantidad,
                    ByteBufCodecs.VAR_LONG, FulfillOrderPacket::nonce,
                    FulfillOrderPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FulfillOrderPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;
        // Solo con el mercado abierto; después, sanidad del jugador y nonce.
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu)) return;
        if (!PacketGuards.puedeOperar(player, "FulfillOrderPacket")) return;
        // Claimed last among the gates, so a packet refused for a closed menu or by PacketGuards
        // leaves its nonce unused.
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        // An order id that matches nothing is handled inside MarketManager; the reply is sent
        // whatever it returns.
        Component resultado = MarketManager.fulfillOrder(player, packet.orderId(), packet.cantidad());
        MarketFeedback.send(player, resultado);
    }
}
