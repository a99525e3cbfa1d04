/*
 * Serializes one page of market orders for the client and passes it to
 * ClientMarketCache.applyOrderDelta. Encode writes the page header first. It then writes a
 * dictionary of the distinct owners found in the full rows, and then every row. Decode reads the
 * same sequence back and rebuilds each full row's MarketOrder from the dictionary entry that its
 * index points to. The header, dictionary and rows must stay in the same order on both sides,
 * because nothing in the stream marks where one part ends.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.network.SafeDecode;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Página de órdenes enviada al cliente. Cada fila lleva su id y su media; las filas completas
 * llevan además el cuerpo de la orden, y las referencias solo el id (el cliente reutiliza lo que
 * ya tiene en caché). Los dueños de las filas completas viajan una sola vez en un diccionario y
 * cada fila apunta a su índice.
 */
public record SyncOrdersPacket(
        List<SyncOrdersPacket.Fila> filas,
        int total,
        int pagina,
        int tamanoPagina,
        long horaServidor) implements CustomPacketPayload {

    public static final Type<SyncOrdersPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_orders"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncOrdersPacket> STREAM_CODEC =
            StreamCodec.of(SyncOrdersPacket::encode, SyncOrdersPacket::decode);

    /**
     * Bit values packed into the single flags byte of each full row; an order that is both
     * server-owned and infinite-stock writes 3.
     */
    private static final int BANDERA_SERVIDOR = 1;
    private static final int BANDERA_STOCK_INFINITO = 2;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Builds the flags byte from the order's server-ownership and infinite-stock state; decode
     * tests the same bits back with a mask.
     */
    private static int banderas(MarketOrder o) {
        int b = 0;
        if (o.esDeServidor()) {
            b |= BANDERA_SERVIDOR;
        }
        if (o.stockInfinito) {
            b |= BANDERA_STOCK_INFINITO;
        }
        return b;
    }

    public record Fila(UUID id, MarketOrder orden, long media) {
        /** Referencia: la fila viaja sin cuerpo, solo con su id. */
        public boolean esReferencia() {
            return orden == null;
        }
    }

    // ---------------- Codec con índice de dueño y delta por referencia ----------------

    private record Duenyo(UUID id, String nombre) {}

    private static void encode(RegistryFriendlyByteBuf buf, SyncOrdersPacket packet) {
        buf.writeVarInt(packet.total());
        buf.writeVarInt(packet.pagina());
        buf.writeVarInt(packet.tamanoPagina());
        buf.writeLong(packet.horaServidor());

        // Diccionario de dueños de las filas completas, en orden de aparición.
        Map<Duenyo, Integer> indices = new LinkedHashMap<>();
        for (Fila fila : packet.filas()) {
            if (fila.esReferencia()) {
                continue;
            }
            MarketOrder o = fila.orden();
            // A null owner name becomes an empty string, so the key rebuilt in the row loop
            // compares equal to this one. Owners match on both id and name, so one id seen under
            // two names takes two entries.
            Duenyo clave = new Duenyo(o.ownerId, o.ownerName == null ? "" : o.ownerName);
            if (!indices.containsKey(clave)) {
                // Indexes are assigned in order of first appearance: full rows owned by A, B, A
                // give A→0 and B→1, and the rows then write 0, 1, 0.
                indices.put(clave, indices.size());
            }
        }
        buf.writeVarInt(indices.size());
        for (Duenyo duenyo : indices.keySet()) {
            buf.writeUUID(duenyo.id());
            buf.writeUtf(duenyo.nombre(), 64);
        }

        // Cada fila lleva un booleano: las completas siguen con su cuerpo, las referencias no.
        buf.writeVarInt(packet.filas().size());
        for (Fila fila : packet.filas()) {
            buf.writeUUID(fila.id());
            // Negative media is clamped to zero before the var-length write, so the client never
            // reads a negative value here.
            buf.writeVarLong(Math.max(0L, fila.media()));
            boolean completa = !fila.esReferencia();
            buf.writeBoolean(completa);
            if (!completa) {
                continue;
            }
            MarketOrder o = fila.orden();
            // The key is rebuilt with the same null-to-empty rule as the dictionary pass, so the
            // lookup finds the entry assigned there for this full row.
            buf.writeVarInt(indices.get(new Duenyo(o.ownerId, o.ownerName == null ? "" : o.ownerName)));
            // Order type is one boolean: VENTA writes true, and any other type is read back as
            // COMPRA.
            buf.writeBoolean(o.type == OrderType.VENTA);
            CompactItem.write(buf, o.itemTemplate);
            buf.writeVarLong(o.cantidad);
            buf.writeVarLong(o.precioUnidad);
            buf.writeLong(o.timestamp);
            buf.writeByte(banderas(o));
        }
    }

    private static SyncOrdersPacket decode(RegistryFriendlyByteBuf buf) {
        int total = buf.readVarInt();
        int pagina = buf.readVarInt();
        int tamanoPagina = buf.readVarInt();
        long hora = buf.readLong();

        // Each list count is read through SafeDecode.tamanoLista with 256 as its limit, before the
        // list is allocated.
        int nDuenyos = SafeDecode.tamanoLista(buf, 256);
        List<Duenyo> tabla = new ArrayList<>(nDuenyos);
        for (int i = 0; i < nDuenyos; i++) {
            tabla.add(new Duenyo(buf.readUUID(), buf.readUtf(64)));
        }

        int n = SafeDecode.tamanoLista(buf, 256);
        List<Fila> filas = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.readUUID();
            long media = buf.readVarLong();
            boolean completa = buf.readBoolean();
            if (!completa) {
                filas.add(new Fila(id, null, media));
                continue;
            }
            int indice = buf.readVarInt();
            // A full row must name an entry of the dictionary read above; with a three-entry table
            // only 0, 1 and 2 pass, and any other value aborts decoding with a DecoderException.
            if (indice < 0 || indice >= tabla.size()) {
                throw new DecoderException(
                        "TelsaLio: owner index " + indice + " outside the dictionary (" + tabla.size()
                                + " entries)");
            }
            Duenyo duenyo = tabla.get(indice);
            OrderType tipo = buf.readBoolean() ? OrderType.VENTA : OrderType.COMPRA;
            ItemStack item = CompactItem.read(buf);
            long cantidad = buf.readVarLong();
            long precio = buf.readVarLong();
            long timestamp = buf.readLong();
            // readByte is signed, but only the two low bits are masked, so the sign changes
            // neither flag.
            int banderas = buf.readByte();
            boolean deServidor = (banderas & BANDERA_SERVIDOR) != 0;
            boolean infinito = (banderas & BANDERA_STOCK_INFINITO) != 0;
            // The row id doubles as the order id. The server flag becomes an empty string or null
            // in the rebuilt order, and the constant -1L fills a field the wire does not carry.
            filas.add(new Fila(id,
                    new MarketOrder(id, duenyo.id(), duenyo.nombre(), tipo, item, cantidad, precio,
                            timestamp, deServidor ? "" : null, -1L, infinito),
                    media));
        }
        return new SyncOrdersPacket(filas, total, pagina, tamanoPagina, hora);
    }

    // El cliente mezcla las filas recibidas con lo que ya tiene en caché.
    public static void handle(SyncOrdersPacket packet, IPayloadContext context) {
        // Hands the rows, unresolved references included, plus the paging values and server time
        // straight to the client cache.
        ClientMarketCache.applyOrderDelta(packet.filas(), packet.total(), packet.pagina(),
                packet.tamanoPagina(), packet.horaServidor());
    }
}
