/*
 * Sends the server shop catalogue and its price curve to ClientMarketCache.setAdminCatalog on the
 * client. Encode writes the five curve fields, then a count followed by one record per
 * ServerShopEntry. Decode mirrors that order and limits the count with MAX_FILAS.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.CurvaPrecio;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.network.SafeDecode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncServerShopPacket(List<ServerShopEntry> catalogo, CurvaPrecio curva) implements CustomPacketPayload {

    /** Máximo de filas que acepta el lector de este paquete, como defensa contra datos hostiles. */
    public static final int MAX_FILAS = 2048;

    public static final Type<SyncServerShopPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_server_shop"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncServerShopPacket> STREAM_CODEC =
            StreamCodec.of(SyncServerShopPacket::encode, SyncServerShopPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncServerShopPacket packet) {
        // Curva primero, luego el catálogo. Se normaliza null a PLANA para no escribir un nulo.
        CurvaPrecio c = packet.curva() == null ? CurvaPrecio.PLANA : packet.curva();
        // Because a null curve is replaced by PLANA, a decoded packet always holds a non-null
        // curve, even when the sender had none.
        buf.writeBoolean(c.activa());
        buf.writeDouble(c.pasoCompra());
        buf.writeDouble(c.pasoVenta());
        buf.writeDouble(c.factorMin());
        buf.writeDouble(c.factorMax());
        buf.writeVarInt(packet.catalogo().size());
        for (ServerShopEntry e : packet.catalogo()) {
            buf.writeVarLong(e.id);
            // The optional item codec also accepts an empty stack, so a catalogue row without an
            // item still encodes.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, e.item);
            buf.writeLong(e.precioCompra);
            buf.writeLong(e.precioVenta);
            // Stock is a fixed 4-byte int and the current prices are fixed 8-byte longs, so
            // negative values round-trip as they are. Only the base prices are clamped to zero for
            // their var-length writes.
            buf.writeInt(e.stock);
            buf.writeVarLong(Math.max(0L, e.precioCompraBase));
            buf.writeVarLong(Math.max(0L, e.precioVentaBase));
        }
    }

    private static SyncServerShopPacket decode(RegistryFriendlyByteBuf buf) {
        // Se lee en el mismo orden en que encode escribe: primero la curva y luego el catálogo.
        CurvaPrecio curva = new CurvaPrecio(buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble());
        int n = SafeDecode.tamanoLista(buf, MAX_FILAS);
        List<ServerShopEntry> list = new ArrayList<>(n);
        // Each row's reads follow encode field by field; a single mismatch would shift every later
        // row.
        for (int i = 0; i < n; i++) {
            long id = buf.readVarLong();
            ItemStack item = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            long compra = buf.readLong();
            long venta = buf.readLong();
            int stock = buf.readInt();
            long compraBase = buf.readVarLong();
            long ventaBase = buf.readVarLong();
            list.add(new ServerShopEntry(id, item, compra, venta, stock, compraBase, ventaBase));
        }
        return new SyncServerShopPacket(list, curva);
    }

    public static void handle(SyncServerShopPacket packet, IPayloadContext context) {
        // The catalogue and the curve go to the cache together in one call.
        ClientMarketCache.setAdminCatalog(packet.catalogo(), packet.curva());
    }
}
