package com.telsalio.client.screen.tabs;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.client.Lang;
import com.telsalio.client.MarketSounds;
import com.telsalio.client.screen.FlatButton;
import com.telsalio.client.screen.ServerShopListWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.item.ItemStack;

/**
 * Pestaña "Tienda del servidor": catálogo de items del servidor, con selector de cantidad
 * (x1/x8/x64) y modo de edición.
 *
 * <p>El botón de la cantidad lo gobierna ella; sus acciones (comerciar, editar, borrar, añadir)
 * viven en el contexto, así que la lista las recibe en el constructor.
 */
public class ServerShopTab extends MarketTabBase {

    /** Tamaños del selector de cantidad de la tienda del servidor. */
    private static final int[] CANTIDADES = {1, 8, 64};
    private static final int CANTIDAD_BTN_W = 130;
    private static final int ROW_H = 16;

    private ServerShopListWidget lista;
    private FlatButton cantidadBtn;
    private int cantidadIndex = 0;
    /**
     * Integer.MIN_VALUE means nothing has been built yet, so the first actualizar after construir
     * loads the catalog.
     */
    private int versionConstruida = Integer.MIN_VALUE;

    public ServerShopTab(MarketTabContext ctx) {
        super(ctx);
    }

    /** Cantidad que se comerciará al pulsar (la cambia ciclando el botón). */
    public int cantidadSeleccionada() { return CANTIDADES[cantidadIndex]; }

    /** true si la lista de la tienda está en modo edición. */
    public boolean enModoEdicion() { return lista != null && lista.isModoEdicion(); }

    /** Activa o desactiva el modo edición y refresca la lista. */
    public void setModoEdicion(boolean activo) {
        if (lista == null) return;
        lista.setModoEdicion(activo);
        lista.refrescar();
    }

    @Override
    public void construir() {
        int top = ctx.listTop();
        int listW = Math.max(60, ctx.contentW() - 4);
        int listH = Math.max(40, ctx.contentBottom() - 2 - top);
        versionConstruida = Integer.MIN_VALUE;
        // Comercio, edición y borrado all go through the context. The list only reports the row
        // index.
        lista = new ServerShopListWidget(ctx.mc(), ctx.contentX() + 2,
            listW, listH, top, 26,
            ctx::alComerciarTienda,
            new ServerShopListWidget.EditAction() {
                @Override public void editar(int index) { ctx.abrirEditor(index); }
                @Override public void eliminar(int index) {
                    ctx.pedirBorrado(index);
                    MarketSounds.click();
                }
                // An index of -1 opens the editor for a new entry rather than an existing one.
                @Override public void añadir() { ctx.abrirEditor(-1); }
            });

        // This is the initial position only. recolocar moves the button to the right edge.
        cantidadBtn = ctx.registrar(new FlatButton(
            ctx.contentX() + (ctx.contentW() - CANTIDAD_BTN_W) / 2, ctx.contentY(),
            CANTIDAD_BTN_W, ROW_H,
            Lang.c("gui.telsalio.label.amount_x", CANTIDADES[cantidadIndex]),
            b -> {
                // Each press cycles 1 → 8 → 64 → 1.
                cantidadIndex = (cantidadIndex + 1) % CANTIDADES.length;
                cantidadBtn.setMessage(Lang.c("gui.telsalio.label.amount_x",
                    CANTIDADES[cantidadIndex]));
                MarketSounds.click();
            }));
    }

    @Override
    public void recolocar(int ancho) {
        int top = ctx.listTop();
        int listW = Math.max(60, ancho - 4);
        int listH = Math.max(40, ctx.contentBottom() - 2 - top);
        if (lista != null) {
            lista.updateSizeAndPosition(listW, listH, top);
            lista.setX(ctx.contentX() + 2);
        }
        if (cantidadBtn != null) {
            // Right-aligned with a 6 px margin inside the content area.
            cantidadBtn.setX(ctx.contentX() + ancho - 6 - CANTIDAD_BTN_W);
            cantidadBtn.setY(ctx.contentY() + 3);
        }
    }

    @Override
    protected void alMostrarse(boolean visible) {
        // El selector de cantidad se oculta en modo edición.
        ctx.mostrar(cantidadBtn, visible && !enModoEdicion());
    }

    @Override
    public void actualizar() {
        int version = ClientMarketCache.getAdminCatalogVersion();
        // Before the list exists the version is not recorded, so the catalog still loads on a
        // later call.
        if (versionConstruida != version && lista != null) {
            versionConstruida = version;
            lista.setCatalog(ClientMarketCache.getAdminCatalog());
        }
    }

    @Override
    public ItemStack dibujar(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        lista.render(gfx, mouseX, mouseY, partialTick);

        // There is no loading skeleton here. An empty catalog shows the empty state right away.
        if (lista.getItemCountPublic() == 0) {
            ctx.estadoVacio(gfx, Lang.t("gui.telsalio.empty.no_catalog"));
        }
        return lista.getHoveredStack();
    }

    @Override
    public GuiEventListener lista() { return lista; }
}
