/*
 * Decides whether a player counts as an operator, meaning permission level 2 or higher, and
 * combines that with the config switches to tell whether operators skip fees or limits.
 */
package com.telsalio.server.market;

import com.telsalio.common.config.TelsaLioConfig;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class AdminBypass {

    private static final int NIVEL_ADMIN = 2;

    private AdminBypass() {}

    static boolean esOperador(ServerPlayer jugador) {
        return jugador != null && jugador.hasPermissions(NIVEL_ADMIN);
    }

    static boolean esOperador(MinecraftServer servidor, UUID jugadorId) {
        // The lookup covers online players only, so an offline player resolves to null and is
        // never treated as an operator.
        return esOperador(servidor.getPlayerList().getPlayer(jugadorId));
    }

    static boolean sinComisiones(ServerPlayer jugador) {
        return TelsaLioConfig.opsBypassFees() && esOperador(jugador);
    }

    static boolean sinComisiones(MinecraftServer servidor, UUID jugadorId) {
        return TelsaLioConfig.opsBypassFees() && esOperador(servidor, jugadorId);
    }

    static boolean sinLimites(MinecraftServer servidor, UUID jugadorId) {
        return TelsaLioConfig.opsBypassLimits() && esOperador(servidor, jugadorId);
    }
}
