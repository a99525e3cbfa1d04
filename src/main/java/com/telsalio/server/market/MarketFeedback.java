package com.telsalio.server.market;

import com.telsalio.network.packets.UiFeedbackPacket;

import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Punto por el que los caminos servidor→cliente emiten un aviso al jugador.
 * Manda el mensaje al chat de siempre Y, además, uno discreto sobre la interfaz, para que
 * compras, ventas y cancelaciones se vean reflejadas de inmediato sin tener que mirar el
 * chat.
 */
public final class MarketFeedback {

    /**
     * Éxitos, y qué notificación levantan. Mapa de CLAVE de traducción, no de texto, para que
     * retocar o traducir el mensaje no cambie el aviso.
     */
    private static final Map<String, UiFeedbackPacket.Kind> EXITOS = Map.ofEntries(
        Map.entry("message.telsalio.order_created",    UiFeedbackPacket.Kind.ORDEN_CREADA),
        Map.entry("message.telsalio.order_completed",  UiFeedbackPacket.Kind.VENTA),
        Map.entry("message.telsalio.order_cancelled",  UiFeedbackPacket.Kind.CANCELADO),
        Map.entry("message.telsalio.mailbox_claimed",  UiFeedbackPacket.Kind.RECLAMADO),
        Map.entry("message.telsalio.mailbox_partial",  UiFeedbackPacket.Kind.RECLAMADO),
        Map.entry("message.telsalio.purchase_done",    UiFeedbackPacket.Kind.COMPRA),
        Map.entry("message.telsalio.sale_done",        UiFeedbackPacket.Kind.VENTA),
        Map.entry("message.telsalio.rating_saved",     UiFeedbackPacket.Kind.VALORADO),
        Map.entry("message.telsalio.order_undone",       UiFeedbackPacket.Kind.DESHECHO));

    /** Las barreras: mensajes que indican que la acción está bloqueada. */
    private static final Set<String> BLOQUEOS = Set.of(
        "message.telsalio.market_paused",
        "message.telsalio.market_paused_schedule",
        "message.telsalio.account_frozen",
        "message.telsalio.no_permission",
        "message.telsalio.villager_sleeping");

    /** "Todo al día" no es novedad (mailbox_empty). */
    private static final Set<String> NEUTROS = Set.of(
        "message.telsalio.mailbox_empty");

    private MarketFeedback() {}

    /**
     * The chat message always goes out first, then the UI packet, then a state push. The kind is
     * chosen by checking EXITOS first, then BLOQUEOS, then NEUTROS. Any other key is ERROR, so a
     * new success message must be added to EXITOS or it will show as an error.
     */
    public static void send(ServerPlayer player, Component message) {
        player.sendSystemMessage(message);
        String key = translationKey(message);
        UiFeedbackPacket.Kind kind;
        if (EXITOS.containsKey(key))       kind = EXITOS.get(key);
        else if (BLOQUEOS.contains(key))   kind = UiFeedbackPacket.Kind.BLOQUEADO;
        else if (NEUTROS.contains(key))    kind = UiFeedbackPacket.Kind.NINGUNO;
        else                               kind = UiFeedbackPacket.Kind.ERROR;
        // The empty array means no extra payloads accompany the packet.
        PacketDistributor.sendToPlayer(player, new UiFeedbackPacket(kind, message));
        // Que la vista refleje lo ocurrido de inmediato, sin esperar al siguiente sync.
        MarketManager.pushStateTo(player);
    }

    /**
     * La clave de traducción del mensaje, o cadena vacía si el mensaje no es traducible.
     */
    private static String translationKey(Component message) {
        // Literal text messages yield "". No table contains that key, so they are always
        // classified as ERROR.
        return message.getContents() instanceof TranslatableContents tc ? tc.getKey() : "";
    }
}
