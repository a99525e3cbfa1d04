package com.telsalio.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Validación de tamaños de colección al leer un payload por red.
 *
 * <p>Un tamaño leído con {@code readVarInt} sin validar permitiría a un cliente
 * modificado anunciar millones de entradas en un paquete de pocos bytes y hacer reservar
 * memoria antes de comprobar si los datos están ahí.
 */
public final class SafeDecode {

    private SafeDecode() {
    }

    /**
     * Lee el tamaño de una colección y valida su intervalo antes de dimensionar nada.
     *
     * @param buf    buffer de lectura
     * @param maximo máximo de elementos admitido
     * @return tamaño verificado
     * @throws DecoderException si el tamaño es negativo, supera el máximo o los bytes restantes
     */
    public static int tamanoLista(FriendlyByteBuf buf, int maximo) {
        // A VarInt can decode to a negative int, hence the sign check before any use.
        int tamano = buf.readVarInt();
        if (tamano < 0) {
            throw new DecoderException("LK Shop&Market: negative collection size (" + tamano + ")");
        }
        // A gap between the two sides' maximums also lands here, not only oversized input.
        if (tamano > maximo) {
            throw new DecoderException("LK Shop&Market: collection size " + tamano
                    + " exceeds the limit of " + maximo
                    + ". The server is probably running a different version of the mod.");
        }
        // Cada entrada ocupa al menos un byte: no puede haber más entradas que bytes.
        if (tamano > buf.readableBytes()) {
            throw new DecoderException("LK Shop&Market: collection announces " + tamano
                    + " entries but only " + buf.readableBytes() + " bytes remain");
        }
        return tamano;
    }
}
