/*
 * Server-to-client pulse sent while the market is open, carrying a single generation number
 * encoded as a VAR_INT. On receipt, handle only passes that number to
 * ClientMarketCache.alRecibirPulso. It makes no player or context checks, since the payload is
 * consumed on the client.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: pulso de "el servidor sigue vivo" del mercado abierto.
 *
 * <p>El payload lleva la generación del servidor, que se entrega a
 * {@link ClientMarketCache}.
 */
public record MarketHeartbeatPayload(int serverGeneration) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MarketHeartbeatPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "telsalio", "market_heartbeat"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MarketHeartbeatPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, MarketHeartbeatPayload::serverGeneration,
                    MarketHeartbeatPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The context is unused; any interpretation of the generation happens in ClientMarketCache.
     */
    public static void handle(MarketHeartbeatPayload packet, IPayloadContext context) {
        ClientMarketCache.alRecibirPulso(packet.serverGeneration());
    }
}
