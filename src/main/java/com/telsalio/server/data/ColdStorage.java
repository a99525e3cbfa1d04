package com.telsalio.server.data;

import com.telsalio.common.market.ColdRecord;
import com.telsalio.server.audit.AuditLog;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Almacén en frío: saca de los datos vivos (saldo, estadísticas y reputación) a un jugador
 * inactivo y lo guarda en {@link ColdStorageSavedData}; al volver, se le devuelve todo.
 *
 * Ambos métodos devuelven {@code null} si lo hicieron, o el {@link Motivo} por el que no.
 * Un rechazo no toca nada.
 */
public final class ColdStorage {

    /** Por qué no se archivó o no se restauró. */
    public enum Motivo {
        /** No hay registro en frío para ese jugador. */
        NO_ARCHIVADO,
        /** Ya tiene un registro en frío; jamás se pisa uno con otro. */
        YA_ARCHIVADO,
        /** Está conectado. */
        CONECTADO,
        /** Tiene órdenes abiertas en el mercado. */
        ORDENES_ABIERTAS,
        /** Tiene entregas esperando en el buzón. */
        BUZON_PENDIENTE,
        /** Cuenta congelada: archivarla borraría la congelación. */
        CUENTA_CONGELADA,
        /** El registro no se puede restaurar ({@link ColdRecord#esRestaurable()}). */
        NO_RESTAURABLE
    }

    private ColdStorage() {}

    /**
     * Archiva al jugador: foto de sus estadísticas, saldo y reputación, y después los borra de
     * los datos vivos. Se niega si ya está archivado, conectado, o tiene algo pendiente.
     */
    public static Motivo migrar(MinecraftServer server, UUID jugador) {
        ColdStorageSavedData frio = ColdStorageSavedData.get(server);
        if (frio.contiene(jugador)) return Motivo.YA_ARCHIVADO;
        if (server.getPlayerList().getPlayer(jugador) != null) return Motivo.CONECTADO;
        // Nothing in custody is ever archived: open orders and mail stay with a live player.
        if (MarketData.get(server).countOrdersOf(jugador) > 0) return Motivo.ORDENES_ABIERTAS;
        if (MailboxData.get(server).hasPending(jugador)) return Motivo.BUZON_PENDIENTE;

        TradeStatsData stats = TradeStatsData.get(server);
        // ColdRecord has no frozen flag and olvidar clears it, so archiving would unfreeze.
        if (stats.isFrozen(jugador)) return Motivo.CUENTA_CONGELADA;
        EconomyData economia = EconomyData.get(server);
        ReputationData reputacion = ReputationData.get(server);

        // verStats leaves no phantom record behind for a player without stats.
        TradeStatsData.PlayerStats ps = stats.verStats(jugador);
        ColdRecord registro = new ColdRecord(
                ps.nombre,
                ps.ultimaConexionMs,
                economia.getBalance(jugador),
                reputacion.sumaDe(jugador),
                reputacion.getVotes(jugador),
                ps.ventas,
                ps.compras,
                ps.monedasGanadas,
                ps.monedasGastadas,
                ps.limiteCustom,
                ps.ultimaPublicacionMs,
                ps.salarioEntregado,
                0);
        // The record is stored before anything is forgotten, so a refusal here loses nothing.
        if (!frio.archivar(jugador, registro)) return Motivo.YA_ARCHIVADO;

        economia.olvidar(jugador);
        stats.olvidar(jugador);
        reputacion.olvidar(jugador);
        // olvidar also clears the welcome-balance flag. It is set again at once, so a player who
        // comes back is not paid the starting balance a second time, even if the restore fails.
        if (registro.salarioEntregado()) {
            stats.markStartingBalanceGranted(jugador);
        }
        return null;
    }

    /**
     * Devuelve al jugador sus datos archivados, sumándolos a los vivos, y borra el registro.
     * {@link Motivo#NO_ARCHIVADO} si no había nada que restaurar.
     */
    public static Motivo restaurar(MinecraftServer server, UUID jugador) {
        ColdStorageSavedData frio = ColdStorageSavedData.get(server);
        ColdRecord registro = frio.ver(jugador);
        if (registro == null) return Motivo.NO_ARCHIVADO;
        // An unrestorable record stays archived for an operator to look at.
        if (!registro.esRestaurable()) return Motivo.NO_RESTAURABLE;

        // Each restore adds to what is live, so nothing earned since the archive is lost.
        EconomyData.get(server).addBalance(jugador, registro.saldo());
        TradeStatsData.get(server).restaurar(jugador, registro);
        ReputationData.get(server).restaurar(jugador, registro.repSuma(), registro.repVotos());
        frio.restaurar(jugador);
        AuditLog.adminAction("SYSTEM", "COLD_RESTORE", "player=" + registro.nombre() + " (" + jugador + ")"
                + " | balance=" + registro.saldo() + " | sales=" + registro.ventas()
                + " | purchases=" + registro.compras());
        return null;
    }
}
