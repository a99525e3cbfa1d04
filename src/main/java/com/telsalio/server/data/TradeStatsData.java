package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.ColdRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Trade statistics for the market economy:
 *  - Each player's sales and purchases (how much they made vs how much they spent).
 *  - That player's personal order limit: derived from their sales unless
 *    a fixed one is set.
 *  - The welcome balance: a flag that records whether the starting
 *    reward was granted.
 *  - The publication cooldown: when the player last published.
 *  - Frozen accounts.
 *
 * Saved in the Overworld world data.
 */
public class TradeStatsData extends SavedData {

    /** Current file identifier. Also used for migrations. */
    private static final String ID = "telsalio_stats";

    /** Identifiers history, used to migrate data from older versions
     *  of the mod. */
    private static final String[] IDS_ANTIGUOS = {
            "openmarket_stats",
            "tienda_stats"
    };

    /** One player's statistics. */
    public static class PlayerStats {
        public String nombre = "";
        public long ventas;           // number of sales
        public long compras;          // number of purchases
        public long monedasGanadas;   // total coins earned as a vendor
        public long monedasGastadas;  // total coins spent as a buyer
        public int limiteCustom = -1; // -1 = use the automatic limit; >=0 = fixed
        public long ultimaPublicacionMs; // millis of the last publication
        public boolean salarioEntregado;   // whether they have received the welcome balance
        public long ultimaConexionMs;      // millis of the last login

        /** Items sold and their quantity (to see which one is their best seller). */
        public final Map<ResourceLocation, Long> vendidosPorItem = new HashMap<>();

        public long beneficioNeto() {
            return monedasGanadas - monedasGastadas;
        }

        /** The item with the most units sold, or null if no sales. */
        public ResourceLocation itemMasVendido() {
            ResourceLocation mejor = null;
            // Starting at Long.MIN_VALUE lets an item win even when its count is zero or negative.
            // On a tie, whichever entry HashMap iterates first wins, and that order is
            // unspecified.
            long masUnidades = Long.MIN_VALUE;
            for (Map.Entry<ResourceLocation, Long> e : vendidosPorItem.entrySet()) {
                if (e.getValue() > masUnidades) {
                    masUnidades = e.getValue();
                    mejor = e.getKey();
                }
            }
            return mejor;
        }

        /** True if the entry records nothing at all. Such empty records
         *  are dropped on load. */
        boolean esFantasma() {
            // Any negative limiteCustom counts as unset. Such records come from getStats() lookups
            // that never stored anything.
            return ventas == 0 && compras == 0
                    && monedasGanadas == 0 && monedasGastadas == 0
                    && limiteCustom < 0 && ultimaPublicacionMs == 0
                    && !salarioEntregado && ultimaConexionMs == 0
                    && vendidosPorItem.isEmpty();
        }
    }

    private final Map<UUID, PlayerStats> stats = new HashMap<>();

    /** UUIDs of frozen accounts. */
    private final Set<UUID> frozen = new HashSet<>();

    // ----------------------------------------------------------------- carga

    public static TradeStatsData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return SavedDataMigration.cargar(overworld, TradeStatsData::load,
                TradeStatsData::new, ID, IDS_ANTIGUOS);
    }

    public static TradeStatsData load(CompoundTag tag, HolderLookup.Provider registros) {
        tag = SchemaMigrations.alDia(tag, ID, registros);
        TradeStatsData data = new TradeStatsData();
        int descartadas = 0;
        // Object by object: one corrupt entry (a bad UUID, a stats
        // compound missing its key…) must not fail the whole stats file.
        ListTag list = tag.getList("Stats", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            try {
                PlayerStats ps = new PlayerStats();
                ps.nombre = entry.getString("Nombre");
                ps.ventas = entry.getLong("Ventas");
                ps.compras = entry.getLong("Compras");
                ps.monedasGanadas = entry.getLong("Ganadas");
                ps.monedasGastadas = entry.getLong("Gastadas");
                // A missing key means automatic (-1). This mirrors save(), which writes the key
                // only when the limit is >= 0.
                ps.limiteCustom = entry.contains("LimiteCustom")
                        ? entry.getInt("LimiteCustom") : -1;
                ps.ultimaPublicacionMs = entry.getLong("UltimaPublicacion");
                ps.salarioEntregado = entry.getBoolean("SalarioEntregado");
                ps.ultimaConexionMs = entry.getLong("UltimaConexion");

                CompoundTag items = entry.getCompound("Items");
                for (String key : items.getAllKeys()) {
                    // Keys that are not valid resource locations are skipped silently and are not
                    // counted as corrupt.
                    ResourceLocation id = ResourceLocation.tryParse(key);
                    if (id != null) {
                        ps.vendidosPorItem.put(id, items.getLong(key));
                    }
                }
                // The record is put into the map only after every field has parsed, so a bad or
                // missing Id drops the whole entry and leaves no partial record. A duplicate Id
                // replaces the earlier record.
                data.stats.put(entry.getUUID("Id"), ps);
            } catch (RuntimeException e) {
                descartadas++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable player stats entry "
                        + "#{} ({}). That player's trade history and welcome-balance flag are "
                        + "lost. Raw entry: {}", i, e.toString(), entry);
            }
        }
        // Same object-by-object treatment for the frozen accounts.
        ListTag frozenList = tag.getList("Congelados", Tag.TAG_COMPOUND);
        for (int i = 0; i < frozenList.size(); i++) {
            CompoundTag entry = frozenList.getCompound(i);
            try {
                data.frozen.add(entry.getUUID("Id"));
            } catch (RuntimeException e) {
                descartadas++;
                TelsaLio.LOGGER.warn("TelsaLio: skipping unreadable frozen-account entry "
                        + "#{} ({}). That account will no longer be frozen. Raw entry: {}",
                        i, e.toString(), entry);
            }
        }
        if (descartadas > 0) {
            // The count covers both stats and frozen entries, but "remaining" reports only the
            // stats map size.
            TelsaLio.LOGGER.warn("TelsaLio: {} corrupt stats entr(y/ies) skipped; the "
                    + "remaining {} were loaded normally.", descartadas, data.stats.size());
        }
        // Drops the empty records found on disk.
        int fantasmas = 0;
        // Phantom records are removed after parsing. setDirty() then makes sure the cleaned file
        // gets written even if nothing else changes.
        Iterator<Map.Entry<UUID, PlayerStats>> it = data.stats.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().esFantasma()) {
                it.remove();
                fantasmas++;
            }
        }
        if (fantasmas > 0) {
            TelsaLio.LOGGER.info("LK Shop&Market: {} empty player record(s) dropped from the stats file.",
                    fantasmas);
            data.setDirty();
        }
        // The version is read from the tag returned by alDia(), not from the raw input.
        SavedDataMigration.reescribirSiEsAntiguo(data, SavedDataMigration.versionDe(tag));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, PlayerStats> e : stats.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", e.getKey());
            PlayerStats ps = e.getValue();
            entry.putString("Nombre", ps.nombre);
            entry.putLong("Ventas", ps.ventas);
            entry.putLong("Compras", ps.compras);
            entry.putLong("Ganadas", ps.monedasGanadas);
            entry.putLong("Gastadas", ps.monedasGastadas);
            if (ps.limiteCustom >= 0) {
                entry.putInt("LimiteCustom", ps.limiteCustom);
            }
            entry.putLong("UltimaPublicacion", ps.ultimaPublicacionMs);
            // Default values are left out to keep entries small. On load, a missing boolean reads
            // as false and a missing long as 0, which gives the same values back.
            if (ps.salarioEntregado) {
                entry.putBoolean("SalarioEntregado", true);
            }
            if (ps.ultimaConexionMs > 0) {
                entry.putLong("UltimaConexion", ps.ultimaConexionMs);
            }

            CompoundTag items = new CompoundTag();
            for (Map.Entry<ResourceLocation, Long> ie : ps.vendidosPorItem.entrySet()) {
                items.putLong(ie.getKey().toString(), ie.getValue());
            }
            entry.put("Items", items);
            list.add(entry);
        }
        tag.put("Stats", list);

        ListTag frozenList = new ListTag();
        for (UUID id : frozen) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", id);
            frozenList.add(t);
        }
        tag.put("Congelados", frozenList);
        return SavedDataMigration.sellar(tag);
    }

    // ----------------------------------------------------------------- API

    public PlayerStats getStats(UUID playerId) {
        // This creates and keeps an empty record for an unknown player without marking anything
        // dirty. Read-only callers should use verStats() so they leave no phantom behind.
        return stats.computeIfAbsent(playerId, k -> new PlayerStats());
    }

    /** Read-only view of a player's stats. Unlike {@link #getStats}, it
     *  never records anything: a player who is only looked at must not
     *  leave a phantom entry behind. */
    public PlayerStats verStats(UUID playerId) {
        PlayerStats ficha = stats.get(playerId);
        // The fresh object is not stored, so anything written to it is lost.
        return ficha != null ? ficha : new PlayerStats();
    }

    /** Records a sale: vendor, seller name, item, quantity, total. */
    public void recordSale(UUID seller, String sellerName, ItemStack item,
                           long cantidad, long monedas) {
        PlayerStats ps = getStats(seller);
        ps.nombre = sellerName;
        ps.ventas++;
        ps.monedasGanadas += monedas;

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item.getItem());
        if (id != null) {
            // merge() adds this quantity to the item's running total. For example, 16 on top of 32
            // gives 48.
            ps.vendidosPorItem.merge(id, cantidad, Long::sum);
        }
        setDirty();
    }

    /** Records a purchase: buyer, name and total spent. */
    public void recordPurchase(UUID buyer, String buyerName, long monedas) {
        PlayerStats ps = getStats(buyer);
        ps.nombre = buyerName;
        ps.compras++;
        ps.monedasGastadas += monedas;
        setDirty();
    }

    /** All players' stats. */
    public Map<UUID, PlayerStats> allStats() {
        // This is the live map, not a copy. Changes made through it affect what gets saved but do
        // not mark the data dirty.
        return stats;
    }

    // --------------------------------------------------- actividad

    /** Records the player's login time and their current name. */
    public void marcarConexion(UUID playerId, String nombre) {
        PlayerStats ps = getStats(playerId);
        ps.nombre = nombre;
        ps.ultimaConexionMs = System.currentTimeMillis();
        setDirty();
    }

    /** Restores a player's archived numbers, adding to the current ones
     *  instead of overwriting. Counters (ventas/monedas) add; last-action
     *  marks (publicación/conexión) keep the latest; the custom limit is
     *  taken from the record; the start-balance flag stays true once set. */
    public void restaurar(UUID playerId, ColdRecord r) {
        if (playerId == null || r == null) return;
        PlayerStats ps = getStats(playerId);
        if (ps.nombre == null || ps.nombre.isEmpty()) ps.nombre = r.nombre();
        ps.ventas += r.ventas();
        ps.compras += r.compras();
        ps.monedasGanadas += r.monedasGanadas();
        ps.monedasGastadas += r.monedasGastadas();
        // The record's limit always replaces the current one. A record holding -1 switches the
        // player back to the automatic limit.
        ps.limiteCustom = r.limiteCustom();
        ps.ultimaPublicacionMs = Math.max(ps.ultimaPublicacionMs, r.ultimaPublicacionMs());
        ps.ultimaConexionMs = Math.max(ps.ultimaConexionMs, r.ultimaConexionMs());
        // Once the flag is true it stays true, so a restore can never make the welcome balance
        // payable a second time.
        ps.salarioEntregado = ps.salarioEntregado || r.salarioEntregado();
        setDirty();
    }

    /** Removes a player's stats record (and their frozen status), as if they
     *  had never traded; this also makes them eligible for the
     *  starting-balance reward again. */
    public void olvidar(UUID playerId) {
        boolean cambio = stats.remove(playerId) != null;
        // |= does not short-circuit, so the frozen entry is always removed even when no stats
        // record existed.
        cambio |= frozen.remove(playerId);
        if (cambio) setDirty();
    }

    // ---------------------------------------------- límite y cooldown

    /** Personal order limit of this player: their fixed limit if they had one,
     *  or the limit derived automatically from their sales. */
    public int getOrderLimit(UUID playerId) {
        // verStats() is used so that a limit check does not create a record. A fixed limit of 0 is
        // honored as zero orders.
        PlayerStats ps = verStats(playerId);
        if (ps.limiteCustom >= 0) {
            return ps.limiteCustom;
        }
        return TelsaLioConfig.getOrderLimitFor(ps.ventas);
    }

    /** Sets a fixed order limit for that player. */
    public void setCustomLimit(UUID playerId, int limite) {
        getStats(playerId).limiteCustom = limite;
        setDirty();
    }

    /** Marks the welcome balance as granted to that player.
     *  @return true if it had not been given until then (so it should be paid). */
    public boolean markStartingBalanceGranted(UUID playerId) {
        PlayerStats ps = getStats(playerId);
        if (ps.salarioEntregado) {
            return false;
        }
        ps.salarioEntregado = true;
        setDirty();
        return true;
    }

    /** Records that the player has just published. */
    public void markPublished(UUID playerId) {
        getStats(playerId).ultimaPublicacionMs = System.currentTimeMillis();
        setDirty();
    }

    /** Remaining time (ms) of the player's publication cooldown, or 0 if they
     *  can publish again. */
    public long publishCooldownRemaining(UUID playerId) {
        long cooldown = TelsaLioConfig.getPublishCooldownMillis();
        // A cooldown of zero or less turns the cooldown off entirely.
        if (cooldown <= 0) {
            return 0;
        }
        // A player who never published has 0 stored, so the elapsed time is huge and the result is
        // 0. For example, a 60000 ms cooldown with the last publication 15000 ms ago leaves 45000
        // ms.
        long transcurrido = System.currentTimeMillis() - verStats(playerId).ultimaPublicacionMs;
        return Math.max(0, cooldown - transcurrido);
    }

    // ------------------------------------------------------ cuentas frozen

    /** True if the account is frozen. */
    public boolean isFrozen(UUID playerId) {
        return frozen.contains(playerId);
    }

    /** Sets the player's frozen status. @return true if it changed. */
    public boolean setFrozen(UUID playerId, boolean value) {
        // add() and remove() report whether the set actually changed, so repeating the same state
        // does not mark the data dirty.
        boolean changed = value ? frozen.add(playerId) : frozen.remove(playerId);
        if (changed) {
            setDirty();
        }
        return changed;
    }
}
