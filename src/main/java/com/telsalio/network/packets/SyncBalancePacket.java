/*
 * Client-bound update that carries the wallet balance and writes it into ClientMarketCache. The
 * handler only stores the value and does no other checks or work.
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
 * Sincroniza el balance de la cartera con la caché del cliente.
 */
public record SyncBalancePacket(long balance) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncBalancePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("telsalio", "sync_balance"));
    /**
     * Uses a VarLong, so small balances take few bytes. A negative value always takes the full ten
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBalancePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG, SyncBalancePacket::balance,
                    SyncBalancePacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Overwrites the cached balance with whatever arrived, so the last packet received wins.
     */
    public static void handle(SyncBalancePacket packet, IPayloadContext context) {
        ClientMarketCache.setBalance(packet.balance());
    }
}
