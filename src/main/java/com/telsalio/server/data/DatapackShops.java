package com.telsalio.server.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalio.TelsaLio;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.market.ShopIds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemStack;

/**
 * Tiendas del servidor definidas por datapacks: un fichero
 * {@code data/<namespace>/telsalio/shops/<id>.json} por tienda.
 *
 * <pre>
 * {
 *   "name": "Central Bank",
 *   "permission_level": 0,
 *   "show_in_market": true,
 *   "entries": [
 *     {"item": "minecraft:diamond", "buy_price": 100, "sell_price": 80, "stock": -1}
 *   ]
 * }
 * </pre>
 *
 * El id es el nombre del fichero, normalizado con {@link ShopIds} como en {@link ShopData}.
 * Son de sólo lectura ({@code esDatapack}) y viven solo en memoria: cada recarga las vuelve a
 * leer desde cero, y el stock y los precios que se movieron vuelven a los del fichero.
 */
public class DatapackShops implements ResourceManagerReloadListener {

    /** Carpeta dentro de {@code data/<namespace>/}. */
    private static final String CARPETA = "telsalio/shops";
    private static final String EXTENSION = ".json";

    /**
     * Tiendas cargadas, por id. Se sustituye entera en cada recarga, así que quien la lee nunca
     * ve una carga a medias.
     */
    private static volatile Map<String, ShopDefinition> tiendas = Map.of();

    /** Los ítems se leen contra los registros del servidor que recarga. */
    private final RegistryAccess registros;

    public DatapackShops(RegistryAccess registros) {
        this.registros = registros;
    }

    /** Tienda de datapack con ese id (se normaliza), o {@code null}. */
    public static ShopDefinition get(String id) {
        return tiendas.get(ShopIds.normalizar(id));
    }

    /** Todas las tiendas de datapack, en el orden en que se leyeron. */
    public static Collection<ShopDefinition> all() {
        return tiendas.values();
    }

    /** Olvida las tiendas al parar el servidor: el siguiente las leerá de sus propios datapacks. */
    public static void resetServerState() {
        tiendas = Map.of();
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<String, ShopDefinition> leidas = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> ficheros =
                manager.listResources(CARPETA, ruta -> ruta.getPath().endsWith(EXTENSION));
        for (Map.Entry<ResourceLocation, Resource> fichero : ficheros.entrySet()) {
            ResourceLocation ruta = fichero.getKey();
            String nombre = ruta.getPath().substring(CARPETA.length() + 1,
                    ruta.getPath().length() - EXTENSION.length());
            String id = ShopIds.normalizar(nombre);
            // The empty id is the main shop's and cannot come from a file.
            if (id.isEmpty()) continue;
            if (leidas.containsKey(id)) {
                TelsaLio.LOGGER.warn("TelsaLio: datapack shop '{}' is defined twice; {} is ignored.", id, ruta);
                continue;
            }
            // Un fichero roto se salta entero; los demás se cargan igual.
            try (InputStream in = fichero.getValue().open();
                 Reader lector = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(lector).getAsJsonObject();
                leidas.put(id, leerTienda(id, ruta, json));
            } catch (Exception e) {
                TelsaLio.LOGGER.warn("TelsaLio: skipping datapack shop file {} ({}).", ruta, e.toString());
            }
        }
        tiendas = leidas;
        TelsaLio.LOGGER.info("TelsaLio: loaded {} datapack shop(s).", leidas.size());
    }

    private ShopDefinition leerTienda(String id, ResourceLocation ruta, JsonObject json) {
        ShopDefinition shop = new ShopDefinition(id, json.has("name") ? json.get("name").getAsString() : id);
        shop.esDatapack = true;
        shop.nivelPermiso = (int) numero(json, "permission_level", 0);
        shop.mostrarEnMercado = json.has("show_in_market") && json.get("show_in_market").getAsBoolean();
        JsonArray entradas = json.has("entries") ? json.getAsJsonArray("entries") : new JsonArray();
        for (int i = 0; i < entradas.size(); i++) {
            try {
                JsonObject e = entradas.get(i).getAsJsonObject();
                ItemStack item = leerItem(e.get("item").getAsString());
                long compra = numero(e, "buy_price", 0);
                long venta = numero(e, "sell_price", 0);
                long stock = numero(e, "stock", ServerShopEntry.STOCK_INFINITO);
                if (item.isEmpty()) throw new IllegalArgumentException("unknown item");
                if (compra < 0 || compra > ServerShopEntry.PRECIO_MAX
                        || venta < 0 || venta > ServerShopEntry.PRECIO_MAX) {
                    throw new IllegalArgumentException("price out of range 0.." + ServerShopEntry.PRECIO_MAX);
                }
                if (stock < ServerShopEntry.STOCK_INFINITO || stock > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("stock must be -1 (infinite) or more");
                }
                // Ids come from file order: the same file gives the same ids after every reload.
                shop.añadir(item, compra, venta, (int) stock);
            } catch (RuntimeException ex) {
                // The skipped entry still uses up its id, so the entries after it keep theirs.
                shop.nuevoId();
                TelsaLio.LOGGER.warn("TelsaLio: skipping entry #{} of datapack shop file {} ({}).",
                        i, ruta, ex.toString());
            }
        }
        return shop;
    }

    /** Un stack de una unidad del ítem con ese id; vacío si el ítem no existe. */
    private ItemStack leerItem(String id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putInt("count", 1);
        return ItemStack.parseOptional(registros, tag);
    }

    /** Valor entero de {@code clave}, o {@code defecto} si falta. */
    private static long numero(JsonObject json, String clave, long defecto) {
        JsonElement valor = json.get(clave);
        return valor == null || valor.isJsonNull() ? defecto : valor.getAsLong();
    }
}
