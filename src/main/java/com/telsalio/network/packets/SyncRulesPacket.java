/*
 * Sends the server's market rules to the client: fees, tax, price limits, timings, pause and admin
 * state, per-item minimum prices, and the currency style used to format prices. Encode writes
 * every component in a fixed sequence. The minimum-price map goes as a count plus id/price pairs,
 * and the currency as two strings and a flag. Decode reads the same sequence and rebuilds the
 * record, which ClientMarketCache.setRules receives whole. Adding or reordering a rule means
 * changing both methods in step.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.util.CurrencyStyle;
import com.telsalio.network.SafeDecode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncRulesPacket(
        long umbralConfirmacion,
        long comisionFija,
        double comisionPorcentaje,
        double impuesto,
        long precioMaximo,
        long precioMinimoDefecto,
        long caducidadMs,
        long ventanaDeshacerMs,
        boolean pausado,
        // Decidido por el servidor; el cliente lo recibe con las reglas.
        boolean esAdmin,
        Map<ResourceLocation, Long> preciosMinimos,
        // Moneda del servidor, para que el cliente formatee los precios.
        CurrencyStyle moneda) implements CustomPacketPayload {

    /**
     * Because a null currency is replaced here, encode can read the name, symbol and flag without
     * a null check, and a decoded packet always has a currency.
     */
    public SyncRulesPacket {
        // Sin moneda se usa el estilo por defecto en vez de un nulo.
        if (moneda == null) {
            moneda = CurrencyStyle.DEFECTO;
        }
    }

    public static final Type<SyncRulesPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_rules"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRulesPacket> STREAM_CODEC =
            StreamCodec.of(SyncRulesPacket::encode, SyncRulesPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncRulesPacket p) {
        buf.writeLong(p.umbralConfirmacion());
        buf.writeLong(p.comisionFija());
        // The percentage and tax go as full 8-byte doubles, so fractional values survive the round
        // trip unchanged.
        buf.writeDouble(p.comisionPorcentaje());
        buf.writeDouble(p.impuesto());
        buf.writeLong(p.precioMaximo());
        buf.writeLong(p.precioMinimoDefecto());
        buf.writeLong(p.caducidadMs());
        buf.writeLong(p.ventanaDeshacerMs());
        buf.writeBoolean(p.pausado());
        buf.writeBoolean(p.esAdmin());
        // Precio mínimo por ítem: id del ítem → precio.
        buf.writeVarInt(p.preciosMinimos().size());
        for (Map.Entry<ResourceLocation, Long> e : p.preciosMinimos().entrySet()) {
            buf.writeResourceLocation(e.getKey());
            // Minimum prices use fixed 8-byte longs rather than var-length values, so any long,
            // negatives included, round-trips as it is.
            buf.writeLong(e.getValue());
        }
        // Estilo de la moneda con la que el servidor define sus precios.
        buf.writeUtf(p.moneda().nombre(), CurrencyStyle.MAX_NOMBRE_CHARS);
        // The name and symbol take their length caps from the CurrencyStyle constants that decode
        // also uses, so changing a cap there changes both sides.
        buf.writeUtf(p.moneda().simbolo(), CurrencyStyle.MAX_SIMBOLO_CHARS);
        buf.writeBoolean(p.moneda().simboloDetras());
    }

    private static SyncRulesPacket decode(RegistryFriendlyByteBuf buf) {
        long umbral = buf.readLong();
        long comisionFija = buf.readLong();
        double comisionPct = buf.readDouble();
        double impuesto = buf.readDouble();
        long precioMax = buf.readLong();
        long minDefecto = buf.readLong();
        long caducidad = buf.readLong();
        long ventana = buf.readLong();
        boolean pausado = buf.readBoolean();
        boolean esAdmin = buf.readBoolean();
        // The entry count is read through SafeDecode.tamanoLista with 4096 as its limit; the map
        // starts with room for at least 16 entries.
        int n = SafeDecode.tamanoLista(buf, 4096);
        Map<ResourceLocation, Long> minimos = new HashMap<>(Math.max(16, n));
        for (int i = 0; i < n; i++) {
            minimos.put(buf.readResourceLocation(), buf.readLong());
        }
        String monedaNombre = buf.readUtf(CurrencyStyle.MAX_NOMBRE_CHARS);
        String monedaSimbolo = buf.readUtf(CurrencyStyle.MAX_SIMBOLO_CHARS);
        boolean simboloDetras = buf.readBoolean();
        CurrencyStyle moneda = new CurrencyStyle(monedaNombre, monedaSimbolo, simboloDetras);
        return new SyncRulesPacket(umbral, comisionFija, comisionPct, impuesto, precioMax,
                minDefecto, caducidad, ventana, pausado, esAdmin, minimos, moneda);
    }

    public static void handle(SyncRulesPacket packet, IPayloadContext context) {
        // The whole decoded record is handed to the client cache, not its separate fields.
        ClientMarketCache.setRules(packet);
    }
}
