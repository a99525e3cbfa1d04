package com.telsalio.server.command;

import com.telsalio.server.data.TradeStatsData;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Finds accounts by name for the operator commands, including players who
 * are offline: the market keeps each player's last name in
 * {@link TradeStatsData} ({@code marcarConexion} on every login).
 */
public final class PlayerLookup {

    private PlayerLookup() {}

    /** The online player with that name (case ignored), or null. */
    public static ServerPlayer enLinea(MinecraftServer server, String nombre) {
        if (server == null || nombre == null) return null;
        return server.getPlayerList().getPlayerByName(nombre);
    }

    /** Names of the players online now, for suggestions. */
    public static String[] nombresEnLinea(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream()
                .map(p -> p.getGameProfile().getName())
                .toArray(String[]::new);
    }

    /**
     * The account named by {@code texto}: an online player's name, then a
     * name the market has seen, then a UUID written out. Null when none
     * matches.
     */
    public static UUID uuidDe(MinecraftServer server, String texto) {
        if (server == null || texto == null || texto.isEmpty()) return null;
        ServerPlayer online = enLinea(server, texto);
        if (online != null) return online.getUUID();

        // Two accounts may have carried the same name over time; the one seen
        // most recently wins.
        UUID mejor = null;
        long mejorConexion = Long.MIN_VALUE;
        String buscado = texto.toLowerCase(Locale.ROOT);
        for (Map.Entry<UUID, TradeStatsData.PlayerStats> e
                : TradeStatsData.get(server).allStats().entrySet()) {
            String nombre = e.getValue().nombre;
            if (nombre == null || !nombre.toLowerCase(Locale.ROOT).equals(buscado)) continue;
            if (mejor == null || e.getValue().ultimaConexionMs > mejorConexion) {
                mejor = e.getKey();
                mejorConexion = e.getValue().ultimaConexionMs;
            }
        }
        if (mejor != null) return mejor;

        try {
            return UUID.fromString(texto);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The best name for an account: the online name, then the last name the
     * market recorded, else the UUID as text.
     */
    public static String nombreDe(MinecraftServer server, UUID id) {
        if (id == null) return "?";
        if (server != null) {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) return online.getGameProfile().getName();
            // verStats leaves no record behind for an unknown account.
            String guardado = TradeStatsData.get(server).verStats(id).nombre;
            if (guardado != null && !guardado.isEmpty()) return guardado;
        }
        return id.toString();
    }
}
