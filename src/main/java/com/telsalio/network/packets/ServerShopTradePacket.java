/*
 * Handles a buy or sell request for one catalog entry in a server shop. The handler checks the
 * rate limit, requires a MarketMenu open on the server and PacketGuards approval, claims the
 * nonce, rejects non-positive ids or amounts, and then passes the request to ServerShopManager.
 * The shop id comes from the open menu, and the text result is shown to the player through
 * MarketFeedback.
 */
package com.telsalio.network.packets;

import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.PacketGuards;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.network.TransactionNonceTracker;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.market.MarketFeedback;
import com.telsalio.server.market.ServerShopManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Compra o venta en una server shop.
 *
 * Gating en servidor por GUI: se exige un MarketMenu con shopId abierto.
 *
 * @param comprar true compra; false venta.
 * @param nonce   identificador de la intención, para descartar envíos repetidos.
 */
public record ServerShopTradePacket(boolean comprar, long entryId, int cantidad, long nonce) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerShopTradePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "server_shop_trade"));

    /**
     * Fields go on the wire in this order: buy flag, entry id, amount and nonce. Changing the
     * order changes the format for both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerShopTradePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ServerShopTradePacket::comprar,
            ByteBufCodecs.VAR_LONG, ServerShopTradePacket::entryId,
            ByteBufCodecs.VAR_INT, ServerShopTradePacket::cantidad,
            ByteBufCodecs.VAR_LONG, ServerShopTradePacket::nonce,
            ServerShopTradePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerShopTradePacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Throttling comes before any menu or nonce work.
        if (!PacketRateLimiter.allowAction(player)) return;

        if (!(player.containerMenu instanceof MarketMenu menu)) return;
        if (!PacketGuards.puedeOperar(player, "ServerShopTradePacket")) return;
        // Un envío repetido con el mismo nonce se ignora.
        if (!TransactionNonceTracker.tryAcquire(player.getUUID(), packet.nonce())) return;
        // Zero or negative values are audited as rejected packets and produce no trade.
        if (packet.entryId() <= 0L || packet.cantidad() <= 0) {
            // Ids o cantidades no positivos: paquete inválido, se audita.
            AuditLog.rejectedPacket(
                    player.getGameProfile().getName(),
                    player.getUUID(),
                    "AdminShopTrade",
                    "entry=" + packet.entryId() + " cantidad=" + packet.cantidad());
            return;
        }

        // The shop is whichever one the open menu points to, and the payload cannot name one. A
        // menu with no shop id ends the handler silently.
        String shopId = menu.getShopId();
        if (shopId == null || shopId.isEmpty()) return;

        // comprar decides between buy and sell. Both return a Component that is always sent back,
        // including when the trade is refused.
        Component resultado = packet.comprar()
                ? ServerShopManager.buy(player, shopId, packet.entryId(), packet.cantidad())
                : ServerShopManager.sell(player, shopId, packet.entryId(), packet.cantidad());
        MarketFeedback.send(player, resultado);
    }
}
