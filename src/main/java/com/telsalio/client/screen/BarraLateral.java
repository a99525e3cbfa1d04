package com.telsalio.client.screen;

import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * La columna de pestañas del comercio, en dos formas:
 * <ul>
 *   <li><b>Deslizable</b>: con una flechita que la despliega o la repliega con
 *       animación; pestañas Explorar, Crear y Mis órdenes.</li>
 *   <li><b>Fija</b>: siempre desplegada y sin flechita; pestaña Catálogo y,
 *       si se pide, la pestaña Aldeano.</li>
 * </ul>
 * El llamador registra los widgets en su pantalla y decide qué hace cada vista;
 * la clase solo crea y coloca los botones, gestiona el estado del desliz y
 * calcula el ancho que ocupa la banda.
 */
final class BarraLateral {
    /** Ancho de la banda de pestañas. */
    private static final int ANCHO = 128;
    /** Alto de cada pestaña. */
    private static final int PESTANA_H = 26;
    /** Hueco vertical entre pestañas. */
    private static final int PESTANA_HUECO = 6;
    /** Ancho de la flechita que despliega/contrae la barra deslizable. */
    private static final int FLECHA_W = 10;
    /** Alto de la flechita. */
    private static final int FLECHA_H = 28;
    /** Separación entre la flechita y la banda. */
    private static final int FLECHA_AIRE = 4;
    /** Aire entre la banda de pestañas y la columna de contenido. */
    private static final int PASILLO = 18;
    /** Cuánto se desplazan las pestañas hacia la derecha al replegarse, en px. */
    private static final int DESLIZ = 24;
    /** Velocidad del desliz (fracciones de recorrido por segundo). */
    private static final float VELOCIDAD = 11f;

    /** Si la barra deslizable está desplegada. Estático: se conserva entre
     *  aperturas de la pantalla. */
    private static boolean abierta = true;

    /** Progreso del desliz 0=cerrada … 1=abierta. Estático, igual que
     *  {@link #abierta}. */
    private static float progreso = 1f;

    /** Último frame visto por la animación. */
    private long ultimoFrameMs = System.currentTimeMillis();

    /** Borde izquierdo de la banda de pestañas en reposo. */
    private int barraX;

    /** X de la flechita con la barra abierta y con la barra cerrada. */
    private int flechaAbiertaX;
    private int flechaCerradaX;

    private FlatButton flecha;
    private FlatButton btnExplorar, btnCrear, btnMisOrdenes;

    /** Ancho que ocupa la barra, en px, incluido el aire hasta el contenido.
     *  {@code fija} = sin animación (ancho completo). */
    int anchoOcupado(boolean fija) {
        // With the bar sliding half open: 128 × 0.5 = 64, plus the 18 px gap gives 82 px.
        return (fija ? ANCHO : Math.round(ANCHO * progreso)) + PASILLO;
    }

    /** Progreso actual del desliz (0 cerrada … 1 abierta). */
    float progresoActual() {
        return progreso;
    }

    /** Borde izquierdo de la banda incluido el aire hasta el contenido, px. */
    int bandaX() {
        return barraX - PASILLO;
    }

    /**
     * Crea las pestañas (y en la forma deslizable, la flechita) y las entrega a
     * {@code registrar} para que el llamador las añada a su pantalla.
     *
     * @param fija       {@code true} = barra fija y desplegada, sin flechita;
     *                   {@code false} = barra deslizable, con flechita.
     * @param conAldeano en la forma fija, añade la pestaña Aldeano debajo del
     *                   Catálogo.
     * @param registrar  recibe cada widget creado.
     * @param alPulsar   recibe la vista que abre la pestaña pulsada.
     */
    void construir(int panelX, int panelY, int panelW, int panelH, boolean fija,
                   boolean conAldeano,
                   Consumer<AbstractWidget> registrar,
                   Consumer<Vista> alPulsar) {
        int pad = MarketTheme.PAD_PANEL;
        int cabeceraH = MarketTheme.HEADER_H;
        // The band hangs from the panel's right edge, 12 px inside it.
        barraX = panelX + panelW - pad - ANCHO;

        int bx = barraX;
        // The first tab starts below the 32 px header, the 12 px pad and 6 more px.
        int y = panelY + cabeceraH + pad + 6;
        int paso = PESTANA_H + PESTANA_HUECO;

        // Old references are dropped first, so a fixed build leaves no buttons from an earlier
        // build for acompanar() or marcarActiva() to move or light.
        btnExplorar = null; btnCrear = null; btnMisOrdenes = null; flecha = null;
        if (fija) {
            // Barra fija: siempre desplegada, sin flechita.
            btnExplorar = pestana(bx, y, "gui.telsalio.tab.catalog", Vista.EXPLORAR, registrar, alPulsar);
            if (conAldeano) {
                // The Villager tab is not kept, so marcarActiva() never lights it.
                pestana(bx, y + paso, "gui.telsalio.tab.villager", Vista.ALDEANO, registrar, alPulsar);
            }
            return;
        }

        // Barra deslizable: flechita + pestañas.
        flechaAbiertaX = barraX - FLECHA_AIRE - FLECHA_W;
        // Closed, the arrow sits at the panel's right edge. Open, it sits exactly ANCHO (128) px
        // further left, next to the band.
        flechaCerradaX = panelX + panelW - pad - FLECHA_AIRE - FLECHA_W;
        // The arrow is centred vertically in the area below the header.
        int flechaY = panelY + cabeceraH + (panelH - cabeceraH - FLECHA_H) / 2;
        flecha = new FlatButton(flechaAbiertaX, flechaY, FLECHA_W, FLECHA_H, Component.literal(">"),
                b -> {
                    // Only the target changes here. avanzar() moves the progress toward it frame
                    // by frame.
                    abierta = !abierta;
                    MarketSounds.slide();
                });
        registrar.accept(flecha);

        btnExplorar   = pestana(bx, y,            "gui.telsalio.tab.explore", Vista.EXPLORAR, registrar, alPulsar);
        btnCrear      = pestana(bx, y + paso,     "gui.telsalio.tab.create", Vista.CREAR, registrar, alPulsar);
        btnMisOrdenes = pestana(bx, y + paso * 2, "gui.telsalio.tab.my_orders", Vista.MIS_ORDENES, registrar, alPulsar);

        // Coloca los botones según el progreso actual del desliz.
        acompanar();
    }

    /** Pestaña = botón plano con el texto traducido de {@code clave}. */
    private FlatButton pestana(int x, int y, String clave, Vista destino,
                               Consumer<AbstractWidget> registrar,
                               Consumer<Vista> alPulsar) {
        FlatButton b = new FlatButton(x, y, ANCHO, PESTANA_H, Lang.c(clave),
                btn -> alPulsar.accept(destino));
        registrar.accept(b);
        return b;
    }

    /**
     * Avanza la animación del desliz en tiempo real (paso máximo de 0,1 s por
     * frame). Llámalo antes de {@link #acompanar()}.
     *
     * @param fija {@code true} la barra no se mueve y queda desplegada.
     * @return {@code false} en la forma fija, {@code true} en la deslizable.
     */
    boolean avanzar(boolean fija) {
        long ahora = System.currentTimeMillis();
        // The per-frame step is capped at 0.1 s. At that cap, 11 × 0.1 = 1.1 covers the whole
        // travel, so after a stall the bar snaps to its end. At 60 fps each step is about 0.18, so
        // a full slide takes about 6 frames.
        float delta = Math.min(0.1f, (ahora - ultimoFrameMs) / 1000f);
        ultimoFrameMs = ahora;
        if (fija) {
            // progreso is static, so the fixed form also leaves it at 1. A sliding bar built later
            // starts fully open and animates closed if abierta is false.
            progreso = 1f;
            return false;
        }
        float objetivo = abierta ? 1f : 0f;
        if (progreso != objetivo) {
            float paso = VELOCIDAD * delta;
            // Snapping lands exactly on 0 or 1. Tabs become clickable only when progreso >= 1, so
            // an overshoot or near-miss would leave them inactive.
            if (Math.abs(objetivo - progreso) <= paso) progreso = objetivo;
            else progreso += Math.signum(objetivo - progreso) * paso;
        }
        return true;
    }

    /**
     * Mueve las pestañas y la flechita según el progreso del desliz y oculta o
     * desactiva las pestañas que se están yendo.
     */
    void acompanar() {
        fundirPestanas();
        colocarFlecha();
    }

    private void fundirPestanas() {
        // Con el progreso a 1 → offset 0 y opacidad plena.
        int offset = Math.round((1f - progreso) * DESLIZ);
        // Tabs hide below 5 % and accept clicks only once fully open, so a tab still sliding
        // cannot be pressed.
        boolean visible = progreso > 0.05f;
        boolean pulsable = progreso >= 1f;
        fundir(btnExplorar, offset, visible, pulsable);
        fundir(btnCrear, offset, visible, pulsable);
        fundir(btnMisOrdenes, offset, visible, pulsable);
    }

    /** Desplaza el botón en X, le aplica la opacidad del progreso y fija si se
     *  ve y si se puede pulsar. */
    private void fundir(FlatButton boton, int offset, boolean visible, boolean pulsable) {
        if (boton == null) return;
        boton.setX(barraX + offset);
        boton.setUiAlpha(progreso);
        boton.visible = visible;
        boton.active = pulsable;
    }

    /** La flechita viaja entre su posición cerrada y la abierta, y su glifo
     *  indica el estado. */
    private void colocarFlecha() {
        if (flecha == null) return;
        // Linear interpolation: progreso 0 puts the arrow at the closed X, 1 at the open X.
        flecha.setX(Math.round(flechaCerradaX + (flechaAbiertaX - flechaCerradaX) * progreso));
        // The glyph flips at the halfway point of the slide.
        flecha.setMessage(Component.literal(progreso > 0.5f ? ">" : "<"));
    }

    /** Enciende la pestaña que corresponde a {@code vista}. En la forma fija,
     *  el Catálogo se enciende para toda vista salvo Buzón y Estadísticas. */
    void marcarActiva(Vista vista, boolean fija) {
        // The fixed form has a single main tab, so Catalog stays lit for every view except Mailbox
        // and Stats.
        boolean explorar = fija ? (vista != Vista.BUZON && vista != Vista.STATS)
                                : (vista == Vista.EXPLORAR);
        encender(btnExplorar, explorar);
        encender(btnCrear, vista == Vista.CREAR);
        encender(btnMisOrdenes, vista == Vista.MIS_ORDENES);
    }

    private static void encender(FlatButton boton, boolean on) {
        if (boton != null) boton.setToggledOn(on);
    }
}
