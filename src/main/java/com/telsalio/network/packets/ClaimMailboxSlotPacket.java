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
 * Reclamo selectivo del buzón: el jugador pide un único slot por su índice.
 *
 * <p>Blindaje: el jugador debe tener abierto el
 * {@link com.telsalio.common.menu.MarketMenu} y pasar {@link PacketGuards};
 * el nonce evita procesar el mismo retiro dos veces.
 */
public record ClaimMailboxSlotPacket(int indice, long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClaimMailboxSlotPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "telsalio", "claim_mailbox_slot"));

    /**
     * Wire order is the index as a VarInt, then the nonce as a VarLong.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimMailboxSlotPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ClaimMailboxSlotPacket::indice,
                    ByteBufCodecs.VAR_LONG,
                    ClaimMailboxSlotPacket::nonce,
                    ClaimMailboxSlotPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Every failed check returns silently. The nonce is acquired last, so a packet rejected
     * earlier leaves its nonce unspent.
     */
    public static void handle(ClaimMailboxSlotPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // Anti-spam: limita la frecuencia de acciones del jugador.
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;

        // Solo con la ventana de mercado abierta; ningún otro contenedor muta
        // el buzón por esta vía.
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu)) return;
        // This guard runs before the nonce, so a refused claim does not burn the nonce.
        if (!PacketGuards.puedeOperar(player, "ClaimMailboxSlotPacket")) return;

        // Anti-replay: el mismo nonce no procesa el retiro dos veces.
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;

        // The index is not range-checked here. Out-of-range handling and the message come from
        // claimMailboxSlot.
        Component resultado = MarketManager.claimMailboxSlot(player, packet.indice());
        MarketFeedback.send(player, resultado);
    }
}
