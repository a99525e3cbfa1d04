package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.market.ShopIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent storage for the shops of the market.
 * It is saved in the Overworld world data and survives restarts.
 */
public class ShopData extends SavedData {

    /** Current file identifier. Also used for migrations. */
    private static final String ID = "telsalio_shops";

    /** Identifiers history, used to migrate data from older versions
     *  of the mod. */
    private static final String[] IDS_ANTIGUOS = {
            "openmarket_shops",
            "tienda_tiendas"
    };

    /** Shops by identifier. */
    private final Map<String, ShopDefinition> shops = new LinkedHashMap<>();

    /** NBT key of the list. Current name and its old name. */
    private static final String CLAVE_LISTA = "Shops";
    private static final String CLAVE_LISTA_ANTIGUA = "Tiendas";

    /** Gets the data from the server. Migrates the old one if necessary. */
    public static ShopData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, ShopData::load,
                ShopData::new, ID, IDS_ANTIGUOS);
    }

    /** Loads the data from disk (see {@link SavedDataMigration#cargar}). */
    public static ShopData load(CompoundTag tag, HolderLookup.Provider registros) {
        // The version below is read from the tag this call returns, so it reflects any schema
        // upgrade applied here.
        tag = SchemaMigrations.alDia(tag, ID, registros);
        ShopData data = new ShopData();

        int version = SavedDataMigration.versionDe(tag);
        ListTag list;
        // A stamped file is read only under "Shops"; the old "Tiendas" key is looked at only when
        // there is no version stamp.
        if (version >= 1) {
            // Current format: key "Shops".
            list = tag.getList(CLAVE_LISTA, Tag.TAG_COMPOUND);
        } else {
            // Old file (without stamp): it may store the data under
            // either of the two keys from earlier releases.
            list = tag.contains(CLAVE_LISTA)
                    ? tag.getList(CLAVE_LISTA, Tag.TAG_COMPOUND)
                    : tag.getList(CLAVE_LISTA_ANTIGUA, Tag.TAG_COMPOUND);
        }
        int descartadas = 0;
        int ilegibles = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entrada = list.getCompound(i);
            ShopDefinition shop;
            try {
                shop = ShopDefinition.fromNbt(entrada, registros);
            } catch (RuntimeException e) {
                // One corrupt shop must never take down the whole world:
                // catch it, log everything and keep the rest.
                ilegibles++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable shop entry #{} ({}). "
                        + "Its catalog is NOT recoverable automatically. Raw entry: {}",
                        i, e.toString(), entrada);
                continue;
            }
            // A null result counts as a retired shop type, not as corruption. An entry with an
            // empty id is dropped without being counted in either total.
            if (shop == null) {
                descartadas++; // tipo retirado (p. ej. tiendas de jugador)
            } else if (!shop.id.isEmpty()) {
                // If two entries share an id, the later one replaces the earlier. The
                // LinkedHashMap keeps file order, so save() writes shops back in that same order.
                data.shops.put(shop.id, shop);
            }
        }
        if (descartadas > 0) {
            TelsaLio.LOGGER.info("TelsaLio: dropped {} player showcase shop(s); "
                    + "that shop type no longer exists. Villagers linked to them will open "
                    + "nothing until relinked.", descartadas);
        }
        if (ilegibles > 0) {
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt shop(s) skipped; the remaining "
                    + "{} were loaded normally.", ilegibles, data.shops.size());
        }

        // This gets the version found on disk; save() stamps the current version through sellar().
        SavedDataMigration.reescribirSiEsAntiguo(data, version);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag list = new ListTag();
        for (ShopDefinition shop : shops.values()) {
            list.add(shop.toNbt(registros));
        }
        tag.put(CLAVE_LISTA, list);
        return SavedDataMigration.sellar(tag);
    }

    // ----------------------------------------------------------------- API

    /** Normalizes a shop identifier (see {@link ShopIds#normalizar}). */
    public static String normalize(String id) {
        return ShopIds.normalizar(id);
    }

    public ShopDefinition getShop(String id) {
        String key = normalize(id);
        // The map never holds an empty key, because load() skips empty ids and createShop()
        // refuses them. An id that normalizes to empty therefore always yields null.
        return key.isEmpty() ? null : shops.get(key);
    }

    public boolean exists(String id) {
        return getShop(id) != null;
    }

    /** Creates a shop if its identifier does not exist yet. Returns true
     *  if it was created. */
    public boolean createShop(String id, String displayName) {
        String key = normalize(id);
        if (key.isEmpty() || shops.containsKey(key)) {
            return false;
        }
        // The shop is stored under the normalized key and given that key as its id, so the map key
        // and shop.id always agree.
        shops.put(key, new ShopDefinition(key, displayName));
        setDirty();
        return true;
    }

    /** Deletes a shop by identifier. Returns true if it existed. */
    public boolean deleteShop(String id) {
        if (shops.remove(normalize(id)) != null) {
            setDirty();
            return true;
        }
        return false;
    }

    public List<ShopDefinition> allShops() {
        // This is a copy of the list, so callers cannot add or remove shops through it. The
        // ShopDefinition objects themselves are shared, not copied.
        return new ArrayList<>(shops.values());
    }

    /** Marks the data to be saved. */
    public void markDirty() {
        // Call this after editing a shop obtained from getShop() in place; those edits do not mark
        // anything dirty on their own.
        setDirty();
    }
}
