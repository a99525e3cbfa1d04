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
 * Reclamo completo del buzón ("Reclamar todo"): entrega al inventario todo lo que quepa.
 *
 * <p>Blindaje: el jugador debe tener abierto el
 * {@link com.telsalio.common.menu.MarketMenu} y pasar {@link PacketGuards};
 * el nonce evita procesar el mismo retiro dos veces.
 */
public record ClaimMailboxPacket(long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClaimMailboxPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "telsalio", "claim_mailbox"));

    /**
     * Wire order: the nonce as a VarLong, nothing else.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimMailboxPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_LONG, ClaimMailboxPacket::nonce,
                    ClaimMailboxPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Every failed check returns silently. The nonce is acquired last, so a packet rejected
     * earlier leaves its nonce unspent.
     */
    public static void handle(ClaimMailboxPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // Anti-spam: limita la frecuencia de acciones del jugador.
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;

        // Solo con la ventana de mercado abierta; ningún otro contenedor muta
        // el buzón por esta vía.
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu)) return;
        if (!PacketGuards.puedeOperar(player, "ClaimMailboxPacket")) return;

        // Anti-replay: el mismo nonce no procesa el retiro dos veces.
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        // claimMailbox answers mailbox_claimed, mailbox_partial, inventory_full, mailbox_empty or
        // account_frozen.
        Component resultado = MarketManager.claimMailbox(player);
        MarketFeedback.send(player, resultado);
    }
}
