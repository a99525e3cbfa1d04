/*
 * Models a two-sided exchange handshake: both sides mark themselves ready, a tick-counted wait
 * then runs, and only after it may each side confirm. Callers toggle readiness, call tick once per
 * tick, and then confirm.
 */
package com.telsalio.common.trade;

public final class TradePhases {

    public enum Lado { A, B }

    private final int esperaTicks;
    private boolean listoA, listoB, confirmadoA, confirmadoB;
    private int ticksListos;

    public TradePhases(int esperaTicks) {
        this.esperaTicks = Math.max(0, esperaTicks);
    }

    public boolean listo(Lado l) { return l == Lado.A ? listoA : listoB; }

    public boolean confirmado(Lado l) { return l == Lado.A ? confirmadoA : confirmadoB; }

    public boolean ambosListos() { return listoA && listoB; }

    public boolean ambosConfirmados() { return confirmadoA && confirmadoB; }

    public boolean bloqueada() { return ambosListos(); }

    public int esperaRestante() {
        // The full wait is reported until both sides are ready.
        if (!ambosListos()) return esperaTicks;
        return Math.max(0, esperaTicks - ticksListos);
    }

    public boolean sePuedeConfirmar() { return ambosListos() && esperaRestante() == 0; }

    public boolean tick() {
        // With esperaTicks 3 and both sides ready, successive calls return false, false, true,
        // then false; with 0 it always returns false.
        if (ambosListos() && ticksListos < esperaTicks) {
            ticksListos++;
            return ticksListos >= esperaTicks;
        }
        return false;
    }

    public boolean setListo(Lado l, boolean valor) {
        if (listo(l) == valor) return false;
        if (l == Lado.A) listoA = valor; else listoB = valor;
        // Any change to readiness invalidates previous confirmations
        confirmadoA = confirmadoB = false;
        // Un-readying either side restarts the wait from zero.
        if (!ambosListos()) ticksListos = 0;
        return true;
    }

    public boolean setConfirmado(Lado l) {
        // Refused until the wait ends; a repeat by the same side returns false.
        if (!sePuedeConfirmar() || confirmado(l)) return false;
        if (l == Lado.A) confirmadoA = true; else confirmadoB = true;
        return true;
    }

    public boolean reiniciar() {
        boolean habia = listoA || listoB || confirmadoA || confirmadoB || ticksListos != 0;
        listoA = listoB = confirmadoA = confirmadoB = false;
        ticksListos = 0;
        return habia;
    }
}
