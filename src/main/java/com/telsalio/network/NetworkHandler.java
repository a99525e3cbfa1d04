/*
 * Registers the mod's network payloads on one versioned NeoForge channel. Each registration pairs
 * a payload type with the stream codec that reads and writes its bytes, and with a handler. The
 * handler is a lambda that passes the decoded payload and its context to that payload class's
 * static handle method. Client-bound payloads are registered first, then server-bound ones. No
 * decoding or handling logic lives in this class, and it keeps no state of its own.
 */
package com.telsalio.network;

import com.telsalio.network.packets.C2SUpdateVillagerConfigPacket;
import com.telsalio.network.packets.CancelOrderPacket;
import com.telsalio.network.packets.ClaimMailboxPacket;
import com.telsalio.network.packets.ClaimMailboxSlotPacket;
import com.telsalio.network.packets.CreateBuyOrderPacket;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.network.packets.MarketHeartbeatPayload;
import com.telsalio.network.packets.RateSellerPacket;
import com.telsalio.network.packets.RequestOrderPagePacket;
import com.telsalio.network.packets.RequestRefreshPacket;
import com.telsalio.network.packets.RequestSellerProfilePacket;
import com.telsalio.network.packets.ServerShopEditPacket;
import com.telsalio.network.packets.ServerShopTradePacket;
import com.telsalio.network.packets.SyncBalancePacket;
import com.telsalio.network.packets.SyncOrdersPacket;
import com.telsalio.network.packets.SyncReputationPacket;
import com.telsalio.network.packets.SyncRulesPacket;
import com.telsalio.network.packets.SyncSellerProfilePacket;
import com.telsalio.network.packets.SyncServerShopPacket;
import com.telsalio.network.packets.SyncStatsPacket;
import com.telsalio.network.packets.SyncTradeStatePacket;
import com.telsalio.network.packets.SyncVillagerConfigPacket;
import com.telsalio.network.packets.SyncWalletPacket;
import com.telsalio.network.packets.TradeActionPacket;
import com.telsalio.network.packets.TradeOfferCoinsPacket;
import com.telsalio.network.packets.UiFeedbackPacket;
import com.telsalio.network.packets.UndoOrderPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registro de paquetes de red. Canal de protocolo versionado para Shop&amp;Market.
 */
public final class NetworkHandler {

    /** Version del protocolo. */
    private static final String PROTOCOL_VERSION = "15";

    /**
     * The class has only a static method, so it is never instantiated.
     */
    private NetworkHandler() {
    }

    /**
     * Every payload must be registered while this event is being handled, because the registrar
     * comes from the event. A payload left out here cannot be sent or received on this channel.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string is attached to every payload registered through this registrar, and
        // NeoForge compares it between client and server. It has to be raised whenever any codec's
        // byte layout changes. Otherwise peers with different layouts would still connect and
        // misread each other's bytes.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Servidor -> cliente
        registrar.playToClient(
                SyncOrdersPacket.TYPE,
                SyncOrdersPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncOrdersPacket.handle(pkt, ctx)
        );
        // These registrations use playToClient: the server sends the payload and the client
        // decodes and handles it. A payload registered in this group is therefore not accepted
        // when a client sends it to the server.
        registrar.playToClient(
                MarketHeartbeatPayload.TYPE,
                MarketHeartbeatPayload.STREAM_CODEC,
                (pkt, ctx) -> MarketHeartbeatPayload.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncBalancePacket.TYPE,
                SyncBalancePacket.STREAM_CODEC,
                (pkt, ctx) -> SyncBalancePacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncWalletPacket.TYPE,
                SyncWalletPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncWalletPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncStatsPacket.TYPE,
                SyncStatsPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncStatsPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncServerShopPacket.TYPE,
                SyncServerShopPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncServerShopPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                UiFeedbackPacket.TYPE,
                UiFeedbackPacket.STREAM_CODEC,
                (pkt, ctx) -> UiFeedbackPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncReputationPacket.TYPE,
                SyncReputationPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncReputationPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncRulesPacket.TYPE,
                SyncRulesPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncRulesPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncTradeStatePacket.TYPE,
                SyncTradeStatePacket.STREAM_CODEC,
                (pkt, ctx) -> SyncTradeStatePacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncVillagerConfigPacket.TYPE,
                SyncVillagerConfigPacket.STREAM_CODEC,
                (pkt, ctx) -> SyncVillagerConfigPacket.handle(pkt, ctx)
        );
        registrar.playToClient(
                SyncSellerProfilePacket.TYPE,
                SyncSellerProfilePacket.STREAM_CODEC,
                (pkt, ctx) -> SyncSellerProfilePacket.handle(pkt, ctx)
        );

        // Cliente -> servidor
        registrar.playToServer(
                CreateSellOrderPacket.TYPE,
                CreateSellOrderPacket.STREAM_CODEC,
                (pkt, ctx) -> CreateSellOrderPacket.handle(pkt, ctx)
        );
        // The direction is reversed from here on. playToServer means the codec decodes bytes sent
        // by a client, and the handler runs on the server on behalf of the sending player. Helpers
        // in this package, such as PacketGuards and PacketRateLimiter, work with that
        // ServerPlayer.
        registrar.playToServer(
                CreateBuyOrderPacket.TYPE,
                CreateBuyOrderPacket.STREAM_CODEC,
                (pkt, ctx) -> CreateBuyOrderPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                FulfillOrderPacket.TYPE,
                FulfillOrderPacket.STREAM_CODEC,
                (pkt, ctx) -> FulfillOrderPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                CancelOrderPacket.TYPE,
                CancelOrderPacket.STREAM_CODEC,
                (pkt, ctx) -> CancelOrderPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                UndoOrderPacket.TYPE,
                UndoOrderPacket.STREAM_CODEC,
                (pkt, ctx) -> UndoOrderPacket.handle(pkt, ctx)
        );
        // No executesOn call is made on this registrar. NeoForge therefore uses its default, and
        // these handlers run on the main game thread rather than the network thread.
        registrar.playToServer(
                RequestOrderPagePacket.TYPE,
                RequestOrderPagePacket.STREAM_CODEC,
                (pkt, ctx) -> RequestOrderPagePacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                RequestRefreshPacket.TYPE,
                RequestRefreshPacket.STREAM_CODEC,
                (pkt, ctx) -> RequestRefreshPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                ClaimMailboxPacket.TYPE,
                ClaimMailboxPacket.STREAM_CODEC,
                (pkt, ctx) -> ClaimMailboxPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                ClaimMailboxSlotPacket.TYPE,
                ClaimMailboxSlotPacket.STREAM_CODEC,
                (pkt, ctx) -> ClaimMailboxSlotPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                RateSellerPacket.TYPE,
                RateSellerPacket.STREAM_CODEC,
                (pkt, ctx) -> RateSellerPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                RequestSellerProfilePacket.TYPE,
                RequestSellerProfilePacket.STREAM_CODEC,
                (pkt, ctx) -> RequestSellerProfilePacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                ServerShopTradePacket.TYPE,
                ServerShopTradePacket.STREAM_CODEC,
                (pkt, ctx) -> ServerShopTradePacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                ServerShopEditPacket.TYPE,
                ServerShopEditPacket.STREAM_CODEC,
                (pkt, ctx) -> ServerShopEditPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                TradeActionPacket.TYPE,
                TradeActionPacket.STREAM_CODEC,
                (pkt, ctx) -> TradeActionPacket.handle(pkt, ctx)
        );
        registrar.playToServer(
                TradeOfferCoinsPacket.TYPE,
                TradeOfferCoinsPacket.STREAM_CODEC,
                (pkt, ctx) -> TradeOfferCoinsPacket.handle(pkt, ctx)
        );
        // A new payload needs its own registration in the matching direction. If it is sent
        // without one, the channel does not recognize it.
        registrar.playToServer(
                C2SUpdateVillagerConfigPacket.TYPE,
                C2SUpdateVillagerConfigPacket.STREAM_CODEC,
                (pkt, ctx) -> C2SUpdateVillagerConfigPacket.handle(pkt, ctx)
        );
    }
}
