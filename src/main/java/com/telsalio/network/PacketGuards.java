package com.telsalio.network;

import com.telsalio.server.audit.AuditLog;

import net.minecraft.server.level.ServerPlayer;

/**
 * Comprobaciones que repiten los handlers de red antes de dar una respuesta
 * autoritativa.
 *
 * <p>Cada packet server-bound llega con un {@code ServerPlayer} ya resuelto, pero eso no
 * dice nada del estado de ese jugador en el instante en que se procesa el paquete.
 */
public final class PacketGuards {

    private PacketGuards() {
    }

    /**
     * Rechaza estados de jugador donde aceptar una interacción comercial sería ambiguo:
     * muerto o espectador. Devuelve {@code false}, audita el rechazo y cierra el
     * contenedor abierto; el caso normal no escribe log.
     */
    public static boolean puedeOperar(ServerPlayer player, String paquete) {
        // Both checks are kept. isAlive also fails for a removed entity, and isDeadOrDying fails
        // at zero health during the death animation.
        if (!player.isAlive() || player.isDeadOrDying()) {
            rechazar(player, paquete, "jugador muerto: la entrega se destruiria al reaparecer");
            return false;
        }
        if (player.isSpectator()) {
            rechazar(player, paquete, "jugador en modo espectador");
            return false;
        }
        return true;
    }

    /** Registra el rechazo en la auditoría y cierra el contenedor del jugador. */
    private static void rechazar(ServerPlayer player, String paquete, String motivo) {
        // Every rejection here is audited on its own line, unlike the aggregated rate-limit drops.
        AuditLog.rejectedPacket(
                player.getGameProfile().getName(),
                player.getUUID(),
                paquete,
                motivo
        );
        // Closing the menu takes the client out of the screen the refused action came from.
        player.closeContainer();
    }
}
