/*
 * Carries one seller's public profile to ClientMarketCache.setSellerProfile on the client. Encode
 * writes the fields in component order, and decode reads them in that same order straight into the
 * constructor.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Ficha pública de un vendedor enviada al cliente: ventas, monedas ganadas, valoración y votos,
 * órdenes activas, última conexión e ítem estrella.
 */
public record SyncSellerProfilePacket(
        UUID vendedor,
        String nombre,
        long ventas,
        long monedasGanadas,
        float valoracion,
        int votos,
        int ordenesActivas,
        long ultimaConexionMs,
        String itemEstrella) implements CustomPacketPayload {

    /**
     * A null name or star item becomes an empty string, so encode never passes a null to writeUtf.
     */
    public SyncSellerProfilePacket {
        nombre = nombre == null ? "" : nombre;
        itemEstrella = itemEstrella == null ? "" : itemEstrella;
    }

    public static final Type<SyncSellerProfilePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_seller_profile"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSellerProfilePacket> STREAM_CODEC =
            StreamCodec.of(SyncSellerProfilePacket::encode, SyncSellerProfilePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncSellerProfilePacket p) {
        buf.writeUUID(p.vendedor());
        buf.writeUtf(p.nombre(), 32);
        // Counts are clamped to zero before the var-length writes, so -5 sales are sent as 0;
        // decode passes through whatever it reads.
        buf.writeVarLong(Math.max(0L, p.ventas()));
        buf.writeVarLong(Math.max(0L, p.monedasGanadas()));
        buf.writeFloat(p.valoracion());
        buf.writeVarInt(Math.max(0, p.votos()));
        buf.writeVarInt(Math.max(0, p.ordenesActivas()));
        buf.writeLong(p.ultimaConexionMs());
        buf.writeUtf(p.itemEstrella(), 96);
    }

    private static SyncSellerProfilePacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads consume the buffer in
        // exactly the order encode wrote; the string limits 32 and 96 must match the writer.
        return new SyncSellerProfilePacket(
                buf.readUUID(), buf.readUtf(32), buf.readVarLong(), buf.readVarLong(),
                buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readLong(),
                buf.readUtf(96));
    }

    public static void handle(SyncSellerProfilePacket packet, IPayloadContext context) {
        ClientMarketCache.setSellerProfile(packet);
    }
}
