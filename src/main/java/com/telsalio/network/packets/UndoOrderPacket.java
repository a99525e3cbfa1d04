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

/**
 * Cliente -> Servidor: deshacer la última publicación del jugador (botón Deshacer).
 *
 * <p>El paquete no nombra la orden: el servidor recuerda cuál fue la última, así que un
 * cliente no puede deshacer otra.
 */
public record UndoOrderPacket(long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<UndoOrderPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "undo_order"));

    /**
     * Wire order: the nonce as a VarLong, nothing else.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndoOrderPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_LONG, UndoOrderPacket::nonce,
                    UndoOrderPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The nonce is acquired after the menu and guard checks, so a packet rejected earlier keeps
     * its nonce usable.
     */
    public static void handle(UndoOrderPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;
        // Solo con el mercado abierto; después, sanidad del jugador y nonce.
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu)) return;
        if (!PacketGuards.puedeOperar(player, "UndoOrderPacket")) return;
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        // The undo window and the untouched-order check live in undoLastOrder.
        Component resultado = MarketManager.undoLastOrder(player);
        MarketFeedback.send(player, resultado);
    }
}
