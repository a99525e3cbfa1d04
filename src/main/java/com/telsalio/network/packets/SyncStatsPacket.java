/*
 * Carries a player's trading statistics, order limit, remaining undo time and a ranking list to
 * ClientMarketCache.setStats on the client. The wire order differs from the record's component
 * order: the ranking is written last, after the undo time. Decode reads it in that same place, so
 * both methods must be kept in step.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.network.SafeDecode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncStatsPacket(
        long ventas,
        long compras,
        long ganadas,
        long gastadas,
        String itemMasVendido,
        List<SyncStatsPacket.RankEntry> ranking,
        /** Órdenes activas del jugador. */
        int ordenesActivas,
        int limiteOrdenes,
        /** Milisegundos que quedan para deshacer; 0 = nada que deshacer. */
        long deshacerRestanteMs) implements CustomPacketPayload {

    /**
     * Normalizes every entry: a null name becomes empty, and negative fortune or operation counts
     * become 0, so no entry carries negatives.
     */
    public record RankEntry(String nombre, long fortuna, long operaciones) {
        public RankEntry {
            nombre = nombre == null ? "" : nombre;
            fortuna = Math.max(0, fortuna);
            operaciones = Math.max(0, operaciones);
        }
    }

    public static final Type<SyncStatsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_stats"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncStatsPacket> STREAM_CODEC =
            StreamCodec.of(SyncStatsPacket::encode, SyncStatsPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncStatsPacket p) {
        buf.writeLong(p.ventas());
        buf.writeLong(p.compras());
        buf.writeLong(p.ganadas());
        buf.writeLong(p.gastadas());
        // A null top item is sent as an empty string, so the decoded record never holds null here.
        buf.writeUtf(p.itemMasVendido() == null ? "" : p.itemMasVendido(), 256);
        buf.writeVarInt(p.ordenesActivas());
        buf.writeVarInt(p.limiteOrdenes());
        // A negative remaining undo time is sent as 0, so -250 ms arrives as 0, meaning nothing is
        // left to undo.
        buf.writeVarLong(Math.max(0, p.deshacerRestanteMs()));
        buf.writeVarInt(p.ranking().size());
        for (RankEntry e : p.ranking()) {
            buf.writeUtf(e.nombre() == null ? "" : e.nombre(), 64);
            buf.writeVarLong(e.fortuna());
            buf.writeVarLong(e.operaciones());
        }
    }

    private static SyncStatsPacket decode(RegistryFriendlyByteBuf buf) {
        long ventas = buf.readLong();
        long compras = buf.readLong();
        long ganadas = buf.readLong();
        long gastadas = buf.readLong();
        String top = buf.readUtf(256);
        int activas = buf.readVarInt();
        int limite = buf.readVarInt();
        long deshacer = buf.readVarLong();
        // The ranking count is read through SafeDecode.tamanoLista with 128 as its limit.
        int n = SafeDecode.tamanoLista(buf, 128);
        List<RankEntry> ranking = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Entries pass through RankEntry's constructor, so any negative value read here is
            // clamped to 0 as well.
            ranking.add(new RankEntry(buf.readUtf(64), buf.readVarLong(), buf.readVarLong()));
        }
        return new SyncStatsPacket(ventas, compras, ganadas, gastadas, top, ranking,
                activas, limite, deshacer);
    }

    public static void handle(SyncStatsPacket packet, IPayloadContext context) {
        ClientMarketCache.setStats(packet);
    }
}
