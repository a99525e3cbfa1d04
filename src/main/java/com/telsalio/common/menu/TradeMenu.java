package com.telsalio.common.menu;

import com.telsalio.server.trade.TradeManager;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Mesa de intercambio entre dos jugadores. Cada jugador coloca su oferta en 12 ranuras propias; las ranuras
 * del otro jugador solo se muestran y no se pueden tocar.
 */
public class TradeMenu extends AbstractContainerMenu {

    /**
     * Must equal COLUMNAS times FILAS; the slot loops and the quickMoveStack index maths rely on
     * it.
     */
    public static final int RANURAS = 12;
    public static final int COLUMNAS = 4;
    public static final int FILAS = 3;
    // Espera de confirmacion, en ticks.
    public static final int ESPERA_TICKS = 60;

    public static final int PANEL_W = 290;
    public static final int PANEL_H = 280;
    public static final int CABECERA_H = 34;
    public static final int MARGEN = 20;
    // Columna de ranuras de cada lado: la propia a la izquierda y la ajena a la derecha.
    public static final int COLUMNA_W = 72;
    public static final int MIA_X = MARGEN;
    /**
     * 290 - 20 - 72 = 198, so the other player's column ends 20 pixels from the right edge.
     */
    public static final int SUYA_X = PANEL_W - MARGEN - COLUMNA_W;
    public static final int OFERTA_Y = 58;
    public static final int ETIQUETAS_Y = OFERTA_Y - 16;
    public static final int ETIQUETA_SANGRIA = 10;
    public static final int ETIQUETA_W = 80;

    // Contadores de monedas bajo el nombre de cada columna.
    public static final int MONEDAS_ICONO_W = 12;
    public static final int MONEDAS_W = 60;
    public static final int MONEDAS_H = 18;
    /**
     * ETIQUETAS_Y is 42, so the coin counters sit at y 124.
     */
    public static final int MONEDAS_Y = ETIQUETAS_Y + 82;
    public static final int MONEDAS_MIA_X = 32;
    public static final int MONEDAS_SUYA_X = 210;

    public static final int COLUMNA_TOP = 52;
    public static final int COLUMNA_BOTTOM = COLUMNA_TOP + 96;
    /**
     * BARRA_Y is 152 and ACCIONES_Y is 160.
     */
    public static final int BARRA_Y = COLUMNA_TOP + 100;

    // Botones de accion centrados bajo la barra.
    public static final int ACCIONES_Y = BARRA_Y + 8;
    public static final int ACCIONES_H = 20;
    public static final int ACCION_W = 104;
    public static final int ACCION_GAP = 12;
    /**
     * (290 - (2 * 104 + 12)) / 2 = 35, which centres both buttons and their gap.
     */
    public static final int ACCIONES_X = (PANEL_W - (2 * ACCION_W + ACCION_GAP)) / 2;
    public static final int CERRAR_W = 58;
    public static final int CERRAR_H = 18;
    public static final int CERRAR_X = 212;
    public static final int CERRAR_Y = 8;

    // Inventario del jugador, centrado en el panel.
    public static final int INV_W = 162;
    /**
     * (290 - 162) / 2 = 64; the hotbar lands at y 252.
     */
    public static final int INV_X = (PANEL_W - INV_W) / 2;
    public static final int INV_Y = 194;
    public static final int HOTBAR_Y = INV_Y + 58;
    public static final int DOCK_MARGEN = 6;

    private final UUID sesionId;
    // Vista previa sin sesion real: las ranuras propias no se pueden mover y al cerrar no se avisa a TradeManager.
    private final boolean previsualizacion;

    /** Menu del servidor: los dos contenedores de aportaciones vienen de la sesion. */
    public TradeMenu(int windowId, Inventory playerInventory, Container mia, Container suya, UUID sesionId) {
        this(windowId, playerInventory, mia, suya, sesionId, false);
    }

    public TradeMenu(int windowId, Inventory playerInventory, Container mia, Container suya,
                     UUID sesionId, boolean previsualizacion) {
        super(ModMenuTypes.TRADE_MENU.get(), windowId);
        this.sesionId = sesionId;
        this.previsualizacion = previsualizacion;

        // Mis aportaciones (izquierda): editables salvo bloqueo o vista previa.
        for (int fila = 0; fila < FILAS; fila++) {
            for (int col = 0; col < COLUMNAS; col++) {
                int indice = col + fila * COLUMNAS;
                // Menu slots 0 to 11. bloqueado is read on every check, so setting it freezes
                // these slots at once.
                addSlot(new Slot(mia, indice, MIA_X + col * 18, OFERTA_Y + fila * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) { return !bloqueado && !previsualizacion; }
                    @Override
                    public boolean mayPickup(Player who) { return !bloqueado && !previsualizacion; }
                });
            }
        }
        // Sus aportaciones (derecha): solo lectura.
        for (int fila = 0; fila < FILAS; fila++) {
            for (int col = 0; col < COLUMNAS; col++) {
                int indice = col + fila * COLUMNAS;
                // Menu slots 12 to 23. Both directions are refused, so they only change through
                // their container.
                addSlot(new Slot(suya, indice, SUYA_X + col * 18, OFERTA_Y + fila * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) { return false; }
                    @Override
                    public boolean mayPickup(Player who) { return false; }
                });
            }
        }
        // Menu slots 24 to 50 are inventory indexes 9 to 35, and 51 to 59 are the hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, INV_X + col * 18, HOTBAR_Y));
    }

    /** Menu del cliente a partir del paquete (sesion + previsualizacion). */
    public static TradeMenu fromNetwork(int windowId, Inventory playerInventory,
                                        net.minecraft.network.RegistryFriendlyByteBuf data) {
        // The client starts with two empty containers of RANURAS slots. Without the trailing
        // boolean the menu is not a preview.
        UUID sesion = data != null && data.isReadable() ? data.readUUID() : new UUID(0L, 0L);
        boolean previsualizacion = data != null && data.isReadable() && data.readBoolean();
        return new TradeMenu(windowId, playerInventory, new SimpleContainer(RANURAS),
                new SimpleContainer(RANURAS), sesion, previsualizacion);
    }

    public boolean esPrevisualizacion() { return previsualizacion; }

    public UUID getSesionId() { return sesionId; }

    /** Congela las ranuras propias mientras esta activo. */
    public boolean bloqueado = false;

    // Evita procesar el cierre dos veces si removed() vuelve a llamarse.
    private boolean cerrandose = false;

    // Sentinel de vanilla para "clic fuera de cualquier slot".
    private static final int SLOT_FUERA = -999;

    @Override
    public void clicked(int slotId, int button, net.minecraft.world.inventory.ClickType clickType, Player player) {
        // THROW y los clics de soltar fuera de la ventana se deniegan para que la mesa nunca suelte
        // objetos al mundo.
        if (clickType == net.minecraft.world.inventory.ClickType.THROW) return;
        if (slotId == SLOT_FUERA && (clickType == net.minecraft.world.inventory.ClickType.PICKUP
                || clickType == net.minecraft.world.inventory.ClickType.QUICK_MOVE)) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Own slots move to the inventory, hotbar first. Inventory stacks move to own slots, starting
     * from slot 0.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Bloqueado o vista previa: sin shift-clic.
        if (bloqueado || previsualizacion) return ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack enRanura = slot.getItem();
        ItemStack copia = enRanura.copy();

        int primeraInv = RANURAS * 2;       // primer slot del inventario, tras MIA (12) + SUYA (12)
        int finInv = this.slots.size();

        if (index < RANURAS) {
            // MIA -> inventario.
            if (!this.moveItemStackTo(enRanura, primeraInv, finInv, true)) return ItemStack.EMPTY;
        } else {
            // Las ranuras SUYA no son origen.
            if (index < primeraInv) return ItemStack.EMPTY;
            // Inventario -> ranuras MIA.
            if (!this.moveItemStackTo(enRanura, 0, RANURAS, false)) return ItemStack.EMPTY;
        }

        if (enRanura.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copia;
    }

    @Override
    public boolean stillValid(Player player) {
        // En el cliente no hay sesion que comprobar.
        if (player.level().isClientSide) return true;
        // La vista previa no tiene sesion real.
        if (previsualizacion) return true;
        // La mesa sigue abierta mientras exista la sesion del jugador.
        return TradeManager.sesionDe(player.getUUID()) != null;
    }

    @Override
    public void removed(Player player) {
        // Repeat calls only run the parent logic, so the refund and the TradeManager notice happen
        // once per menu.
        if (cerrandose) {
            super.removed(player);
            return;
        }
        cerrandose = true;
        ItemStack enCursor = ItemStack.EMPTY;
        if (!player.level().isClientSide) {
            // Se retira lo que lleva el cursor para devolverlo aparte.
            enCursor = getCarried();
            if (!enCursor.isEmpty()) setCarried(ItemStack.EMPTY);
        }
        // Clearing the carried stack first keeps super.removed from dropping it, so it goes
        // through EntregaSegura instead.
        super.removed(player);
        if (player.level().isClientSide) return;

        if (!enCursor.isEmpty()) {
            com.telsalio.server.market.EntregaSegura.entregar(player, enCursor,
                    com.telsalio.common.market.OrigenBuzon.REEMBOLSO);
        }
        // La vista previa no tiene sesion que cerrar.
        if (previsualizacion) return;
        MinecraftServer servidor = player.getServer();
        // Without a server, TradeManager is not told that the player left.
        if (servidor != null) TradeManager.alSalir(servidor, player.getUUID());
    }
}
