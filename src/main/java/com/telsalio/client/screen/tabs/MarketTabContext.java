package com.telsalio.client.screen.tabs;

import com.telsalio.client.screen.FlatEditBox;
import com.telsalio.client.screen.MarketTheme;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.menu.MarketMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Interface between the market screen and each {@link MarketTabBase}. The screen implements it; the tabs talk to the
 * screen only through this view.
 */
public interface MarketTabContext {

    // --- Shared state (read) ---
    Minecraft mc();
    Font font();
    MarketMenu menu();
    boolean esTiendaAdmin();

    // --- Geometry of the current dock ---
    int contentX();
    /**
     * Tabs pass this to MarketTheme.filaControlY to find the controls row.
     */
    int contentY();
    int contentW();
    /**
     * The lower bound that tabs lay out against, e.g. the claim button 28 px above it.
     */
    int contentBottom();
    /** Top where tab lists begin. */
    int listTop();
    int topPos();
    int leftPos();

    /** The current dock's Y position. */
    int dockTop();

    // --- Widget registration ---
    /** Registers a widget managed by the tab that creates it (shown/hidden with {@link #mostrar}). */
    <T extends AbstractWidget> T registrar(T widget);
    /** Registers a widget that starts hidden. */
    <T extends AbstractWidget> T registrarOculto(T widget);

    // --- Utilities ---
    void mostrar(AbstractWidget widget, boolean visible);
    /** Text centered on dock width at an absolute Y. */
    void textoCentrado(GuiGraphics gfx, String texto, int y, int color);
    /** Empty-state message over the list area. */
    default void estadoVacio(GuiGraphics gfx, String texto) {
        // By default the message spans from the list top to the content bottom.
        estadoVacio(gfx, texto, listTop(), contentBottom());
    }
    /** Empty-state message between explicit Y bounds. */
    default void estadoVacio(GuiGraphics gfx, String texto, int y1, int y2) {
        // Horizontally it covers the full dock width.
        MarketTheme.estadoVacio(gfx, font(), contentX(), y1, contentX() + contentW(), y2, texto);
    }
    /** Trims {@code texto} to the width {@code ancho}. */
    String recortar(String texto, int ancho);

    // --- Actions handed to the screen ---
    /** Buy an order. */
    void alComprar(MarketOrder orden, boolean dobleClic);
    /** Cancel an order. */
    void alCancelar(MarketOrder orden);
    /** Open the seller's profile. */
    void verPerfilVendedor(MarketOrder orden);
    /** Buy from (or sell to) the shop entry in a catalogue row. */
    void alComerciarTienda(int fila, boolean comprar);
    /** Open the editor for the entry in a catalogue row. */
    void abrirEditor(int fila);
    /** Ask to delete the entry in a catalogue row. */
    void pedirBorrado(int fila);
    /**
     * GlobalMarketTab calls isEmpty on this to pick its empty-state message.
     */
    String textoBusqueda();
    /** Asks the server for a page. */
    void pedirPagina(boolean forzar);
    /** Sets how many rows fit in a page. */
    void ajustarFilasPorPagina(int filas);
    /** Marks that the user is typing. */
    void marcarTecleo();
    /**
     * Clears the active text focus.
     */
    void limpiarFocoTexto();
    /**
     * Focuses a text field through the screen.
     */
    void enfocar(FlatEditBox campo);
}
