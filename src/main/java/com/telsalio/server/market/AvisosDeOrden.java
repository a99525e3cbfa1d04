/*
 * Collects fill notices for order owners and delivers them grouped per player. One grouper holds
 * sales with their net money, the other holds received items, both keyed by owner. tick passes
 * whatever the groupers release to entregar. The channel comes from the config, and whether the
 * market menu is open changes how a notice reaches the player.
 */
package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.util.AvisosAgrupados;
import com.telsalio.network.packets.UiFeedbackPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AvisosDeOrden {

    /** Grouping window, in ticks, for notices to the same player. */
    private static final int VENTANA_TICKS = 30;

    private static final AvisosAgrupados<UUID, Component> VENDIDAS =
        new AvisosAgrupados<>(VENTANA_TICKS);
    private static final AvisosAgrupados<UUID, Component> RECIBIDAS =
        new AvisosAgrupados<>(VENTANA_TICKS);

    private AvisosDeOrden() {}

    public static void vendida(MinecraftServer server, UUID dueño,
                               ItemStack item,
                               long unidades, long dineroNeto) {
        // Owners who are offline are skipped, so nothing is queued for them.
        if (!conectado(server, dueño)) return;
        VENDIDAS.anotar(dueño, claveItem(item), item.getHoverName(), unidades, dineroNeto);
    }

    public static void recibida(MinecraftServer server, UUID dueño,
                                ItemStack item,
                                long unidades) {
        if (!conectado(server, dueño)) return;
        RECIBIDAS.anotar(dueño, claveItem(item), item.getHoverName(), unidades, 0L);
    }

    public static void tick(MinecraftServer server) {
        entregar(server, VENDIDAS.tick(), true);
        entregar(server, RECIBIDAS.tick(), false);
    }

    public static void olvidar(UUID jugador) {
        VENDIDAS.olvidar(jugador);
        RECIBIDAS.olvidar(jugador);
    }

    public static void resetServerState() {
        VENDIDAS.limpiar();
        RECIBIDAS.limpiar();
    }

    private static void entregar(MinecraftServer server,
                                 List<AvisosAgrupados.Entrega<UUID, Component>> entregas,
                                 boolean venta) {
        // With NONE the released batch is simply dropped; it is not kept for later.
        if (entregas.isEmpty()) return;
        TelsaLioConfig.OrderNotices canal = TelsaLioConfig.orderFillNotices();
        if (canal == TelsaLioConfig.OrderNotices.NONE) return;

        for (AvisosAgrupados.Entrega<UUID, Component> entrega : entregas) {
            ServerPlayer jugador = server.getPlayerList().getPlayer(entrega.destinatario());
            // A player who left during the grouping window gets nothing.
            if (jugador == null) continue;
            Component mensaje = mensaje(entrega.resumen(), venta);

            // With the market menu open, the notice goes to the menu as a feedback packet, and
            // CHAT also adds a chat line. Without the menu, CHAT writes to chat and any other
            // channel shows the action bar with a quiet sound that is higher pitched for sales.
            if (jugador.containerMenu instanceof MarketMenu) {
                PacketDistributor.sendToPlayer(jugador, new UiFeedbackPacket(
                    venta ? UiFeedbackPacket.Kind.VENTA : UiFeedbackPacket.Kind.COMPRA, mensaje));
                if (canal == TelsaLioConfig.OrderNotices.CHAT) {
                    jugador.sendSystemMessage(mensaje);
                }
            } else if (canal == TelsaLioConfig.OrderNotices.CHAT) {
                jugador.sendSystemMessage(mensaje);
            } else {
                jugador.displayClientMessage(mensaje, true);
                jugador.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                    0.35f, venta ? 1.4f : 1.1f);
            }
        }
    }

    /**
     * A summary covering several items reports the operation count and total units; a single item
     * reports its units and name. Sale notices add the net money, formatted through the config's
     * currency.
     */
    private static Component mensaje(AvisosAgrupados.Resumen<Component> r, boolean venta) {
        if (venta) {
            String dinero = TelsaLioConfig.moneda(r.monedas());
            return r.variosItems()
                ? Component.translatable("message.telsalio.notice_sold_many",
                    r.operaciones(), r.unidades(), dinero)
                : Component.translatable("message.telsalio.notice_sold",
                    r.unidades(), r.nombre(), dinero);
        }
        return r.variosItems()
            ? Component.translatable("message.telsalio.notice_filled_many",
                r.operaciones(), r.unidades())
            : Component.translatable("message.telsalio.notice_filled",
                r.unidades(), r.nombre());
    }

    private static boolean conectado(MinecraftServer server, UUID jugador) {
        return server != null && jugador != null
            && server.getPlayerList().getPlayer(jugador) != null;
    }

    /**
     * The registry id is the key handed to the grouper, with "?" when the item has no key.
     */
    private static String claveItem(ItemStack item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item.getItem());
        return id == null ? "?" : id.toString();
    }
}
