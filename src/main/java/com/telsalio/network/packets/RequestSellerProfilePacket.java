/*
 * Requests one seller's profile by UUID. The server answers through SellerProfiles only when the
 * sender is a server player with a MarketMenu open and within the refresh rate limit.
 */
package com.telsalio.network.packets;

import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.server.market.SellerProfiles;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Solicita el perfil de un vendedor. Limitado con la misma cadencia que el
 *  refresco y exige el MarketMenu abierto. */
public record RequestSellerProfilePacket(UUID vendedor) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestSellerProfilePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "request_seller_profile"));
    /**
     * The wire format is just the UUID, written by the vanilla UUID codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSellerProfilePacket> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, RequestSellerProfilePacket::vendedor,
                    RequestSellerProfilePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestSellerProfilePacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (!(player.containerMenu instanceof MarketMenu)) return;
        if (!PacketRateLimiter.allowRefresh(player)) return;
        // The UUID comes straight from the client, and SellerProfiles.enviar receives it without
        // further checks here.
        SellerProfiles.enviar(player, packet.vendedor());
    }
}
