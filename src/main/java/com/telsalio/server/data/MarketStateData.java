package com.telsalio.server.data;

import com.telsalio.common.config.TelsaLioConfig;

import java.time.LocalDate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Estado GLOBAL del mercado (no por mercado). Se persiste como SavedData del overworld:
 * un único archivo "telsalio_state" en la carpeta data/ del mundo.
 *
 * El cierre manual lo guarda {@code Pausado}. Además, el horario configurado
 * ({@link TelsaLioConfig#isPausedBySchedule}) puede dar el mercado por cerrado aunque
 * Pausado siga en false.
 */
public class MarketStateData extends SavedData {

    private static final String ID = "telsalio_state";

    /**
     * Nombres del mismo estado en versiones anteriores. Se heredan automáticamente
     * (ver {@link SavedDataMigration}): al actualizar, los mundos siguen donde se habían quedado.
     */
    private static final String[] IDS_ANTIGUOS = {"openmarket_state", "tienda_estado"};

    private boolean paused = false;     // cierre manual
    private long transaccionesHoy = 0;  // transacciones completadas en el día de diaContador
    private String diaContador = LocalDate.now().toString();

    /** Obtiene el estado del MUNDO a través del almacén de datos del overworld. */
    public static MarketStateData get(MinecraftServer server) {
        // Goes through SavedDataMigration, so a world saved under one of IDS_ANTIGUOS keeps its
        // state under ID.
        return SavedDataMigration.cargar(server.overworld(),
                MarketStateData::load, MarketStateData::new, ID, IDS_ANTIGUOS);
    }

    public static MarketStateData load(CompoundTag tag, HolderLookup.Provider registros) {
        // Schema steps run on the raw tag before any field is read, so the reads below always see
        // current keys.
        tag = SchemaMigrations.alDia(tag, ID, registros);
        MarketStateData d = new MarketStateData();
        d.paused = tag.getBoolean("Pausado");
        d.transaccionesHoy = tag.getLong("TransaccionesHoy");
        String dia = tag.getString("DiaContador");
        // A missing DiaContador reads as "" and becomes today, so a stored TransaccionesHoy is
        // kept as today's count instead of being hidden.
        d.diaContador = dia.isEmpty() ? LocalDate.now().toString() : dia;
        // Si el archivo venía de una versión anterior, se reescribe ya en formato nuevo.
        SavedDataMigration.reescribirSiEsAntiguo(d, SavedDataMigration.versionDe(tag));
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        tag.putBoolean("Pausado", paused);
        tag.putLong("TransaccionesHoy", transaccionesHoy);
        tag.putString("DiaContador", diaContador);
        // DataVersion is stamped after the fields, on the same tag.
        return SavedDataMigration.sellar(tag);
    }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean pausado) { this.paused = pausado; setDirty(); }

    /**
     * Explica por qué el mercado está cerrado justo ahora, o null si está abierto.
     *
     * Hay dos causas: el cierre manual ({@code market_paused}) y el horario
     * ({@code market_paused_schedule}). El cierre manual tiene prioridad, porque es el que
     * hay que deshacer para volver a abrir.
     */
    public static net.minecraft.network.chat.Component motivoCierre(MinecraftServer server) {
        String clave = claveCierre(server);
        return clave == null ? null : Component.translatable(clave);
    }

    /**
     * La misma causa, como clave de idioma en vez de texto, para traducirla donde se muestre.
     *
     * Null significa abierto.
     */
    public static String claveCierre(MinecraftServer server) {
        if (server == null) return null;
        // Manual pause is checked first, so its key wins when both causes apply at once.
        if (get(server).isPaused()) return "message.telsalio.market_paused";
        if (cerradoPorHorario(server)) return "message.telsalio.market_paused_schedule";
        return null;
    }

    /** Si el mercado NO permite comprar: cierre manual o por horario. */
    public static boolean cerrado(MinecraftServer server) {
        return motivoCierre(server) != null;
    }

    /** ¿La hora del overworld cae fuera del horario configurado? */
    public static boolean cerradoPorHorario(MinecraftServer server) {
        if (server == null) return false; // sin servidor no hay hora: se considera abierto
        // Sin overworld tampoco hay hora contra la que decidir.
        net.minecraft.server.level.ServerLevel principal = server.overworld();
        if (principal == null) return false;
        return TelsaLioConfig.isPausedBySchedule(principal.getDayTime());
    }

    /** Suma una transacción completada hoy; reinicia la cuenta al cambiar de día. */
    public void countTransaction() {
        String hoy = LocalDate.now().toString();
        // The rollover is lazy: it happens on the first count of a new system-calendar day, not on
        // the game day.
        if (!hoy.equals(diaContador)) { diaContador = hoy; transaccionesHoy = 0; }
        transaccionesHoy++;
        setDirty();
    }

    /**
     * Transacciones de hoy (0 si la cuenta corresponde a otro día). Se persiste con el estado,
     * así que sobrevive a un reinicio del servidor igual que el cierre manual.
     */
    public long getTransactionsToday() {
        String hoy = LocalDate.now().toString();
        // Reading never clears a stale count, it only hides it, so nothing here needs setDirty.
        return hoy.equals(diaContador) ? transaccionesHoy : 0L;
    }
}
