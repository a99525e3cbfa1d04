/*
 * Tells the client the outcome of an operation as a kind plus a chat message. The kind travels as
 * one ordinal byte and the message through ComponentSerialization.STREAM_CODEC. decode maps an
 * unknown byte to NINGUNO. handle plays the sound chosen by the kind, then always shows the
 * message through MarketScreen.mostrarAviso.
 */
package com.telsalio.network.packets;

import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.MarketScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * servidor → cliente. Indica al usuario el resultado de una operación.
 * El cliente reproduce el sonido del tipo y muestra el mensaje como aviso.
 */
public record UiFeedbackPacket(Kind kind, Component mensaje) implements CustomPacketPayload {

    /** Feedback sin mensaje. */
    public UiFeedbackPacket(Kind kind) {
        // An empty component keeps the message non-null, so the codec always has something to
        // write.
        this(kind, Component.empty());
    }

    /** Tipos de feedback con su sonido asociado. */
    public enum Kind {
        /** Sin sonido. */
        NINGUNO,
        /**
         * Constants travel by ordinal, so inserting or reordering them changes what existing bytes
         * mean; appending keeps earlier values stable.
         */
        TRANSACCION,
        ORDEN_CREADA,
        RECLAMADO,
        ERROR,
        COMPRA,
        VENTA,
        CANCELADO,
        DESHECHO,
        BLOQUEADO,
        VALORADO
    }

    /**
     * Kept in a field because values() returns a fresh array on each call.
     */
    private static final Kind[] VALUES = Kind.values();

    public static final Type<UiFeedbackPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "ui_feedback"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UiFeedbackPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> encode(buf, value),
                           buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, UiFeedbackPacket p) {
        // The ordinal fits in one byte because there are eleven constants.
        buf.writeByte(p.kind().ordinal());
        // A null message is sent as an empty component.
        ComponentSerialization.STREAM_CODEC.encode(buf, p.mensaje() == null ? Component.empty() : p.mensaje());
    }

    private static UiFeedbackPacket decode(RegistryFriendlyByteBuf buf) {
        int ordinal = buf.readByte();
        // readByte is signed, so a byte of 200 reads as -56; that value and anything from 11 up
        // fall back to NINGUNO.
        Kind kind = (ordinal >= 0 && ordinal < VALUES.length) ? VALUES[ordinal] : Kind.NINGUNO;
        return new UiFeedbackPacket(kind, ComponentSerialization.STREAM_CODEC.decode(buf));
    }

    public static void handle(UiFeedbackPacket packet, IPayloadContext context) {
        switch (packet.kind()) {
            case TRANSACCION -> MarketSounds.trade();
            case ORDEN_CREADA -> {
                MarketSounds.orderCreated();
                // Besides the sound, this kind also notifies the market screen that an order was
                // published.
                MarketScreen.marcarOrdenPublicada();
            }
            case RECLAMADO -> MarketSounds.claim();
            case ERROR -> MarketSounds.error();
            case COMPRA -> MarketSounds.comprar();
            case VENTA -> MarketSounds.vender();
            case CANCELADO -> MarketSounds.cancelar();
            case DESHECHO -> MarketSounds.deshacer();
            case BLOQUEADO -> MarketSounds.bloqueado();
            case VALORADO -> {
                // Mismo sonido que ORDEN_CREADA.
                MarketSounds.orderCreated();
            }
            // NINGUNO plays nothing, but the aviso below is still shown.
            case NINGUNO -> { /* sin sonido */ }
        }
        // Muestra el aviso en la pantalla del mercado.
        MarketScreen.mostrarAviso(packet.kind(), packet.mensaje());
    }
}
