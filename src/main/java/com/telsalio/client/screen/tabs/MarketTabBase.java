package com.telsalio.client.screen.tabs;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.item.ItemStack;

/**
 * <strong>Base of each tab of the market screen.</strong> Each tab builds its widgets, lays them out, updates
 * and draws them, and handles its own input; the screen talks to it only through these methods.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #construir()} — create the widgets once.</li>
 *   <li>{@link #recolocar(int)} — resize and reposition widgets that depend on the width.</li>
 *   <li>{@link #actualizar()} — absorb data and state before drawing.</li>
 *   <li>{@link #dibujarFondo(GuiGraphics)} — backdrop drawn before the widgets.</li>
 *   <li>{@link #dibujar(GuiGraphics, int, int, float)} — draw the foreground; return the stack under the cursor
 *       (for the tooltip) or EMPTY.</li>
 * </ol>
 *
 * <h3>Visibility</h3>
 * {@link #alMostrar(boolean)} stores the visibility and calls {@link #alMostrarse(boolean)}, the single place where
 * each tab shows or hides its widgets.
 *
 * <h3>Communication with the screen</h3>
 * Through {@link MarketTabContext}.
 */
public abstract class MarketTabBase {

    /** View of the screen: geometry, resources and actions. */
    protected final MarketTabContext ctx;

    /** Current visibility, read through {@link #estaVisible()}. */
    private boolean visible;

    protected MarketTabBase(MarketTabContext ctx) {
        this.ctx = ctx;
    }

    /** Creates the widgets. */
    public void construir() {}

    /** Adjusts sizes and positions to the given width. */
    public void recolocar(int ancho) {}

    /**
     * Shows or hides the tab's widgets and stores the visibility for {@link #estaVisible()}.
     */
    public final void alMostrar(boolean visible) {
        // The flag is stored before the hook runs, so estaVisible() inside alMostrarse already
        // returns the new value.
        this.visible = visible;
        alMostrarse(visible);
    }

    /** Visibility side effects of the tab's widgets. */
    protected void alMostrarse(boolean visible) {}

    /** Whether the tab is currently shown. */
    protected final boolean estaVisible() {
        // Lets recolocar avoid showing widgets of a hidden tab.
        return visible;
    }

    /** Absorbs data and state before drawing. */
    public void actualizar() {}

    /** Backdrop drawn before the widgets (empty by default). */
    public void dibujarFondo(GuiGraphics gfx) {}

    /**
     * Draws the foreground with the cursor.
     *
     * @return the stack under the cursor for the screen tooltip, or {@link ItemStack#EMPTY}
     */
    public ItemStack dibujar(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // EMPTY means no item tooltip is drawn.
        return ItemStack.EMPTY;
    }

    /**
     * The tab's list widget, or null if it has none.
     */
    public GuiEventListener lista() { return null; }

    // ----------------------------- INPUT ------------

    /**
     * Mouse click handled by the tab.
     *
     * @return {@code true} if it was consumed
     */
    public boolean clicRaton(double mouseX, double mouseY, int button) {
        // Returning false leaves the click to the screen's own handling.
        return false;
    }

    /**
     * Mouse wheel handled by the tab.
     *
     * @return {@code true} if it was consumed
     */
    public boolean ruedaRaton(double mouseX, double mouseY, double delta) {
        // Returning false leaves the wheel event to the screen.
        return false;
    }

    /**
     * Key press handled by the tab.
     *
     * @return {@code true} if it was consumed
     */
    public boolean tecla(int keyCode, int scanCode, int modifiers) {
        // Returning false leaves the key to the screen.
        return false;
    }
}
