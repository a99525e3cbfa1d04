package com.telsalio.client.screen.tabs;

import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.FlatButton;
import com.telsalio.client.screen.FlatEditBox;
import com.telsalio.client.screen.MarketFormat;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.common.market.OrderType;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.util.MarketMath;
import com.telsalio.network.packets.SyncRulesPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import org.lwjgl.glfw.GLFW;

/**
 * Pestaña de crear orden.
 *
 * Arriba, el RESUMEN de la operación en vivo: vista previa del artículo y
 * tarjetas con el total, las unidades y el saldo, de modo que el jugador vea
 * de un vistazo cuánto recibe o paga. Debajo, la banda de controles en tres
 * columnas (precio y cantidad · artículo · tipo de orden y publicar), que se
 * apila en una sola columna cuando no hay ancho suficiente.
 */
@EventBusSubscriber(modid = "telsalio", value = net.neoforged.api.distmarker.Dist.CLIENT)
public class CreateOrderTab extends MarketTabBase {

    /** Ancho del panel del artículo, en la columna central. */
    private static final int COL_ART_W = 160;
    /** Gutter entre el panel del artículo y cada columna de controles. */
    private static final int COL_GAP = 10;
    /** Ancho mínimo de cada columna de controles antes de apilar todo en una. */
    private static final int COL_MIN_W = 130;

    /** Alto de las tarjetas de estadísticas del resumen. */
    private static final int STAT_CARD_H = 46;

    // ── Configuración del formulario ────────────────────────────────────────────
    /** Holgura uniforme entre tarjetas y respecto a los bordes del panel. */
    private static final int GAP = 8;
    /** Atajos de cantidad. -1 se interpreta como "todo disponible". */
    private static final int[] ATAJOS = {1, 8, 32, 64, -1};
    /** Último precio unitario con el que se publicó cada ítem. */
    private static final Map<String, Long> ULTIMO_PRECIO = new HashMap<>();

    @SubscribeEvent
    public static void onLoggedOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // The remembered prices are static and outlive every screen instance, so they are dropped
        // on logout. That way one session's prices never prefill another's.
        ULTIMO_PRECIO.clear();
    }

    // Componentes que esta pestaña ya construyó; se reubican (no se recrean) en cada relayout.
    private FlatButton ventaBtn;
    private FlatButton compraBtn;
    private FlatEditBox campoCantidad;
    private FlatEditBox campoPrecio;
    private FlatButton crearOrdenBtn;
    private final FlatButton[] atajosBtn = new FlatButton[ATAJOS.length];

    // Estado del formulario.
    private OrderType tipoOrden = OrderType.VENTA;
    /** Copia del último ítem visto en la ranura, para detectar cambios. */
    private net.minecraft.world.item.ItemStack ultimoItemRanura =
            net.minecraft.world.item.ItemStack.EMPTY;

    /** Último mensaje de validación; el tooltip solo se reasigna cuando cambia. */
    private String ultimoMotivoInvalido = null;

    public CreateOrderTab(MarketTabContext ctx) {
        super(ctx);
    }

    // ── Construcción de widgets ────────────────────────────────────────────────

    @Override
    public void construir() {
        // Tipo de orden.
        ventaBtn = ctx.registrar(new FlatButton(0, 0, 60, 22,
                Lang.c("gui.telsalio.label.sale"),
                b -> setTipoOrden(OrderType.VENTA, true)));
        compraBtn = ctx.registrar(new FlatButton(0, 0, 60, 22,
                Lang.c("gui.telsalio.label.purchase"),
                b -> setTipoOrden(OrderType.COMPRA, true)));

        // Campos del formulario.
        campoCantidad = ctx.registrar(new FlatEditBox(ctx.font(), 0, 0, 80, 20,
                Lang.c("gui.telsalio.field.amount")));
        // The wheel's 999_999 cap matches these 6 digits.
        campoCantidad.setMaxLength(6);   // hasta 999999 unidades
        campoCantidad.setValue("1");

        campoPrecio = ctx.registrar(new FlatEditBox(ctx.font(), 0, 0, 80, 20,
                Lang.c("gui.telsalio.field.unit_price")));
        // The wheel's 999_999_999 cap matches these 9 digits.
        campoPrecio.setMaxLength(9);     // hasta 999999999
        campoPrecio.setValue("1");

        crearOrdenBtn = ctx.registrar(new FlatButton(0, 0, 120, 28,
                Lang.c("gui.telsalio.button.create_sell"),
                b -> publicar()));

        // Botones de atajo de cantidad.
        for (int i = 0; i < ATAJOS.length; i++) {
            final int valor = ATAJOS[i];
            atajosBtn[i] = ctx.registrar(new FlatButton(0, 0, 24, 14,
                    Component.literal(valor < 0 ? Lang.t("gui.telsalio.button.all") : String.valueOf(valor)),
                    b -> aplicarAtajo(valor)));
        }

        // No sound here. The current tipoOrden is kept, so rebuilding restores the previous choice
        // and its button label.
        setTipoOrden(tipoOrden, false);
        recolocar(ctx.contentW());
    }

    /** Cambia venta/compra y adapta las etiquetas correspondientes. */
    private void setTipoOrden(OrderType tipo, boolean sonido) {
        this.tipoOrden = tipo;
        boolean venta = (tipo == OrderType.VENTA);
        ventaBtn.setToggledOn(venta);
        compraBtn.setToggledOn(!venta);
        crearOrdenBtn.setMessage(Lang.c(venta
                ? "gui.telsalio.button.create_sell"
                : "gui.telsalio.button.create_buy"));
        if (sonido) MarketSounds.click();
    }

    // ── Geometría ──────────────────────────────────────────────────────────────

    /** Borde superior de la banda de controles, por debajo del resumen. */
    private int bandaTop() {
        return ctx.topPos() - 30;
    }

    /** Borde inferior de la banda de controles, por encima del dock. */
    private int bandaBottom() {
        return ctx.dockTop() - 8;
    }

    /**
     * Borde izquierdo del panel del artículo, centrado en la ranura de
     * entrada. Los márgenes de las columnas derivan de aquí (ver
     * {@link #tresColumnas}).
     */
    private int colArtLeft() {
        // Example: with leftPos 100 the panel starts at 100 + 89 - 80 = 109 and ends at 269. Its
        // center, 189, is the same point used as panelCentroX when drawing.
        return ctx.leftPos() + MarketMenu.INV_X + MarketMenu.INV_WIDTH / 2 - COL_ART_W / 2;
    }

    /**
     * ¿Caben ambas columnas de controles, con el ancho mínimo, a los lados del
     * panel del artículo? Si no, todo se apila en una.
     */
    private boolean tresColumnas() {
        // Both side margins must reach COL_MIN_W (130) after the 10 px gap. Otherwise the layout
        // falls back to one column.
        int margenIzq = colArtLeft() - COL_GAP - ctx.contentX();
        int margenDer = (ctx.contentX() + ctx.contentW())
                - (colArtLeft() + COL_ART_W + COL_GAP);
        return margenIzq >= COL_MIN_W && margenDer >= COL_MIN_W;
    }

    /**
     * Reubica los controles. Tres columnas (panel del artículo en medio,
     * controles a ambos lados) cuando hay holgura; si no, una sola columna
     * apilada y centrada.
     */
    @Override
    public void recolocar(int contentW) {
        // This can be called before construir has created the widgets, and it does nothing until
        // then.
        if (ventaBtn == null) return;

        int bandaTop = bandaTop();
        int y = bandaTop + 30;
        boolean visible = estaVisible();

        // Shortcut buttons exist only in the three-column layout and are hidden whenever the tab
        // is hidden.
        boolean conAtajos = visible && tresColumnas();
        for (FlatButton b : atajosBtn) ctx.mostrar(b, conAtajos);

        if (!tresColumnas()) {
            // Columna única centrada en el área de contenido.
            int cx = ctx.contentX() + contentW / 2;
            // The column width is kept in 120..200. Example: contentW 160 gives colW 140 and half
            // 50. Amount sits at cx - 64, price at cx + 14, with 28 px between them.
            int colW = Math.min(200, Math.max(120, contentW - 20));
            int cIzq = cx - colW / 2;
            int half = Math.min((colW - 40) / 2, 90);
            colocarCampo(campoCantidad, cx - 14 - half, y, half);
            colocarCampo(campoPrecio, cx + 14, y, half);

            y += 30;
            colocarBoton(ventaBtn, cIzq, y, (colW - 6) / 2, 22);
            // Purchase is right-aligned, so any odd pixel left by the halving ends up in the
            // middle gap.
            colocarBoton(compraBtn, cIzq + colW - (colW - 6) / 2, y, (colW - 6) / 2, 22);
            y += 28;
            colocarBoton(crearOrdenBtn, cIzq, y, colW, 24);
            return;
        }

        // Tres columnas.
        int izqIzq = ctx.contentX() + 10;
        // La columna izquierda acaba antes del panel del artículo, con un gap
        // y un margen extra de respiro.
        int izqW = colArtLeft() - COL_GAP - izqIzq - 10;
        // No estirar los campos a un ancho desmesurado: caja centrada en la
        // columna. Ambos campos están en esta misma columna, apilados.
        int campoW = Math.min(180, izqW);
        int campoX = izqIzq + (izqW - campoW) / 2;
        colocarAtajos(campoX, y, campoW);

        y += 18;
        colocarCampo(campoCantidad, campoX, y, campoW);

        y += 40;
        colocarCampo(campoPrecio, campoX, y, campoW);

        // Columna derecha: el tipo arriba, el botón de publicar debajo.
        int derIzq = colArtLeft() + COL_ART_W + COL_GAP + 10;
        int derW = ctx.contentX() + contentW - 10 - derIzq;
        int tabW = (derW - 6) / 2;
        // This resets to the band top so the type buttons line up with the shortcut row on the
        // left.
        y = bandaTop + 30;
        colocarBoton(ventaBtn, derIzq, y, tabW, 24);
        colocarBoton(compraBtn, derIzq + derW - tabW, y, tabW, 24);

        y += 46;
        colocarBoton(crearOrdenBtn, derIzq, y, derW, 32);
    }

    /** Reparte los botones de atajo de cantidad a lo ancho del campo. */
    private void colocarAtajos(int x, int y, int w) {
        int gap = 3;
        // Example: a 180 px field gives (180 - 12) / 5 = 33 px per button. The 20 px floor can
        // push the row past w when the field is narrow.
        int bw = Math.max(20, (w - gap * (ATAJOS.length - 1)) / ATAJOS.length);
        for (int i = 0; i < atajosBtn.length; i++) {
            colocarBoton(atajosBtn[i], x + i * (bw + gap), y, bw, 14);
        }
    }

    private static void colocarBoton(FlatButton b, int x, int y, int w, int h) {
        b.setX(x); b.setY(y); b.setWidth(w); b.setHeight(h);
    }

    /** Coloca un campo dentro de su caja, con 6 px de margen a cada lado. */
    private static void colocarCampo(FlatEditBox f, int x, int y, int w) {
        // A 6 px inset on each side. etiquetaCampo subtracts the same 6 so the label lines up with
        // the box edge.
        f.setX(x + 6);
        f.setY(y);
        f.setWidth(w - 12);
    }

    @Override
    protected void alMostrarse(boolean visible) {
        // Los atajos se gestionan en recolocar (solo se ven en tres columnas),
        // pero no conviene dejarlos visibles al salir de la pestaña.
        ctx.mostrar(ventaBtn, visible);
        ctx.mostrar(compraBtn, visible);
        ctx.mostrar(campoCantidad, visible);
        ctx.mostrar(campoPrecio, visible);
        ctx.mostrar(crearOrdenBtn, visible);
        if (!visible) {
            for (FlatButton b : atajosBtn) ctx.mostrar(b, false);
        } else {
            // On showing, the layout is redone so the shortcut visibility matches the current
            // width.
            recolocar(ctx.contentW());
        }
    }

    // ── Acciones ──────────────────────────────────────────────────────────────

    private void aplicarAtajo(int atajo) {
        // "All" falls back to 1 when nothing is available, so the field never ends up at 0.
        int cantidad = (atajo < 0)
                ? Math.max(1, unidadesDisponibles())
                : atajo;
        campoCantidad.setValue(String.valueOf(cantidad));
        com.telsalio.client.MarketSounds.click();
    }

    private void publicar() {
        // Enter reaches this without going through the button's enabled state, so the same
        // validation as the button runs here. Unparseable text reads as 0 and is rejected with the
        // error sound.
        long cantidad = MarketFormat.parseLong(campoCantidad.getValue(), 0L);
        long precio = MarketFormat.parseLong(campoPrecio.getValue(), 0L);
        if (motivoInvalido() != null) {
            com.telsalio.client.MarketSounds.error();
            return;
        }
        net.minecraft.world.item.ItemStack enRanura = ctx.menu().getInputItem();
        // The key includes the component patch, so two variants of the same item keep separate
        // remembered prices. Nothing is remembered with an empty slot.
        if (!enRanura.isEmpty()) ULTIMO_PRECIO.put(claveItem(enRanura), precio);
        if (tipoOrden == OrderType.VENTA) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.telsalio.network.packets.CreateSellOrderPacket(
                            cantidad, precio, com.telsalio.client.ClientNonce.siguiente()));
        } else {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.telsalio.network.packets.CreateBuyOrderPacket(
                            cantidad, precio, com.telsalio.client.ClientNonce.siguiente()));
        }
    }

    /** Identificador estable de un ítem, componentes incluidos. */
    private static String claveItem(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        String base = (id == null ? "?" : id.toString());
        net.minecraft.core.component.DataComponentPatch parche = stack.getComponentsPatch();
        // Example: a plain stack gives "minecraft:stone". Any component change appends "#" and the
        // patch text, which makes it a different key.
        return parche.isEmpty() ? base : base + "#" + parche;
    }

    /** Unidades del ítem de la ranura que hay en el inventario del jugador (+ ranura). */
    private int unidadesDisponibles() {
        net.minecraft.world.item.ItemStack ranura = ctx.menu().getInputItem();
        // Without a client or player there is no inventory to count, and 0 is reported.
        if (ranura.isEmpty() || ctx.mc() == null || ctx.mc().player == null) return 0;
        int total = ranura.getCount();
        // Only the main inventory list is scanned, and the slot's own count is added first.
        for (net.minecraft.world.item.ItemStack s : ctx.mc().player.getInventory().items) {
            if (!s.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, ranura)) {
                total += s.getCount();
            }
        }
        return total;
    }

    // ── Tick (atajos de venta dependen del inventario que va cambiando) ────────

    /** Mantener el estado del botón de publicar al día en vivo (cualquier fuente de cambio). */
    public void actualizarActiva() {
        sincronizarCantidadConRanura();
        actualizarBotonPublicar();
    }

    /**
     * Al cambiar lo que hay en la ranura, la cantidad se rellena con el tamaño
     * de la pila. Si además es otro ítem, se recupera el último precio
     * unitario con el que se publicó.
     */
    private void sincronizarCantidadConRanura() {
        net.minecraft.world.item.ItemStack actual = ctx.menu().getInputItem();
        // matches compares item, components and count, so any of the three changing gets past this
        // check. Putting the same stack back returns here without touching the fields.
        if (net.minecraft.world.item.ItemStack.matches(actual, ultimoItemRanura)) {
            return;
        }
        // «Cambió» de verdad (otro ítem o componentes distintos) frente a
        // «cambió el tamaño» (misma pila, otras unidades): este último solo
        // actualiza la cantidad, sin tocar el precio.
        boolean itemDistinto = !net.minecraft.world.item.ItemStack.isSameItemSameComponents(actual, ultimoItemRanura);
        // The copy is needed because a stored reference would share the slot's stack. If that
        // stack changed in place, it would still match this field and later changes would go
        // unnoticed.
        ultimoItemRanura = actual.copy();
        // An emptied slot is still recorded, but both fields keep their current text.
        if (!actual.isEmpty() && campoCantidad != null) {
            campoCantidad.setValue(String.valueOf(actual.getCount()));
            if (itemDistinto) {
                Long recordado = ULTIMO_PRECIO.get(claveItem(actual));
                if (recordado != null) {
                    campoPrecio.setValue(String.valueOf(recordado));
                }
            }
        }
    }

    // ── Habilitación del botón (sin forzar la carga de datos) ─────────────────
    //
    // Cada condición lee datos ya disponibles en el cliente (caché de reglas,
    // mercado pausado, saldo) o el inventario local.

    // Firma de lo que decide la habilitación: si no cambia, se sale antes de
    // consultar nada (se llama con mucha frecuencia).
    private long firmaCantidad = Long.MIN_VALUE;
    /**
     * Starting at MIN_VALUE, with firmaTipo null, the first call always counts as a change. The
     * typed fields are capped at 6 and 9 digits, so they can never parse to MIN_VALUE.
     */
    private long firmaPrecio = Long.MIN_VALUE;
    private long firmaSaldo = Long.MIN_VALUE;
    private int firmaItem = Integer.MIN_VALUE;
    private OrderType firmaTipo;
    private SyncRulesPacket firmaReglas;

    private boolean firmaCambio() {
        net.minecraft.world.item.ItemStack ranura = ctx.menu().getInputItem();
        long cantidad = MarketFormat.parseLong(campoCantidad.getValue(), 0);
        long precio = MarketFormat.parseLong(campoPrecio.getValue(), 0);
        long saldo = com.telsalio.client.ClientMarketCache.getBalance();
        // Ítem + unidades disponibles: barato y suficiente para detectar cambios.
        int item = ranura.isEmpty() ? 0 : ranura.getItem().hashCode() * 31 + unidadesDisponibles();
        // Reglas del mercado (pausa incluida): pueden llegar después de rellenar el formulario,
        // y cada sincronización trae un paquete nuevo.
        SyncRulesPacket reglas = com.telsalio.client.ClientMarketCache.getRules();
        if (cantidad == firmaCantidad && precio == firmaPrecio && saldo == firmaSaldo
                && item == firmaItem && tipoOrden == firmaTipo && reglas == firmaReglas) {
            return false;
        }
        firmaCantidad = cantidad; firmaPrecio = precio; firmaSaldo = saldo;
        firmaItem = item; firmaTipo = tipoOrden; firmaReglas = reglas;
        return true;
    }

    /** Motivo para NO publicar, o null si la orden es válida. */
    private String motivoInvalido() {
        // Checks run in order and the first failing one gives the message. A paused market
        // therefore hides every other reason.
        if (com.telsalio.client.ClientMarketCache.isMarketPaused()) {
            return Lang.t("gui.telsalio.warn.paused");
        }
        if (ctx.menu().getInputItem().isEmpty()) {
            return Lang.t("gui.telsalio.warn.no_item");
        }
        long cantidad = MarketFormat.parseLong(campoCantidad.getValue(), 0L);
        if (cantidad <= 0) return Lang.t("gui.telsalio.warn.amount_zero");

        long precio = MarketFormat.parseLong(campoPrecio.getValue(), 0L);
        if (precio <= 0) return Lang.t("gui.telsalio.warn.price_zero");

        long minimo = com.telsalio.client.ClientMarketCache.getMinPrice(ctx.menu().getInputItem());
        if (precio < minimo) return Lang.t("gui.telsalio.warn.min_price", minimo);

        SyncRulesPacket reglas = com.telsalio.client.ClientMarketCache.getRules();
        // Null rules, or a maximum of 0 or less, mean no upper price cap is applied.
        if (reglas != null && reglas.precioMaximo() > 0 && precio > reglas.precioMaximo()) {
            return Lang.t("gui.telsalio.warn.max_price", reglas.precioMaximo());
        }

        // Largest possible product: 999999 × 999999999 = 999,998,000,000,001, which still fits in
        // a long.
        long total = MarketFormat.saturado(cantidad, precio);
        long comision = com.telsalio.client.ClientMarketCache.getListingFee(total);
        long saldo = com.telsalio.client.ClientMarketCache.getBalance();
        if (tipoOrden == OrderType.VENTA) {
            // For a sale the units come from the inventory plus the slot. The fee is the only
            // amount checked against the balance.
            int disponible = unidadesDisponibles();
            if (cantidad > disponible) return Lang.t("gui.telsalio.warn.only_have", disponible);
            if (comision > saldo) {
                return Lang.t("gui.telsalio.warn.not_enough_for_fee",
                        com.telsalio.client.ClientMarketCache.currency().conNombre(comision));
            }
        } else {
            // Compra: hace falta el total más la comisión (suma saturada). Si el
            // total cabe y solo falta para la comisión, el motivo lo indica.
            if (MarketMath.safeAdd(total, comision) > saldo) {
                // The fee-specific message appears only when the total alone fits in the balance
                // and there is a fee. Otherwise the message is the generic shortage.
                return comision > 0 && total <= saldo
                        ? Lang.t("gui.telsalio.warn.not_enough_for_fee",
                                com.telsalio.client.ClientMarketCache.currency().conNombre(comision))
                        : Lang.t("gui.telsalio.warn.not_enough_funds");
            }
        }
        return null;
    }

    /**
     * Activa el botón de publicar solo si la orden es válida; si no lo es, el
     * motivo se muestra como tooltip del botón.
     */
    private void actualizarBotonPublicar() {
        // If nothing in the signature changed, the button's state and tooltip stay as they were.
        if (!firmaCambio()) return;
        String motivo = motivoInvalido();
        crearOrdenBtn.active = (motivo == null);
        // El tooltip solo se reasigna cuando cambia el motivo.
        if (!java.util.Objects.equals(motivo, ultimoMotivoInvalido)) {
            ultimoMotivoInvalido = motivo;
            crearOrdenBtn.setTooltip(motivo == null ? null
                    : net.minecraft.client.gui.components.Tooltip.create(
                            Component.literal(motivo)));
        }
    }

    // ── Rueda del ratón ────────────────────────────────────────────────────────

    @Override
    public boolean ruedaRaton(double mouseX, double mouseY, double delta) {
        // Sin SHIFT se ajusta de uno en uno; con SHIFT de diez en diez. Scroll
        // arriba SUMA, scroll abajo RESTA.
        int paso = (net.minecraft.client.gui.screens.Screen.hasShiftDown() ? 10 : 1)
                * (delta > 0 ? 1 : -1);
        // The amount box is tried first. Returning true consumes the wheel event, so the price box
        // is not adjusted in the same scroll.
        if (ajustarConRueda(campoCantidad, mouseX, mouseY, paso, 999_999L)) return true;
        return ajustarConRueda(campoPrecio, mouseX, mouseY, paso, 999_999_999L);
    }

    private static boolean ajustarConRueda(FlatEditBox caja, double mouseX, double mouseY,
                                           int paso, long maximo) {
        if (caja == null || !caja.isMouseOverBox(mouseX, mouseY)) return false;
        // Unparseable text counts as 1. The result is kept within 1..maximo. Example: "5" with
        // SHIFT and scroll down gives max(1, -5) = 1.
        long v = MarketFormat.parseLong(caja.getValue(), 1L);
        caja.setValue(String.valueOf(Math.max(1L, Math.min(maximo, v + paso))));
        return true;
    }

    // ── Tecla Enter ────────────────────────────────────────────────────────────

    @Override
    public boolean tecla(int keyCode, int scanCode, int modifiers) {
        // En la pestaña "Crear orden", ENTER publica (cualquiera de los dos enters).
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            publicar();
            return true;
        }
        return false;
    }

    // ── Dibujo ─────────────────────────────────────────────────────────────────

    public List<FlatEditBox> camposTexto() {
        List<FlatEditBox> campos = new ArrayList<>();
        if (campoCantidad != null) campos.add(campoCantidad);
        if (campoPrecio != null) campos.add(campoPrecio);
        return campos;
    }

    /**
     * Fondo de la pestaña: panel con título y acento lateral, resumen de la
     * operación arriba y banda de controles debajo.
     */
    @Override
    public void dibujarFondo(GuiGraphics gfx) {
        int contentX = ctx.contentX();
        int contentW = ctx.contentW();
        int panelL = contentX;
        int panelR = contentX + contentW;
        int panelTop = ctx.contentY();
        int panelBottom = ctx.contentBottom();
        int bandaTop = bandaTop();
        // Sin altura suficiente no se dibuja nada.
        if (panelBottom - panelTop < 70) return;

        boolean esVenta = (tipoOrden == OrderType.VENTA);
        int acento = esVenta ? MarketTheme.SELL_GREEN : MarketTheme.BUY_ORANGE;

        // Panel completo enmarcando resumen y controles, con el tipo de orden
        // como título.
        MarketTheme.titledCard(gfx, ctx.font(), panelL, panelTop, panelR, panelBottom,
                Lang.t(esVenta ? "gui.telsalio.title.publish_sell"
                               : "gui.telsalio.title.publish_buy"));

        // Acento vertical en el borde izquierdo, con el color del tipo de orden.
        gfx.fill(panelL, panelTop, panelL + 3, panelBottom, acento);

        // Arriba: resumen (vista previa + totales).
        dibujarResumen(gfx, panelL, panelTop + 22 + 6, panelR, bandaTop - GAP, acento);

        // Separador discreto: marca el inicio de la banda de controles sin
        // partir el panel.
        gfx.fill(panelL + GAP, bandaTop - 4, panelR - GAP, bandaTop - 3, MarketTheme.BORDER);

        // Debajo: panel del artículo y etiquetas de los controles.
        dibujarBandaControles(gfx, bandaTop, esVenta);
    }

    /**
     * Columnas de izquierda a derecha:
     *   izquierda   precio + cantidad — el control
     *   panel       qué artículo va en qué modo, y la disponibilidad real
     *   derecha     qué tipo de orden, y publicar — la decisión va al lado del
     *               botón que compromete.
     * Los márgenes derivan de {@link #colArtLeft}.
     */
    private void dibujarBandaControles(GuiGraphics gfx, int bandaTop, boolean esVenta) {
        int panelCentroX = ctx.leftPos() + MarketMenu.INV_X + MarketMenu.INV_WIDTH / 2;
        int panelBottom = bandaBottom();
        net.minecraft.world.item.ItemStack item = ctx.menu().getInputItem();
        String zona = Lang.t(esVenta ? "gui.telsalio.label.selling_what" : "gui.telsalio.label.buying_what");

        if (!tresColumnas()) {
            // Apilado: título arriba y etiquetas de los campos justo debajo.
            tituloColumna(gfx, panelCentroX, bandaTop + 6, zona);
            etiquetaCampo(gfx, campoCantidad, "gui.telsalio.field.amount", bandaTop + 18);
            // When stacked, both fields sit side by side, so both labels share the same row.
            etiquetaCampo(gfx, campoPrecio, "gui.telsalio.field.unit_price", bandaTop + 18);
            return;
        }

        int artLeft = colArtLeft();
        int artRight = artLeft + COL_ART_W;

        // Panel del artículo (columna central).
        gfx.fill(artLeft - 5, bandaTop + 2, artLeft - 5 + 1, panelBottom - 2, MarketTheme.BORDER);
        gfx.fill(artRight + 5, bandaTop + 2, artRight + 5 + 1, panelBottom - 2, MarketTheme.BORDER);
        tituloColumna(gfx, panelCentroX, bandaTop + 6, zona);
        int nhave = unidadesDisponibles();
        String disp = item.isEmpty()
                ? Lang.t("gui.telsalio.empty.empty_slot")
                : esVenta
                        ? Lang.t("gui.telsalio.warn.only_have", nhave)
                        : Lang.t("gui.telsalio.label.reference", item.getCount());
        gfx.drawString(ctx.font(), disp,
                panelCentroX - ctx.font().width(disp) / 2, bandaTop + 54,
                item.isEmpty() ? MarketTheme.TEXT_DISABLED : MarketTheme.TEXT_SECONDARY, false);

        // Izquierda: título de precio y cantidad, centrado en su espacio.
        int leftCtrX = (ctx.contentX() + artLeft - COL_GAP) / 2;
        tituloColumna(gfx, leftCtrX, bandaTop + 6, Lang.t("gui.telsalio.label.price_and_amount"));
        // Etiquetas sobre cada campo: cantidad arriba, precio abajo.
        etiquetaCampo(gfx, campoCantidad, "gui.telsalio.field.amount", bandaTop + 20);
        etiquetaCampo(gfx, campoPrecio, "gui.telsalio.field.unit_price", bandaTop + 76);

        // Derecha: el título pertenece a los dos botones de tipo. Centrado en
        // su espacio.
        int rightCtrX = (artRight + COL_GAP + ctx.contentX() + ctx.contentW()) / 2;
        tituloColumna(gfx, rightCtrX, bandaTop + 6, Lang.t("gui.telsalio.label.order_type"));
    }

    /** Título centrado de columna. */
    private void tituloColumna(GuiGraphics gfx, int centroX, int y, String texto) {
        gfx.drawString(ctx.font(), texto, centroX - ctx.font().width(texto) / 2, y,
                MarketTheme.TEXT_SECONDARY, false);
    }

    /** Etiqueta de un campo, justo encima de su caja, en tenue. */
    private void etiquetaCampo(GuiGraphics gfx, FlatEditBox caja, String clave, int y) {
        String texto = Lang.t(clave);
        gfx.drawString(ctx.font(), texto, caja.getX() - 6, y, MarketTheme.TEXT_SECONDARY, false);
    }

    // ── Resumen de operación (fila de estadísticas + vista previa) ──

    /**
     * Resumen vivo: vista previa del artículo y el resultado de la operación
     * (total, unidades, saldo, comisión y saldo restante). Todo lee del caché
     * y de los campos.
     */
    private void dibujarResumen(GuiGraphics gfx, int panelL, int panelTop, int panelR, int panelBottom, int acento) {
        // Con poco alto no se dibuja el resumen.
        if (panelBottom - panelTop < 52) return;
        int panelW = panelR - panelL;
        boolean esVenta = (tipoOrden == OrderType.VENTA);
        // Vista previa del ítem de la ranura de entrada.
        net.minecraft.world.item.ItemStack item = ctx.menu().getInputItem();
        long cantidad = MarketFormat.parseLong(campoCantidad.getValue(), 0);
        long precio = MarketFormat.parseLong(campoPrecio.getValue(), 0);
        // The total is 0 whenever either field is zero, negative or unparseable.
        long total = (cantidad > 0 && precio > 0) ? MarketFormat.saturado(cantidad, precio) : 0;
        long saldo = com.telsalio.client.ClientMarketCache.getBalance();
        // Una compra que no llega queda resaltada en rojo.
        boolean faltaSaldo = !esVenta && total > saldo;

        // Fila de tres estadísticas (total / unidades / saldo), cada una con su color de acento.
        int rowY = panelBottom - STAT_CARD_H;
        // Example: panelW 400 gives statW (400 - 20 - 16) / 3 = 121. The third card takes 400 - 20
        // - 258 = 122, so the row fills exactly.
        int statW = (panelW - 20 - GAP * 2) / 3;
        int statX = panelL + 10;
        MarketTheme.statCard(gfx, ctx.font(), statX, rowY, statW, STAT_CARD_H,
                Lang.t(esVenta ? "gui.telsalio.label.you_receive" : "gui.telsalio.label.you_pay"),
                MarketFormat.dineroCompacto(total), MarketTheme.TEXT_GOLD);
        MarketTheme.statCard(gfx, ctx.font(), statX + statW + GAP, rowY, statW, STAT_CARD_H,
                Lang.t("gui.telsalio.label.units"),
                MarketFormat.compacto(cantidad), acento);
        MarketTheme.statCard(gfx, ctx.font(), statX + (statW + GAP) * 2, rowY, panelW - 20 - (statW + GAP) * 2, STAT_CARD_H,
                Lang.t("gui.telsalio.label.your_balance"),
                MarketFormat.dineroCompacto(saldo),
                faltaSaldo ? MarketTheme.DANGER_RED : MarketTheme.TEXT_PRIMARY);

        // Vista previa del artículo encima de la fila.
        int previewH = panelBottom - STAT_CARD_H - 6 - panelTop;
        // Caja muy baja: queda la fila de estadísticas, sin vista previa.
        if (previewH < 76) return;
        int cx = (panelL + panelR) / 2;
        // Centrar verticalmente la vista previa en el alto que queda.
        int pY = panelTop + (previewH - 76) / 2;
        int artSize = 48;
        int iconX = cx - artSize / 2;
        // Marco del ícono, con el color de acento cuando hay artículo.
        MarketTheme.panel(gfx, iconX - 6, pY - 6, iconX + artSize + 6, pY + artSize + 6,
                MarketTheme.BG_FIELD,
                item.isEmpty() ? MarketTheme.BORDER : acento);
        if (!item.isEmpty()) {
            // Ícono de 16 px a escala 3 (48 px).
            gfx.pose().pushPose();
            gfx.pose().translate(iconX, pY, 0.0F);
            gfx.pose().scale(3f, 3f, 1f);
            gfx.renderItem(item, 0, 0);
            gfx.pose().popPose();
        }
        // Nombre bajo el artículo. Sin artículo, un rótulo tenue en su lugar.
        String nombre = item.isEmpty()
                ? Lang.t("gui.telsalio.empty.drag_item")
                : item.getHoverName().getString();
        gfx.drawString(ctx.font(), nombre,
                cx - ctx.font().width(nombre) / 2, pY + artSize + 12,
                item.isEmpty() ? MarketTheme.TEXT_DISABLED : MarketTheme.TEXT_PRIMARY, false);

        if (previewH < 92) return;   // sin sitio para el aviso

        // ── AVISO en vivo ─────────────────────────────────────────────────
        // Rojo = fuera de reglas (saldo o precio mínimo) o saldo restante
        // negativo · tenue = comisión y saldo restante.
        long comision = com.telsalio.client.ClientMarketCache.getListingFee(total);
        long minimo = com.telsalio.client.ClientMarketCache.getMinPrice(item);
        // En compra, la comisión va dentro del desembolso.
        long resto = esVenta ? saldo - comision : saldo - total - comision;
        String aviso;
        int avisoColor;
        if (faltaSaldo) {
            // The missing amount shown excludes the fee.
            aviso = Lang.t("gui.telsalio.warn.missing_funds", total - saldo);
            avisoColor = MarketTheme.DANGER_RED;
        } else if (!item.isEmpty() && precio > 0 && precio < minimo) {
            aviso = Lang.t("gui.telsalio.warn.min_price", minimo);
            avisoColor = MarketTheme.DANGER_RED;
        } else if (comision > 0) {
            aviso = Lang.t("gui.telsalio.label.fee", comision)
                    + Lang.t("gui.telsalio.label.left_after", Math.max(0, resto));
            avisoColor = resto < 0 ? MarketTheme.DANGER_RED : MarketTheme.TEXT_SECONDARY;
        } else {
            // Sin comisión: solo el saldo restante, sin el separador inicial
            // que lo uniría a la comisión.
            String vale = Lang.t("gui.telsalio.label.left_after", Math.max(0, resto)).trim();
            // The label may begin with a "·" joiner meant to follow the fee text. It is stripped
            // when the fee is absent.
            if (vale.startsWith("·")) vale = vale.substring(1).trim();
            aviso = vale;
            avisoColor = resto < 0 ? MarketTheme.DANGER_RED : MarketTheme.TEXT_SECONDARY;
        }
        gfx.drawString(ctx.font(), aviso,
                cx - ctx.font().width(aviso) / 2, pY + 72,
                avisoColor, false);
    }
}
