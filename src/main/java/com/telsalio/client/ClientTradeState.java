package com.telsalio.client;

import com.telsalio.common.menu.TradeMenu;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client mirror of a live trade session. Holds only strings and primitives.
 */
@EventBusSubscriber(modid = "telsalio", value = Dist.CLIENT)
public final class ClientTradeState {

    private static String nombreOtro = "";
    private static long misMonedas, susMonedas;
    private static boolean estoyListo, estaListo, heConfirmado, haConfirmado;
    /**
     * Default cooldown of 60 ticks, three seconds at 20 ticks per second. reiniciar() restores it.
     */
    private static int esperaTicks = TradeMenu.ESPERA_TICKS;
    private static long saldo;
    private static int version;

    private ClientTradeState() {}

    /** Full snapshot of a trade session, pushed by the server. */
    public static void aplicar(String nombre, long mias, long suyas,
                               boolean listoYo, boolean listoEl,
                               boolean confirmadoYo, boolean confirmadoEl,
                               int espera, long saldoActual) {
        nombreOtro = nombre;
        misMonedas = mias;
        susMonedas = suyas;
        estoyListo = listoYo;
        estaListo = listoEl;
        heConfirmado = confirmadoYo;
        haConfirmado = confirmadoEl;
        esperaTicks = espera;
        saldo = saldoActual;
        // Every snapshot bumps version, whether or not any field changed.
        version++;
    }

    /** @return opponent name, empty when no session is open. */
    public static String nombreOtro() { return nombreOtro; }

    public static long misMonedas() { return misMonedas; }
    public static long susMonedas() { return susMonedas; }

    public static boolean estoyListo() { return estoyListo; }

    public static boolean estaListo() { return estaListo; }

    public static boolean heConfirmado() { return heConfirmado; }

    public static boolean haConfirmado() { return haConfirmado; }

    /**
     * Both sides have declared ready: the offer is locked.
     */
    public static boolean bloqueado() { return estoyListo && estaListo; }

    /** @return remaining confirm cooldown in ticks (0 = ready to confirm). */
    public static int esperaTicks() { return esperaTicks; }

    /** Client-side tick: decrements the local confirm countdown between snapshots,
     *  only while the trade is locked. */
    public static void avanzarEspera() {
        // Counts down only while both sides are ready and stops at 0. The next snapshot overwrites
        // the local count.
        if (esperaTicks > 0 && bloqueado()) esperaTicks--;
    }

    /** @return whether this side may currently confirm. */
    public static boolean sePuedeConfirmar() {
        // Checks only the lock and the cooldown, not whether this side has already confirmed.
        return bloqueado() && esperaTicks == 0;
    }

    public static long saldo() { return saldo; }

    public static int version() { return version; }

    /** Resets the state to no open session. */
    public static void reiniciar() {
        nombreOtro = "";
        misMonedas = 0;
        susMonedas = 0;
        estoyListo = false;
        estaListo = false;
        heConfirmado = false;
        haConfirmado = false;
        esperaTicks = TradeMenu.ESPERA_TICKS;
        saldo = 0;
        // Bumped on reset too, so screens notice that the session ended.
        version++;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reiniciar();
    }
}
