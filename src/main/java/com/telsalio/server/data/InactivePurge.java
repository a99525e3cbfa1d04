package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.server.audit.AuditLog;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Archiva (en vez de borrar) a todo jugador inactivo: si esta activo el ajuste
 * inactivePurgeDays, mueve a ColdStorage a quien no se haya conectado en X días y
 * no tenga nada pendiente (ofertas abiertas u objetos en el buzón).
 *
 * REGLA DE ORO: el resumen se escribe a disco del todo ANTES de migrar a ninguno.
 * Si la escritura falla, nadie se archiva: erra hacia conservar, no hacia perder.
 *
 * NUNCA corre contra el jugador local ni contra quien está conectado. Con
 * inactivePurgeDays<=0 no toca nada.
 */
public final class InactivePurge {

    private static final DateTimeFormatter SELLO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private InactivePurge() {}

    /**
     * Online players plus, in singleplayer, the host's profile. Nobody in this set is ever
     * archived.
     */
    private static Set<UUID> protegidos(MinecraftServer server) {
        Set<UUID> set = new HashSet<>();
        for (ServerPlayer jugador : server.getPlayerList().getPlayers()) {
            set.add(jugador.getUUID());
        }
        if (server.isSingleplayer()) {
            GameProfile perfil = server.getSingleplayerProfile();
            if (perfil != null) {
                set.add(perfil.getId());
            }
        }
        return set;
    }

    public static void run(MinecraftServer server) {
        int dias = TelsaLioConfig.getInactivePurgeDays();
        if (dias <= 0) {
            return;
        }
        // The cast to long comes before the multiply. For 30 days that is 2,592,000,000 ms, which
        // is past the int maximum and would overflow in int arithmetic.
        long corte = System.currentTimeMillis() - (long) dias * 86_400_000L;

        TradeStatsData stats = TradeStatsData.get(server);
        EconomyData economia = EconomyData.get(server);
        MailboxData buzon = MailboxData.get(server);
        MarketData market = MarketData.get(server);
        ReputationData reputacion = ReputationData.get(server);
        IncomeSavedData.get(server);
        Set<UUID> protegidos = protegidos(server);

        // Candidatos = inactivos de verdad. Sin lastSeen real (0) no se archivan NUNCA.
        List<UUID> candidatos = new ArrayList<>();
        for (Map.Entry<UUID, TradeStatsData.PlayerStats> entrada : stats.allStats().entrySet()) {
            UUID id = entrada.getKey();
            TradeStatsData.PlayerStats ps = entrada.getValue();
            if (ps.ultimaConexionMs <= 0L) continue; // su conexión no se midió
            if (protegidos.contains(id)) continue;
            // Only a last connection strictly newer than the cutoff is kept. A connection exactly
            // at the cutoff counts as inactive.
            if (ps.ultimaConexionMs > corte) continue;
            // Players with open orders or mail still waiting are left alone, so nothing they own
            // is pending when they are archived.
            if (market.countOrdersOf(id) > 0) continue;
            if (buzon.hasPending(id)) continue;
            candidatos.add(id);
        }
        // With no candidates, no file is written and no audit entry is made.
        if (candidatos.isEmpty()) {
            return;
        }

        // 1) Resumen externo completo.
        StringBuilder json = new StringBuilder();
        json.append("{\n  \"archived\": \"").append(LocalDateTime.now()).append("\",\n");
        json.append("  \"afterDays\": ").append(dias).append(",\n");
        json.append("  \"players\": [\n");
        for (int i = 0; i < candidatos.size(); i++) {
            UUID id = candidatos.get(i);
            // Never null, because every candidate was taken from this same map.
            TradeStatsData.PlayerStats ps = stats.allStats().get(id);
            json.append("    {\"uuid\": \"").append(id).append("\"")
                    .append(", \"name\": \"").append(escapar(ps.nombre)).append("\"")
                    .append(", \"lastSeen\": ").append(ps.ultimaConexionMs)
                    .append(", \"balance\": ").append(economia.getBalance(id))
                    .append(", \"sales\": ").append(ps.ventas)
                    .append(", \"purchases\": ").append(ps.compras)
                    .append(", \"earned\": ").append(ps.monedasGanadas)
                    .append(", \"spent\": ").append(ps.monedasGastadas)
                    .append(", \"ratingAverage\": ").append(reputacion.getAverage(id))
                    .append(", \"ratingVotes\": ").append(reputacion.getVotes(id))
                    .append("}").append(i < candidatos.size() - 1 ? "," : "").append("\n");
        }
        json.append("  ]\n}\n");

        // Sin resumen completo no se migra nada.
        Path destino;
        try {
            Path dir = Paths.get("exports");
            Files.createDirectories(dir);
            // The file goes under "exports", relative to the server's working directory. The name
            // carries the run's timestamp down to the second.
            destino = dir.resolve("telsalio-archive-" + LocalDateTime.now().format(SELLO) + ".json");
            Files.writeString(destino, json.toString(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            TelsaLio.LOGGER.error("LK Shop&Market: could not write the inactive-player archive, so nothing was purged.", e);
            // Returning here guarantees that no player is migrated without the summary on disk.
            return;
        }

        // 2) Archivar. Si ColdStorage.migrar devuelve un motivo, el jugador no se
        //    archiva y se queda intacto.
        int enFrio = 0;
        for (UUID id : candidatos) {
            ColdStorage.Motivo motivo = ColdStorage.migrar(server, id);
            // A null result means the player was archived.
            if (motivo != null) {
                TelsaLio.LOGGER.warn("LK Shop&Market: {} no se archivo ({}); se deja intacto.", id, motivo);
                continue;
            }
            enFrio++;
        }
        TelsaLio.LOGGER.info("LK Shop&Market: archived {} player(s) inactive for more than {} days to '{}'.", enFrio, dias, destino);
        // count can be lower than candidates when ColdStorage refused some players. Both are
        // logged so the gap is visible.
        AuditLog.adminAction("SYSTEM", "INACTIVE_PURGE", "count=" + enFrio
                + " | candidates=" + candidatos.size() + " | days=" + dias + " | file=" + destino);
    }

    /** Escape mínimo para emitir nombres a JSON (solo " y \). */
    private static String escapar(String s) {
        // A null name is written as an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
