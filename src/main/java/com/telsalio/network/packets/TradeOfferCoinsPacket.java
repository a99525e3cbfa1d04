/*
 * Carries a client-to-server coin amount offered in a person-to-person trade as a single varlong.
 * encode sends negatives as zero, but decode accepts any value, so handle clamps again. handle
 * drops the packet unless the sender is a server player, passes the per-player coin rate limit,
 * still has a TradeMenu open and passes PacketGuards.puedeOperar. It then hands the amount to
 * TradeManager.ofrecerMonedas.
 */
package com.telsalio.network.packets;

import com.telsalio.common.menu.TradeMenu;
import com.telsalio.network.PacketGuards;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.server.trade.TradeManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * cliente → servidor. Dice cuántas monedas ofreces en el trueque persona a persona.
 */
public record TradeOfferCoinsPacket(long monedas) implements CustomPacketPayload {

    public static final Type<TradeOfferCoinsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "trade_offer_coins"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TradeOfferCoinsPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> encode(buf, value),
                           buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, TradeOfferCoinsPacket p) {
        buf.writeVarLong(Math.max(0, p.monedas()));
    }

    private static TradeOfferCoinsPacket decode(RegistryFriendlyByteBuf buf) {
        return new TradeOfferCoinsPacket(buf.readVarLong());
    }

    public static void handle(TradeOfferCoinsPacket packet, IPayloadContext context) {
        // Stops the handler when the context has no server-side player.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // tope de frecuencia por jugador.
        if (!PacketRateLimiter.allowTradeCoins(player)) {
            return;
        }
        // Offers that arrive after the trade menu has closed are discarded.
        if (!(player.containerMenu instanceof TradeMenu)) {
            return;
        }
        if (!PacketGuards.puedeOperar(player, "TradeOfferCoinsPacket")) {
            return;
        }
        // A negative amount read off the wire, such as -10, reaches TradeManager as 0.
        TradeManager.ofrecerMonedas(player, Math.max(0, packet.monedas()));
    }
}
