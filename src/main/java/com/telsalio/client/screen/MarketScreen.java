package com.telsalio.client.screen;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.ClientNonce;
import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.tabs.MarketTabContext;
import com.telsalio.client.screen.tabs.OrdersTabBase;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.CurvaPrecio;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CancelOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.network.packets.RequestRefreshPacket;
import com.telsalio.network.packets.RequestSellerProfilePacket;
import com.telsalio.network.packets.ServerShopEditPacket;
import com.telsalio.network.packets.ServerShopTradePacket;
import com.telsalio.network.packets.SyncRulesPacket;
import com.telsalio.network.packets.SyncSellerProfilePacket;
import com.telsalio.network.packets.UiFeedbackPacket;
import com.telsalio.network.packets.UndoOrderPacket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Market screen: a scalable (88% of the screen) flat panel with a header bar,
 * a sidebar and content cards.
 */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {

    private static final float SCREEN_FRACTION = 0.88F;
    private static final int MIN_PANEL_W = 340;
    private static final int MIN_PANEL_H = 250;

    private static final int MAX_PANEL_W = 700;
    private static final int MAX_PANEL_H = 520;

    private static final int HEADER_H = 32;
    private static final int PAD = 12;

    private static final int ICON_SIZE = 20;

    private static final int ROW_H = 16;
    // Maximum width of the search field row.
    private static final int ROW_W_MAX = 240;

    /** Open/close animation in ms (scale + dim). */
    private static final int ANIM_DURATION_MS = 220;

    /** Initial scale of the opening animation. */
    private static final float ANIM_START_SCALE = 0.35F;

    /** Maximum intensity of the background dim at the end of the animation. */
    private static final int DIM_MAX_ALPHA = 153; // ~0.6 * 255

    private final long openTimeMs = System.currentTimeMillis();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    // Absolute content-area geometry (client coordinates), set each init().
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentBottom;

    // Top and bottom boundaries of the shared "player dock" band (hotbar +
    // inventory) anchored at the panel's foot, spanning the content column.
    private int dockTop;
    private int dockBottom;

    // === Componentes extraídos: estado aislado, UI compartida ===
    /** Superficie que las pestañas usan para cablearse sin ver la pantalla. */
    private final MarketTabContext contexto = new Contexto();
    /** Estado y creación de las vistas. */
    private final Pestanas pestanas = new Pestanas(contexto,
            this::esTiendaAdmin, this::puedeEditar);
    /** Búsqueda paginada de órdenes. */
    private final BusquedaPaginada busqueda =
            new BusquedaPaginada(pestanas::deConsulta, this::textoBuscado,
                    () -> pestanas.en(Vista.STATS));
    /** Barra lateral de navegación y su animación de ancho. */
    private final BarraLateral barra = new BarraLateral();
    /** Placa de saldo y su tooltip. */
    private final PlacaSaldo placaSaldo = new PlacaSaldo();

    /** Tienda admin: alterna el modo edición. */
    private FlatButton edicionBtn;
    /** Admin: id de la entrada en edición en el modal (ID_ALTA = alta nueva); null = cerrado. */
    private Long editandoId;
    private static final long ID_ALTA = -1L; // id del editor para dar de alta una entrada nueva
    private FlatEditBox campoEdCompra;
    private FlatEditBox campoEdVenta;
    private FlatEditBox campoEdStock;
    /** Admin: id pendiente de eliminación (modal de confirmación); null = cerrado. */
    private Long borrandoId;
    /** Último mensaje de validación del editor (precio inválido); null si nada. */
    private String avisoEditor;

    /** Cuándo se publicó la última orden (para la ventana de "deshacer"); 0 si no. */
    private long publicadoEnMs = 0L;
    /** Botón "Deshacer" de la última publicación (visible dentro de su ventana en
     * Explorar, Crear y Mis órdenes). */
    private FlatButton deshacerBtn;
    /** Duración del deslizamiento entre pestañas, en ms. */
    private static final int TAB_ANIM_MS = 140;
    /** Inicio de la transición de pestaña; 0 = sin transición en curso. */
    private long tabAnimStart = 0L;
    /** Botón de sobre con insignia (nº de objetos en el buzón); abre el buzón. */
    private IconButton buzonBtn;
    /** Botón de persona del header: acceso a Estadísticas. */
    private IconButton statsBtn;
    private FlatEditBox campoBuscar;
    /** Compra en curso con modal de confirmación (item, cantidad, clave de orden). */
    private PendingPurchase compraPendiente;
    /** Cantidad a comprar en el modal + edición del número. */
    private final CantidadEntrada cantidad = new CantidadEntrada();
    /** Feedback reciente del servidor (toast): mensaje + tono con fundido de salida. */
    private final AvisoResultado aviso = new AvisoResultado();

    /** Compra o venta esperando confirmación en el modal. */
    private record PendingPurchase(boolean adminShop, long entryId, boolean comprar,
                                   UUID orderId, long cantidadMax, long precioUnidad,
                                   String descripcion) {}

    /** Abre el modal de confirmación con cantidad inicial 1. */
    private void abrirConfirmacion(PendingPurchase compra) {
        // Quantity 1 is the default. Shop trades pass their selected quantity through the other
        // overload instead.
        abrirConfirmacion(compra, 1);
    }

    /** Igual que arriba pero eligiendo la cantidad inicial (p. ej. el lote
     * vigente del catálogo de tienda). */
    private void abrirConfirmacion(PendingPurchase compra, long inicial) {
        compraPendiente = compra;
        // The maximum is fixed here, and later edits are clamped against it.
        cantidad.reiniciar(compra.cantidadMax(), inicial);
    }

    /** Coste total respetando la curva de precios de la tienda (el unitario
     * no existe ahí: sube con cada unidad). */
    private long totalPendiente() {
        if (compraPendiente == null) {
            // No pending trade means no total.
            return 0;
        }
        // Shop totals follow the curve. If the entry has left the catalog, the total falls back to
        // unit price times quantity, the same as for market orders.
        if (compraPendiente.adminShop()) {
            ServerShopEntry entry = entradaPorId(compraPendiente.entryId());
            if (entry != null) {
                return totalTienda(entry, compraPendiente.comprar(), cantidad.valor());
            }
        }
        // Market orders have a flat unit price, so the total is the unit price times the quantity.
        return MarketFormat.saturado(cantidad.valor(), compraPendiente.precioUnidad());
    }

    /** Total de comprar/vender N unidades de una entrada de tienda, con la
     * curva de precios sincronizada. */
    private static long totalTienda(ServerShopEntry entry, boolean comprar, long unidades) {
        CurvaPrecio curva = ClientMarketCache.getCurvaPrecio();
        // The price curve takes an int count. Requests are clamped to [0, Integer.MAX_VALUE], so a
        // negative value becomes 0 and 3_000_000_000 becomes 2_147_483_647.
        int n = (int) Math.max(0, Math.min(Integer.MAX_VALUE, unidades));
        return comprar
                ? curva.totalCompra(entry.precioCompra, entry.precioCompraBase, n)
                : curva.totalVenta(entry.precioVenta, entry.precioVentaBase, n);
    }

    public MarketScreen(MarketMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    private boolean esTiendaAdmin() {
        return menu.isAdminShop();
    }

    @Override
    protected void init() {
        // Geometry must be set before super.init(). Vanilla centres leftPos/topPos from
        // imageWidth/imageHeight there, and anchorSlotBlock() then overrides both.
        computePanelGeometry();
        super.init();

        // Geometría base (recolocada luego si la barra lateral cambia su ancho).
        anchorSlotBlock();

        buildHeaderButtons();
        buildSidebar();
        buildSearchRow();
        buildChromeComun();
        pestanas.construirTodas();

        // Pestaña inicial: la recordada, solo la primera vez que se monta la pantalla.
        if (!pestanaInicialAplicada) {
            pestanaInicialAplicada = true;
            pestanas.poner(pestanaRecordada());
        }
        applyTabVisibility(pestanas.actual());
    }

    /** Pestaña con la que abre el mercado. */
    private Vista pestanaRecordada() {
        // The admin shop ignores the remembered tab and keeps the current one.
        if (esTiendaAdmin()) {
            return pestanas.actual();
        }
        Vista recordada = TelsaLioConfig.recordado(TelsaLioConfig.LAST_TAB,
                Vista.class, Vista.EXPLORAR);
        // Solo vale una pestaña del ciclo actual; la del aldeano no se restaura.
        for (Vista vista : pestanas.ciclo()) {
            if (vista == recordada && vista != Vista.ALDEANO) {
                return vista;
            }
        }
        return Vista.EXPLORAR;
    }

    /** removed() se ejecuta al cerrar la pantalla por cualquier vía: el momento
     * de recordar la pestaña. */
    @Override
    public void removed() {
        // Mirrors pestanaRecordada(): the admin shop and the villager tab are never stored.
        if (!esTiendaAdmin() && pestanas.actual() != Vista.ALDEANO) {
            TelsaLioConfig.recordar(TelsaLioConfig.LAST_TAB, pestanas.actual());
        }
        super.removed();
    }

    private boolean pestanaInicialAplicada;

    private void computePanelGeometry() {
        // Example at 480x270 scaled: 480*0.88 = 422.4, which rounds to 422 and stays inside [340,
        // 700]. The height gives 237.6, which rounds to 238 and is raised to 250.
        panelW = clamp(Math.round(width * SCREEN_FRACTION), MIN_PANEL_W, MAX_PANEL_W);
        panelH = clamp(Math.round(height * SCREEN_FRACTION), MIN_PANEL_H, MAX_PANEL_H);
        // Applied after the clamp, so on screens narrower than MIN + 8 the panel shrinks below the
        // minimum rather than overflowing. For example, a width of 300 gives 292.
        panelW = Math.min(panelW, width - 8);
        panelH = Math.min(panelH, height - 8);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        imageWidth = panelW;
        imageHeight = panelH;

        contentX = panelX + PAD;
        contentY = panelY + HEADER_H + PAD;
        contentW = anchoContenido();
    }

    /** Ancho del área de contenido con la barra lateral a su ancho actual. */
    private int anchoContenido() {
        // Recomputed on every sidebar animation step, so the column narrows while the bar widens.
        return panelW - PAD * 2 - barra.anchoOcupado(esTiendaAdmin());
    }

    private void anchorSlotBlock() {
        // Bloque de ranuras anclado al pie del panel (200 px de alto), centrado en la columna.
        topPos = panelY + panelH - PAD - MarketMenu.DOCK_HEIGHT;
        centrarBloqueRanuras(contentW);
        inventoryLabelY = 110;

        // Banda de la "dock del jugador" alrededor del inventario y la hotbar.
        dockTop = topPos + MarketMenu.INV_Y - 20;
        dockBottom = topPos + MarketMenu.HOTBAR_Y + 24;

        // El contenido de las pestañas termina justo encima de la dock.
        contentBottom = dockTop - 6;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void buildHeaderButtons() {
        // Centres the 20 px icons in the 32 px header, 6 px below its top.
        int y = panelY + (HEADER_H - ICON_SIZE) / 2;
        int x = panelX + panelW - PAD - ICON_SIZE;
        // Estadísticas: persona a la derecha del todo.
        statsBtn = new IconButton(x, y, ICON_SIZE, IconButton.Icon.PERSONA,
                Lang.c("gui.telsalio.tab.stats"),
                button -> switchTab(Vista.STATS));
        // Buzón: sobre con insignia, a la izquierda de Estadísticas.
        buzonBtn = new IconButton(x - ICON_SIZE - 6, y, ICON_SIZE, IconButton.Icon.SOBRE,
                Lang.c("gui.telsalio.tab.mailbox"),
                button -> switchTab(Vista.BUZON));
        addRenderableWidget(buzonBtn);

        addRenderableWidget(statsBtn);

        // Tienda admin: botón "Editar", a la izquierda del buzón.
        // Alterna el modo edición de la tienda (comprobado en el server).
        edicionBtn = new FlatButton(x - ICON_SIZE - 6 - ICON_SIZE - 6 - 104, y,
                104, 20, Lang.c("gui.telsalio.button.edit_mode"),
                button -> alternarModoEdicion());
        // Reads the tab's edit state, so the toggle survives init() reruns.
        edicionBtn.setToggledOn(enModoEdicion());
        addRenderableWidget(edicionBtn);
    }

    private void buildSidebar() {
        // Recorded so that alCambiarReglas() can tell whether the villager tab appeared or
        // vanished since the last build.
        aldeanoEnBarra = pestanas.hayAldeanoConfigurable();
        barra.construir(panelX, panelY, panelW, panelH, esTiendaAdmin(), aldeanoEnBarra,
                widget -> addRenderableWidget(widget), this::switchTab);
    }

    /** Avanza la animación; al cambiar el ancho de la columna, recoloca la
     * geometría (slots, búsqueda, pestañas). */
    private void updateSidebarAnimation() {
        if (!barra.avanzar(esTiendaAdmin())) {
            return;
        }
        int anchoAhora = anchoContenido();
        // Relayout runs only on an actual width change, not on every animation step.
        if (anchoAhora != contentW) {
            relayoutContent(anchoAhora);
        }
        barra.acompanar();
    }

    /** Recalcula la geometría interna ante un nuevo ancho de columna. */
    private void relayoutContent(int nuevoAncho) {
        contentW = nuevoAncho;
        centrarBloqueRanuras(nuevoAncho);
        if (campoBuscar != null) {
            int stripY = MarketTheme.filaControlY(contentY);
            // The search box takes a third of the column, clamped to [110, 240], and is
            // right-aligned. For example, a width of 400 gives w = 133, so the box starts at
            // contentX + 267 and is 121 px wide.
            int w = Math.min(ROW_W_MAX, Math.max(110, nuevoAncho / 3));
            campoBuscar.setX(contentX + nuevoAncho - 6 - w + 6);
            campoBuscar.setY(stripY);
            campoBuscar.setWidth(w - 12);
        }
        pestanas.recolocarTodas(nuevoAncho);
    }

    /** Centra la cuadrícula de 9 columnas (162 px) en la columna de contenido. */
    private void centrarBloqueRanuras(int ancho) {
        // The vanilla grid starts 8 px right of leftPos, so the -8 puts the 162 px grid itself in
        // the centre. For example, a width of 400 leaves 119 px on each side.
        leftPos = contentX + (ancho - MarketMenu.INV_WIDTH) / 2 - MarketMenu.INV_X;
    }

    private void buildSearchRow() {
        // Placed at a temporary spot. relayoutContent() moves and resizes it to the column
        // whenever tab visibility is applied.
        campoBuscar = new FlatEditBox(font, contentX, contentY, ROW_W_MAX, ROW_H,
                Lang.c("gui.telsalio.field.search"));
        campoBuscar.setMaxLength(48);
        campoBuscar.setHint(Lang.c("gui.telsalio.field.search"));
        campoBuscar.setBotonLimpiar(MarketSounds::click);
        campoBuscar.setTooltip(Tooltip.create(Lang.c("gui.telsalio.tooltip.search_syntax")));
        campoBuscar.setTooltipDelay(Duration.ofMillis(700));
        addRenderableWidget(campoBuscar);
    }

    /** Borra el texto de búsqueda si hay uno; true si lo hizo (el ESC consumido). */
    private boolean limpiarBusqueda() {
        if (campoBuscar != null && campoBuscar.visible && !campoBuscar.getValue().isEmpty()) {
            campoBuscar.setValue("");
            MarketSounds.click();
            return true;
        }
        return false;
    }

    /** Texto de búsqueda, vacío si el campo no existe. */
    private String textoBuscado() {
        // Empty until buildSearchRow() has run.
        return campoBuscar == null ? "" : campoBuscar.getValue();
    }

    /** ¿El modo editar de la tienda se ofrece en esta pantalla? Exige ser admin
     * de cara: el server re-valida, pero sin esto se mostraría un botón inútil. */
    private boolean puedeEditar() {
        // Rules may not have arrived yet. Until they do, the edit mode is not offered.
        SyncRulesPacket reglas = ClientMarketCache.getRules();
        return esTiendaAdmin() && reglas != null && reglas.esAdmin();
    }

    private boolean enModoEdicion() {
        return pestanas.tienda().enModoEdicion();
    }

    /** Alterna el modo edición de la tienda (Editar ON/OFF). */
    private void alternarModoEdicion() {
        boolean nuevo = !enModoEdicion();

        // Al salir de edición se devuelve lo soltado en la ranura, salvo que cerrar
        // el editor ya lo haya pedido.
        boolean yaSoltada = cerrarEditor();
        borrandoId = null;
        if (!nuevo && !yaSoltada && !menu.getInputItem().isEmpty()) {
            pedirSoltarRanura();
        }

        pestanas.tienda().setModoEdicion(nuevo);
        edicionBtn.setToggledOn(nuevo);
        pestanas.tienda().alMostrar(true);
        actualizarRanuraEdicion();
        MarketSounds.click();
    }

    /** Si la ranura del editor tenía item el frame anterior (para detectar el "acaba de llegar"). */
    private boolean ranuraEditorTeniaItem = false;
    /** Si había pestaña de aldeano en la barra lateral la última vez que se montó el chrome. */
    private boolean aldeanoEnBarra;

    /** Reglas sincronizadas: solo se reconstruyen los widgets si la pestaña del
     * aldeano aparece o desaparece de la barra lateral. */
    public void alCambiarReglas() {
        if (pestanas.hayAldeanoConfigurable() != aldeanoEnBarra) {
            // rebuildWidgets() reruns init(), and with it the whole geometry and widget set.
            rebuildWidgets();
        } else if (esTiendaAdmin()) {
            // El botón Editar depende de las reglas (permiso de admin).
            show(edicionBtn, !pestanas.en(Vista.BUZON) && !pestanas.en(Vista.STATS) && puedeEditar());
        }
    }

    /** Activa/desactiva la ranura de editar según el modo edición (de la tienda del admin). */
    private void actualizarRanuraEdicion() {
        // The editor slot is active only on the catalog, in edit mode, with no modal open.
        // render() calls this every frame, so the state is reasserted there.
        boolean enCatalogo = esTiendaAdmin()
                && !pestanas.en(Vista.BUZON)
                && !pestanas.en(Vista.STATS);
        boolean modalAbierto = editandoId != null || borrandoId != null
                || compraPendiente != null || perfilAbierto;
        menu.inputSlotActive = enCatalogo
                && enModoEdicion() && !modalAbierto;
    }

    /** En modo edición, un ítem recién soltado en la ranura abre el editor en alta nueva. */
    private void abrirEditorAlSoltarItem() {
        boolean tieneItem = !menu.getInputItem().isEmpty();
        // Only an empty-to-filled change counts, so an item left in the slot does not reopen the
        // editor every frame. The flag only updates while this method runs.
        boolean acabaDeLlegar = tieneItem && !ranuraEditorTeniaItem;
        ranuraEditorTeniaItem = tieneItem;
        if (acabaDeLlegar && editandoId == null && borrandoId == null) {
            // Row -1 resolves to no entry, which opens the editor as a new entry.
            abrirEditor(-1);
        }
    }

    /** Id de la entrada del catálogo en la fila visible; 0 si no hay entrada. */
    private long idDeFila(int fila) {
        // Id 0 is reserved for "no entry", so callers treat 0 as an empty row.
        List<ServerShopEntry> catalogo = ClientMarketCache.getAdminCatalog();
        if (fila < 0 || fila >= catalogo.size()) {
            return ServerShopEntry.ID_NINGUNO;
        }
        return catalogo.get(fila).id;
    }

    private ServerShopEntry entradaPorId(Long id) {
        // ID_ALTA never matches a catalog entry, so an add has no entry to look up.
        if (id == null || id == ID_ALTA) {
            return null;
        }
        for (ServerShopEntry entrada : ClientMarketCache.getAdminCatalog()) {
            if (entrada.id == id) {
                return entrada;
            }
        }
        return null;
    }

    /** Abre el editor para la fila visible; sin entrada en ella, en alta nueva. */
    private void abrirEditor(int fila) {
        long id = idDeFila(fila);
        abrirEditorPorId(id == ServerShopEntry.ID_NINGUNO ? ID_ALTA : id);
    }

    /** Abre el editor para la entrada con ese id (ID_ALTA = alta nueva). */
    private void abrirEditorPorId(long id) {
        editandoId = id;
        borrandoId = null;
        avisoEditor = null;

        // Alta: precios 0 y stock -1. Edición: valores actuales.
        long compra = 0;
        long venta = 0;
        int stock = ServerShopEntry.STOCK_INFINITO;
        ServerShopEntry entrada = entradaPorId(id);
        if (entrada != null) {
            compra = entrada.precioCompra;
            venta = entrada.precioVenta;
            stock = entrada.stock;
        }
        campoEdCompra.setValue(String.valueOf(compra));
        campoEdVenta.setValue(String.valueOf(venta));
        campoEdStock.setValue(String.valueOf(stock));
        mostrarCamposEditor(true);

        // Focus inicial en comprar, para poder teclear el precio al momento.
        setFocused(campoEdCompra);
        campoEdCompra.setFocused(true);
        MarketSounds.click();
    }

    /** Pide al servidor que devuelva el ítem soltado en la ranura del editor. */
    private void pedirSoltarRanura() {
        PacketDistributor.sendToServer(
                new ServerShopEditPacket(ServerShopEditPacket.Accion.SOLTAR, -1, 0, 0, -1, ClientNonce.siguiente()));
    }

    /** Cierra el editor. Devuelve true si pidió al servidor soltar el ítem de un
     * alta (SOLTAR), para que el llamador no lo pida otra vez. */
    private boolean cerrarEditor() {
        // The null check comes first because editandoId is a Long. Comparing a null Long with
        // ID_ALTA would throw on unboxing.
        boolean eraAlta = editandoId != null && editandoId == ID_ALTA;
        editandoId = null;
        avisoEditor = null;
        mostrarCamposEditor(false);
        clearTextFocus();
        // Only an unfinished add hands back the slot item. Closing an edit of an existing entry
        // leaves the slot as it is.
        if (eraAlta && !menu.getInputItem().isEmpty()) {
            pedirSoltarRanura();
            return true;
        }
        return false;
    }

    /** Muestra/oculta y reancla las cajas del editor (solo visibles con el modal abierto). */
    private void mostrarCamposEditor(boolean visible) {
        show(campoEdCompra, visible);
        show(campoEdVenta, visible);
        show(campoEdStock, visible);
        if (!visible) {
            return;
        }
        // The boxes follow the modal's centre on every open, so they track resizes.
        int x = edX() + ED_MARGEN;
        int w = ED_W - ED_MARGEN * 2;
        // Each box sits 12 px below its label row. At ED_H 196 this places them at 58, 94 and 130
        // within the modal.
        colocarCampo(campoEdCompra, x, edY() + ED_FILA_1 + 12, w);
        colocarCampo(campoEdVenta, x, edY() + ED_FILA_2 + 12, w);
        colocarCampo(campoEdStock, x, edY() + ED_FILA_3 + 12, w);
    }

    /** Lee y valida las 3 cajas y envía la entrada al servidor. Si hay error no
     * cierra (muestra el aviso). Regla: al menos un precio > 0, y el precio de
     * venta no puede superar al de compra. */
    private void confirmarEditor() {
        if (editandoId == null) {
            return;
        }

        long compra = Math.max(0, parseLong(campoEdCompra.getValue(), 0));
        long venta = Math.max(0, parseLong(campoEdVenta.getValue(), 0));
        // Prices below 0 become 0. Stock is clamped to [-1, 1_000_000], and an unreadable value
        // becomes -1.
        int stock = (int) Math.max(ServerShopEntry.STOCK_INFINITO,
                Math.min(1_000_000, parseLong(campoEdStock.getValue(), ServerShopEntry.STOCK_INFINITO)));

        if (compra <= 0 && venta <= 0) {
            avisoEditor = Lang.t("gui.telsalio.warn.need_one_price");
            MarketSounds.error();
            return;
        }
        // Anti-farm: lo que paga la tienda no puede superar lo que cobra.
        if (compra > 0 && venta > compra) {
            avisoEditor = Lang.t("gui.telsalio.warn.buyback_too_high");
            MarketSounds.error();
            return;
        }

        avisoEditor = null;
        ServerShopEditPacket.Accion accion = editandoId == ID_ALTA
                ? ServerShopEditPacket.Accion.AÑADIR : ServerShopEditPacket.Accion.EDITAR;
        PacketDistributor.sendToServer(
                new ServerShopEditPacket(accion, editandoId, compra, venta, stock, ClientNonce.siguiente()));
        // Unlike cerrarEditor(), this never asks the server to release the slot item. The add or
        // edit packet is sent instead.
        editandoId = null;
        mostrarCamposEditor(false);
        clearTextFocus();
        MarketSounds.click();
    }

    /** Confirma el borrado de la entrada pendiente y manda el paquete. */
    private void confirmarBorrado() {
        // A second confirm has no effect, because borrandoId is cleared once the packet is sent.
        if (borrandoId == null) {
            return;
        }
        PacketDistributor.sendToServer(
                new ServerShopEditPacket(ServerShopEditPacket.Accion.ELIMINAR, borrandoId, 0, 0, -1, ClientNonce.siguiente()));
        borrandoId = null;
        MarketSounds.click();
    }

    /** Recoloca una caja del editor dentro de su fila. */
    private static void colocarCampo(FlatEditBox campo, int boxX, int boxY, int boxW) {
        campo.setX(boxX + 6);
        campo.setY(boxY);
        campo.setWidth(boxW - 12);
    }

    /** Instancia el botón Deshacer y las cajas del editor; se registran con
     * addWidget y se dibujan a mano. */
    private void buildChromeComun() {
        deshacerBtn = new FlatButton(0, 0, 150, 18, Lang.c("gui.telsalio.label.undo_publish"), b -> {
            PacketDistributor.sendToServer(
                    new UndoOrderPacket(ClientNonce.siguiente()));
            publicadoEnMs = 0;
            ultimoSegundoDeshacer = -1;
            // No readoptar la ventana del servidor hasta que confirme el deshacer.
            deshacerPedido = true;
            MarketSounds.click();
        });
        // addWidget gives it input without drawing it. render() paints it inside the scaled pose.
        addWidget(deshacerBtn);

        // Un init() repetido conserva lo tecleado en el editor.
        String previaCompra = campoEdCompra == null ? "" : campoEdCompra.getValue();
        String previaVenta = campoEdVenta == null ? "" : campoEdVenta.getValue();
        String previaStock = campoEdStock == null ? "" : campoEdStock.getValue();
        campoEdCompra = new FlatEditBox(font, 0, 0, 120, 18, Lang.c("gui.telsalio.label.buy_price"));
        campoEdCompra.setMaxLength(10);
        campoEdVenta = new FlatEditBox(font, 0, 0, 120, 18, Lang.c("gui.telsalio.label.sell_price"));
        campoEdVenta.setMaxLength(10);
        campoEdStock = new FlatEditBox(font, 0, 0, 120, 18, Lang.c("gui.telsalio.label.stock"));
        campoEdStock.setMaxLength(8);
        campoEdCompra.setValue(previaCompra);
        campoEdVenta.setValue(previaVenta);
        campoEdStock.setValue(previaStock);

        // Registered without drawing. renderEditorDialog draws them only while the editor modal is
        // open.
        addWidget(campoEdCompra);
        addWidget(campoEdVenta);
        addWidget(campoEdStock);
    }

    /** Cambia la pestaña visible, lanza el deslizamiento y cierra el editor de precios. */
    private void switchTab(Vista vista) {
        if (!pestanas.en(vista)) {
            clearTextFocus();
            // Entre dos pestañas de órdenes se invalidan los resultados de la anterior.
            if (vista.esDeOrdenes() && pestanas.actual().esDeOrdenes()) {
                pestanas.invalidarOrdenes();
            }
            // Re-clicking the current tab does not slide and does not close the editor. It still
            // re-applies visibility below, which re-sends the refresh.
            tabAnimStart = System.currentTimeMillis(); // desliza solo al cambiar de pestaña
            cerrarEditor();
            borrandoId = null;
        }
        applyTabVisibility(vista);
        MarketSounds.click();
    }

    /** Cajas de texto de la pantalla y de las pestañas, visibles o no. */
    private List<FlatEditBox> camposDeTexto() {
        // The order here is the Tab order: search, then the tab's boxes, then buy, sell and stock.
        List<FlatEditBox> campos = new ArrayList<>();
        if (campoBuscar != null) {
            campos.add(campoBuscar);
        }
        campos.addAll(pestanas.camposTexto());
        if (campoEdCompra != null) {
            campos.add(campoEdCompra);
        }
        if (campoEdVenta != null) {
            campos.add(campoEdVenta);
        }
        if (campoEdStock != null) {
            campos.add(campoEdStock);
        }
        return campos;
    }

    /** Quita el foco de la pantalla y de todas las cajas de texto. */
    private void clearTextFocus() {
        setFocused(null);
        for (FlatEditBox campo : camposDeTexto()) {
            campo.setFocused(false);
        }
    }

    /** El box que recibe teclado, o null: foco real y visible (un box oculto
     * no se dibuja, así que tampoco puede "tener el cursor"). */
    private FlatEditBox focusedBox() {
        for (FlatEditBox campo : camposDeTexto()) {
            if (isTypingIn(campo)) {
                return campo;
            }
        }
        return null;
    }

    private static boolean isTypingIn(FlatEditBox box) {
        // Focus alone is not enough: a hidden box never receives typing.
        return box != null && box.visible && box.isFocused();
    }

    /** Shows the controls of the active tab and hides the rest. */
    private void applyTabVisibility(Vista vista) {
        pestanas.poner(vista);
        if (esTiendaAdmin()) {
            applyAdminShopVisibility(vista);
            return;
        }
        boolean explorar = vista == Vista.EXPLORAR;
        boolean crear = vista == Vista.CREAR;
        boolean mis = vista == Vista.MIS_ORDENES;

        show(campoBuscar, explorar || mis);
        show(edicionBtn, false);
        mostrarCamposEditor(false);
        // La ranura input única del mercado: solo disponible en Crear.
        menu.inputSlotActive = crear;
        barra.marcarActiva(vista, false);
        buzonBtn.setToggledOn(vista == Vista.BUZON);
        statsBtn.setToggledOn(vista == Vista.STATS);

        // Recoloca el contenido al ancho actual.
        relayoutContent(contentW);

        // Pide datos frescos al servidor y relanza la búsqueda.
        PacketDistributor.sendToServer(
                new RequestRefreshPacket());
        busqueda.pedir(true);
    }

    /** Shop admin: no search or undo; the edit button only on the catalog and
     * for administrators. */
    private void applyAdminShopVisibility(Vista vista) {
        boolean buzon = vista == Vista.BUZON;
        boolean stats = vista == Vista.STATS;
        // The shop and the edit mode share one panel, so every tab other than mailbox and stats is
        // the catalog.
        boolean catalogo = !buzon && !stats; // tienda / editar (comparten el panel)

        show(campoBuscar, false);
        show(deshacerBtn, false);            // no hay pedidos en la tienda del admin
        show(edicionBtn, catalogo && puedeEditar());
        mostrarCamposEditor(editandoId != null);

        actualizarRanuraEdicion();
        barra.marcarActiva(vista, true);
        buzonBtn.setToggledOn(buzon);
        statsBtn.setToggledOn(stats);

        // Recoloca el contenido al ancho actual.
        relayoutContent(contentW);

        // Datos frescos al entrar.
        PacketDistributor.sendToServer(
                new RequestRefreshPacket());
    }

    private static void show(AbstractWidget widget, boolean shown) {
        if (widget == null) {
            return;
        }
        widget.visible = shown;
        // Hidden widgets are also made inactive, so they receive no clicks or keys.
        widget.active = shown;
    }

    // --- Animación de cierre ---
    /** Start (ms) of the closing animation; 0 = none (screen open). */
    private long cierreIniciadoMs = 0L;

    // --- Modal de confirmación de compra (cantidad + total) ---
    private static final int DLG_W = 280;
    private static final int DLG_H = 138;
    private static final int DLG_BTN_W = 120;
    private static final int DLG_BTN_H = 22;
    private static final int DLG_FIELD_W = 108;
    private static final int DLG_STEP_W = 26;
    private static final int DLG_STEP_H = 18;

    // --- Modal del editor admin (envase plano con 3 cajas) ---
    private static final int ED_W = 250;
    private static final int ED_H = 196;
    // Filas de las etiquetas de las cajas (posición dentro del modal).
    private static final int ED_FILA_1 = 46;
    private static final int ED_FILA_2 = 82;
    private static final int ED_FILA_3 = 118;
    private static final int ED_MARGEN = 16;
    private static final int ED_HUECO = 10; // separación entre los dos botones

    // --- Modal de perfil de seller ---
    private static final int PERFIL_W = 260;
    private static final int PERFIL_H = 152;
    private boolean perfilAbierto;

    private boolean cerrando() {
        return cierreIniciadoMs != 0L;
    }

    /** 0→1 mientras el cierre avanza; 1 = terminado (entonces se cierra de verdad). */
    private float cierreProgress() {
        if (!cerrando()) {
            return 0f;
        }
        float raw = (System.currentTimeMillis() - cierreIniciadoMs) / (float) ANIM_DURATION_MS;
        return Math.max(0f, Math.min(1f, raw));
    }

    /** Progreso de la animación: apertura con ease-out, cierre de 1 a 0. */
    private float progresoVisual() {
        if (!cerrando()) {
            return animProgress();
        }
        float t = cierreProgress();
        // Eases in on close. For example, halfway through the fade (t = 0.5) the panel still shows
        // 0.875 of its size progress.
        return 1f - t * t * t;
    }

    @Override
    public void onClose() {
        if (cerrando()) {
            // Repeated close requests (ESC pressed again, for example) must not restart the timer,
            // or the fade would jump back.
            return; // ya en marcha: no reiniciar ni acumular
        }
        clearTextFocus();
        cierreIniciadoMs = System.currentTimeMillis();
    }

    /** Cierre real al terminar el fundido; deja la ranura de entrada activa de nuevo. */
    private void cerrarDeVerdad() {
        // super.onClose() must come last, since it leaves the screen.
        menu.inputSlotActive = true;
        super.onClose();
    }

    private void onFulfill(MarketOrder order, boolean dobleClic) {
        // La confirmación depende del coste total en moneda, no de las unidades.
        long total = MarketFormat.saturado(order.precioUnidad, order.cantidad);
        boolean atajoRapido = hasShiftDown() && !dobleClic;
        // A double click always opens the modal. Shift alone sends at once, whatever the total.
        // Without either, only a single-unit order below the threshold skips the modal, so an
        // order of 2 units always asks.
        if (atajoRapido || (!dobleClic
                && order.cantidad <= 1L && !necesitaConfirmacion(total))) {
            // Shift-click envía directamente, sin modal.
            PacketDistributor.sendToServer(
                    new FulfillOrderPacket(order.orderId, order.cantidad, ClientNonce.siguiente()));
            return;
        }
        // For a market order, comprar follows whether the order is a sell order. entryId stays 0
        // and orderId identifies the target.
        abrirConfirmacion(new PendingPurchase(false, ServerShopEntry.ID_NINGUNO, order.type.isSell(),
                order.orderId, order.cantidad, order.precioUnidad, order.itemTemplate.getHoverName().getString()));
    }

    /** Total a partir del cual se exige modal, leído del config sincronizado por el
     * servidor. */
    private boolean necesitaConfirmacion(long total) {
        // The threshold comes from the server config. A total equal to it already needs
        // confirmation.
        return total >= ClientMarketCache.getConfirmThreshold();
    }

    private void confirmarCompra() {
        // The modal is cleared before the null check, so both paths leave it closed.
        PendingPurchase p = compraPendiente;
        long unidades = cantidad.valor();
        compraPendiente = null;
        if (p == null) {
            return;
        }
        if (p.adminShop()) {
            PacketDistributor.sendToServer(
                    new ServerShopTradePacket(p.comprar(), p.entryId(), (int) unidades,
                            ClientNonce.siguiente()));
        } else {
            PacketDistributor.sendToServer(
                    new FulfillOrderPacket(p.orderId(), unidades, ClientNonce.siguiente()));
        }
    }

    /** Parpadeo del cursor de la caja de cantidad cada medio segundo. */
    private static boolean cursorVisible() {
        // Toggles every 500 ms: 0 to 499 ms shows the cursor, and 500 to 999 ms hides it.
        return System.currentTimeMillis() / 500 % 2 == 0;
    }

    /** Suma/resta al valor en edición (Shift = ×10), con clamp en el setter. */
    private void ajustarCantidadPendiente(long delta) {
        if (compraPendiente == null) {
            return;
        }
        cantidad.ajustar(delta);
        MarketSounds.click();
    }

    private void onCancel(MarketOrder order) {
        PacketDistributor.sendToServer(
                new CancelOrderPacket(order.orderId, ClientNonce.siguiente()));
    }

    /** Buys or sells the entry of the given row in the server shop; asks for
     * confirmation when the total reaches the threshold (Shift skips it). */
    private void onAdminTrade(int index, boolean comprar) {
        int cantidad = pestanas.tienda().cantidadSeleccionada();
        long entryId = idDeFila(index);
        if (entryId == ServerShopEntry.ID_NINGUNO) {
            return; // la celda ya no tiene entrada propia (catálogo cambiado)
        }
        ServerShopEntry entry = entradaPorId(entryId);
        // If the row's id no longer resolves to an entry, no total can be computed. The trade is
        // then sent without confirmation.
        if (entry != null) {
            long unitario = comprar ? entry.precioCompra : entry.precioVenta;
            if (!hasShiftDown() && necesitaConfirmacion(totalTienda(entry, comprar, cantidad))) {
                // The selected quantity is both the starting value and the maximum of the modal,
                // so it can only be lowered from there.
                abrirConfirmacion(new PendingPurchase(true, entryId, comprar,
                        null, cantidad, unitario,
                        entry.item.getHoverName().getString()), cantidad);
                return;
            }
        }
        PacketDistributor.sendToServer(
                new ServerShopTradePacket(comprar, entryId, cantidad,
                        ClientNonce.siguiente()));
    }

    /** Parsea una cantidad del usuario; fallback si vacío/ inválido. */
    private static long parseLong(String s, long fallback) {
        return MarketFormat.parseLong(s, fallback);
    }

    private GuiEventListener getActiveList() {
        return pestanas.activa().lista();
    }

    /**
     * Ejecuta {@code dibujo} por delante de todo lo demás (z 400), para que los
     * modales queden encima de los tooltips y del resto de la pantalla.
     */
    private void enCapaSuperior(GuiGraphics gfx, Runnable dibujo) {
        gfx.pose().pushPose();
        // z 400 lifts the modal above item tooltips drawn earlier in the same frame.
        gfx.pose().translate(0, 0, 400);
        dibujo.run();
        gfx.pose().popPose();
    }

    /** Empuje horizontal de la envolvente durante un slide de pestaña (píxeles pantalla). */
    private float tabSlide() {
        if (tabAnimStart == 0) {
            return 0f;
        }
        long transcurrido = System.currentTimeMillis() - tabAnimStart;
        if (transcurrido >= TAB_ANIM_MS) {
            // Reading the slide also ends the transition. enTransicion() stays true, blocking
            // clicks, until a frame has called this past TAB_ANIM_MS.
            tabAnimStart = 0; // terminó; en reposo, slide 0
            return 0f;
        }
        float t = transcurrido / (float) TAB_ANIM_MS;
        float eased = 1 - (float) Math.pow(1 - t, 3); // easeOutCubic: arranca rápido, frena
        // Starts 14 px to the right and settles at 0. For example, at 70 ms (t = 0.5) the offset
        // is 14 * 0.125 = 1.75 px.
        return (1 - eased) * 14f; // del offset inicial al quieto
    }

    /** true mientras la envolvente está en slide (bloquea los clics). */
    private boolean enTransicion() {
        return tabAnimStart != 0;
    }

    /** 0→1 con ease-out cúbico: se abre con fuerza y se asienta suave. */
    private float animProgress() {
        float raw = (System.currentTimeMillis() - openTimeMs) / (float) ANIM_DURATION_MS;
        float clamped = Math.max(0f, Math.min(1f, raw));
        // Ease-out cubic. For example, at 110 ms (raw 0.5) the value is 1 - 0.125 = 0.875.
        return 1f - (float) Math.pow(1f - clamped, 3);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Fundido de cierre acabado: se cierra de verdad sin pintar este frame.
        if (cerrando() && cierreProgress() >= 1f) {
            cerrarDeVerdad();
            return;
        }
        updateSidebarAnimation();
        // Cada pestaña avanza su estado antes de dibujar.
        pestanas.actualizarTodas();
        pestanas.actualizarLaActiva();
        buzonBtn.setBadgeCount(ClientMarketCache.getMailboxItems().size());

        // Shop admin: sondear la ranura de edición (la puede llenar shift-click).
        if (esTiendaAdmin()) {
            if (enModoEdicion()) {
                abrirEditorAlSoltarItem(); // un item recién soltado abre "añadir"
            }
            // Reafirma el estado de la ranura de edición en cada frame.
            actualizarRanuraEdicion();
        }

        actualizarDeshacer();

        // Fondo vanilla una sola vez: la versión de esta clase está vacía para que
        // super.render no lo repita.
        super.renderTransparentBackground(gfx);

        float eased = progresoVisual(); // 0→1 al abrir, 1→0 al cerrar

        // Dim fade in with the eased progress.
        gfx.fill(0, 0, width, height, Math.round(DIM_MAX_ALPHA * eased) << 24);

        // Scale from the panel centre while opening/closing.
        float scale = ANIM_START_SCALE + (1f - ANIM_START_SCALE) * eased;
        float centerX = panelX + panelW / 2f;
        float centerY = panelY + panelH / 2f;
        gfx.pose().pushPose();
        gfx.pose().translate(centerX, centerY, 0);
        gfx.pose().scale(scale, scale, 1f);
        gfx.pose().translate(-centerX, -centerY, 0);
        // Slide de pestaña: la envolvente entera desliza al navegar.
        float desliz = tabSlide();
        if (desliz != 0f) {
            gfx.pose().translate(desliz, 0, 0);
        }
        // super.render pinta fondo, ranuras, widgets y el ítem del cursor.
        super.render(gfx, mouseX, mouseY, partialTick);

        // Contenido de la pestaña activa; devuelve el ítem a mostrar en tooltip.
        ItemStack hovered = pestanas.activa().dibujar(gfx, mouseX, mouseY, partialTick);

        // deshacerBtn is registered with addWidget, so super.render does not draw it. It is drawn
        // here so that it still scales and slides with the panel.
        if (deshacerBtn != null && deshacerBtn.visible) {
            deshacerBtn.render(gfx, mouseX, mouseY, partialTick);
        }

        gfx.pose().popPose();

        dibujarAviso(gfx); // toast del último feedback (fundido); fuera del scale

        // Diálogos encima del tooltip de ítem y a pantalla completa, fuera del escalado.
        // Prioridad de modales: editor admin > perfil > borrado > confirmación de compra.
        if (editandoId != null) {
            enCapaSuperior(gfx, () -> renderEditorDialog(gfx, mouseX, mouseY, partialTick));
            return;
        }

        if (perfilAbierto) {
            enCapaSuperior(gfx, () -> renderPerfilDialog(gfx, mouseX, mouseY));
            return;
        }

        if (borrandoId != null) {
            enCapaSuperior(gfx, () -> renderBorrarDialog(gfx, mouseX, mouseY));
            return;
        }

        if (compraPendiente != null) {
            enCapaSuperior(gfx, () -> renderConfirmDialog(gfx, mouseX, mouseY));
            return;
        }

        // Tooltip del item de la tabla.
        if (!hovered.isEmpty()) {
            gfx.renderTooltip(font, hovered, mouseX, mouseY);
            return;
        }

        // Tooltip del saldo.
        if (placaSaldo.contiene(mouseX, mouseY)) {
            gfx.renderComponentTooltip(font, List.of(
                    Lang.c("gui.telsalio.tooltip.balance"),
                    Component.literal(
                                    ClientMarketCache.currency().conNombre(ClientMarketCache.getBalance()))
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        }
    }

    private int dlgX() {
        return (width - DLG_W) / 2;
    }

    private int dlgY() {
        return (height - DLG_H) / 2;
    }

    /** Modal de confirmación de compra o venta: cantidad y total. */
    private void renderConfirmDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // The veil comes first, so the whole screen, tooltips included, is dimmed under the card.
        gfx.fill(0, 0, width, height, MarketTheme.VELO_MODAL); // velo a pantalla completa (cubre el tooltip)
        int x = dlgX();
        int y = dlgY();

        gfx.fill(x, y, x + DLG_W, y + DLG_H, MarketTheme.BG_PANEL);
        MarketTheme.outline(gfx, x, y, x + DLG_W, y + DLG_H, MarketTheme.ACCENT);

        boolean comprando = compraPendiente.comprar();
        String titulo = Lang.t(comprando ? "gui.telsalio.modal.confirm_purchase"
                : "gui.telsalio.modal.confirm_sale");
        gfx.drawString(font, titulo, x + (DLG_W - font.width(titulo)) / 2, y + 10,
                MarketTheme.TEXT_PRIMARY, false);

        // Nombre del ítem.
        String desc = nombreCorto(compraPendiente.descripcion(), DLG_W - 20);
        gfx.drawString(font, desc, x + (DLG_W - font.width(desc)) / 2, y + 26,
                MarketTheme.TEXT_SECONDARY, false);

        // Fila selector: [-] [caja] [+] [Todo].
        int selY = y + 44;
        String etiqueta = Lang.t("gui.telsalio.label.max_units", compraPendiente.cantidadMax());
        gfx.drawString(font, etiqueta, x + (DLG_W - font.width(etiqueta)) / 2, selY - 12,
                MarketTheme.TEXT_DISABLED, false);

        drawStepButton(gfx, dlgMenosX(), selY, "-", mouseX, mouseY);
        drawStepButton(gfx, dlgMasX(), selY, "+", mouseX, mouseY);
        drawStepButton(gfx, dlgTodoX(), selY, Lang.t("gui.telsalio.button.all"), mouseX, mouseY);

        // Caja editable: el número se teclea.
        int fieldX = x + (DLG_W - DLG_FIELD_W) / 2;
        MarketTheme.controlChip(gfx, fieldX, selY, fieldX + DLG_FIELD_W, selY + DLG_STEP_H,
                MarketTheme.ACCENT_CYAN, false, true, 1f);
        String valor = cantidad.texto() + (cursorVisible() ? "_" : "");
        int valorW = MarketTheme.scaledWidth(font, valor, 1.5f);
        MarketTheme.scaledText(gfx, font, valor, fieldX + (DLG_FIELD_W - valorW) / 2, selY + 2,
                MarketTheme.TEXT_PRIMARY, 1.5f);

        // Total + saldo. Si no le llega, lo dice antes de que el server rechace la compra.
        long total = totalPendiente();
        long saldo = ClientMarketCache.getBalance();
        // Only purchases check the balance. Sales never show a missing-funds warning.
        boolean falta = comprando && total > saldo;
        String importe = Lang.t(comprando ? "gui.telsalio.label.total_cost"
                : "gui.telsalio.label.total_earned", total);
        gfx.drawString(font, importe, x + (DLG_W - font.width(importe)) / 2, selY + 26,
                falta ? MarketTheme.DANGER_RED : MarketTheme.TEXT_GOLD, false);
        if (falta) {
            String aviso = Lang.t("gui.telsalio.warn.missing_funds", total - saldo);
            gfx.drawString(font, aviso, x + (DLG_W - font.width(aviso)) / 2, selY + 38,
                    MarketTheme.DANGER_RED, false);
        }

        // Botones del modal.
        int by = y + DLG_H - DLG_BTN_H - 10;
        drawDialogButton(gfx, dlgConfirmX(), by,
                Lang.t("gui.telsalio.button.confirm"), mouseX, mouseY,
                falta ? MarketTheme.TEXT_DISABLED : MarketTheme.SELL_GREEN);
        drawDialogButton(gfx, dlgCancelX(), by,
                Lang.t("gui.telsalio.button.cancel"), mouseX, mouseY, MarketTheme.DANGER_RED);
    }

    // Geometría compartida entre render y clic.
    private int dlgMenosX() { return dlgX() + 20; }
    /**
     * Step row layout at DLG_W 280: "-" spans 20 to 46, the field 86 to 194, "+" 202 to 228 and
     * "All" 234 to 272. Render and the click test both read these methods.
     */
    private int dlgMasX() { return dlgX() + DLG_W - 20 - DLG_STEP_W - DLG_STEP_W - 6; }
    private int dlgTodoX() { return dlgX() + DLG_W - 20 - DLG_STEP_W; }
    private int dlgConfirmX() { return dlgX() + 12; }
    private int dlgCancelX() { return dlgX() + DLG_W - DLG_BTN_W - 12; }

    private void drawStepButton(GuiGraphics gfx, int x, int y, String label, int mouseX, int mouseY) {
        // Labels longer than one character get 38 px. handleConfirmClick hit-tests "All" with a
        // fixed 38, so the two must change together.
        int w = label.length() > 1 ? 38 : DLG_STEP_W;
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + DLG_STEP_H;
        MarketTheme.controlChip(gfx, x, y, x + w, y + DLG_STEP_H, MarketTheme.ACCENT_CYAN, hover, false, 1f);
        gfx.drawString(font, label, x + (w - font.width(label)) / 2, y + 5, MarketTheme.TEXT_PRIMARY, true);
    }

    private void drawDialogButton(GuiGraphics gfx, int x, int y, String label, int mouseX, int mouseY, int accent) {
        drawDialogButton(gfx, x, y, DLG_BTN_W, label, mouseX, mouseY, accent);
    }

    private void drawDialogButton(GuiGraphics gfx, int x, int y, int ancho, String label,
                                  int mouseX, int mouseY, int accent) {
        boolean hover = mouseX >= x && mouseX < x + ancho
                && mouseY >= y && mouseY < y + DLG_BTN_H;
        MarketTheme.controlChip(gfx, x, y, x + ancho, y + DLG_BTN_H, accent, hover, false, 1f);
        gfx.drawString(font, label, x + (ancho - font.width(label)) / 2, y + 7, MarketTheme.TEXT_PRIMARY, true);
    }

    /** Clic mientras el modal de confirmación está abierto (consume todo el ratón). */
    private boolean handleConfirmClick(double mouseX, double mouseY) {
        int selY = dlgY() + 44;
        // Shift multiplies the step by 10. For example, "+" with Shift adds 10 units.
        long paso = hasShiftDown() ? 10 : 1;
        if (mouseY >= selY && mouseY < selY + DLG_STEP_H) {
            if (enBoton(mouseX, dlgMenosX(), DLG_STEP_W)) {
                ajustarCantidadPendiente(-paso);
                return true;
            }
            if (enBoton(mouseX, dlgMasX(), DLG_STEP_W)) {
                ajustarCantidadPendiente(paso);
                return true;
            }
            // 38 must match the width drawStepButton gives to multi-character labels.
            if (enBoton(mouseX, dlgTodoX(), 38)) {
                cantidad.alMaximo();
                MarketSounds.click();
                return true;
            }
        }
        int y = dlgY() + DLG_H - DLG_BTN_H - 10;
        if (mouseY >= y && mouseY < y + DLG_BTN_H) {
            if (enBoton(mouseX, dlgConfirmX(), DLG_BTN_W)) {
                confirmarCompra();
                MarketSounds.click();
                return true;
            }
            if (enBoton(mouseX, dlgCancelX(), DLG_BTN_W)) {
                compraPendiente = null;
                MarketSounds.click();
                return true;
            }
        }
        // Every click is consumed while the purchase modal is open, even one outside it, so
        // nothing underneath can act.
        return true; // ratón secuestrado: nada por debajo del modal
    }

    private static boolean enBoton(double mouseX, int x, int ancho) {
        return mouseX >= x && mouseX < x + ancho;
    }

    // --- Editor admin: envase plano con 3 cajas (comprar / vender / stock). ---

    private int edX() {
        return (width - ED_W) / 2;
    }

    private int edY() {
        return (height - ED_H) / 2;
    }

    // La fila de aviso queda justo encima de los botones (aviso = botón − 12).
    private int edAceptarY() {
        // edY + 160 at ED_H 196. The validation line sits 12 px higher, at edY + 148, just below
        // the stock box (edY + 130 to 148).
        return edY() + ED_H - DLG_BTN_H - 14;
    }

    private static int edBotonW() {
        // Each button is (250 - 32 - 10) / 2 = 104 px, so Cancel starts at edX + 130 and ends 16
        // px from the right edge.
        return (ED_W - ED_MARGEN * 2 - ED_HUECO) / 2;
    }

    private int edGuardarX() {
        return edX() + ED_MARGEN;
    }

    private int edCancelarX() {
        return edX() + ED_MARGEN + edBotonW() + ED_HUECO;
    }

    // --- Perfil de seller. ---

    /** Nombre pedido para mostrarlo hasta que llega el perfil. */
    private String perfilNombrePedido = "";

    // --- Toast de feedback bajo la cabecera. ---
    private static final int AVISO_H = 16;
    private static final int AVISO_PAD = 8;

    /** Abre el perfil del seller de esta orden (no-op en órdenes de servidor y sin dueño)
     * y lo pide al servidor. */
    private void abrirPerfil(MarketOrder orden) {
        if (orden == null || orden.esDeServidor() || orden.ownerId == null) {
            return;
        }
        // The previous seller's data is cleared first, so the card shows "loading" with the
        // requested name until the new profile arrives.
        ClientMarketCache.clearSellerProfile();
        // A null owner name is shown as an empty string in the title until the profile arrives.
        perfilNombrePedido = orden.ownerName == null ? "" : orden.ownerName;
        perfilAbierto = true;
        clearTextFocus();
        PacketDistributor.sendToServer(new RequestSellerProfilePacket(orden.ownerId));
        MarketSounds.abrirPanel();
    }

    private void cerrarPerfil() {
        // The cached profile is cleared again on close, so the next open never starts from it.
        perfilAbierto = false;
        ClientMarketCache.clearSellerProfile();
        MarketSounds.cerrarPanel();
    }

    private int perfilX() {
        return (width - PERFIL_W) / 2;
    }

    private int perfilY() {
        return (height - PERFIL_H) / 2;
    }

    private void renderPerfilDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.fill(0, 0, width, height, MarketTheme.VELO_MODAL); // velo a pantalla completa (cubre el tooltip)
        int x = perfilX();
        int y = perfilY();
        int cx = x + PERFIL_W / 2;

        SyncSellerProfilePacket perfil = ClientMarketCache.getSellerProfile();
        String nombre = perfil != null ? perfil.nombre() : perfilNombrePedido;

        MarketTheme.titledCard(gfx, font, x, y, x + PERFIL_W, y + PERFIL_H,
                Lang.t("gui.telsalio.profile.title", nombre));

        int fila = y + 22 + 10;
        if (perfil == null) {
            String cargando = Lang.t("gui.telsalio.profile.loading");
            gfx.drawString(font, cargando, cx - font.width(cargando) / 2, fila + 26,
                    MarketTheme.TEXT_DISABLED, false);
            dibujarCerrarPerfil(gfx, mouseX, mouseY, x, y);
            return;
        }

        // Valoración destacada + nº de votos.
        String estrellas = perfil.votos() > 0
                ? String.format(Locale.ROOT, "%.1f", perfil.valoracion()) : "-";
        int estrellasW = MarketTheme.scaledWidth(font, estrellas, 2.0f);
        MarketTheme.scaledText(gfx, font, estrellas, cx - estrellasW / 2, fila,
                perfil.votos() > 0 ? MarketTheme.TEXT_GOLD : MarketTheme.TEXT_DISABLED, 2.0f);
        String votos = Lang.t("gui.telsalio.profile.votes", perfil.votos());
        gfx.drawString(font, votos, cx - font.width(votos) / 2, fila + 20, MarketTheme.TEXT_DISABLED, false);

        int y0 = fila + 36;
        filaPerfil(gfx, x, y0, Lang.t("gui.telsalio.profile.sales"), String.valueOf(perfil.ventas()));
        filaPerfil(gfx, x, y0 + 12, Lang.t("gui.telsalio.profile.earned", ClientMarketCache.currency().nombre()),
                String.valueOf(perfil.monedasGanadas()));
        filaPerfil(gfx, x, y0 + 24, Lang.t("gui.telsalio.profile.active"), String.valueOf(perfil.ordenesActivas()));
        filaPerfil(gfx, x, y0 + 36, Lang.t("gui.telsalio.profile.top_item"),
                perfil.itemEstrella().isEmpty() ? "-" : perfil.itemEstrella());
        filaPerfil(gfx, x, y0 + 48, Lang.t("gui.telsalio.profile.seen"),
                perfil.ultimaConexionMs() < 0 ? Lang.t("gui.telsalio.profile.online")
                        : hace(perfil.ultimaConexionMs()));

        dibujarCerrarPerfil(gfx, mouseX, mouseY, x, y);
    }

    private void filaPerfil(GuiGraphics gfx, int x, int y, String etiqueta, String valor) {
        gfx.drawString(font, etiqueta, x + PAD, y, MarketTheme.TEXT_SECONDARY, false);
        String v = nombreCorto(valor, PERFIL_W - PAD * 2 - font.width(etiqueta) - 8);
        gfx.drawString(font, v, x + PERFIL_W - PAD - font.width(v), y,
                MarketTheme.TEXT_PRIMARY, false);
    }

    /** "hace N min/h/d" a partir de la antigüedad en ms. */
    private static String hace(long ms) {
        // Anything under a minute still shows "1 min". For example, 90 minutes gives 1 hour and 50
        // hours gives 2 days.
        long minutos = ms / 60_000L;
        if (minutos < 60) {
            return Lang.t("gui.telsalio.profile.minutes", Math.max(1, minutos));
        }
        long horas = minutos / 60;
        if (horas < 24) {
            return Lang.t("gui.telsalio.profile.hours", horas);
        }
        return Lang.t("gui.telsalio.profile.days", horas / 24);
    }

    private void dibujarCerrarPerfil(GuiGraphics gfx, int mouseX, int mouseY, int x, int y) {
        int bx = x + PERFIL_W - PAD - DLG_BTN_W;
        int by = y + PERFIL_H - PAD - DLG_BTN_H;
        boolean hover = mouseX >= bx && mouseX < bx + DLG_BTN_W && mouseY >= by && mouseY < by + DLG_BTN_H;
        MarketTheme.controlChip(gfx, bx, by, bx + DLG_BTN_W, by + DLG_BTN_H, MarketTheme.ACCENT_CYAN, hover, false, 1f);
        String txt = Lang.t("gui.telsalio.button.close");
        gfx.drawString(font, txt, bx + (DLG_BTN_W - font.width(txt)) / 2, by + 7, MarketTheme.TEXT_PRIMARY, false);
    }

    /** Modal del editor admin: ítem, 3 cajas (compra, venta, stock), Guardar/Cancelar. */
    private void renderEditorDialog(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.fill(0, 0, width, height, MarketTheme.VELO_MODAL); // velo a pantalla completa
        int x = edX();
        int y = edY();
        int cx = x + ED_W / 2;
        MarketTheme.card(gfx, x, y, x + ED_W, y + ED_H);

        // Titled header
        gfx.fill(x + 1, y + 1, x + ED_W - 1, y + DLG_BTN_H - 1, MarketTheme.BG_HEADER);
        gfx.fill(x + 1, y + DLG_BTN_H - 1, x + ED_W - 1, y + DLG_BTN_H, MarketTheme.ACCENT_DIM);
        String titulo = Lang.t(editandoId == ID_ALTA ? "gui.telsalio.modal.new_item" : "gui.telsalio.modal.edit_item");
        gfx.drawString(font, titulo, cx - font.width(titulo) / 2, y + 7, MarketTheme.ACCENT_BRIGHT, false);

        // Item + nombre de la entrada que se está editando.
        ItemStack objetivo = itemDelEditor();
        if (!objetivo.isEmpty()) {
            String nombre = nombreCorto(objetivo.getHoverName().getString(), ED_W - 60);
            int bloqueW = 16 + 6 + font.width(nombre);
            int inicio = cx - bloqueW / 2;
            // The 16 px item icon plus a 6 px gap plus the name are centred as one block.
            gfx.renderItem(objetivo, inicio, y + 26);
            gfx.drawString(font, nombre, inicio + 22, y + 26 + 4, MarketTheme.TEXT_PRIMARY, false);
        } else {
            String aviso = Lang.t("gui.telsalio.modal.put_item_in_slot");
            gfx.drawString(font, aviso, cx - font.width(aviso) / 2, y + 30, MarketTheme.DANGER_RED, false);
        }

        etiquetaModal(gfx, cx, y + ED_FILA_1, Lang.t("gui.telsalio.label.buy_price_hint"));
        etiquetaModal(gfx, cx, y + ED_FILA_2, Lang.t("gui.telsalio.label.sell_price_hint"));
        etiquetaModal(gfx, cx, y + ED_FILA_3, Lang.t("gui.telsalio.label.stock_hint"));
        campoEdCompra.render(gfx, mouseX, mouseY, partialTick);
        campoEdVenta.render(gfx, mouseX, mouseY, partialTick);
        campoEdStock.render(gfx, mouseX, mouseY, partialTick);

        // Aviso de validación (precio inválido), justo encima de los botones.
        if (avisoEditor != null) {
            String texto = nombreCorto(avisoEditor, ED_W - PAD * 2);
            gfx.drawString(font, texto, cx - font.width(texto) / 2, edAceptarY() - 12, MarketTheme.DANGER_RED, false);
        }

        drawDialogButton(gfx, edGuardarX(), edAceptarY(), edBotonW(),
                Lang.t("gui.telsalio.button.save"), mouseX, mouseY, MarketTheme.SELL_GREEN);
        drawDialogButton(gfx, edCancelarX(), edAceptarY(), edBotonW(),
                Lang.t("gui.telsalio.button.cancel"), mouseX, mouseY, MarketTheme.DANGER_RED);
    }

    /** Item que titula el modal del editor: el de la entrada en edición, o el de
     * la ranura input si es un alta nueva. */
    private ItemStack itemDelEditor() {
        if (editandoId == null) {
            return ItemStack.EMPTY;
        }
        // A new entry takes its title item live from the input slot, so it follows whatever is
        // dropped in.
        if (editandoId == ID_ALTA) {
            return menu.getInputItem();
        }
        ServerShopEntry entrada = entradaPorId(editandoId);
        return entrada == null ? ItemStack.EMPTY : entrada.item;
    }

    private void etiquetaModal(GuiGraphics gfx, int cx, int y, String texto) {
        gfx.drawString(font, texto, cx - font.width(texto) / 2, y, MarketTheme.TEXT_SECONDARY, false);
    }

    /** Modal de confirmación de borrado: pregunta + Borrar/Cancelar. */
    private void renderBorrarDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.fill(0, 0, width, height, MarketTheme.VELO_MODAL); // velo a pantalla completa
        int x = dlgX();
        int y = dlgY();
        int h = 92;
        MarketTheme.titledCard(gfx, font, x, y, x + DLG_W, y + h, Lang.t("gui.telsalio.modal.delete_item"));

        ServerShopEntry aBorrar = entradaPorId(borrandoId);
        // Falls back to a fixed text when the entry has left the catalog.
        String nombre = aBorrar != null
                ? aBorrar.item.getHoverName().getString() : "ese articulo";
        String pregunta = nombreCorto(Lang.t("gui.telsalio.modal.delete_question", nombre), DLG_W - 20);
        gfx.drawString(font, pregunta, x + (DLG_W - font.width(pregunta)) / 2, y + 36, MarketTheme.TEXT_PRIMARY, false);

        int by = y + h - DLG_BTN_H - 10;
        drawDialogButton(gfx, x + 12, by, Lang.t("gui.telsalio.button.delete"), mouseX, mouseY, MarketTheme.DANGER_RED);
        drawDialogButton(gfx, x + DLG_W - DLG_BTN_W - 12, by, Lang.t("gui.telsalio.button.cancel"), mouseX, mouseY, MarketTheme.ACCENT);
    }

    /** Clic con el modal del editor o el de borrado abierto; true si lo consumió. */
    private boolean handleEditorClick(double mouseX, double mouseY) {
        if (editandoId != null) {
            if (mouseY >= edAceptarY() && mouseY < edAceptarY() + DLG_BTN_H) {
                if (enBoton(mouseX, edGuardarX(), edBotonW())) {
                    confirmarEditor();
                    return true;
                }
                if (enBoton(mouseX, edCancelarX(), edBotonW())) {
                    cerrarEditor();
                    MarketSounds.click();
                    return true;
                }
            }
            // Dentro del modal, el clic pasa a las cajas.
            return !dentroDelModalEditor(mouseX, mouseY);
        }
        if (borrandoId != null) {
            // The 92 repeats the delete dialog's height from renderBorrarDialog; both must change
            // together.
            int by = dlgY() + 92 - DLG_BTN_H - 10;
            if (mouseY >= by && mouseY < by + DLG_BTN_H) {
                if (enBoton(mouseX, dlgX() + 12, DLG_BTN_W)) {
                    confirmarBorrado();
                    return true;
                }
                if (enBoton(mouseX, dlgX() + DLG_W - DLG_BTN_W - 12, DLG_BTN_W)) {
                    borrandoId = null;
                    MarketSounds.click();
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /** Enfoca la caja si la pulsación cae dentro y la pasa a ella. true si la consumió. */
    private boolean clicEnCampo(FlatEditBox campo, double mouseX, double mouseY, int button) {
        // Uses the box's own hit area, so a click on its label does not focus it.
        if (campo != null && campo.isMouseOverBox(mouseX, mouseY)) {
            // All boxes lose focus first, so only one box is ever focused.
            clearTextFocus(); // un solo campo activo a la vez
            setFocused(campo);
            campo.setFocused(true);
            campo.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    /** ¿El clic cae dentro del envase del modal del editor? */
    private boolean dentroDelModalEditor(double mouseX, double mouseY) {
        return mouseX >= edX() && mouseX < edX() + ED_W
                && mouseY >= edY() && mouseY < edY() + ED_H;
    }

    /**
     * Muestra el feedback del servidor como toast fundido bajo la barra de título,
     * si esta pantalla sigue abierta.
     */
    public static void mostrarAviso(UiFeedbackPacket.Kind kind, Component mensaje) {
        Minecraft mc = Minecraft.getInstance();
        // Static entry point. Feedback arriving after the market closed is dropped, and so is a
        // null or empty message.
        if (!(mc.screen instanceof MarketScreen pantalla)) {
            return; // se cerró antes de poder mostrarlo
        }
        String texto = mensaje == null ? "" : mensaje.getString();
        if (texto.isEmpty()) {
            return;
        }
        pantalla.aviso.mostrar(texto, AvisoResultado.tonoDe(kind), System.currentTimeMillis());
    }

    /** Dibuja el toast con fundido de salida. */
    private void dibujarAviso(GuiGraphics gfx) {
        long ahora = System.currentTimeMillis();
        if (!aviso.visible(ahora)) {
            return;
        }
        float opacidad = aviso.opacidad(ahora);
        int acento = switch (aviso.tono()) {
            case EXITO -> MarketTheme.SELL_GREEN;
            case ERROR -> MarketTheme.DANGER_RED;
            case BLOQUEO -> MarketTheme.BUY_ORANGE;
            case INFO -> MarketTheme.TEXT_SECONDARY;
        };

        // Ancho según el texto, sin pasarse del panel (recorte si toca).
        int maxTexto = panelW - PAD * 2 - AVISO_PAD * 2;
        String texto = font.plainSubstrByWidth(aviso.texto(), maxTexto);
        // When the text is cut, it is cut again with room for "...", so the ellipsis still fits
        // inside maxTexto.
        if (texto.length() < aviso.texto().length()) {
            texto = font.plainSubstrByWidth(aviso.texto(), maxTexto - font.width(MarketTheme.ELIPSIS))
                    + MarketTheme.ELIPSIS;
        }
        // 8 px padding on each side, plus 4 px for the 3 px tone strip on the left.
        int w = font.width(texto) + AVISO_PAD * 2 + 4;
        int x = panelX + (panelW - w) / 2;
        int y = panelY + HEADER_H + 4;

        // Cada color lleva aplicada la opacidad del fundido.
        int fondo = AvisoResultado.conOpacidad(MarketTheme.AVISO_FONDO, opacidad);
        int borde = AvisoResultado.conOpacidad(acento, opacidad);
        int color = AvisoResultado.conOpacidad(MarketTheme.TEXT_PRIMARY, opacidad);
        // If both the background and the text come out as 0 after applying the opacity, nothing is
        // drawn.
        if (fondo == 0 && color == 0) {
            return;
        }

        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, 400); // por encima del resto de la pantalla
        gfx.fill(x, y, x + w, y + AVISO_H, fondo);
        gfx.fill(x, y, x + 3, y + AVISO_H, borde); // franja de tono a la izquierda
        gfx.renderOutline(x, y, w, AVISO_H, borde);
        if (color != 0) {
            gfx.drawString(font, texto, x + AVISO_PAD + 2, y + 4, color, false);
        }
        gfx.pose().popPose();
    }

    /**
     * Arranca la ventana de "deshacer" tras publicar una orden (el contador lo
     * refresca {@link #actualizarDeshacer} cada frame).
     */
    public static void marcarOrdenPublicada() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof MarketScreen pantalla) {
            pantalla.publicadoEnMs = System.currentTimeMillis();
            pantalla.ultimoSegundoDeshacer = -1;
            // Resetting ultimoSegundoDeshacer to -1 forces the countdown label to be rewritten on
            // the next frame, even if the new second equals the last one painted.
            pantalla.deshacerPedido = false; // publicación nueva, botón libre de nuevo
        }
    }

    /** Ventana de "deshacer publicación" (ms), según lo anunciado por las reglas; 0 = off. */
    private long ventanaDeshacerMs() {
        // Without synced rules the undo window is 0, which turns the feature off.
        SyncRulesPacket reglas = ClientMarketCache.getRules();
        return reglas == null ? 0 : reglas.ventanaDeshacerMs();
    }

    /** ¿Está el botón de "deshacer" operativo? Sí si el server tiene la función activa
     * y seguimos dentro de la ventana desde la última publicación. */
    private boolean deshacerActivo() {
        // restanteDeshacerMs() only means something with an anchor, so publicadoEnMs > 0 is
        // checked first.
        return ventanaDeshacerMs() > 0 && publicadoEnMs > 0 && restanteDeshacerMs() > 0
                && !esTiendaAdmin(); // la tienda del admin no tiene pedidos que deshacer
    }

    /** El botón solo se muestra en Explorar, Crear y Mis órdenes. */
    private boolean deshacerCabeEnPestana() {
        return pestanas.en(Vista.EXPLORAR) || pestanas.en(Vista.CREAR) || pestanas.en(Vista.MIS_ORDENES);
    }

    /** Sin publicación propia en curso, adopta la ventana de deshacer que queda
     * según el servidor. */
    private void adoptarVentanaDeshacerDelServidor() {
        // A local publication always wins over the server's figure. Only a screen with no anchor
        // of its own picks up a window, for example after reopening the market.
        if (publicadoEnMs > 0) {
            return; // ya hay ancla propia
        }
        long restanteServidor = ClientMarketCache.getUndoRemainingMs();
        // While an undo is in flight the server may still report the old remaining time. Adopting
        // it here would bring the button back, so adoption waits until the server reports 0 or
        // less.
        if (deshacerPedido) {
            // Deshacer ya pedido: se espera a que el servidor lo refleje.
            if (restanteServidor <= 0) {
                deshacerPedido = false;
            }
            return;
        }
        if (restanteServidor <= 0) {
            return; // fuera de ventana
        }
        // Back-dates the local anchor so that restanteDeshacerMs() matches the server's figure.
        // For example, a 10_000 ms window with 4_000 ms left on the server gives publicadoEnMs =
        // now - 6_000, and 10_000 - 6_000 leaves 4_000.
        publicadoEnMs = System.currentTimeMillis() - (ventanaDeshacerMs() - restanteServidor);
    }

    /** Deshacer enviado y aún sin reflejar por el servidor. */
    private boolean deshacerPedido = false;

    /** Milisegundos que quedan de la ventana de deshacer (puede ser ≤ 0 = expirada). */
    private long restanteDeshacerMs() {
        return ventanaDeshacerMs() - (System.currentTimeMillis() - publicadoEnMs);
    }

    /** Muestra/oculta el botón según la ventana y refresca su cuenta atrás (en segundos)
     * solo cuando cambia el segundo, para no reasignar el mensaje cada frame. */
    private void actualizarDeshacer() {
        if (deshacerBtn == null) {
            return;
        }
        adoptarVentanaDeshacerDelServidor();
        // An expired window drops the anchor, so the next frame can adopt a fresh window from the
        // server.
        if (publicadoEnMs > 0 && restanteDeshacerMs() <= 0) {
            publicadoEnMs = 0; // ventana expirada
            ultimoSegundoDeshacer = -1;
        }
        if (deshacerActivo() && deshacerCabeEnPestana()) {
            show(deshacerBtn, true);
            // Rounds up, so the label never reads 0 while time is left. For example, 4_001 ms
            // shows 5 and 4_000 ms shows 4.
            int segundos = (int) Math.ceil(restanteDeshacerMs() / 1000.0);
            if (segundos != ultimoSegundoDeshacer) {
                ultimoSegundoDeshacer = segundos;
                deshacerBtn.setMessage(Lang.c("gui.telsalio.label.undo_timer", segundos));
            }
            deshacerBtn.setX(contentX + (contentW - deshacerBtn.getWidth()) / 2);
            // Centred in the column, 46 px above the end of the tab content.
            deshacerBtn.setY(contentBottom - 46);
        } else {
            show(deshacerBtn, false);
        }
    }

    /** Clic en el botón deshacer; lo consume solo si cae encima del botón visible. */
    private boolean clicEnDeshacer(double mouseX, double mouseY, int button) {
        // A hidden or inactive button never consumes the click, so the click falls through to the
        // tab.
        if (deshacerBtn == null || !deshacerBtn.visible || !deshacerBtn.active) {
            return false;
        }
        if (!deshacerBtn.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        return deshacerBtn.mouseClicked(mouseX, mouseY, button);
    }

    /** Último segundo pintado del contador, para repintar el mensaje solo cuando cambia. */
    private int ultimoSegundoDeshacer = -1;

    /** Pasa el foco al siguiente (Shift: anterior) box visible. */
    private void siguienteCampo(FlatEditBox actual, boolean haciaAtras) {
        List<FlatEditBox> campos = new ArrayList<>();
        for (FlatEditBox campo : camposDeTexto()) {
            if (campo.visible) {
                campos.add(campo);
            }
        }
        if (campos.isEmpty()) {
            return;
        }
        int indice = campos.indexOf(actual);
        // A box that is not visible, or no box at all, starts at the first visible one. floorMod
        // wraps around, so going back from index 0 of 3 boxes reaches index 2.
        int destino = indice < 0 ? 0
                : Math.floorMod(indice + (haciaAtras ? -1 : 1), campos.size());
        FlatEditBox siguiente = campos.get(destino);
        clearTextFocus();
        setFocused(siguiente);
        siguiente.setFocused(true);
    }

    // --- Drawing helpers shared with the tabs ---

    /** Centered text inside the content area. */
    private void drawCentered(GuiGraphics gfx, String text, int y, int color) {
        gfx.drawString(font, text, contentX + (contentW - font.width(text)) / 2, y, color, false);
    }

    /**
     * Shift-click in the Create tab moves the stack into the sell slot;
     * other click types keep their vanilla behaviour.
     */
    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        // Only QUICK_MOVE is intercepted. All other click types keep their vanilla behaviour.
        if (type == ClickType.QUICK_MOVE && moverARanuraDeVenta(slot, slotId)) {
            return; // ya movido con clics de recoger/soltar
        }
        super.slotClicked(slot, slotId, mouseButton, type);
    }

    /**
     * @return {@code true} si maneja el shift-click (y por tanto vanilla no actúa).
     *         Solo en la pestaña Crear con la ranura activa, desde el inventario del
     *         jugador: recoge el stack de origen y lo suelta en la ranura de venta.
     */
    private boolean moverARanuraDeVenta(Slot origen, int slotId) {
        // slotId 0 is the sell slot itself. Shift-clicking it must keep vanilla behaviour, which
        // takes the stack out.
        if (origen == null || slotId == MarketMenu.SLOT_INPUT) {
            return false;
        }
        if (esTiendaAdmin() || !pestanas.en(Vista.CREAR) || !menu.inputSlotActive) {
            return false;
        }
        // Only stacks from the player's inventory move into the slot.
        if (!(origen.container instanceof Inventory) || !origen.hasItem()) {
            return false;
        }
        // A pick-up with a full cursor would swap stacks instead of lifting the source. Such
        // clicks are left to vanilla.
        if (!menu.getCarried().isEmpty()) {
            return false; // cursor ocupado: el flujo manual ya lo gestiona vanilla
        }
        Slot ranura = menu.getSlot(MarketMenu.SLOT_INPUT);
        ItemStack dentro = ranura.getItem();
        ItemStack mover = origen.getItem();
        if (!dentro.isEmpty()) {
            // A different item or different components in the slot blocks the move.
            if (!ItemStack.isSameItemSameComponents(dentro, mover)) {
                return false; // ranura ocupada por otro item
            }
            if (dentro.getCount() >= ranura.getMaxStackSize(dentro)) {
                return false; // ranura llena
            }
        }
        // Recoger el stack y soltarlo en la ranura; el sobrante vuelve al origen.
        super.slotClicked(origen, slotId, 0, ClickType.PICKUP);
        super.slotClicked(ranura, 0, 0, ClickType.PICKUP);
        // Any leftover still on the cursor is put back into the source slot. The cursor therefore
        // ends empty, as it started.
        if (!menu.getCarried().isEmpty()) {
            super.slotClicked(origen, slotId, 0, ClickType.PICKUP);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks during the 220 ms opening animation are dropped too. The panel is still scaled
        // then, so hit areas would not match what is drawn.
        if (cerrando() || animProgress() < 1f) {
            return true; // fade-out o animación de apertura: tragarse el clic
        }
        if (enTransicion()) {
            return true; // deslizamiento de pestaña en curso
        }
        // Perfil del seller: consume todo el ratón para que nada de debajo reciba el clic.
        if (perfilAbierto) {
            int px = perfilX(), py = perfilY();
            boolean dentro = mouseX >= px && mouseX < px + PERFIL_W
                    && mouseY >= py && mouseY < py + PERFIL_H;
            // Repeats the Close button geometry from dibujarCerrarPerfil: the button starts 128 px
            // right of and 118 px below the card's corner.
            int bx = px + PERFIL_W - PAD - DLG_BTN_W;
            int by = py + PERFIL_H - PAD - DLG_BTN_H;
            boolean enCerrar = mouseX >= bx && mouseX < bx + DLG_BTN_W
                    && mouseY >= by && mouseY < by + DLG_BTN_H;
            // Any click inside the card other than on Close is swallowed without effect.
            if (!dentro || enCerrar) {
                cerrarPerfil(); // clic fuera o en Cerrar
            }
            return true;
        }
        // Editor admin / borrado: el clic se atrapa en el modal. Las cajas de texto
        // toman el foco; el resto cae a los botones del modal.
        if (editandoId != null || borrandoId != null) {
            if (handleEditorClick(mouseX, mouseY)) {
                return true;
            }
            if (clicEnCampo(campoEdCompra, mouseX, mouseY, button)) {
                return true;
            }
            if (clicEnCampo(campoEdVenta, mouseX, mouseY, button)) {
                return true;
            }
            if (clicEnCampo(campoEdStock, mouseX, mouseY, button)) {
                return true;
            }
            return true; // modal que atrapa el clic: nada pasa por debajo
        }
        // Modal de confirmación de compra: secuestra el ratón igual que el resto de modales.
        if (compraPendiente != null) {
            return handleConfirmClick(mouseX, mouseY);
        }
        // Deshacer publicación prima sobre la pestaña activa.
        if (clicEnDeshacer(mouseX, mouseY, button)) {
            return true;
        }
        if (pestanas.activa().clicRaton(mouseX, mouseY, button)) {
            return true;
        }
        GuiEventListener activeList = getActiveList();
        if (activeList != null && activeList.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    // The active list gets the release first (e.g. to let go of its scrollbar).
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The active list sees the release before vanilla, even with a modal open.
        GuiEventListener activeList = getActiveList();
        if (activeList != null && activeList.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener activeList = getActiveList();
        if (activeList != null && activeList.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (cerrando()) {
            return true; // fade-out: quemar la rueda
        }
        // Cantidad de confirmación: la rueda la ajusta (Shift ×10).
        if (compraPendiente != null) {
            // Any scroll with scrollY not above 0, including a purely horizontal one, counts as a
            // step down.
            ajustarCantidadPendiente((hasShiftDown() ? 10 : 1) * (scrollY > 0 ? 1 : -1));
            return true;
        }
        // Editor admin: la rueda ajusta el valor de la caja bajo el cursor.
        if (editandoId != null) {
            int paso = (hasShiftDown() ? 10 : 1) * (scrollY > 0 ? 1 : -1);
            // The first box under the cursor takes the step, in the order buy, sell, stock.
            if (ajustarConRueda(campoEdCompra, mouseX, mouseY, paso, ServerShopEntry.PRECIO_MAX)) return true;
            if (ajustarConRueda(campoEdVenta, mouseX, mouseY, paso, ServerShopEntry.PRECIO_MAX)) return true;
            if (ajustarConRuedaStock(campoEdStock, mouseX, mouseY, paso)) return true;
            return true; // modal abierto: atrapa la rueda
        }
        // Wheel input is swallowed while the delete dialog is open.
        if (borrandoId != null) {
            return true; // modal de borrado abierto: nada por debajo recibe la rueda
        }
        if (perfilAbierto) {
            return true; // perfil abierto: nada por debajo recibe la rueda
        }
        if (pestanas.activa().ruedaRaton(mouseX, mouseY, scrollY)) {
            return true;
        }
        GuiEventListener activeList = getActiveList();
        if (activeList != null && activeList.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Like ajustarConRueda but for the stock field: the range is [-1, 1M]. */
    private boolean ajustarConRuedaStock(FlatEditBox campo, double mouseX, double mouseY, int paso) {
        if (campo == null || !campo.isMouseOverBox(mouseX, mouseY)) {
            return false;
        }
        // An unreadable stock starts from -1. For example, -1 plus one step gives 0.
        long valor = parseLong(campo.getValue(), ServerShopEntry.STOCK_INFINITO);
        campo.setValue(String.valueOf(Math.max(ServerShopEntry.STOCK_INFINITO,
                Math.min(1_000_000L, valor + paso))));
        return true;
    }

    // La rueda sobre la caja ajusta el precio, con clamp a [1, maximo].
    private boolean ajustarConRueda(FlatEditBox campo, double mouseX, double mouseY, int paso, long maximo) {
        if (campo == null || !campo.isMouseOverBox(mouseX, mouseY)) {
            return false;
        }
        // An unreadable price starts from 1, and the result stays in [1, maximo]. The wheel
        // therefore never sets 0, even though typing 0 is accepted.
        long valor = parseLong(campo.getValue(), 1);
        campo.setValue(String.valueOf(Math.max(1, Math.min(maximo, valor + paso))));
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (cerrando()) {
            return true; // fade-out: el tecleo no debe llegar a las cajas de detrás
        }
        if (compraPendiente != null) {
            // Con el modal de confirmación abierto, el tecleo va a la cantidad.
            cantidad.escribir(chr);
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (cerrando()) {
            return true; // fade-out: tragarse el teclado entero
        }
        // Modal del editor admin: atrapa ESC, Enter y el tecleo.
        if (editandoId != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cerrarEditor();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmarEditor();
                return true;
            }

            // Keys go straight to the focused editor box. Without one, they are still swallowed so
            // nothing underneath reacts.
            FlatEditBox campo = focusedBox();
            if (campo != null) {
                campo.keyPressed(keyCode, scanCode, modifiers);
                return true;
            }
            return true; // modal abierto: nada por debajo recibe el teclado
        }
        // Perfil del seller: ESC o Enter lo cierran; el resto de teclas se traga.
        if (perfilAbierto) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER
                    || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                cerrarPerfil();
            }
            return true;
        }
        if (borrandoId != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Only ESC and Enter act here. All other keys are swallowed while the delete
                // dialog is open.
                borrandoId = null;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmarBorrado();
            }
            return true;
        }
        // Modal de confirmación de compra: ESC, Enter, borrado y flechas.
        if (compraPendiente != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                compraPendiente = null;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmarCompra();
                MarketSounds.click();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                cantidad.borrar();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DELETE) {
                cantidad.limpiar();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
                ajustarCantidadPendiente((hasShiftDown() ? 10 : 1)
                        * (keyCode == GLFW.GLFW_KEY_UP ? 1 : -1));
                return true;
            }
            // Any other key is swallowed while the purchase modal is open.
            return true;
        }
        // Ctrl+F: enfoca la búsqueda (saltando a Explorar si la pestaña no es de órdenes).
        if (keyCode == GLFW.GLFW_KEY_F && hasControlDown() && !esTiendaAdmin()) {
            if (!pestanas.actual().esDeOrdenes()) {
                // The search box is only shown on Explorar and My orders, so jumping to Explorar
                // makes the focused box visible.
                switchTab(Vista.EXPLORAR);
            }
            setFocused(campoBuscar);
            campoBuscar.setFocused(true);
            return true;
        }
        // Teclas 1-5: saltan a la pestaña de esa posición del ciclo, sin caja enfocada.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_5 && focusedBox() == null) {
            Vista[] orden = pestanas.ciclo();
            // Keys 1 to 5 map to cycle positions 0 to 4. For example, key 3 opens the third tab. A
            // key past the end of a shorter cycle falls through.
            int indice = keyCode - GLFW.GLFW_KEY_1;
            if (indice < orden.length) {
                switchTab(orden[indice]);
                return true;
            }
        }
        // ↑/↓ mueven la selección de la lista de órdenes; Enter la activa.
        if ((keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)
                && focusedBox() == null) {
            OrdersTabBase ordenes = pestanas.deOrdenes();
            if (ordenes != null
                    && ordenes.moverSeleccion(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1)) {
                return true;
            }
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && focusedBox() == null) {
            OrdersTabBase ordenes = pestanas.deOrdenes();
            if (ordenes != null && ordenes.activarSeleccion()) {
                MarketSounds.click();
                return true;
            }
        }
        // Tab sin caja enfocada: siguiente pestaña del ciclo.
        if (keyCode == GLFW.GLFW_KEY_TAB && focusedBox() == null) {
            // Tab switches tabs only without a focused box. With one, it moves between boxes
            // further down.
            switchTab(pestanas.siguienteDelCiclo());
            return true;
        }
        FlatEditBox box = focusedBox();
        if (box != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // ESC en la búsqueda borra primero el texto; si no, suelta el foco.
                if (box == campoBuscar && limpiarBusqueda()) {
                    return true;
                }
                clearTextFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                OrdersTabBase conSalto = pestanas.deOrdenes();
                if (box == campoBuscar) {
                    // El filtro ya se aplica al teclear: Enter solo suelta el foco.
                    clearTextFocus();
                } else if (conSalto != null && conSalto.camposTexto().contains(box)) {
                    // Enter en la caja de página salta a ella.
                    conSalto.confirmarSalto();
                    clearTextFocus();
                } else {
                    pestanas.activa().tecla(keyCode, scanCode, modifiers);
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                siguienteCampo(box, hasShiftDown());
                return true;
            }
            box.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }

        // ESC sin caja enfocada borra la búsqueda antes de cerrar el mercado.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && limpiarBusqueda()) {
            return true;
        }
        // La tecla de inventario no cierra el mercado.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        // Title is drawn manually; only the inventory title is drawn here,
        // centred over the slot grid.
        // margen de la cuadrícula + mitad de sus 162 px
        int centroRejilla = MarketMenu.INV_X + MarketMenu.INV_WIDTH / 2;
        int x = centroRejilla - font.width(playerInventoryTitle) / 2;
        gfx.drawString(font, playerInventoryTitle, x, inventoryLabelY, MarketTheme.TEXT_SECONDARY, false);
    }

    @Override
    public void renderTransparentBackground(GuiGraphics gfx) {
        // Vacío: render() ya pinta el fondo vanilla una vez antes de escalar el panel.
    }

    /** Fondo del panel, cabecera, dock, tarjeta de contenido y marcos de las ranuras. */
    @Override
    protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x2 = panelX + panelW;
        int y2 = panelY + panelH;

        // Sombra proyectada abajo-derecha.
        gfx.fill(panelX + 5, panelY + 5, x2 + 5, y2 + 5, MarketTheme.SOMBRA_PANEL);
        // Fondo del panel en degradado.
        MarketTheme.roundedGradient(gfx, panelX, panelY, x2, y2, MarketTheme.BG_PANEL, MarketTheme.GLASS_BOTTOM);
        // Borde redondeado.
        MarketTheme.roundedFrame(gfx, panelX, panelY, x2, y2, MarketTheme.ACCENT_DIM);

        // Header bar
        MarketTheme.cabecera(gfx, panelX, panelY, x2, HEADER_H);
        gfx.drawString(font, title, panelX + PAD, MarketTheme.yTexto(panelY, panelY + HEADER_H),
                MarketTheme.TEXT_PRIMARY, false);
        if (ClientMarketCache.isMarketPaused()) {
            String pausa = Lang.t("gui.telsalio.label.market_paused");
            int pw = font.width(pausa);
            int px = panelX + PAD + font.width(title.getString()) + 12;
            gfx.fill(px - 4, panelY + 8, px + pw + 4, panelY + HEADER_H - 12,
                    MarketTheme.withAlpha(MarketTheme.BADGE_RED, 0.4f));
            gfx.drawString(font, pausa, px, panelY + 10, MarketTheme.DANGER_RED, false);
        }

        // Placa de saldo anclada a la izquierda del botón Editar (o del buzón).
        int anclaSaldo = edicionBtn != null && edicionBtn.visible ? edicionBtn.getX() : buzonBtn.getX();
        placaSaldo.dibujar(gfx, font, panelY, anclaSaldo, mouseX, mouseY);

        // Fondo de la barra lateral, fundido con su animación de ancho.
        float anim = barra.progresoActual();
        // The band is skipped while the sidebar is almost collapsed, below 1 % of its animation.
        if (anim > 0.01F) {
            int sbX = barra.bandaX();
            gfx.fill(sbX, panelY + HEADER_H + 1, x2 - 1, y2 - 1,
                    MarketTheme.withAlpha(MarketTheme.SOMBRA_INTERIOR, anim));
            gfx.fill(sbX, panelY + HEADER_H + 1, sbX + 1, y2 - 1,
                    MarketTheme.withAlpha(MarketTheme.BORDER, anim));
        }

        // Shared card around the hotbar + inventory grid (the "dock").
        renderDock(gfx);

        // Tarjeta con título compartida o el fondo propio de la pestaña activa.
        if (pestanas.listaEnTarjeta()) {
            MarketTheme.titledCard(gfx, font, contentX, contentY, contentX + contentW, contentBottom,
                    pestanas.tituloTarjeta());
        } else {
            pestanas.activa().dibujarFondo(gfx);
        }
        // Marco de cada ranura activa; la de entrada con borde resaltado.
        Slot inputSlot = menu.slots.get(MarketMenu.SLOT_INPUT);
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) {
                continue;
            }
            // The frame sits 1 px outside the slot's item area, on every side.
            int sx = leftPos + slot.x - 1;
            int sy = topPos + slot.y - 1;
            boolean entrada = slot == inputSlot;
            MarketTheme.ranura(gfx, sx, sy,
                    entrada ? MarketTheme.EDGE_ACTIVE : MarketTheme.BORDER, false);
        }
    }

    /**
     * Paints the single "player dock": one card framing the inventory and hotbar,
     * spanning the full content column from {@code dockTop} to {@code dockBottom}.
     */
    private void renderDock(GuiGraphics gfx) {
        int x1 = contentX;
        int x2 = contentX + contentW;
        MarketTheme.panel(gfx, x1, dockTop, x2, dockBottom, MarketTheme.BG_CARD, MarketTheme.BORDER);
        gfx.fill(x1 + 1, dockTop + 1, x2 - 1, dockTop + 15, MarketTheme.BG_HEADER);
        gfx.fill(x1 + 1, dockTop + 15, x2 - 1, dockTop + 16, MarketTheme.BORDER);

        // Líneas horizontales finas a media altura a ambos lados de la cuadrícula.
        int gridLeft = leftPos + MarketMenu.INV_X - 4;
        int gridRight = leftPos + MarketMenu.INV_X + MarketMenu.INV_WIDTH + 4;
        // Halfway between the bottom of the 16 px header strip and the dock's foot.
        int midY = (dockTop + 16 + dockBottom) / 2;
        // Lines stop 10 px short of the panel edges and of the grid, which is padded by 4 px on
        // each side.
        gfx.fill(x1 + 10, midY, gridLeft - 10, midY + 1, MarketTheme.withAlpha(MarketTheme.BORDER, 0.5f));
        gfx.fill(gridRight + 10, midY, x2 - 10, midY + 1, MarketTheme.withAlpha(MarketTheme.BORDER, 0.5f));
    }

    private String nombreCorto(String texto, int anchoMax) {
        return MarketTheme.recortar(font, texto, anchoMax);
    }

    /**
     * La superficie con la que una pestaña vive en esta pantalla: todo lo demás
     * (estado, cajas, widgets) pertenece a la propia pestaña.
     */
    private final class Contexto implements MarketTabContext {

        @Override public Minecraft mc() { return minecraft; }
        @Override public Font font() { return font; }
        @Override public MarketMenu menu() { return menu; }
        @Override public boolean esTiendaAdmin() { return MarketScreen.this.esTiendaAdmin(); }

        @Override public int contentX() { return contentX; }
        @Override public int contentY() { return contentY; }
        @Override public int contentW() { return contentW; }
        @Override public int contentBottom() { return contentBottom; }
        @Override public int listTop() { return pestanas.listTop(contentY); }
        @Override public int topPos() { return topPos; }
        @Override public int leftPos() { return leftPos; }
        @Override public int dockTop() { return dockTop; }

        /**
         * Registered widgets are drawn by super.render and receive input. registrarOculto gives
         * input only.
         */
        @Override public <T extends AbstractWidget> T registrar(T widget) {
            return addRenderableWidget(widget);
        }

        @Override public <T extends AbstractWidget> T registrarOculto(T widget) {
            return addWidget(widget);
        }

        @Override public void mostrar(AbstractWidget widget, boolean visible) {
            MarketScreen.show(widget, visible);
        }

        @Override public void textoCentrado(GuiGraphics gfx, String texto, int y, int color) {
            drawCentered(gfx, texto, y, color);
        }

        @Override public String recortar(String texto, int anchoMax) {
            return nombreCorto(texto, anchoMax);
        }

        @Override public void alComprar(MarketOrder orden, boolean dobleClic) {
            onFulfill(orden, dobleClic);
        }

        @Override public void alCancelar(MarketOrder orden) {
            onCancel(orden);
        }

        @Override public void verPerfilVendedor(MarketOrder orden) {
            abrirPerfil(orden);
        }

        @Override public void alComerciarTienda(int index, boolean comprar) {
            onAdminTrade(index, comprar);
        }

        @Override public void abrirEditor(int index) {
            MarketScreen.this.abrirEditor(index);
        }

        @Override public void pedirBorrado(int index) {
            long id = idDeFila(index);
            // Same 0 sentinel as idDeFila: a row without an entry opens no dialog.
            if (id == ServerShopEntry.ID_NINGUNO) {
                return; // la fila ya no tiene entrada en el catálogo
            }
            borrandoId = id;
        }

        @Override public String textoBusqueda() {
            return MarketScreen.this.textoBuscado();
        }

        @Override public void pedirPagina(boolean forzar) {
            busqueda.pedir(forzar);
        }

        @Override public void ajustarFilasPorPagina(int filas) {
            busqueda.ajustarFilas(filas);
        }

        @Override public void marcarTecleo() {
            busqueda.marcarTecleo();
        }

        @Override public void limpiarFocoTexto() {
            clearTextFocus();
        }

        @Override public void enfocar(FlatEditBox campo) {
            // Focus changes the same way as clicEnCampo: all boxes are cleared first, then one is
            // set.
            clearTextFocus();
            setFocused(campo);
            campo.setFocused(true);
        }
    }
}
