package com.telsalio.network.packets;

import com.telsalio.common.menu.TradeMenu;
import com.telsalio.network.PacketGuards;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.server.trade.TradeManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * cliente → servidor. Acción del jugador sobre el trueque abierto en la TradeScreen:
 * declararse listo, deshacer el listo, confirmar o cancelar.
 */
public record TradeActionPacket(Accion accion) implements CustomPacketPayload {

    /** La acción a ejecutar sobre el trueque. */
    public enum Accion {
        /** El emisor se declara listo. */
        LISTO,
        /** El emisor deshace su "listo". */
        NO_LISTO,
        /** El emisor confirma. */
        CONFIRMAR,
        /** Cancela el trueque. */
        CANCELAR
    }

    // Con cheque de rango: un ordinal desbordado degrada a CANCELAR en vez de
    // tirar una excepción de índice.
    private static final Accion[] VALORES = Accion.values();

    public static final Type<TradeActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "trade_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TradeActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> encode(buf, value),
                           buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, TradeActionPacket p) {
        // The ordinal travels as one byte, so both sides need the same constant order. Reordering
        // Accion changes what each byte means.
        buf.writeByte(p.accion().ordinal());
    }

    private static TradeActionPacket decode(RegistryFriendlyByteBuf buf) {
        // A signed byte: values 128 to 255 arrive negative and fall to CANCELAR through the range
        // check.
        int ordinal = buf.readByte();
        Accion accion = (ordinal >= 0 && ordinal < VALORES.length) ? VALORES[ordinal] : Accion.CANCELAR;
        return new TradeActionPacket(accion);
    }

    public static void handle(TradeActionPacket packet, IPayloadContext context) {
        // Only a server-side player can act. Any other context is ignored.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // CANCELAR siempre procede; el resto, con tope.
        if (packet.accion() != Accion.CANCELAR && !PacketRateLimiter.allowAction(player)) {
            return;
        }
        // Actions apply only while the player has a TradeMenu open.
        if (!(player.containerMenu instanceof TradeMenu)) {
            return;
        }
        // CANCELAR also skips puedeOperar, so a player can always leave a trade that is open.
        if (packet.accion() != Accion.CANCELAR && !PacketGuards.puedeOperar(player, "TradeActionPacket")) {
            return;
        }
        // The server is needed only by CANCELAR, but it is checked for every action.
        MinecraftServer servidor = player.getServer();
        if (servidor == null) {
            return;
        }
        switch (packet.accion()) {
            case LISTO -> TradeManager.marcarListo(player, true);
            case NO_LISTO -> TradeManager.marcarListo(player, false);
            case CONFIRMAR -> TradeManager.confirmar(player);
            // Cancelling goes through the same path as the player leaving the trade.
            case CANCELAR -> TradeManager.alSalir(servidor, player.getUUID());
        }
    }
}
