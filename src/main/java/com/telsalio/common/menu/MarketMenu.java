package com.telsalio.common.menu;

import com.telsalio.common.market.OrderType;
import com.telsalio.server.villager.ShopVillagerSleep;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Slot 0 is the input slot, 1 to 27 the main inventory and 28 to 36 the hotbar. The menu also
 * holds the listing query and paging state, and an anchor entity can close it.
 */
public class MarketMenu extends AbstractContainerMenu {

    public static final int SLOT_INPUT = 0;
    public static final int INV_X = 8;
    public static final int INV_Y = 124;
    public static final int HOTBAR_Y = 182;
    // La ranura de entrada ocupa slots[0].
    public static final int INPUT_SLOT_X = 80;
    public static final int INPUT_SLOT_Y = 0;
    public static final int INV_WIDTH = 162;

    public static final int DOCK_HEIGHT = 200;

    // Contenedor de una sola ranura para el objeto que entrega el jugador; su contenido se devuelve al cerrar.
    private final Container inputContainer = new SimpleContainer(1);

    private final Player player;

    // Id de la tienda asociada a este menu. Vacio cuando el menu se abre sin tienda.
    private final String shopId;

    // Menu abierto en modo administrador.
    private final boolean adminShop;

    // Entidad de la tienda a la que queda anclado el menu. Mientras exista ancla, el menu deja de ser valido
    // si la tienda desaparece, se aleja o cierra. En null el menu no se cierra solo.
    private final java.util.UUID anclaEntidad;

    /**
     * Squared so it compares with distanceToSqr directly; the limit is 8 blocks.
     */
    private static final double RANGO_SQ = 8.0 * 8.0;

    // Activa o desactiva la ranura de entrada.
    public boolean inputSlotActive = true;

    // Parametros de la consulta actual; setConsulta los acota.
    public int pagina = 0;
    public int tamanoPagina = 12;
    public String busqueda = "";
    public boolean soloMias = false;

    // Criterio de orden de la lista de ofertas.
    public enum Orden {
        PRECIO_ASC, PRECIO_DESC, CANTIDAD, FECHA;
        // Copia de values() tomada una sola vez.
        private static final Orden[] VALORES = values();
        public static Orden porIndice(int indice) {
            // Out-of-range indexes, negative ones included, fall back to PRECIO_ASC.
            return indice >= 0 && indice < VALORES.length ? VALORES[indice] : PRECIO_ASC;
        }
        public Orden siguiente() {
            // Wraps around: FECHA is followed by PRECIO_ASC.
            return VALORES[(ordinal() + 1) % VALORES.length];
        }
    }

    // Filtro por tipo de orden: todas, solo ventas o solo compras.
    public enum FiltroTipo {
        TODAS, SOLO_VENTAS, SOLO_COMPRAS;
        private static final FiltroTipo[] VALORES = values();
        public static FiltroTipo porIndice(int indice) {
            return indice >= 0 && indice < VALORES.length ? VALORES[indice] : TODAS;
        }
        public FiltroTipo siguiente() {
            return VALORES[(ordinal() + 1) % VALORES.length];
        }
        public boolean admite(OrderType tipo) {
            return switch (this) {
                case TODAS -> true;
                case SOLO_VENTAS -> tipo == OrderType.VENTA;
                case SOLO_COMPRAS -> tipo == OrderType.COMPRA;
            };
        }
    }
    public Orden orden = Orden.PRECIO_ASC;
    public FiltroTipo filtroTipo = FiltroTipo.TODAS;

    public boolean soloAsequibles = false;

    // Huella de la ultima pagina recibida; se invalida con cada nueva consulta.
    public int huellaUltimaPagina = 0;
    public boolean huellaValida = false;

    public UUID cursorId = null;
    /**
     * Together with a null cursorId, -1 means no cursor.
     */
    public int cursorPagina = -1;
    // Ancla de paginacion. -1 / null = sin ancla.
    public int anclaRevision = -1;
    public String anclaFirma = null;
    public int anclaIndiceFin = -1;
    public UUID anclaIdFin = null;
    public int anclaCuenta = -1;
    public int anclaTotal = -1;

    // Descarta el ancla de paginacion guardada.
    public void olvidarAncla() {
        anclaRevision = -1;
        anclaFirma = null;
        anclaIndiceFin = -1;
        anclaIdFin = null;
        anclaCuenta = -1;
        anclaTotal = -1;
    }

    public boolean quiereRanking = false;
    public boolean rankingPendiente = false;
    public boolean consultaPendiente = false;

    // Ordenes ya enviadas en la vista actual; se vacian al cambiar la consulta o al superar el limite.
    public final java.util.Map<java.util.UUID, Long> ordenesEnviadas = new java.util.HashMap<>();

    // Duenos visibles en la pagina actual, en orden de insercion.
    public final java.util.Map<String, java.util.UUID> duenyosVisibles = new java.util.LinkedHashMap<>();

    private static final int MAX_ORDENES_RECORDADAS = 512;

    /**
     * Nothing is evicted one by one: past 512 entries the map is emptied entirely.
     */
    public void podarOrdenesEnviadas() {
        if (ordenesEnviadas.size() > MAX_ORDENES_RECORDADAS) ordenesEnviadas.clear();
    }

    public void setConsulta(
            int pagina,
            int tamanoPagina,
            String busqueda,
            boolean soloMias,
            boolean soloAsequibles) {
        // No cursor is passed, so the remembered sent orders are always cleared.
        setConsulta(pagina, tamanoPagina, busqueda, soloMias, soloAsequibles, null, -1);
    }

    public void setConsulta(
            int pagina,
            int tamanoPagina,
            String busqueda,
            boolean soloMias,
            boolean soloAsequibles,
            UUID cursorId,
            int cursorPagina) {
        setConsulta(pagina, tamanoPagina, busqueda, soloMias, soloAsequibles, cursorId, cursorPagina,
                this.orden, this.filtroTipo);
    }

    public void setConsulta(
            int pagina,
            int tamanoPagina,
            String busqueda,
            boolean soloMias,
            boolean soloAsequibles,
            UUID cursorId,
            int cursorPagina,
            Orden orden,
            FiltroTipo filtroTipo) {
        this.cursorId = cursorId;
        this.cursorPagina = cursorPagina;
        // A null sort or filter resets to the default rather than keeping the current one.
        this.orden = orden == null ? Orden.PRECIO_ASC : orden;
        this.filtroTipo = filtroTipo == null ? FiltroTipo.TODAS : filtroTipo;
        // A page size of 0 becomes 1 and 80 becomes 50; pages run from 0 to 10000.
        this.pagina = Math.max(0, Math.min(pagina, 10_000));
        this.tamanoPagina = Math.max(1, Math.min(tamanoPagina, 50));
        var textoBusqueda = busqueda == null ? "" : busqueda.trim();
        // Trimmed before the 48-character cut, so surrounding spaces do not use up the limit.
        this.busqueda = textoBusqueda.length() > 48 ? textoBusqueda.substring(0, 48) : textoBusqueda;
        this.soloMias = soloMias;
        this.soloAsequibles = soloAsequibles;
        this.huellaValida = false;
        // Las ordenes enviadas solo se recuerdan mientras la consulta no cambie y se pagine con cursor.
        var criterio = this.pagina + "|" + this.tamanoPagina + "|" + this.busqueda + "|"
                + this.soloMias + "|" + this.soloAsequibles + "|" + this.orden + "|"
                + this.filtroTipo;
        // Built from the clamped values, so "abc " and "abc" match. A change of page also counts
        // as a new query.
        if (!criterio.equals(ultimaFirmaConsulta) || cursorId == null) {
            ultimaFirmaConsulta = criterio;
            ordenesEnviadas.clear();
        }
    }

    /**
     * Null at first, so the first setConsulta always clears the map.
     */
    private String ultimaFirmaConsulta = null;

    // Constructor sin tienda asociada.
    public MarketMenu(int windowId, Inventory playerInventory) {
        this(windowId, playerInventory, "", false);
    }

    public MarketMenu(int windowId, Inventory playerInventory, String shopId, boolean adminShop) {
        this(windowId, playerInventory, shopId, adminShop, null);
    }

    public MarketMenu(int windowId, Inventory playerInventory, String shopId, boolean adminShop,
                      java.util.UUID anclaEntidad) {
        super(ModMenuTypes.TIENDA_MENU.get(), windowId);
        this.player = playerInventory.player;
        this.shopId = shopId == null ? "" : shopId;
        this.adminShop = adminShop;
        this.anclaEntidad = anclaEntidad;

        // Must be added first to get index 0. When inputSlotActive is false the slot is hidden and
        // refuses both placing and taking.
        addSlot(new Slot(inputContainer, SLOT_INPUT, INPUT_SLOT_X, INPUT_SLOT_Y) {
            @Override
            public boolean isActive() {
                return MarketMenu.this.inputSlotActive;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return MarketMenu.this.inputSlotActive;
            }

            @Override
            public boolean mayPickup(Player player) {
                return MarketMenu.this.inputSlotActive;
            }
        });

        // Menu slots 1 to 27 are player inventory indexes 9 to 35.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));

        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col,
                    INV_X + col * 18, HOTBAR_Y));
    }

    public static MarketMenu fromNetwork(int windowId, Inventory playerInventory, net.minecraft.network.RegistryFriendlyByteBuf buf) {
        if (buf == null || !buf.isReadable()) return new MarketMenu(windowId, playerInventory);
        // Capped at 64 characters. The admin flag and the entity id are optional trailing fields.
        String shopId = buf.readUtf(64);
        boolean adminShop = buf.isReadable() && buf.readBoolean();
        MarketMenu menu = new MarketMenu(windowId, playerInventory, shopId, adminShop);
        // Id de entidad opcional, enviado como varint con +1 (0 = ninguna).
        if (buf.isReadable()) {
            // The value is sent plus one: 0 gives -1 and 5 gives 4. The client menu has no
            // anclaEntidad, so it never closes itself.
            menu.anclaClienteId = buf.readVarInt() - 1;
        }
        return menu;
    }

    // Id de la entidad ancla en el cliente (-1 = ninguna).
    private int anclaClienteId = -1;
    public int getAnclaClienteId() { return anclaClienteId; }

    // Id de la tienda asociada a este menu (vacio si no se abrio desde una tienda concreta).
    public String getShopId() { return shopId; }

    // True cuando se abrio en modo administrador.
    public boolean isAdminShop() { return adminShop; }

    public ItemStack getInputItem() {
        return inputContainer.getItem(SLOT_INPUT);
    }

    public void clearInput() {
        inputContainer.setItem(SLOT_INPUT, ItemStack.EMPTY);
    }

    // Sentinel de vanilla para "clic fuera de cualquier slot".
    private static final int SLOT_FUERA = -999;

    @Override
    public void clicked(int slotId, int button, net.minecraft.world.inventory.ClickType clickType, Player player) {
        // THROW se deniega para que el menu nunca suelte objetos al mundo.
        if (clickType == net.minecraft.world.inventory.ClickType.THROW) {
            return;
        }
        // Only PICKUP and QUICK_MOVE are refused here; other click types on this slot id still
        // reach the parent.
        if (slotId == SLOT_FUERA && (clickType == net.minecraft.world.inventory.ClickType.PICKUP
                || clickType == net.minecraft.world.inventory.ClickType.QUICK_MOVE)) {
            // Soltar fuera de la ventana.
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only the input slot is a shift-click source. It empties into slots 1 onward, hotbar
        // first, and shift-clicking a player inventory slot moves nothing.
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            if (index != SLOT_INPUT) {
                return ItemStack.EMPTY;
            }

            ItemStack slotStack = slot.getItem();
            result = slotStack.copy();

            if (!this.moveItemStackTo(slotStack, 1, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }

            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        if (anclaEntidad == null) return true;
        // Only the server checks the anchor.
        if (!(player.level() instanceof ServerLevel nivel)) return true;
        Entity tienda = nivel.getEntity(anclaEntidad);
        // A missing or dead shop, or one farther than 8 blocks away, closes the menu.
        if (tienda == null || !tienda.isAlive() || player.distanceToSqr(tienda) > RANGO_SQ) return false;
        // Si la tienda ha cerrado, el menu deja de ser valido.
        return !esHoraDeCierre(tienda);
    }

    // La tienda esta cerrada si su entidad es un Mob y ShopVillagerSleep la da por cerrada.
    public static boolean esHoraDeCierre(Entity ancla) {
        return ancla instanceof Mob dormilon && ShopVillagerSleep.estaCerrada(dormilon);
    }

    // Devuelve la entidad ancla, o null si no hay ancla o ya no existe.
    public Entity ancla(ServerLevel nivel) {
        return anclaEntidad == null ? null : nivel.getEntity(anclaEntidad);
    }

    @Override
    public void removed(Player player) {
        // Clearing the carried stack before super.removed leaves the parent nothing to drop, so
        // the stack is returned through EntregaSegura instead.
        ItemStack enCursor = ItemStack.EMPTY;
        if (!player.level().isClientSide) {
            // Se retira lo que lleva el cursor para devolverlo aparte.
            enCursor = getCarried();
            if (!enCursor.isEmpty()) setCarried(ItemStack.EMPTY);
        }
        super.removed(player);
        if (!player.level().isClientSide) {
            if (!enCursor.isEmpty()) {
                com.telsalio.server.market.EntregaSegura.entregar(player, enCursor,
                        com.telsalio.common.market.OrigenBuzon.REEMBOLSO);
            }
            // Se vacia la ranura de entrada y se devuelve su contenido.
            ItemStack leftover = inputContainer.removeItemNoUpdate(SLOT_INPUT);
            com.telsalio.server.market.EntregaSegura.entregar(player, leftover,
                    com.telsalio.common.market.OrigenBuzon.REEMBOLSO);
        }
    }
}
