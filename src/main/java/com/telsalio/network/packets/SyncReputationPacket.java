/*
 * Carries a map of reputation strings keyed by name, and a list of pending entries (id, seller,
 * item), to ClientMarketCache.setReputation on the client. Encode writes each section as a count
 * followed by its entries, and decode reads them back in the same order.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.network.SafeDecode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sincroniza las reputaciones (nombre → valor) y la lista de pendientes (vendedor e ítem) con el
 * cliente.
 */
public record SyncReputationPacket(
        Map<String, String> reputaciones,
        List<SyncReputationPacket.Pending> pendientes) implements CustomPacketPayload {

    public record Pending(UUID id, String sellerName, String itemName) {}

    public static final Type<SyncReputationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_reputation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncReputationPacket> STREAM_CODEC =
            StreamCodec.of(SyncReputationPacket::encode, SyncReputationPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncReputationPacket p) {
        buf.writeVarInt(p.reputaciones().size());
        for (Map.Entry<String, String> e : p.reputaciones().entrySet()) {
            // Keys are capped at 64 chars and values at only 8; decode uses the same limits, so
            // both sides must change together.
            buf.writeUtf(e.getKey(), 64);
            buf.writeUtf(e.getValue(), 8);
        }
        buf.writeVarInt(p.pendientes().size());
        for (Pending pend : p.pendientes()) {
            buf.writeUUID(pend.id());
            buf.writeUtf(pend.sellerName(), 64);
            buf.writeUtf(pend.itemName(), 128);
        }
    }

    private static SyncReputationPacket decode(RegistryFriendlyByteBuf buf) {
        // The map count is read through SafeDecode.tamanoLista with 512 as its limit; the initial
        // capacity is at least 4, so n = 0 still gives 4.
        int n = SafeDecode.tamanoLista(buf, 512);
        Map<String, String> reputaciones = new HashMap<>(Math.max(4, n));
        for (int i = 0; i < n; i++) {
            // A key that appears twice in the stream keeps only the later value.
            reputaciones.put(buf.readUtf(64), buf.readUtf(8));
        }
        int p = SafeDecode.tamanoLista(buf, 256);
        List<Pending> pendientes = new ArrayList<>(p);
        for (int i = 0; i < p; i++) {
            // Constructor arguments evaluate left to right, so the three reads happen in the
            // written order: id, seller, item.
            pendientes.add(new Pending(buf.readUUID(), buf.readUtf(64), buf.readUtf(128)));
        }
        return new SyncReputationPacket(reputaciones, pendientes);
    }

    public static void handle(SyncReputationPacket packet, IPayloadContext context) {
        ClientMarketCache.setReputation(packet.reputaciones(), packet.pendientes());
    }
}
