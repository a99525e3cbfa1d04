package com.telsalio.client.screen.tabs;

import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.FlatButton;
import com.telsalio.client.screen.FlatEditBox;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.client.villager.ClientVillagerConfig;
import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.common.villager.VillagerSkins;
import com.telsalio.network.packets.C2SUpdateVillagerConfigPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pestaña «Ajustes». Es el menú de configuración del aldeano: nombre, apariencia
 * (preestablecido de piel) y horario de descanso (a qué hora deja de trabajar, a
 * dormir, y a qué hora vuelve).
 *
 * <p>La piel cambia al instante sobre el modelo —con la
 * <b>previsualización local</b>— pero todo se guarda en el servidor solo al pulsar
 * «Guardar». Al ocultar la pestaña se quita la previsualización.
 */
public class VillagerConfigTab extends MarketTabBase {

    /** Alto de la fila de un campo o botón. */
    private static final int FILA = 18;
    /** Alto de la etiqueta + pista que describen un control. */
    private static final int ETIQUETA = 10;
    /** Margen interior de cada bloque. */
    private static final int PAD = 6;
    /** Separación vertical entre bloques. */
    private static final int GAP = 7;
    /** Botón cuadrado de las flechas de piel/hora. */
    private static final int FLECHA = 18;
    /** Caja del retrato del aldeano. */
    private static final int PREVIEW_W = 46;
    private static final int PREVIEW_H = 58;

    /** Ancho mínimo de cada botón del pie para ponerlos en dos columnas. */
    private static final int PIE_BTN_MIN = 70;

    private FlatEditBox campoNombre;
    private FlatButton btnPielAnterior, btnPielSiguiente;
    /** Muestra el nombre de la piel; al pulsarlo pasa a la siguiente. */
    private FlatButton btnPielNombre;
    private FlatButton btnHorario;
    private FlatButton btnGuardar, btnDescartar;

    /** A qué aldeano está rellenado (para no repisarle la edición al pasar de uno a otro). */
    private int idRellenado = Integer.MIN_VALUE;
    /**
     * El aldeano estaba sin configurar al rellenar los campos. Entonces sí volveremos a
     * rellenarlo en cuanto su configuración llegue.
     */
    private boolean rellenadoEnBlanco;
    /** Preestablecido de piel elegido ahora mismo. */
    private int piel = 0;
    /** Si el aldeano se recoge a dormir. */
    private boolean horario;
    /** Hora (ticks del día) a la que deja de trabajar e irá a dormir. */
    private int cierraEn = VillagerConfig.NOCHE_DESDE;
    /** Hora (ticks del día) a la que se levanta y vuelve a trabajar. */
    private int abreEn = VillagerConfig.NOCHE_HASTA;

    private FlatButton btnCierraMenos, btnCierraMas;
    private FlatButton btnAbreMenos, btnAbreMas;

    private int x, ancho;
    private int yIdentidad, yApariencia, yHorario, yPie;
    private int altoIdentidad, altoApariencia, altoHorario;
    /** Si queda hueco para dar una pista bajo cada control; se quitan si no caben. */
    private boolean conPistas;
    /** Si el retrato cabe en este panel; si no, se oculta después de las pistas. */
    private boolean conPreview;

    /** Zona del retrato (la calcula {@link #calcular}, la usa {@link #dibujar}). */
    private int previewX, previewY;
    /** Columna derecha de la sección de apariencia. */
    private int colDerechaX, colDerechaW;

    public VillagerConfigTab(MarketTabContext ctx) { super(ctx); }

    /** Id del aldeano sobre el que se está abierto el menú, o negativo si no hay. */
    private int entidadId() { return ctx.menu().getAnclaClienteId(); }

    /** ¿Hay un aldeano cargado? */
    public boolean hayAldeano() { return entidadId() >= 0; }

    /** La entidad del aldeano en el cliente, o {@code null} si aún no se ve. */
    private Entity aldeano() {
        // Returns null when there is no level or no villager id.
        if (ctx.mc().level == null || entidadId() < 0) return null;
        return ctx.mc().level.getEntity(entidadId());
    }

    /* ═══════════════ Layout ═══════════════ */

    /** Calcula la posición de los tres bloques según el hueco disponible. */
    private void calcular() {
        x = ctx.contentX();
        // The content is laid out at least 120 wide, even if the area is narrower.
        ancho = Math.max(120, ctx.contentW());

        int arriba = ctx.listTop();
        int abajo = ctx.contentBottom();
        int altoPie = FILA + 4 + ETIQUETA;
        // The footer is 18 + 4 + 10 = 32 high, for the buttons plus the status line. It and one
        // gap come off the space for the body.
        int disponible = abajo - arriba - altoPie - GAP;

        // Si no cabe todo, se quitan primero las pistas y luego el retrato.
        conPistas = true;
        conPreview = true;
        // Runs at most three times. Hints are dropped first, then the preview. If even the bare
        // layout does not fit, the loop stops and the blocks overflow.
        while (alturaNecesaria() > disponible) {
            if (conPistas) { conPistas = false; continue; }
            if (conPreview) { conPreview = false; continue; }
            break; // no cabe ni lo mínimo: quedará algo cortado
        }

        // Same formulas as alturaNecesaria(), now using the final conPistas and conPreview.
        altoIdentidad  = PAD + ETIQUETA + PAD + PAD + ETIQUETA + FILA + (conPistas ? ETIQUETA : 0) + PAD;
        altoApariencia = PAD + ETIQUETA + PAD + PAD + Math.max(conPreview ? PREVIEW_H : 0,
                ETIQUETA + FILA + (conPistas ? ETIQUETA : 0)) + PAD;
        altoHorario    = PAD + ETIQUETA + PAD + PAD + FILA + (horario ? GAP + FILA : 0)
                + (conPistas ? ETIQUETA : 0) + PAD;

        yIdentidad  = arriba;
        yApariencia = yIdentidad + altoIdentidad + GAP;
        yHorario    = yApariencia + altoApariencia + GAP;
        yPie = abajo - altoPie;

        previewX = x + PAD;
        previewY = yApariencia + PAD + ETIQUETA + PAD + PAD;
        colDerechaX = conPreview ? previewX + PREVIEW_W + PAD + 2 : x + PAD;
        // The right column is at least 60 wide, even if it then runs past the block edge.
        colDerechaW = Math.max(60, (x + ancho - PAD) - colDerechaX);
    }

    /** Alto que necesita el cuerpo con las pistas y el retrato, para repartir prioridades. */
    private int alturaNecesaria() {
        // This must stay identical to the heights worked out in calcular(), or the fit test will
        // disagree with the real layout. With hints, the preview and no schedule, the blocks are
        // 72 + 92 + 62 high, plus two gaps, for 240.
        int identidad  = PAD + ETIQUETA + PAD + PAD + ETIQUETA + FILA + (conPistas ? ETIQUETA : 0) + PAD;
        int apariencia = PAD + ETIQUETA + PAD + PAD + Math.max(conPreview ? PREVIEW_H : 0,
                ETIQUETA + FILA + (conPistas ? ETIQUETA : 0)) + PAD;
        int bloqueHorario = PAD + ETIQUETA + PAD + PAD + FILA + (horario ? GAP + FILA : 0)
                + (conPistas ? ETIQUETA : 0) + PAD;
        return identidad + apariencia + bloqueHorario + 2 * GAP;
    }

    /* ═══════════════ Construcción ═══════════════ */

    @Override
    public void construir() {
        calcular();

        campoNombre = ctx.registrar(new FlatEditBox(ctx.font(), 0, 0, 10, FILA,
                Lang.c("gui.telsalio.villager.name")));
        campoNombre.setMaxLength(VillagerConfig.MAX_NOMBRE);
        campoNombre.setHint(Lang.c("gui.telsalio.villager.name_hint"));
        campoNombre.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.name_tip")));

        // Selector de piel: el nombre avanza al siguiente.
        btnPielAnterior = ctx.registrar(new FlatButton(0, 0, FLECHA, FILA, Component.literal("<"),
                b -> cambiarPiel(-1)));
        btnPielAnterior.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.skin_prev")));
        btnPielSiguiente = ctx.registrar(new FlatButton(0, 0, FLECHA, FILA, Component.literal(">"),
                b -> cambiarPiel(1)));
        btnPielSiguiente.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.skin_next")));
        btnPielNombre = ctx.registrar(new FlatButton(0, 0, 10, FILA, Component.empty(),
                b -> cambiarPiel(1)));
        btnPielNombre.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.skin_tip")));

        btnHorario = ctx.registrar(new FlatButton(0, 0, 10, FILA, Component.empty(), b -> {
            horario = !horario;
            actualizarHorario();
            // Layout is redone because the schedule block gains a row when the schedule is on and
            // loses it when off.
            recolocar(ctx.contentW()); // el bloque del horario crece o se encoge
            MarketSounds.click();
        }));
        btnHorario.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.schedule_tip")));

        // Flechas para mover la hora de cierre y la de apertura.
        btnCierraMenos = ctx.registrar(new FlatButton(0, 0, FLECHA, FILA, Component.literal("-"),
                b -> ajustarHora(true, -1)));
        btnCierraMas = ctx.registrar(new FlatButton(0, 0, FLECHA, FILA, Component.literal("+"),
                b -> ajustarHora(true, 1)));
        btnAbreMenos = ctx.registrar(new FlatButton(0, 0, FLECHA, FILA, Component.literal("-"),
                b -> ajustarHora(false, -1)));
        btnAbreMas = ctx.registrar(new FlatButton(0, 0, FLECHA, FILA, Component.literal("+"),
                b -> ajustarHora(false, 1)));
        btnCierraMenos.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.close_tip")));
        btnCierraMas.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.close_tip")));
        btnAbreMenos.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.open_tip")));
        btnAbreMas.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.open_tip")));

        btnGuardar = ctx.registrar(new FlatButton(0, 0, 10, FILA,
                Lang.c("gui.telsalio.villager.save"), b -> guardar()));
        btnDescartar = ctx.registrar(new FlatButton(0, 0, 10, FILA,
                Lang.c("gui.telsalio.villager.discard"), b -> descartar()));
        btnDescartar.setTooltip(Tooltip.create(Lang.c("gui.telsalio.villager.discard_tip")));

        recolocar(ctx.contentW());
        // Resetting the id makes the next fill always apply, even when the same villager is shown
        // again.
        idRellenado = Integer.MIN_VALUE;
        rellenarSiHaceFalta();
    }

    /** Text fields of this tab. */
    public List<FlatEditBox> camposTexto() {
        return campoNombre == null ? List.of() : List.of(campoNombre);
    }

    @Override
    public void recolocar(int anchoNuevo) {
        // Does nothing until construir() has created the widgets.
        if (campoNombre == null) return;
        calcular();

        int yCampo = yIdentidad + PAD + ETIQUETA + PAD + PAD + ETIQUETA;
        colocar(campoNombre, x + PAD, yCampo, ancho - 2 * PAD);

        // El selector de piel vive junto al retrato, en la columna de la derecha.
        int ySelector = previewY + (conPreview ? FILA + 2 : ETIQUETA);
        // The name button takes what is left after two arrows and two 2-pixel gaps, but never less
        // than 30.
        int anchoNombre = Math.max(30, colDerechaW - 2 * FLECHA - 2 * 2);
        colocar(btnPielAnterior, colDerechaX, ySelector, FLECHA);
        colocar(btnPielNombre, colDerechaX + FLECHA + 2, ySelector, anchoNombre);
        colocar(btnPielSiguiente, colDerechaX + FLECHA + 2 + anchoNombre + 2, ySelector, FLECHA);

        int yToggle = yHorario + PAD + ETIQUETA + PAD + PAD;
        colocar(btnHorario, x + PAD, yToggle, ancho - 2 * PAD);

        int yHoras = yToggle + FILA + GAP;
        int mitad = (ancho - 2 * PAD - GAP) / 2;
        // Las flechas van a los extremos de cada mitad, no al borde del bloque.
        colocarPar(btnCierraMenos, btnCierraMas, x + PAD, yHoras, mitad);
        colocarPar(btnAbreMenos, btnAbreMas, x + PAD + mitad + GAP, yHoras,
                ancho - 2 * PAD - mitad - GAP);
        // The hour arrows show only when the tab is visible and the schedule is on.
        boolean mostrarHoras = estaVisible() && horario;
        ctx.mostrar(btnCierraMenos, mostrarHoras);
        ctx.mostrar(btnCierraMas, mostrarHoras);
        ctx.mostrar(btnAbreMenos, mostrarHoras);
        ctx.mostrar(btnAbreMas, mostrarHoras);

        int libre = ancho - 2 * PAD;
        // Two columns need at least 2 × 70 + 7 = 147 pixels. Otherwise Save takes the full width
        // and Discard is hidden.
        boolean dos = libre >= PIE_BTN_MIN * 2 + GAP;
        if (dos) {
            int w = (libre - GAP) / 2;
            colocar(btnGuardar, x + PAD, yPie, w);
            colocar(btnDescartar, x + PAD + w + GAP, yPie, libre - w - GAP);
        } else {
            colocar(btnGuardar, x + PAD, yPie, libre);
        }
        ctx.mostrar(btnDescartar, estaVisible() && dos);
    }

    private void colocarPar(AbstractWidget menos, AbstractWidget mas, int px, int py, int anchoTotal) {
        colocar(menos, px, py, FLECHA);
        colocar(mas, px + anchoTotal - FLECHA, py, FLECHA);
    }

    private void colocar(AbstractWidget w, int px, int py, int ancho) {
        if (w == null) return;
        // Edit boxes are inset 6 pixels on each side of their slot.
        if (w instanceof FlatEditBox) { w.setX(px + 6); w.setWidth(Math.max(10, ancho - 12)); }
        else { w.setX(px); w.setWidth(Math.max(10, ancho)); }
        w.setY(py);
    }

    @Override
    protected void alMostrarse(boolean visible) {
        ctx.mostrar(campoNombre, visible);
        ctx.mostrar(btnPielAnterior, visible);
        ctx.mostrar(btnPielSiguiente, visible);
        ctx.mostrar(btnPielNombre, visible);
        ctx.mostrar(btnHorario, visible);
        ctx.mostrar(btnGuardar, visible);

        // Estos dependen del ancho y del toggle; recolocar() los reparte si toca.
        ctx.mostrar(btnDescartar, false);
        ctx.mostrar(btnCierraMenos, false);
        ctx.mostrar(btnCierraMas, false);
        ctx.mostrar(btnAbreMenos, false);
        ctx.mostrar(btnAbreMas, false);

        if (visible) {
            recolocar(ctx.contentW());
            rellenarSiHaceFalta();
            aplicarPrevisualizacion();
        } else {
            // The local skin preview is dropped whenever the tab is hidden, so an unsaved skin
            // does not stay on the model.
            ClientVillagerConfig.limpiarPrevisualizacion();
        }
    }

    /** El estado de «Guardar» cambia solo (se teclea en el campo y llega del servidor). */
    @Override
    public void actualizar() {
        rellenarSiHaceFalta();
        // Both footer buttons are enabled only while there are unsaved changes.
        if (btnGuardar != null) btnGuardar.active = haySinGuardar();
        if (btnDescartar != null) btnDescartar.active = haySinGuardar();
    }

    /* ═══════════════ Datos ═══════════════ */

    /** Vuelca en los campos la configuración del aldeano, y solo cuando cambia de aldeano. */
    private void rellenarSiHaceFalta() {
        int id = entidadId();
        if (id < 0 || campoNombre == null) return;
        // idRellenado is left as it was, so the next actualizar() tries again once the entity
        // appears.
        if (aldeano() == null) return; // la entidad aún no se ve
        ClientVillagerConfig.Ajustes ajustes = ClientVillagerConfig.de(id);

        // A different villager always overwrites the fields, so edits are never carried over from
        // another one.
        if (id != idRellenado) {
            idRellenado = id;
            aplicar(ajustes);
            return;
        }

        // Mismo aldeano: si se rellenó en blanco y ya llegó su configuración, se
        // aplica, salvo que se esté tecleando el nombre.
        if (rellenadoEnBlanco && ajustes != null && !campoNombre.isFocused()) aplicar(ajustes);
    }

    /** Vuelca una configuración (o los valores vacíos) en los campos. */
    private void aplicar(ClientVillagerConfig.Ajustes ajustes) {
        // Marks that blank defaults were used, so rellenarSiHaceFalta() will refill once the
        // config arrives.
        rellenadoEnBlanco = ajustes == null;
        campoNombre.setValue(ajustes == null ? "" : ajustes.customName());
        piel = ajustes == null ? 0 : VillagerSkins.limpiar(ajustes.skinPreset());
        horario = ajustes != null && ajustes.sleepSchedule();
        cierraEn = ajustes == null ? VillagerConfig.NOCHE_DESDE : ajustes.cierraEn();
        abreEn = ajustes == null ? VillagerConfig.NOCHE_HASTA : ajustes.abreEn();
        actualizarPiel();
        actualizarHorario();
        recolocar(ctx.contentW()); // el bloque del horario crece o se encoge
        aplicarPrevisualizacion();
    }

    /* ═══════════════ Interacción ═══════════════ */

    private void cambiarPiel(int paso) {
        // Must match the number of presets, counting 0 as the original look.
        int total = VillagerSkins.PRESETS + 1; // 0 = original + las cinco pieles
        // floorMod wraps both ways, so stepping back from 0 goes to 5.
        piel = Math.floorMod(piel + paso, total);
        actualizarPiel();
        aplicarPrevisualizacion();
        MarketSounds.click();
    }

    /** Cambia la piel del modelo en el cliente, sin tocar el servidor. */
    private void aplicarPrevisualizacion() {
        if (entidadId() >= 0) ClientVillagerConfig.previsualizar(entidadId(), piel);
    }

    private void actualizarPiel() {
        if (btnPielNombre == null) return;
        btnPielNombre.setMessage(Lang.c(VillagerSkins.claveNombre(piel)));
        btnPielNombre.setToggledOn(piel != 0);
    }

    private void actualizarHorario() {
        if (btnHorario == null) return;
        btnHorario.setMessage(horario
                ? Lang.c("gui.telsalio.villager.schedule_sleep")
                : Lang.c("gui.telsalio.villager.schedule_always"));
        btnHorario.setToggledOn(horario);
    }

    /** Mueve la hora de cierre o la de apertura 500 ticks en el sentido de {@code signo}. */
    private void ajustarHora(boolean esCierre, int signo) {
        // Each step is 500 ticks, which is 30 minutes on the clock shown by reloj().
        int paso = signo * VillagerConfig.PASO_HORA;
        if (esCierre) cierraEn = VillagerConfig.limpiarHora(cierraEn + paso);
        else abreEn = VillagerConfig.limpiarHora(abreEn + paso);
        MarketSounds.click();
    }

    /** Reloj de la hora con su etiqueta, centrado en {@code anchoTotal}. */
    private void reloj(GuiGraphics gfx, String etiqueta, int tick, int px, int py, int anchoTotal) {
        int centro = px + anchoTotal / 2;
        String hora = reloj(tick);
        gfx.drawString(ctx.font(), etiqueta, centro - ctx.font().width(etiqueta) / 2, py,
                MarketTheme.TEXT_DISABLED, false);
        gfx.drawString(ctx.font(), hora, centro - ctx.font().width(hora) / 2, py + 9,
                MarketTheme.TEXT_PRIMARY, false);
    }

    /** Hora del día en formato de reloj. El reloj 0 del juego cae a las 06:00. */
    private static String reloj(int tick) {
        // Converts ticks to minutes since midnight: 1000 ticks are one hour, and tick 0 is 06:00,
        // so 360 minutes are added and the result wraps at 1440. For example, 13000 gives 780 +
        // 360 = 1140, which is 19:00, and 23000 gives 1380 + 360 = 1740 % 1440 = 300, which is
        // 05:00.
        int minutos = (int) ((tick / 1000.0 * 60.0 + 360.0) % 1440.0);
        return String.format("%02d:%02d", minutos / 60, minutos % 60);
    }

    private void guardar() {
        int id = entidadId();
        if (id < 0) return;
        PacketDistributor.sendToServer(new C2SUpdateVillagerConfigPacket(
                id, campoNombre.getValue().trim(), piel, horario, cierraEn, abreEn));
        MarketSounds.click();
    }

    /** Vuelve a lo guardado, también en el modelo. */
    private void descartar() {
        // Applies the stored config, or the blank defaults when there is none. aplicar() also
        // resets the preview.
        aplicar(ClientVillagerConfig.de(entidadId()));
        ctx.limpiarFocoTexto();
        MarketSounds.click();
    }

    /** ¿Hay cambios todavía sin guardar? */
    private boolean haySinGuardar() {
        if (campoNombre == null) return false;
        ClientVillagerConfig.Ajustes ajustes = ClientVillagerConfig.de(entidadId());
        String nombre = ajustes == null ? "" : ajustes.customName();
        int pielGuardada = ajustes == null ? 0 : ajustes.skinPreset();
        boolean horarioGuardado = ajustes != null && ajustes.sleepSchedule();
        int cierraGuardado = ajustes == null ? VillagerConfig.NOCHE_DESDE : ajustes.cierraEn();
        int abreGuardado = ajustes == null ? VillagerConfig.NOCHE_HASTA : ajustes.abreEn();
        // The hours only count as unsaved while the schedule is on. With it off, changed hours
        // never enable Save.
        return !campoNombre.getValue().trim().equals(nombre) || piel != pielGuardada
                || horario != horarioGuardado
                || (horario && (cierraEn != cierraGuardado || abreEn != abreGuardado));
    }

    /* ═══════════════ Pintado ═══════════════ */

    @Override
    public void dibujarFondo(GuiGraphics gfx) {
        if (campoNombre == null) return;

        int x2 = x + ancho;

        // Identidad: el nombre lleva la pista debajo, a ancho completo.
        bloque(gfx, yIdentidad, altoIdentidad, "gui.telsalio.villager.section_identity");
        etiqueta(gfx, Lang.t("gui.telsalio.villager.name"), x + PAD, yIdentidad + PAD + ETIQUETA + PAD + PAD);
        if (conPistas)
            pista(gfx, Lang.t("gui.telsalio.villager.name_hint"), x + PAD,
                    yIdentidad + PAD + ETIQUETA + PAD + PAD + ETIQUETA + FILA + 1, ancho - 2 * PAD);

        // Apariencia: el retrato a la izquierda, el selector y su pista a la derecha.
        bloque(gfx, yApariencia, altoApariencia, "gui.telsalio.villager.section_look");
        etiqueta(gfx, Lang.t("gui.telsalio.villager.skin"), colDerechaX, previewY + (conPreview ? ETIQUETA : 0));
        if (conPistas) {
            // Número de la piel elegida, bajo el selector.
            pista(gfx, piel + " / " + VillagerSkins.PRESETS, colDerechaX,
                    previewY + (conPreview ? FILA + 2 + FILA + 1 : ETIQUETA + FILA + 1), colDerechaW);
        }
        if (conPreview) {
            gfx.fill(previewX, previewY, previewX + PREVIEW_W, previewY + PREVIEW_H, MarketTheme.BG_FIELD);
            MarketTheme.outline(gfx, previewX, previewY, previewX + PREVIEW_W, previewY + PREVIEW_H, MarketTheme.BORDER);
        }

        // Horario: los relojes de cierre y apertura solo salen con el horario activo.
        bloque(gfx, yHorario, altoHorario, "gui.telsalio.villager.section_schedule");
        int yToggle = yHorario + PAD + ETIQUETA + PAD + PAD;
        int yPistaHorario = yToggle + FILA + 1;
        if (horario) {
            int yHoras = yToggle + FILA + GAP;
            int mitad = (ancho - 2 * PAD - GAP) / 2;
            reloj(gfx, Lang.t("gui.telsalio.villager.closes"), cierraEn, x + PAD, yHoras, mitad);
            reloj(gfx, Lang.t("gui.telsalio.villager.opens"), abreEn,
                    x + PAD + mitad + GAP, yHoras, ancho - 2 * PAD - mitad - GAP);
            // With the clocks shown, the hint moves below them.
            yPistaHorario = yHoras + FILA + 1;
        }
        if (conPistas)
            pista(gfx, Lang.t("gui.telsalio.villager.schedule_hint"), x + PAD, yPistaHorario, ancho - 2 * PAD);

        // Separador sobre el pie.
        gfx.fill(x, yPie - GAP + 1, x2, yPie - GAP + 2, MarketTheme.BORDER);
    }

    @Override
    public ItemStack dibujar(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (campoNombre == null) return ItemStack.EMPTY;

        // El retrato del propio modelo, que siempre es el que se está previsualizando.
        if (conPreview && aldeano() instanceof LivingEntity vivo) {
            InventoryScreen.renderEntityInInventoryFollowsMouse(gfx,
                    previewX + 1, previewY + 1,
                    previewX + PREVIEW_W - 1, previewY + PREVIEW_H - 1,
                    22, 0.0F, mouseX, mouseY, vivo);
        }

        // Estado de guardado, bajo los botones del pie.
        String texto;
        int color;
        if (haySinGuardar()) {
            texto = Lang.t("gui.telsalio.villager.unsaved");
            color = MarketTheme.BUY_ORANGE;
        } else {
            texto = Lang.t("gui.telsalio.villager.saved");
            color = MarketTheme.TEXT_DISABLED;
        }
        // The status text is clipped to the block width.
        gfx.drawString(ctx.font(), ctx.recortar(texto, ancho), x + PAD, yPie + FILA + 4, color, false);
        return ItemStack.EMPTY;
    }

    /* ═══════════════ Helpers ═══════════════ */

    private void bloque(GuiGraphics gfx, int y, int alto, String clave) {
        MarketTheme.titledCard(gfx, ctx.font(), x, y, x + ancho, y + alto, Lang.t(clave));
    }

    private void etiqueta(GuiGraphics gfx, String texto, int px, int py) {
        gfx.drawString(ctx.font(), texto, px, py, MarketTheme.TEXT_SECONDARY, false);
    }

    private void pista(GuiGraphics gfx, String texto, int px, int py, int anchoMax) {
        gfx.drawString(ctx.font(), ctx.recortar(texto, anchoMax), px, py, MarketTheme.TEXT_DISABLED, false);
    }
}
