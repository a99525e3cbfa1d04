package com.telsalio.common.market;

import com.telsalio.common.data.CatalogIdPlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Una tienda de la sección admin: nombre propio y su catálogo. Solo se
 * persisten y reconstruyen las de tipo {@code ADMIN}.
 */
public class ShopDefinition {

    /** Id reservado de la tienda principal. */
    public static final String MAIN_SHOP = "";

    public final String id;
    public String displayName;
    public final List<ServerShopEntry> catalogo = new ArrayList<>();

    /** Nivel de permiso mínimo exigido para entrar (0 = libre). */
    public int nivelPermiso = 0;

    /** Si la tienda la define un <i>datapack</i>. */
    public boolean esDatapack = false;

    /**
     * Si la tienda figura en el <b>mercado general</b> con su propio nombre
     * ({@code true}) o no ({@code false}, por defecto).
     */
    public boolean mostrarEnMercado = false;

    /** Siguiente id libre para una nueva entrada del catálogo (solo crece). */
    private long siguienteId = CatalogIdPlan.PRIMER_ID;
    private static final String CLAVE_SIGUIENTE_ID = "SiguienteId";

    public ShopDefinition(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** Devuelve el siguiente id de entry libre de la tienda y avanza el contador. */
    public long nuevoId() { return siguienteId++; }

    /** Entry con ese id en el catálogo, o {@code null} si no existe / es 0. */
    public ServerShopEntry buscar(long entryId) {
        // Id 0 means "no entry" and never matches. nuevoId never hands out 0, because the counter
        // starts at 1 and fromNbt clamps it to at least 1.
        if (entryId == ServerShopEntry.ID_NINGUNO) return null;
        for (ServerShopEntry entrada : catalogo) {
            if (entrada.id == entryId) return entrada;
        }
        return null;
    }

    /** Posición de la entry con ese id en el catálogo, o {@code -1}. */
    public int indiceDe(long entryId) {
        // Same rule as buscar: id 0 is never found.
        if (entryId == ServerShopEntry.ID_NINGUNO) return -1;
        for (int i = 0; i < catalogo.size(); i++) {
            if (catalogo.get(i).id == entryId) return i;
        }
        return -1;
    }

    /**
     * Añade una entry con el siguiente id libre al catálogo y la devuelve.
     */
    public ServerShopEntry añadir(ItemStack item, long precioCompra, long precioVenta, int stock) {
        // The counter advances even if the caller later removes the entry, so ids are not reused
        // within this definition.
        ServerShopEntry entrada = new ServerShopEntry(nuevoId(), item, precioCompra, precioVenta, stock);
        catalogo.add(entrada);
        return entrada;
    }

    /**
     * Garantiza que cada entry tiene un id único y que el contador está por
     * encima de todos. Las entries cuyo id cambia se sustituyen por una copia
     * con el nuevo id; el reparto lo decide {@link CatalogIdPlan}.
     */
    public void asegurarIds() {
        long[] actuales = new long[catalogo.size()];
        for (int i = 0; i < actuales.length; i++) actuales[i] = catalogo.get(i).id;
        // reparto.ids() is read by position, so it must follow the same order as actuales, which
        // is catálogo order.
        CatalogIdPlan.Reparto reparto = CatalogIdPlan.repartir(actuales, siguienteId);
        siguienteId = reparto.siguiente();
        for (int i = 0; i < catalogo.size(); i++) {
            ServerShopEntry entrada = catalogo.get(i);
            if (entrada.id != reparto.ids()[i]) {
                // The entry is replaced rather than edited. Item, prices, stock and base values
                // are copied; only the id changes.
                catalogo.set(i, new ServerShopEntry(
                        reparto.ids()[i], entrada.item, entrada.precioCompra, entrada.precioVenta,
                        entrada.stock, entrada.precioCompraBase, entrada.precioVentaBase,
                        entrada.stockBase));
            }
        }
    }

    /** Serializa la definición (id + nombre + catálogo). */
    public CompoundTag toNbt(HolderLookup.Provider registros) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", this.id);
        tag.putString("Nombre", this.displayName);
        // Always ADMIN, so fromNbt accepts everything toNbt writes.
        tag.putString("Tipo", "ADMIN");
        // Written only when not the default. fromNbt reads a missing key as 0 or false, so the
        // value survives the round trip.
        if (this.nivelPermiso > 0) tag.putInt("NivelPermiso", this.nivelPermiso);
        if (this.mostrarEnMercado) tag.putBoolean("MostrarEnMercado", true);
        // Saved so that, after a reload, new entries do not get ids of entries deleted earlier.
        tag.putLong(CLAVE_SIGUIENTE_ID, this.siguienteId);
        ListTag catalogList = new ListTag();
        for (ServerShopEntry entry : this.catalogo) {
            catalogList.add(entry.toNbt(registros));
        }
        tag.put("Catalogo", catalogList);
        return tag;
    }

    /** Reconstruye solo definiciones ADMIN persistidas; {@code null} para cualquier otro tipo. */
    public static ShopDefinition fromNbt(CompoundTag tag, HolderLookup.Provider registros) {
        if (!"ADMIN".equals(tag.getString("Tipo"))) return null;
        ShopDefinition shop = new ShopDefinition(tag.getString("Id"), tag.getString("Nombre"));
        shop.nivelPermiso = tag.getInt("NivelPermiso");
        shop.mostrarEnMercado = tag.getBoolean("MostrarEnMercado");
        // A missing or non-positive stored value would let nuevoId return 0, which buscar treats
        // as "no entry".
        shop.siguienteId = Math.max(CatalogIdPlan.PRIMER_ID, tag.getLong(CLAVE_SIGUIENTE_ID));
        // Type 10 selects compound elements. A missing list reads as empty.
        ListTag catalogList = tag.getList("Catalogo", Tag.TAG_COMPOUND);
        for (int i = 0; i < catalogList.size(); i++) {
            shop.catalogo.add(ServerShopEntry.fromNbt(catalogList.getCompound(i), registros));
        }
        // Must run after the whole catalogue is loaded, so duplicated stored ids and a counter
        // behind them are both repaired.
        shop.asegurarIds();
        return shop;
    }

    /** Descripción corta (p. ej. {@code "12 entries"}). */
    public String describe() {
        return this.catalogo.size() + " entries";
    }
}
