/*
 * Lets a player with the market open give a star rating to a pending rating entry identified by
 * UUID. The codec carries the id, the stars as one byte and the nonce as a variable-length long.
 * handle gates on rate limit, open MarketMenu, PacketGuards and a running server, then validates
 * the stars and id before consuming the nonce. ReputationData.rate resolves the entry on the
 * server, and its boolean result decides both the dirty-state mark and the reply message.
 */
package com.telsalio.network.packets;

import com.telsalio.common.market.ValoracionesPendientes;
import com.telsalio.network.PacketGuards;
import com.telsalio.server.data.ReputationData;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Valoración en estrellas de un vendedor. El payload solo trae el
 * <b>id de la valoración</b> y las estrellas; el resto se resuelve en servidor.
 */
public record RateSellerPacket(UUID ratingId, int estrellas, long nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RateSellerPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "rate_seller"));

    /**
     * Stars travel as a single signed byte: Integer::byteValue keeps the low 8 bits on send, so
     * 300 would arrive as 44. Any decoded value lies in -128 to 127, and estrellasValidas is
     * applied on the server after decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RateSellerPacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, RateSellerPacket::ratingId,
                    ByteBufCodecs.BYTE.map(Byte::intValue, Integer::byteValue), RateSellerPacket::estrellas,
                    ByteBufCodecs.VAR_LONG, RateSellerPacket::nonce,
                    RateSellerPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RateSellerPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;
        if (!(player.containerMenu instanceof com.telsalio.common.menu.MarketMenu)) return;
        if (!PacketGuards.puedeOperar(player, "RateSellerPacket")) return;
        // Without a server instance there is no ReputationData to write to, so the request ends
        // here, before validation and before the nonce is used.
        MinecraftServer server = player.getServer();
        if (server == null) return;

        if (!ValoracionesPendientes.estrellasValidas(packet.estrellas()) || packet.ratingId() == null) {
            // Payload inválido: se audita el intento y no se consume el nonce.
            com.telsalio.server.audit.AuditLog.rejectedPacket(
                    player.getGameProfile().getName(),
                    player.getUUID(), "RateSeller",
                    "id=" + packet.ratingId() + " estrellas=" + packet.estrellas());
            return;
        }
        if (!com.telsalio.network.TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;
        // rate receives the rater's UUID, the rating id and the stars; a false result sends
        // rating_unavailable and leaves the player's state unmarked.
        boolean ok = ReputationData.get(server).rate(player.getUUID(), packet.ratingId(), packet.estrellas());
        // Si se guardó, el estado del jugador se marca como sucio.
        if (ok) MarketManager.marcarEstadoSucio(player.getUUID());
        MarketFeedback.send(player, Component.translatable(ok
                ? "message.telsalio.rating_saved"
                : "message.telsalio.rating_unavailable"));
    }
}
