package com.telsalio.common.market;

import com.telsalio.server.data.SavedDataMigration;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Market order. Identity, owner, side, template, unit price and timestamp are fixed at creation;
 * cantidad and the quarantine and size-cache fields can change.
 */
public class MarketOrder {
    public final UUID orderId;
    public final UUID ownerId;
    public final String ownerName;
    public final OrderType type;
    public final ItemStack itemTemplate;
    public long cantidad;
    public final long precioUnidad;
    public final long timestamp;

    /**
     * Marca de cuarentena de la orden. Se persiste en el NBT sólo cuando es {@code true}, así que
     * las órdenes sanas se guardan y leen sin la clave.
     */
    public boolean enCuarentena = false;

    /** Caché de los bytes de la plantilla; {@code -1} mientras no se haya calculado. */
    public int bytesPlantilla = TamanoPlantilla.DESCONOCIDO;

    public static final String TIENDA_DESCONOCIDA = "";

    /** Si no es null, la orden pertenece a una tienda del servidor con este id. */
    public final String adminShopId;

    /** Id de la entrada dentro de la tienda del servidor; 0 cuando {@link #adminShopId} es null. */
    public final long adminEntryId;

    /** Indica si la orden tiene stock infinito. */
    public final boolean stockInfinito;

    /** True si la orden pertenece a una tienda del servidor. */
    public boolean esDeServidor() {
        return adminShopId != null;
    }

    public MarketOrder(UUID orderId, UUID ownerId, String ownerName, OrderType type, ItemStack itemTemplate, long cantidad, long precioUnidad, long timestamp) {
        this(orderId, ownerId, ownerName, type, itemTemplate, cantidad, precioUnidad, timestamp,
                null, 0L, false);
    }

    public MarketOrder(UUID orderId, UUID ownerId, String ownerName, OrderType type, ItemStack itemTemplate, long cantidad, long precioUnidad, long timestamp,
                       String adminShopId, long adminEntryId, boolean stockInfinito) {
        this.orderId = orderId;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.type = type;
        this.itemTemplate = itemTemplate;
        this.cantidad = cantidad;
        this.precioUnidad = precioUnidad;
        this.timestamp = timestamp;
        this.adminShopId = adminShopId;
        this.adminEntryId = adminEntryId;
        this.stockInfinito = stockInfinito;
    }

    public CompoundTag toNbt(HolderLookup.Provider registros) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("OrderId", orderId);
        tag.putUUID("OwnerId", ownerId);
        tag.putString("OwnerName", ownerName);
        tag.putString("Type", type.name());
        // Only these keys are written. adminShopId, adminEntryId, stockInfinito and bytesPlantilla
        // are not stored, so a loaded order is a player order with the cache at -1.
        tag.put("Item", SavedDataMigration.escribirStack(itemTemplate, registros));
        tag.putLong("Cantidad", cantidad);
        tag.putLong("Precio", precioUnidad);
        tag.putLong("Timestamp", timestamp);
        // The key is omitted when false, so loading relies on a missing key reading as false.
        if (enCuarentena) tag.putBoolean("Cuarentena", true);
        return tag;
    }

    /**
     * Type must hold an OrderType constant name, or valueOf throws IllegalArgumentException.
     */
    public static MarketOrder fromNbt(CompoundTag tag, HolderLookup.Provider registros) {
        UUID orderId = tag.getUUID("OrderId");
        UUID ownerId = tag.getUUID("OwnerId");
        String ownerName = tag.getString("OwnerName");
        OrderType type = OrderType.valueOf(tag.getString("Type"));
        ItemStack item = SavedDataMigration.leerStack(tag.getCompound("Item"), registros);
        long cantidad = tag.getLong("Cantidad");
        long precio = tag.getLong("Precio");
        long timestamp = tag.getLong("Timestamp");
        // Built through the player constructor: no shop id, entry id 0, finite stock.
        MarketOrder order = new MarketOrder(orderId, ownerId, ownerName, type, item, cantidad, precio, timestamp);
        // getBoolean gives false for an absent key, so orders saved without the mark load as not
        // quarantined.
        order.enCuarentena = tag.getBoolean("Cuarentena");
        return order;
    }
}
