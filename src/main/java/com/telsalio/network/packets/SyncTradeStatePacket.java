/*
 * Carries a server-to-client snapshot of a two-person trade: the other party's name, both coin
 * offers, the balance, a wait in ticks and four ready/confirmed flags. encode writes the name,
 * three clamped varlongs, a varint and one flag byte, and decode reads them back in that exact
 * order. The constructor turns a null name into an empty string. handle passes every field
 * unchanged to ClientTradeState.aplicar.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientTradeState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * servidor → cliente. Estado del trueque persona a persona para la TradeScreen:
 * nombre del otro, monedas ofrecidas por cada lado, si cada cual está listo y si
 * cada cual ha confirmado, ticks de espera y saldo.
 *
 * El byte de banderas se arma con máscaras de bits, no enteros mágicos.
 */
public record SyncTradeStatePacket(String nombreOtro, long misMonedas, long susMonedas,
                                    boolean estoyListo, boolean estaListo,
                                    boolean heConfirmado, boolean haConfirmado,
                                    int esperaTicks, long saldo) implements CustomPacketPayload {

    // nullable → cadena vacía.
    public SyncTradeStatePacket {
        // Applies to both sender-built and decoded packets, so encode's writeUtf always receives a
        // non-null string.
        nombreOtro = nombreOtro == null ? "" : nombreOtro;
    }

    public static final Type<SyncTradeStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_trade_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTradeStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> encode(buf, value),
                           buf -> decode(buf));

    /**
     * The four flags share one byte, using bits valued 1, 2, 4 and 8; for example, estoyListo plus
     * haConfirmado encodes as 1 | 8 = 9.
     */
    private static final int BIT_ESTOY_LISTO = 1;
    private static final int BIT_ESTA_LISTO = 1 << 1;
    private static final int BIT_HE_CONFIRMADO = 1 << 2;
    private static final int BIT_HA_CONFIRMADO = 1 << 3;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, SyncTradeStatePacket p) {
        // The 64-character cap must match readUtf(64) in decode.
        buf.writeUtf(p.nombreOtro(), 64);
        // Negative amounts go out as zero; for example, -5 is written as 0.
        buf.writeVarLong(Math.max(0, p.misMonedas()));
        buf.writeVarLong(Math.max(0, p.susMonedas()));
        // saldo is written before esperaTicks, unlike the record's field order, and decode depends
        // on this sequence.
        buf.writeVarLong(Math.max(0, p.saldo()));
        buf.writeVarInt(Math.max(0, p.esperaTicks()));
        int banderas = 0;
        if (p.estoyListo())      { banderas |= BIT_ESTOY_LISTO;   }
        if (p.estaListo())       { banderas |= BIT_ESTA_LISTO;    }
        if (p.heConfirmado())    { banderas |= BIT_HE_CONFIRMADO; }
        if (p.haConfirmado())    { banderas |= BIT_HA_CONFIRMADO; }
        buf.writeByte(banderas);
    }

    private static SyncTradeStatePacket decode(RegistryFriendlyByteBuf buf) {
        String nombre = buf.readUtf(64);
        long mias = buf.readVarLong();
        long suyas = buf.readVarLong();
        long saldo = buf.readVarLong();
        int espera = buf.readVarInt();
        // Only the four mask bits are tested, so any other bits in the byte are ignored.
        int banderas = buf.readByte();
        // espera and saldo are swapped back here from wire order into record order.
        return new SyncTradeStatePacket(nombre, mias, suyas,
                (banderas & BIT_ESTOY_LISTO) != 0,
                (banderas & BIT_ESTA_LISTO) != 0,
                (banderas & BIT_HE_CONFIRMADO) != 0,
                (banderas & BIT_HA_CONFIRMADO) != 0,
                espera, saldo);
    }

    public static void handle(SyncTradeStatePacket p, IPayloadContext context) {
        ClientTradeState.aplicar(p.nombreOtro(), p.misMonedas(), p.susMonedas(),
                p.estoyListo(), p.estaListo(), p.heConfirmado(), p.haConfirmado(), p.esperaTicks(), p.saldo());
    }
}
