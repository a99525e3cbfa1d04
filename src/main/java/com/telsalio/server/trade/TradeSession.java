package com.telsalio.server.trade;

import com.telsalio.common.trade.TradePhases;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Estado de una sesión de intercambio entre dos jugadores (server-side).
 * Monedas en largo. Listener de contenedor: un slot cambia → se reinician las fases.
 */
public class TradeSession {

    public static final int RANURAS = 12;
    /** Ticks de espera de las fases. */
    public static final int ESPERA_TICKS = 60; // 3 s

    /**
     * Random per session and independent of the two players' ids.
     */
    public final UUID id = UUID.randomUUID();

    public final UUID aId;
    public final UUID bId;
    public final String aNombre;
    public final String bNombre;

    public final SimpleContainer ofertaA = new SimpleContainer(RANURAS);
    public final SimpleContainer ofertaB = new SimpleContainer(RANURAS);

    private long monedasA;
    private long monedasB;

    private final TradePhases fases = new TradePhases(ESPERA_TICKS);

    private boolean cerrada;
    // Un cambio en las ofertas que reinicia las fases deja el estado "sucio" para
    // que se vuelva a sincronizar.
    private boolean estadoSucio;

    public TradeSession(ServerPlayer a, ServerPlayer b) {
        this.aId = a.getUUID();
        this.bId = b.getUUID();
        this.aNombre = a.getGameProfile().getName();
        this.bNombre = b.getGameProfile().getName();
        // One listener serves both containers, so a change to any slot on either side restarts the
        // phases for both players.
        ContainerListener aviso = c -> alCambiarOferta();
        ofertaA.addListener(aviso);
        ofertaB.addListener(aviso);
    }

    private void alCambiarOferta() {
        if (cerrada) return;
        // Only a reset that returns true marks the session dirty. Changes after closing are
        // ignored.
        if (fases.reiniciar()) estadoSucio = true;
    }

    /** ¿La sesión cambió desde la última vez? Al consultarlo se limpia la marca. */
    public boolean consumirSucio() {
        // This reads and clears the flag, so a second call returns false until the next change
        // sets it again.
        boolean s = estadoSucio;
        estadoSucio = false;
        return s;
    }

    // ---- Identidad y roles --------------------------------------------------

    public boolean participa(UUID jugador) { return aId.equals(jugador) || bId.equals(jugador); }
    /**
     * Any id other than aId counts as side B, so callers must check participa first. An outsider
     * would read and write B's offer.
     */
    private boolean esA(UUID jugador) { return aId.equals(jugador); }
    private TradePhases.Lado lado(UUID jugador) {
        return esA(jugador) ? TradePhases.Lado.A : TradePhases.Lado.B;
    }

    public UUID otro(UUID jugador) { return esA(jugador) ? bId : aId; }
    public String nombreDe(UUID jugador) { return esA(jugador) ? aNombre : bNombre; }
    public SimpleContainer ofertaDe(UUID jugador) { return esA(jugador) ? ofertaA : ofertaB; }
    public SimpleContainer ofertaDelOtro(UUID jugador) { return esA(jugador) ? ofertaB : ofertaA; }
    public long monedasDe(UUID jugador) { return esA(jugador) ? monedasA : monedasB; }
    public long monedasDelOtro(UUID jugador) { return esA(jugador) ? monedasB : monedasA; }
    public boolean listoDe(UUID jugador) { return fases.listo(lado(jugador)); }
    public boolean listoDelOtro(UUID jugador) { return fases.listo(lado(otro(jugador))); }
    public boolean confirmadoDe(UUID jugador) { return fases.confirmado(lado(jugador)); }
    public boolean confirmadoDelOtro(UUID jugador) { return fases.confirmado(lado(otro(jugador))); }

    // ---- Estado global ------------------------------------------------------

    public boolean estaCerrada() { return cerrada; }
    public void marcarCerrada() { cerrada = true; }
    public boolean ambosListos() { return fases.ambosListos(); }
    public boolean ambosConfirmados() { return fases.ambosConfirmados(); }
    public boolean bloqueada() { return fases.bloqueada(); }
    public int esperaRestante() { return fases.esperaRestante(); }
    public boolean sePuedeConfirmar() { return fases.sePuedeConfirmar(); }

    // ---- Mutadores ----------------------------------------------------------

    /** Un tick de sesión; delega en las fases. */
    public boolean tick() { return fases.tick(); }

    /** Marca o desmarca «¡Listo!» del jugador. */
    public boolean setListo(UUID jugador, boolean valor) {
        return fases.setListo(lado(jugador), valor);
    }

    /** Pulsa la confirmación final del jugador. */
    public boolean setConfirmado(UUID jugador) {
        return fases.setConfirmado(lado(jugador));
    }

    /** Pone el dinero ofrecido del jugador (nunca negativo) y reinicia las fases si cambia. */
    public boolean setMonedas(UUID jugador, long cantidad) {
        // While locked, the amount is left unchanged and false is returned.
        if (bloqueada()) return false;
        // Negative amounts become zero, e.g. -50 stores 0. An equal value returns false without
        // restarting the phases.
        long limpio = Math.max(0L, cantidad);
        if (esA(jugador)) {
            if (monedasA == limpio) return false;
            monedasA = limpio;
        } else {
            if (monedasB == limpio) return false;
            monedasB = limpio;
        }
        fases.reiniciar();
        return true;
    }

    /** Reinicia las fases. */
    public boolean reiniciarFases() { return fases.reiniciar(); }

    /**
     * Counts occupied slots, not items: three slots of 64 give 3. The result ranges from 0 to
     * RANURAS.
     */
    public int stacksOfrecidosPor(UUID jugador) {
        SimpleContainer oferta = ofertaDe(jugador);
        int usadas = 0;
        for (int i = 0; i < oferta.getContainerSize(); i++) {
            if (!oferta.getItem(i).isEmpty()) usadas++;
        }
        return usadas;
    }

    /** true si ninguno de los dos ofrece nada. */
    public boolean ofertaVacia() {
        // Coins are never negative because setMonedas clamps them, so == 0 means nothing is
        // offered.
        return ofertaA.isEmpty() && ofertaB.isEmpty() && monedasA == 0 && monedasB == 0;
    }

    /** Saca todas las ranuras de la oferta del jugador y las devuelve (vaciando). */
    public List<ItemStack> vaciarOferta(UUID jugador) {
        SimpleContainer oferta = ofertaDe(jugador);
        List<ItemStack> fuera = new ArrayList<>();
        for (int i = 0; i < oferta.getContainerSize(); i++) {
            // removeItemNoUpdate does not call setChanged, so emptying does not fire the listener
            // or restart the phases. Empty slots are skipped, and the list may be empty.
            ItemStack stack = oferta.removeItemNoUpdate(i);
            if (!stack.isEmpty()) fuera.add(stack);
        }
        return fuera;
    }
}
