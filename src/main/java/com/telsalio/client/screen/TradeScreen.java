package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.ClientTradeState;
import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.common.menu.TradeMenu;
import com.telsalio.network.packets.TradeActionPacket;
import com.telsalio.network.packets.TradeOfferCoinsPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Ventana del intercambio directo entre dos jugadores: dos cuadrículas de 4×3 (la tuya a la
 * izquierda y la del otro a la derecha) y tu inventario abajo. Las ranuras son reales de
 * {@link TradeMenu}.
 *
 * <p>Las monedas viajan aparte por {@link TradeOfferCoinsPacket} con antirrebotes. El estado del
 * intercambio llega cacheado en {@link ClientTradeState} y se refleja en los widgets
 * ({@link #sincronizarWidgets}).
 */
public class TradeScreen extends AbstractContainerScreen<TradeMenu> {

    /** Debounce del importe de monedas (cliente). */
    private static final long DEBOUNCE_MONEDAS_MS = 300;
    /** Plazo antes de reenviar el mismo importe si el servidor aún no lo ha confirmado. */
    private static final long REINTENTO_MONEDAS_MS = 400;

    private FlatEditBox campoMonedas;
    private FlatButton btnMax;
    private FlatButton btnListo;
    private FlatButton btnConfirmar;
    private FlatButton btnCancelar;

    /** Versión de estado aplicada al último sincronizar; Integer.MIN_VALUE fuerza el primero. */
    private int versionAplicada = Integer.MIN_VALUE;

    /** Importe que queremos ofrecer (lo que hay en la caja). */
    private long monedasDeseadas = 0;
    /** Lo nuestro según el servidor. */
    private long monedasConfirmadas = 0;
    /** Importe que hemos empujado y aún no está confirmado (-1 = ninguno). */
    private long monedasEnviadas = -1;

    /**
     * The debounce is measured from this time of the last local edit.
     */
    private long ultimoTecleoMs;
    /**
     * The retry interval is measured from this time of the last send.
     */
    private long ultimoEnvioMs;
    private boolean escribiendoYo;
    /** Para resetear el caché cliente una sola vez por apertura (sobrevive a redimensionados). */
    private boolean iniciado;

    /** Cambio local de las monedas aún no confirmado por el servidor (protege lo que se escribe). */
    private boolean cambioLocalPendiente;

    /** Ancho del botón MÁX. */
    private static final int MAX_W = 28;
    /** Hueco entre la caja de monedas y el botón MÁX. */
    private static final int MAX_HUECO = 9;
    /** 12 ranuras del OTRO + 1 virtual (sus monedas). */
    private final ResaltadoCambios cambiosAjenos = new ResaltadoCambios(TradeMenu.RANURAS + 1);
    /** Firmas actuales: 0-11 las ranuras del otro; 12 sus monedas. */
    private final long[] firmasAjenas = new long[TradeMenu.RANURAS + 1];
    private long ultimoSonidoCambioMs;
    /** Mínimo entre dos sonidos de cambio en la oferta ajena. */
    private static final long SONIDO_CAMBIO_MIN_MS = 600;

    public TradeScreen(TradeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = TradeMenu.PANEL_W;
        this.imageHeight = TradeMenu.PANEL_H;
        this.titleLabelY = -1000;     // el título se dibuja a mano, bajo la cabecera
        this.inventoryLabelY = -1000; // sin etiqueta de inventario
    }

    @Override
    protected void init() {
        super.init();
        // Resetea el caché SOLO al abrir la ventana (no al redimensionar o cambiar de escala, cosa
        // que re-ejecuta init()).
        if (!iniciado) {
            iniciado = true;
            ClientTradeState.reiniciar();
        }
        // init() rebuilds every widget on resize, so the version is cleared to push the cached
        // state into the new widgets on the next render.
        versionAplicada = Integer.MIN_VALUE; // se rellena desde el servidor en el primer sincronizar()
        int x = leftPos, y = topPos;

        // Importe ofrecido (izquierda) + MÁX junto a él.
        campoMonedas = new FlatEditBox(font, x + TradeMenu.MONEDAS_MIA_X, y + TradeMenu.MONEDAS_Y,
                TradeMenu.MONEDAS_W, TradeMenu.MONEDAS_H,
                Lang.c("gui.telsalio.trade.your_coins", ClientMarketCache.currency().nombre()));
        campoMonedas.setMaxLength(12);
        // Digits only, so no sign can be typed. At 12 digits at most, the value stays far below
        // the long limit.
        campoMonedas.setFilter(s -> s.chars().allMatch(Character::isDigit));
        campoMonedas.setHint(Component.literal(ClientMarketCache.currency().nombre()));
        campoMonedas.setResponder(this::alEscribirMonedas);
        addRenderableWidget(campoMonedas);

        // The coin box spans x+32 to x+92, so MÁX starts MAX_HUECO (9) past its right edge, at
        // x+101.
        btnMax = new FlatButton(x + TradeMenu.MIA_X + TradeMenu.COLUMNA_W + MAX_HUECO, y + TradeMenu.MONEDAS_Y,
                MAX_W, TradeMenu.MONEDAS_H,
                Lang.c("gui.telsalio.trade.max"), b -> ofrecerTodo());
        btnMax.setTooltip(Tooltip.create(
                Lang.c("gui.telsalio.trade.max_hint")));
        addRenderableWidget(btnMax);

        // Botones anchos centrados bajo las dos columnas.
        int bx = x + TradeMenu.ACCIONES_X; // centrado: (290 - (2 × 104 + 12)) / 2
        btnListo = new FlatButton(bx, y + TradeMenu.ACCIONES_Y, TradeMenu.ACCION_W, TradeMenu.ACCIONES_H,
                Lang.c("gui.telsalio.trade.ready"), b -> alternarListo());
        addRenderableWidget(btnListo);

        btnConfirmar = new FlatButton(bx + TradeMenu.ACCION_W + TradeMenu.ACCION_GAP, y + TradeMenu.ACCIONES_Y,
                TradeMenu.ACCION_W, TradeMenu.ACCIONES_H,
                Lang.c("gui.telsalio.trade.confirm"), b -> confirmar());
        addRenderableWidget(btnConfirmar);

        btnCancelar = new FlatButton(x + TradeMenu.CERRAR_X, y + TradeMenu.CERRAR_Y,
                TradeMenu.CERRAR_W, TradeMenu.CERRAR_H,
                Lang.c("gui.telsalio.button.cancel"), b -> cancelar());
        addRenderableWidget(btnCancelar);
    }

    // ---- Monedas ----------------------------------------------------------

    /** El usuario escribe en la caja: fija enseguida el importe que empujaremos (acotado al saldo
     *  propio). No se envía aquí: lo hace {@link #containerTick} cuando vence el antirrebotes. */
    private void alEscribirMonedas(String texto) {
        // True only while ponerImporte writes the box, so our own writes do not count as user
        // edits.
        if (escribiendoYo) return; // el eco de nuestro propio ponerImporte
        if (ClientTradeState.bloqueado()) return;
        long valor = MarketFormat.parseLong(texto, 0);
        // Clamped to [0, saldo]. With saldo 50, typing 120 gives 50.
        long acotado = Math.max(0, Math.min(valor, ClientTradeState.saldo()));
        monedasDeseadas = acotado;
        // Forgets the previous send. Otherwise the retry gate could hold back the new amount, and
        // a late confirmation of the old one would be read as a clip in sincronizarWidgets.
        monedasEnviadas = -1;
        ultimoTecleoMs = System.currentTimeMillis();
        cambioLocalPendiente = true;
        // Writes the clamped value back into the box. Its echo returns early above.
        if (acotado != valor) ponerImporte(acotado); // tope de saldo
    }

    /** Empuja el importe al servidor si toca (antirrebotes y reintento). Llamado cada tick. */
    private void empujarImporte() {
        if (menu.esPrevisualizacion() || ClientTradeState.bloqueado()) return;
        // monedasConfirmadas is only updated in sincronizarWidgets. Sending stops once the server
        // reports the desired amount.
        if (monedasDeseadas == monedasConfirmadas) return; // nada que enviar
        long ahora = System.currentTimeMillis();
        // Every edit restarts this wait, so a burst of keystrokes sends only the final amount, 300
        // ms after the last one.
        if (ahora - ultimoTecleoMs < DEBOUNCE_MONEDAS_MS) return; // sigue escribiendo
        // Resends only when the same amount is still unconfirmed after REINTENTO_MONEDAS_MS. A new
        // amount has monedasEnviadas at -1 and goes out at once. Typing 500 at t=0 sends at the
        // first tick after 300 ms, then repeats about every 400 ms until the server confirms 500.
        if (monedasEnviadas == monedasDeseadas && ahora - ultimoEnvioMs < REINTENTO_MONEDAS_MS) return;
        enviarImporte();
    }

    /** Envía el importe ya, saltando el antirrebotes, para que el servidor tenga el importe actual
     *  antes de cambiar el "listo". */
    private void forzarEnvioImporte() {
        if (menu.esPrevisualizacion() || ClientTradeState.bloqueado()) return;
        if (monedasDeseadas == monedasConfirmadas) return;
        enviarImporte();
    }

    /** Empaqueta y envía al servidor. */
    private void enviarImporte() {
        // Records what was sent before sending. The retry gate and clip detection both compare
        // against it.
        monedasEnviadas = monedasDeseadas;
        ultimoEnvioMs = System.currentTimeMillis();
        PacketDistributor.sendToServer(new TradeOfferCoinsPacket(monedasDeseadas));
    }

    /**
     * Pone un importe en la caja sin disparar su handler (evita el bucle de eco).
     */
    private void ponerImporte(long valor) {
        monedasDeseadas = valor;
        // Zero shows as an empty box, so the hint text appears instead of "0".
        String nv = valor == 0 ? "" : String.valueOf(valor);
        if (nv.equals(campoMonedas.getValue())) return;
        escribiendoYo = true;
        // The finally block clears the echo flag even if setValue throws, so later typing is not
        // ignored.
        try {
            campoMonedas.setValue(nv);
        } finally {
            escribiendoYo = false;
        }
    }

    /**
     * Importe fijado desde la GUI (rueda sobre la caja, botón MÁX): lo acota al saldo y lo deja
     * pendiente de envío tras el antirrebotes.
     */
    private void fijarImporte(long valor) {
        if (menu.esPrevisualizacion() || ClientTradeState.bloqueado()) return;
        long acotado = Math.max(0, Math.min(valor, ClientTradeState.saldo()));
        // Unchanged amounts do nothing. Scrolling down at 0 does not restart the debounce.
        if (acotado == monedasDeseadas) return;
        ponerImporte(acotado);
        monedasEnviadas = -1;
        ultimoTecleoMs = System.currentTimeMillis();
        cambioLocalPendiente = true;
    }

    // ---- Botones ----------------------------------------------------------

    private void ofrecerTodo() {
        fijarImporte(ClientTradeState.saldo());
        MarketSounds.click();
    }

    private void alternarListo() {
        // Flushes any pending amount, skipping the debounce, so the ready toggle applies to the
        // amount currently in the box.
        forzarEnvioImporte(); // el servidor necesita el importe ACTUAL antes de aceptar/quitar el "listo"
        // Sends the opposite of the cached ready flag. The button label changes only when the
        // server's new state arrives.
        boolean listo = ClientTradeState.estoyListo();
        PacketDistributor.sendToServer(new TradeActionPacket(
                listo ? TradeActionPacket.Accion.NO_LISTO : TradeActionPacket.Accion.LISTO));
        MarketSounds.click();
    }

    private void confirmar() {
        PacketDistributor.sendToServer(new TradeActionPacket(TradeActionPacket.Accion.CONFIRMAR));
        MarketSounds.click();
    }

    private void cancelar() {
        PacketDistributor.sendToServer(new TradeActionPacket(TradeActionPacket.Accion.CANCELAR));
        MarketSounds.click();
        // The screen closes locally right after asking the server to cancel.
        onClose();
    }

    // ---- Sincronizar con el estado del servidor ---------------------------

    /** Refleja en los widgets el estado del servidor (solo si cambió la versión). */
    private void sincronizarWidgets() {
        int v = ClientTradeState.version();
        // Widgets are only rewritten when the server state version changes, not every frame.
        if (v == versionAplicada) return;
        versionAplicada = v;

        boolean bloqueado = ClientTradeState.bloqueado();
        // Compartir el flag con el menú.
        menu.bloqueado = bloqueado;
        campoMonedas.setEditable(!bloqueado);
        campoMonedas.setAtenuado(bloqueado);
        btnMax.active = !bloqueado && !menu.esPrevisualizacion()
                && ClientTradeState.saldo() > 0;

        // Lo nuestro según el servidor.
        long delServidor = ClientTradeState.misMonedas();
        monedasConfirmadas = delServidor;
        // Recorte: el servidor confirma un importe distinto al que empujamos.
        boolean recortado = monedasEnviadas >= 0 && delServidor != monedasEnviadas;
        if (recortado) monedasEnviadas = -1;
        // El cambio local quedó alcanzado o invalidado: manda el servidor.
        if (recortado || bloqueado || delServidor == monedasDeseadas) cambioLocalPendiente = false;
        // Reflejar monedas confirmadas sin pisar lo que se está escribiendo ni un cambio propio aún
        // no alcanzado; un recorte o un bloqueo sí se imponen.
        if (recortado || bloqueado || (!campoMonedas.isFocused() && !cambioLocalPendiente)) {
            ponerImporte(delServidor);
        }

        // Botón "Listo": refleja el estado y permite desmarcar.
        btnListo.setMessage(ClientTradeState.estoyListo()
                ? Lang.c("gui.telsalio.trade.not_ready") : Lang.c("gui.telsalio.trade.ready"));
        btnListo.setToggledOn(ClientTradeState.estoyListo());
        // Confirm stays disabled once we have confirmed. The toggled look shows that state
        // instead.
        btnConfirmar.active = ClientTradeState.sePuedeConfirmar() && !ClientTradeState.heConfirmado();
        btnConfirmar.setToggledOn(ClientTradeState.heConfirmado());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Avanzar la espera del cliente y empujar el importe cuando vence el antirrebotes.
        // En previsualización nada de eso.
        if (!menu.esPrevisualizacion()) {
            ClientTradeState.avanzarEspera();
            empujarImporte();
        }
    }

    // ---- Render -----------------------------------------------------------

    /** Lee las ranuras y las monedas del otro, detecta cambios y emite el sonido, antes del render
     *  para que la intensidad de este mismo frame ya salga. Ver {@link ResaltadoCambios}. */
    private void vigilarOfertaAjena() {
        for (int i = 0; i < TradeMenu.RANURAS; i++) {
            // Slots 12-23 are the other player's grid, matching the primerSlot of 12 used when
            // drawing that column.
            firmasAjenas[i] = firma(menu.slots.get(TradeMenu.RANURAS + i).getItem());
        }
        // La ranura virtual: sus monedas.
        firmasAjenas[TradeMenu.RANURAS] = ClientTradeState.susMonedas();
        long ahora = System.currentTimeMillis();
        // Highlights update on every change, but the sound plays at most once per
        // SONIDO_CAMBIO_MIN_MS.
        if (cambiosAjenos.actualizar(firmasAjenas, ahora) && ahora - ultimoSonidoCambioMs >= SONIDO_CAMBIO_MIN_MS) {
            ultimoSonidoCambioMs = ahora;
            MarketSounds.ofertaCambiada();
        }
    }

    /** Firma {ítem con componentes, cantidad}; 0 si la ranura está vacía. */
    private static long firma(ItemStack stack) {
        if (stack.isEmpty()) return 0L;
        // The count is part of the signature, so changing only the quantity counts as a change. An
        // empty slot is always 0.
        return 31L * ItemStack.hashItemAndComponents(stack) + stack.getCount() + 1L;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Syncing and change detection run before super.render, so widgets and highlights already
        // reflect this frame.
        sincronizarWidgets();
        vigilarOfertaAjena();
        super.render(gfx, mouseX, mouseY, partialTick);
        renderTooltip(gfx, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // Frame del panel.
        MarketTheme.panel(gfx, x, y, x + imageWidth, y + imageHeight,
                MarketTheme.BG_PANEL, MarketTheme.ACCENT_DIM);
        MarketTheme.cabecera(gfx, x, y, x + imageWidth, TradeMenu.CABECERA_H);
        gfx.drawString(font, Lang.t("gui.telsalio.trade.title"),
                x + TradeMenu.MARGEN, MarketTheme.yTexto(y, y + TradeMenu.CABECERA_H), MarketTheme.TEXT_PRIMARY, false);

        // Columnas: tú (izquierda) y el otro (derecha).
        dibujarColumna(gfx, x + TradeMenu.MIA_X, y, Lang.t("gui.telsalio.trade.you"),
                ClientTradeState.estoyListo(), ClientTradeState.heConfirmado(), 0);
        String nomOtro = ClientTradeState.nombreOtro();
        // Falls back to a generic label while the other name is empty.
        dibujarColumna(gfx, x + TradeMenu.SUYA_X, y, nomOtro.isEmpty() ? Lang.t("gui.telsalio.trade.partner") : nomOtro,
                ClientTradeState.estaListo(), ClientTradeState.haConfirmado(), TradeMenu.RANURAS);

        // Monedas.
        dibujarCajaImporte(gfx, x + TradeMenu.MONEDAS_SUYA_X, y + TradeMenu.MONEDAS_Y); // caja del importe ajeno
        dibujarIconoMoneda(gfx, x + TradeMenu.MIA_X, y + TradeMenu.MONEDAS_Y);  // a la izquierda de tu caja
        dibujarIconoMoneda(gfx, x + TradeMenu.SUYA_X, y + TradeMenu.MONEDAS_Y); // a la izquierda de la suya
        dibujarImporteAjeno(gfx, x, y);
        // Marco naranja en la caja ajena mientras su importe acaba de cambiar.
        float kMonedas = cambiosAjenos.intensidad(TradeMenu.RANURAS, System.currentTimeMillis());
        if (kMonedas > 0f) {
            int bx = x + TradeMenu.MONEDAS_SUYA_X, by = y + TradeMenu.MONEDAS_Y;
            MarketTheme.outline(gfx, bx, by, bx + TradeMenu.MONEDAS_W, by + TradeMenu.MONEDAS_H,
                    MarketTheme.withAlpha(MarketTheme.BUY_ORANGE, kMonedas));
        }
        dibujarFranjaCentral(gfx, x, y);
        dibujarBarraEspera(gfx, x, y);

        // Dock de mochila/barra (las ranuras reales del inventario las dibuja el engine encima).
        dibujarDock(gfx, x, y);
    }

    /** Una columna: etiqueta con luz de estado + cuadrícula 4×3. */
    private void dibujarColumna(GuiGraphics gfx, int gridX, int y, String nombre,
                                boolean listo, boolean confirmado, int primerSlot) {
        // Etiqueta con luz de estado.
        int luz = confirmado ? MarketTheme.ACCENT_BRIGHT
                : (listo ? MarketTheme.SELL_GREEN : MarketTheme.TEXT_DISABLED);
        gfx.fill(gridX, y + TradeMenu.ETIQUETAS_Y + 1, gridX + 5, y + TradeMenu.ETIQUETAS_Y + 6, luz);
        gfx.drawString(font, recortar(nombre), gridX + TradeMenu.ETIQUETA_SANGRIA, y + TradeMenu.ETIQUETAS_Y,
                MarketTheme.TEXT_SECONDARY, false);

        boolean apagada = ClientTradeState.bloqueado();
        int borde = listo ? MarketTheme.withAlpha(MarketTheme.SELL_GREEN, 0.5f) : MarketTheme.BORDER;
        for (int fila = 0; fila < TradeMenu.FILAS; fila++) {
            for (int col = 0; col < TradeMenu.COLUMNAS; col++) {
                MarketTheme.ranura(gfx, gridX + col * 18 - 1, y + TradeMenu.OFERTA_Y + fila * 18 - 1, borde, apagada);
            }
        }
        // Resalta en naranja las ranuras del otro que acaban de cambiar.
        if (primerSlot == TradeMenu.RANURAS) {
            long ahora = System.currentTimeMillis();
            for (int i = 0; i < TradeMenu.RANURAS; i++) {
                float a = cambiosAjenos.intensidad(i, ahora);
                if (a <= 0f) continue;
                // Slot i sits at column i % 4 and row i / 4. For example, i = 5 gives column 1,
                // row 1.
                int sx = gridX + (i % TradeMenu.COLUMNAS) * 18 - 1;
                int sy = y + TradeMenu.OFERTA_Y + (i / TradeMenu.COLUMNAS) * 18 - 1;
                gfx.fill(sx + 1, sy + 1, sx + 17, sy + 17, MarketTheme.withAlpha(MarketTheme.BUY_ORANGE, 0.35f * a));
                MarketTheme.outline(gfx, sx, sy, sx + 18, sy + 18, MarketTheme.withAlpha(MarketTheme.BUY_ORANGE, a));
            }
        }
        // Aviso centrado si la columna está vacía.
        if (ofertaVacia(primerSlot)) {
            int gridTop = y + TradeMenu.OFERTA_Y;
            MarketTheme.estadoVacio(gfx, font, gridX, gridTop, gridX + TradeMenu.COLUMNA_W, gridTop + 54,
                    MarketTheme.recortar(font, Lang.t("gui.telsalio.empty.no_offer"), TradeMenu.COLUMNA_W));
        }
        // The outline runs from y+52 to y+148, so it encloses both the grid and the coin box below
        // it.
        MarketTheme.outline(gfx, gridX - 5, y + TradeMenu.COLUMNA_TOP, gridX + TradeMenu.COLUMNA_W + 5,
                y + TradeMenu.COLUMNA_BOTTOM, borde);
    }

    /** Recorta el nombre al ancho de la columna. */
    private String recortar(String nombre) {
        return MarketTheme.recortar(font, nombre, TradeMenu.ETIQUETA_W);
    }

    /** ¿Están vacías las 12 ranuras de una columna? */
    private boolean ofertaVacia(int primerSlot) {
        for (int i = primerSlot; i < primerSlot + TradeMenu.RANURAS; i++) {
            if (!menu.slots.get(i).getItem().isEmpty()) return false;
        }
        return true;
    }

    /** Fondo y marco de la caja del importe; más oscuro si el intercambio está bloqueado. */
    private void dibujarCajaImporte(GuiGraphics gfx, int bx, int by) {
        int fondo = ClientTradeState.bloqueado() ? MarketTheme.oscurecer(MarketTheme.BG_FIELD, 0.7f) : MarketTheme.BG_FIELD;
        int x2 = bx + TradeMenu.MONEDAS_W;
        int y2 = by + TradeMenu.MONEDAS_H;
        MarketTheme.roundedGradient(gfx, bx, by, x2, y2, fondo, MarketTheme.GLASS_BOTTOM);
        gfx.fill(bx + 1, by + 1, x2 - 1, by + 2, MarketTheme.SOMBRA_INTERIOR);
        MarketTheme.roundedFrame(gfx, bx, by, x2, y2, MarketTheme.BORDER);
    }

    /** Icono de moneda a la izquierda de la caja del importe, centrado en vertical. */
    private void dibujarIconoMoneda(GuiGraphics gfx, int columnaX, int cajaY) {
        MarketTheme.moneda(gfx, columnaX + 1, cajaY + 4, 9, false);
    }

    /** El importe ofrecido por el otro, de solo lectura, actualizado en vivo desde el caché. */
    private void dibujarImporteAjeno(GuiGraphics gfx, int x, int y) {
        long val = ClientTradeState.susMonedas();
        String txt = String.valueOf(val);
        int bx = x + TradeMenu.MONEDAS_SUYA_X, by = y + TradeMenu.MONEDAS_Y;
        int color = val > 0 ? MarketTheme.TEXT_GOLD : MarketTheme.TEXT_DISABLED;
        if (ClientTradeState.bloqueado()) color = MarketTheme.oscurecer(color, 0.65f);
        gfx.drawString(font, txt, bx + (TradeMenu.MONEDAS_W - font.width(txt)) / 2,
                MarketTheme.yTexto(by, by + TradeMenu.MONEDAS_H), color, false);
    }

    /** Franja central: texto de estado + flecha de intercambio. */
    private void dibujarFranjaCentral(GuiGraphics gfx, int x, int y) {
        int colL = x + TradeMenu.MIA_X + TradeMenu.COLUMNA_W;   // derecha de tu columna
        int colR = x + TradeMenu.SUYA_X;                        // izquierda de la del otro
        int cx = (colL + colR) / 2;

        String estado = textoEstado();
        gfx.drawString(font, estado, cx - font.width(estado) / 2, y + TradeMenu.ETIQUETAS_Y, colorEstado(), false);

        // Centre of the 54-px grid (58 + 27), raised 4 px to centre the two-line arrow.
        int cy = y + TradeMenu.OFERTA_Y + 27 - 4;
        int tinte = ClientTradeState.bloqueado() ? MarketTheme.SELL_GREEN : MarketTheme.ACCENT_DIM;
        // Flecha de intercambio.
        gfx.fill(cx - 9, cy, cx + 7, cy + 1, tinte);
        gfx.fill(cx + 4, cy - 2, cx + 5, cy + 1, tinte);
        gfx.fill(cx + 6, cy - 1, cx + 7, cy + 2, tinte);
        gfx.fill(cx - 7, cy + 6, cx + 9, cy + 7, tinte);
        gfx.fill(cx - 5, cy + 7, cx - 4, cy + 10, tinte);
        gfx.fill(cx - 7, cy + 5, cx - 6, cy + 8, tinte);
    }

    /**
     * Barra de progreso de la espera bajo los botones, sobre 60 ticks. Solo se ve con el
     * intercambio bloqueado y la espera en curso.
     */
    private void dibujarBarraEspera(GuiGraphics gfx, int x, int y) {
        int espera = ClientTradeState.esperaTicks();
        if (!ClientTradeState.bloqueado() || espera <= 0) return;
        // Fraction of the 60-tick wait that has passed. With 15 ticks left it is 0.75.
        float frac = 1f - espera / (float) TradeMenu.ESPERA_TICKS;
        MarketTheme.bar(gfx, x + TradeMenu.MARGEN, y + TradeMenu.BARRA_Y, imageWidth - 2 * TradeMenu.MARGEN, 3, frac,
                MarketTheme.ACCENT);
    }

    /**
     * Estado de la operación, en este orden:
     * <ol>
     *   <li>Confirmado por mí y no por el otro: esperándole.</li>
     *   <li>Bloqueado: comprobando (con espera) o bloqueado.</li>
     *   <li>Cambio reciente en la oferta ajena.</li>
     *   <li>Yo listo: esperándole.</li>
     *   <li>El otro listo.</li>
     *   <li>Negociando.</li>
     * </ol>
     */
    private String textoEstado() {
        // Waiting after our own confirmation takes priority over the lock messages.
        if (ClientTradeState.heConfirmado() && !ClientTradeState.haConfirmado()) {
            return Lang.t("gui.telsalio.trade.waiting_them");
        }
        if (ClientTradeState.bloqueado()) {
            return ClientTradeState.esperaTicks() > 0
                    ? Lang.t("gui.telsalio.trade.checking")
                    : Lang.t("gui.telsalio.trade.locked");
        }
        long ahora = System.currentTimeMillis();
        if (cambiosAjenos.algunaActiva(ahora)) {
            String nombre = ClientTradeState.nombreOtro();
            return Lang.t("gui.telsalio.trade.offer_changed",
                    nombre.isEmpty() ? Lang.t("gui.telsalio.trade.partner") : nombre);
        }
        if (ClientTradeState.estoyListo()) return Lang.t("gui.telsalio.trade.waiting_them");
        if (ClientTradeState.estaListo())  return Lang.t("gui.telsalio.trade.they_are_ready");
        return Lang.t("gui.telsalio.trade.negotiating");
    }

    /** Color del estado. El naranja es el mismo del resaltado de cambios. */
    private int colorEstado() {
        if (ClientTradeState.bloqueado()) return ClientTradeState.esperaTicks() > 0
                ? MarketTheme.BUY_ORANGE : MarketTheme.SELL_GREEN;
        if (cambiosAjenos.algunaActiva(System.currentTimeMillis())) return MarketTheme.BUY_ORANGE;
        return MarketTheme.TEXT_SECONDARY;
    }

    private void dibujarDock(GuiGraphics gfx, int x, int y) {
        int m = TradeMenu.DOCK_MARGEN;
        // Nine 18-px slots make 162 px of width, with a 6-px margin around them.
        int x1 = x + TradeMenu.INV_X - m, y1 = y + TradeMenu.INV_Y - m;
        int x2 = x + TradeMenu.INV_X + TradeMenu.INV_W + m, y2 = y + TradeMenu.HOTBAR_Y + 18 + m;
        MarketTheme.card(gfx, x1, y1, x2, y2);
        // Mochila (3 filas) y barra rápida (1 fila).
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                hueco(gfx, x + TradeMenu.INV_X + col * 18, y + TradeMenu.INV_Y + fila * 18);
            }
        }
        for (int col = 0; col < 9; col++) hueco(gfx, x + TradeMenu.INV_X + col * 18, y + TradeMenu.HOTBAR_Y);
    }

    private void hueco(GuiGraphics gfx, int sx, int sy) {
        MarketTheme.ranura(gfx, sx - 1, sy - 1, MarketTheme.BORDER, false);
    }

    // ---- Entrada ----------------------------------------------------------

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean escribiendo = campoMonedas != null && campoMonedas.isFocused();
        // No se permite soltar ítems durante el intercambio. Va por el binding real (keyDrop), y
        // fuera de la caja de monedas.
        if (!escribiendo && minecraft != null && minecraft.options.keyDrop.matches(keyCode, scanCode)) {
            minecraft.gui.setOverlayMessage(Lang.c("message.telsalio.trade_no_dropping"), false);
            MarketSounds.error();
            return true;
        }
        // Escape skips the box and reaches the screen, so the window can still close while typing.
        if (escribiendo && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            // Con la caja enfocada, las teclas van a ella; si las consume no llegan a la pantalla
            // (p. ej. la tecla de inventario no la cierra).
            return campoMonedas.keyPressed(keyCode, scanCode, modifiers)
                    || campoMonedas.canConsumeInput() || super.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // La rueda encima de la caja ajusta el importe ofrecido en pasos de 1 (Mayús: 10).
        if (campoMonedas != null && scrollY != 0 && campoMonedas.isMouseOverBox(mouseX, mouseY)
                && !ClientTradeState.bloqueado() && !menu.esPrevisualizacion()) {
            long paso = hasShiftDown() ? 10 : 1;
            // fijarImporte clamps, so scrolling stays within 0 and the balance.
            fijarImporte(monedasDeseadas + (scrollY > 0 ? paso : -paso));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Un clic fuera del panel nunca cuenta como "fuera" (no suelta el ítem del cursor).
     */
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        return false;
    }
}
