package com.telsalio.common.market;

import com.telsalio.server.data.SavedDataMigration;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Entrada de la tienda del servidor donde el servidor vende y/o compra items a los jugadores,
 * con precios dinámicos anclados a una base y stock finito o infinito.
 */
public class ServerShopEntry {
    /** Centinela de stock infinito: la entrada nunca se vacía. */
    public static final int STOCK_INFINITO = -1;
    public static final long PRECIO_MAX = 1_000_000_000L;

    public final long id;
    public final ItemStack item;
    public long precioCompra;
    public long precioVenta;
    /** Unidades disponibles para la venta al jugador. {@link #STOCK_INFINITO} = ilimitado. */
    public int stock;

    // Bases estáticas: el precio dinámico vuelve hacia ellas y no cambian al comprar o vender.
    public final long precioCompraBase;
    public final long precioVentaBase;
    /** Stock base; imán del restock. */
    public final int stockBase;

    public static final long ID_NINGUNO = 0L;
    public static final String CLAVE_ID = "Id";

    /** Stock explícito; las bases son los precios y el stock dados. */
    public ServerShopEntry(long id, ItemStack item, long precioCompra, long precioVenta, int stock) {
        this(id, item, precioCompra, precioVenta, stock, precioCompra, precioVenta, stock);
    }

    /** Precios base dados aparte; el stock base es el stock dado. */
    public ServerShopEntry(long id, ItemStack item, long precioCompra, long precioVenta, int stock, long precioCompraBase, long precioVentaBase) {
        this(id, item, precioCompra, precioVenta, stock, precioCompraBase, precioVentaBase, stock);
    }

    /** Completo: precios y stock (actuales y base) explícitos. */
    public ServerShopEntry(long id, ItemStack item, long precioCompra, long precioVenta, int stock, long precioCompraBase, long precioVentaBase, int stockBase) {
        this.id = id;
        // Copied and set to one unit, so later changes to the caller's stack do not reach the
        // entry.
        this.item = item.copy();
        this.item.setCount(1);
        this.precioCompra = precioCompra;
        this.precioVenta = precioVenta;
        this.stock = stock;
        this.precioCompraBase = precioCompraBase;
        this.precioVentaBase = precioVentaBase;
        this.stockBase = stockBase;
    }

    /** Copia con precios y stock nuevos conservando id e item; las bases toman los nuevos valores. */
    public ServerShopEntry conPrecios(long nuevaCompra, long nuevaVenta, int nuevoStock) {
        // The five-argument constructor resets the bases to the new values, so any drift from the
        // old bases is dropped.
        return new ServerShopEntry(id, item, nuevaCompra, nuevaVenta, nuevoStock);
    }

    /** La tienda VENDE esto al jugador (precio de compra > 0, con ítem). */
    public boolean seVende() {
        return precioCompra > 0 && !item.isEmpty();
    }

    /** La tienda COMPRA esto al jugador (precio de venta > 0, con ítem). */
    public boolean seCompra() {
        return precioVenta > 0 && !item.isEmpty();
    }

    /** Stock ilimitado. */
    public boolean stockInfinito() {
        // Only exactly -1 means unlimited; other negative values count as finite.
        return stock == STOCK_INFINITO;
    }

    /** ¿Hay al menos {@code cantidad} disponible para vender al jugador? */
    public boolean hayStock(int cantidad) {
        // With unlimited stock this is true for any quantity.
        return stockInfinito() || stock >= cantidad;
    }

    public CompoundTag toNbt(HolderLookup.Provider registros) {
        CompoundTag tag = new CompoundTag();
        tag.putLong(CLAVE_ID, id);
        tag.put("Item", SavedDataMigration.escribirStack(item, registros));
        tag.putLong("PrecioCompra", precioCompra);
        tag.putLong("PrecioVenta", precioVenta);
        tag.putInt("Stock", stock);
        // Bases estáticas: se persisten aparte de los valores actuales.
        tag.putLong("BaseCompra", precioCompraBase);
        tag.putLong("BaseVenta", precioVentaBase);
        tag.putInt("BaseStock", stockBase);
        return tag;
    }

    /**
     * Lee una entrada. Si faltan las bases, las ancla a los precios y stock actuales.
     */
    public static ServerShopEntry fromNbt(CompoundTag tag, HolderLookup.Provider registros) {
        long cmp = tag.getLong("PrecioCompra");
        long vta = tag.getLong("PrecioVenta");
        // Tags without base keys take the current values as bases.
        long bCmp = tag.contains("BaseCompra") ? tag.getLong("BaseCompra") : cmp;
        long bVta = tag.contains("BaseVenta") ? tag.getLong("BaseVenta") : vta;
        int stock = tag.getInt("Stock");
        int bStk = tag.contains("BaseStock") ? tag.getInt("BaseStock") : stock;
        return new ServerShopEntry(tag.getLong(CLAVE_ID), SavedDataMigration.leerStack(tag.getCompound("Item"), registros), cmp, vta, stock, bCmp, bVta, bStk);
    }

    /**
     * El jugador acaba de comprar {@code cantidad} items de esta tienda: sube el precio de compra,
     * anclado a la base estática, y corrige el margen.
     */
    public void onPlayerBought(int cantidad, double ajustePorUnidad, double factorMin, double factorMax) {
        // Anchored to the fixed base, so repeated buys cannot push the price past factorMax times
        // the base.
        precioCompra = PriceMath.trasCompra(precioCompra, cantidad, ajustePorUnidad, precioCompraBase, factorMin, factorMax);
        // The buy price only rises here, so the margin can only lower the sell price.
        aplicarMargen();
    }

    /**
     * El jugador acaba de vender {@code cantidad} items a esta tienda: baja el precio de venta,
     * anclado a la base estática, y corrige el margen. No toca el stock.
     */
    public void onPlayerSold(int cantidad, double ajustePorUnidad, double factorMin, double factorMax) {
        precioVenta = PriceMath.trasVenta(precioVenta, cantidad, ajustePorUnidad, precioVentaBase, factorMin, factorMax);
        aplicarMargen();
    }

    /**
     * Si los precios se cruzaron, baja el precio de venta al nivel del de compra. El precio de
     * compra nunca se toca.
     */
    public void aplicarMargen() {
        precioVenta = PriceMath.margenCorregido(precioCompra, precioVenta);
    }

    /** {@code true} si el precio de venta supera al de compra. */
    public boolean margenInvertido() {
        return PriceMath.margenInvertido(precioCompra, precioVenta);
    }

    /**
     * Converge los precios hacia su base. Devuelve true si algún precio cambió. No-op con
     * {@code ratio} ≤ 0.
     */
    public boolean stabilize(double ratio) {
        if (ratio <= 0.0) return false;
        long cmp = precioCompra, vta = precioVenta;
        // A price ≤ 0 means the side is not offered. Skipping it keeps haciaBase from moving it
        // back toward its base.
        if (precioCompra > 0) precioCompra = PriceMath.haciaBase(precioCompra, precioCompraBase, ratio);
        if (precioVenta > 0) precioVenta = PriceMath.haciaBase(precioVenta, precioVentaBase, ratio);
        // Applied after both moves, so the return value reflects the corrected sell price.
        aplicarMargen();
        return precioCompra != cmp || precioVenta != vta;
    }

    /** Descuenta {@code cantidad} del stock cuando el jugador compra a la tienda. */
    public void descontarStock(int cantidad) {
        stock = StockMath.trasCompra(stock, cantidad);
    }

    /** Devuelve {@code cantidad} al stock cuando el jugador vende a la tienda, con tope. */
    public void reponerStock(int cantidad, double factorTope) {
        stock = StockMath.trasVenta(stock, stockBase, factorTope, cantidad);
    }

    /** Cuántas de {@code cantidad} unidades caben en el stock hasta el tope. */
    public int huecoDeStock(int cantidad, double factorTope) {
        return StockMath.cabenHastaTope(stock, stockBase, factorTope, cantidad);
    }

    /** Tope del stock de esta entrada. */
    public int topeDeStock(double factorTope) {
        return StockMath.tope(stockBase, factorTope);
    }

    /**
     * Mueve el stock un {@code ratio} hacia el base. Devuelve true si el stock cambió. No-op con
     * {@code ratio} ≤ 0.
     */
    public boolean restock(double ratio) {
        // Same no-op rule as stabilize; without it a zero ratio would still hand the stock to
        // StockMath.
        if (ratio <= 0.0) return false;
        int stk = stock;
        stock = StockMath.haciaBase(stock, stockBase, ratio);
        return stock != stk;
    }
}
