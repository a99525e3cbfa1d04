/*
 * Tests the per-player C2S packet throttle through real server ticks, using its action, refresh,
 * page-query, trade-coins, shop-open and byte-budget checks. jugadorEnTick boots a server in its
 * own folder and ticks it to a chosen count, and avanzar moves that count on. The limiter keeps
 * static state keyed by the profile UUID, so limpiar clears it after each test. Every player here
 * shares one profile, which lets a second server with a lower tick count meet the stamps left by
 * the first.
 */
package com.telsalio.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C2S packet throttle: one tick clock per limited kind, refusals not moving the clock, a restarted
 * tick counter, and the per-second byte budget. Refusals stay within 200 ticks so no audit line is written.
 */
class PacketRateLimiterTest {

    @TempDir
    Path dir;

    /**
     * One profile for every player built here, so the limiter sees the players on servers "a" and
     * "b" as the same UUID.
     */
    private final GameProfile perfil = new GameProfile(UUID.randomUUID(), "p");

    @AfterEach
    void limpiar() {
        // The limiter's maps are static and outlive a test, so they are cleared to keep one test's
        // stamps out of the next.
        PacketRateLimiter.resetServerState();
    }

    private ServerPlayer jugadorEnTick(String mundo, int tick) {
        // Each call gets its own world folder, so two servers in one test never share saved data.
        MinecraftServer server = new MinecraftServer(dir.resolve(mundo));
        while (server.getTickCount() < tick) server.tickServer();
        return new ServerPlayer(server, server.overworld(), perfil);
    }

    private static void avanzar(ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) p.getServer().tickServer();
    }

    @Test
    void eachKindHasItsOwnClockAndRefusalsDoNotMoveIt() {
        // At tick 100 no kind has a stamp yet, so each of the five checks below accepts and stamps
        // 100 on its own clock.
        ServerPlayer p = jugadorEnTick("a", 100);
        assertTrue(PacketRateLimiter.allowAction(p));
        assertTrue(PacketRateLimiter.allowRefresh(p));
        assertTrue(PacketRateLimiter.allowPageQuery(p));
        assertTrue(PacketRateLimiter.allowTradeCoins(p));
        assertTrue(PacketRateLimiter.allowShopOpen(p));

        avanzar(p, PacketRateLimiter.TRATO_TICKS);          // 102
        assertTrue(PacketRateLimiter.allowTradeCoins(p));
        // Trade coins passes at 102 while page query is refused at that same tick, which shows
        // each kind keeps a separate clock.
        assertFalse(PacketRateLimiter.allowPageQuery(p));
        avanzar(p, 2);                                      // 104
        // Refused at 104. If a refusal moved the clock, the action at 105 would be refused as
        // well.
        assertFalse(PacketRateLimiter.allowAction(p));
        avanzar(p, 1);                                      // 105: 5 after the last accept at 100
        assertTrue(PacketRateLimiter.allowAction(p));
        // Refresh is still refused 5 ticks after its stamp but passes at 110, 10 ticks after it.
        assertFalse(PacketRateLimiter.allowRefresh(p));
        avanzar(p, 5);                                      // 110
        assertTrue(PacketRateLimiter.allowRefresh(p));
        assertFalse(PacketRateLimiter.allowShopOpen(p));

        PacketRateLimiter.forget(perfil.getId());
        assertTrue(PacketRateLimiter.allowShopOpen(p));     // 110 - 0 >= 20
    }

    @Test
    void restartedTickCounterAcceptsAndResetsAndNoServerRefuses() {
        // The stamp of 100 from server "a" is higher than the tick count of server "b". The check
        // still accepts at tick 2 and restamps at 2, so tick 3 is refused.
        assertTrue(PacketRateLimiter.allowAction(jugadorEnTick("a", 100)));
        ServerPlayer reiniciado = jugadorEnTick("b", 2);
        assertTrue(PacketRateLimiter.allowAction(reiniciado));
        avanzar(reiniciado, 1);
        assertFalse(PacketRateLimiter.allowAction(reiniciado));

        // A player with a null server has no tick count to measure against, and both the action
        // check and the byte check refuse.
        ServerPlayer sinServidor = new ServerPlayer(null, reiniciado.serverLevel(), perfil);
        assertFalse(PacketRateLimiter.allowAction(sinServidor));
        assertFalse(PacketRateLimiter.allowBytes(sinServidor, 1));
    }

    @Test
    void byteBudgetPerTwentyTickWindowAdmitsOneOversizedFirstPacket() {
        ServerPlayer p = jugadorEnTick("a", 100);
        // Within one window the totals run 40 KiB accepted, then 50 KiB refused without being
        // counted, then 48 KiB accepted, so 48 KiB is the cap.
        assertTrue(PacketRateLimiter.allowBytes(p, 40 * 1024));
        assertFalse(PacketRateLimiter.allowBytes(p, 10 * 1024));
        assertTrue(PacketRateLimiter.allowBytes(p, 8 * 1024));  // exactly 48 KiB
        assertFalse(PacketRateLimiter.allowBytes(p, 1));

        // Twenty ticks open a new window. A first packet of 60 KiB, above the cap, is admitted and
        // then fills the window.
        avanzar(p, 20);
        assertTrue(PacketRateLimiter.allowBytes(p, 60 * 1024));
        assertFalse(PacketRateLimiter.allowBytes(p, 1));
        // After 19 more ticks the same window is still open, and the next tick starts a fresh one.
        avanzar(p, 19);
        assertFalse(PacketRateLimiter.allowBytes(p, 1));
        avanzar(p, 1);
        assertTrue(PacketRateLimiter.allowBytes(p, 1));
    }
}
