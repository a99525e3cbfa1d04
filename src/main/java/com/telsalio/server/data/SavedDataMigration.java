package com.telsalio.server.data;

import com.telsalio.TelsaLio;
import com.mojang.serialization.Dynamic;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Herencia automática de los archivos del "estado del mundo" cuando cambia su nombre o su forma.
 *
 * Cambio de nombre: basta con indicar los nombres que usaba antes.
 *
 * <pre>
 *     SavedDataMigration.cargar(overworld, MarketStateData::load, MarketStateData::new,
 *             "telsalio_state",   // el nombre de ahora
 *             "openmarket_state"...); // los nombres anteriores
 * </pre>
 *
 * <h2>Formato de los ítems</h2>
 * Los stacks guardados en el formato antiguo ({@code Count}/{@code tag}) se actualizan con
 * DataFixerUpper antes de leerlos.
 * <h2>Versión del archivo (DataVersion)</h2>
 * Cada archivo lleva {@code DataVersion} bajo su raíz. Al cargar, {@link SchemaMigrations} aplica
 * en orden los pasos que falten hasta {@link #VERSION_ACTUAL}.
 */
public final class SavedDataMigration {

    /** El schema que escribe esta versión. */
    public static final int VERSION_ACTUAL = 3;

    /** Clave de la versión, bajo la raíz del archivo. */
    public static final String CLAVE_VERSION = "DataVersion";

    /**
     * Versión de datos de Minecraft 1.20.1: origen desde el que DataFixerUpper actualiza los
     * stacks guardados en el formato antiguo.
     */
    private static final int VERSION_DATOS_1_20_1 = 3465;

    private SavedDataMigration() {}

    // ── Stacks de las tiendas ───────────────────────────────────

    /**
     * Lee el stack guardado de una fila. Acepta dos formatos:
     * <ol>
     *   <li><b>Antiguo</b>: {@code {id, Count, tag}}; se pasa antes por {@link DataFixers}.</li>
     *   <li><b>Moderno</b>: el que escribe {@link #escribirStack}.</li>
     * </ol>
     * Un tag nulo o vacío da {@link ItemStack#EMPTY}.
     */
    public static ItemStack leerStack(CompoundTag guardado, HolderLookup.Provider registros) {
        if (guardado == null || guardado.isEmpty()) return ItemStack.EMPTY;

        // Only tags with Count or tag go through DataFixerUpper. Every other tag is parsed as it
        // stands.
        CompoundTag actualizado = esFormatoAntiguo(guardado) ? actualizarStack(guardado) : guardado;
        // parseOptional devuelve un stack vacío si el ítem ya no existe.
        return ItemStack.parseOptional(registros, actualizado);
    }

    /** ¿El tag tiene la forma antigua? La delatan las claves {@code Count} o {@code tag}. */
    private static boolean esFormatoAntiguo(CompoundTag guardado) {
        // Key lookup is case-sensitive, so the lowercase count that ItemStack.save writes does not
        // match.
        return guardado.contains("Count") || guardado.contains("tag");
    }

    /** Actualiza con DataFixerUpper un stack guardado en el formato antiguo. */
    private static CompoundTag actualizarStack(CompoundTag viejo) {
        Dynamic<Tag> entrada = new Dynamic<>(NbtOps.INSTANCE, viejo);
        // Se parte siempre de la versión de datos de 1.20.1 hasta la del juego actual.
        Dynamic<Tag> salida = DataFixers.getDataFixer().update(
                References.ITEM_STACK, entrada,
                VERSION_DATOS_1_20_1, SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        Tag resultado = salida.getValue();
        // A non-compound result becomes an empty tag, which leerStack then reads as an empty
        // stack.
        return (resultado instanceof CompoundTag c) ? c : new CompoundTag();
    }

    /**
     * Escribe el {@code stack} con {@link ItemStack#save}.
     * <p>
     * Un stack nulo o vacío se guarda como {@link CompoundTag} vacío y deja un WARN en el log,
     * para que los huecos no pasen desapercibidos.
     */
    public static CompoundTag escribirStack(ItemStack stack, HolderLookup.Provider registros) {
        if (stack == null || stack.isEmpty()) {
            TelsaLio.LOGGER.warn("TelsaLio: se ha guardado un hueco donde deberia haber un item. "
                    + "Suele significar que se quito el mod que lo aportaba; la fila se conserva "
                    + "vacia e inerte y volvera a resolverse sola si el item reaparece.");
            // An empty tag reads back as ItemStack.EMPTY through leerStack, so a gap survives a
            // save and load.
            return new CompoundTag();
        }
        Tag guardado = stack.save(registros, new CompoundTag());
        return (guardado instanceof CompoundTag c) ? c : new CompoundTag();
    }

    // ── Número de versión del archivo ───────────────────────────

    /** Estampa la versión actual bajo la raíz antes de escribir. */
    public static CompoundTag sellar(CompoundTag tag) {
        // Overwrites any stored value, so a file from a newer schema is stamped back to
        // VERSION_ACTUAL on save.
        tag.putInt(CLAVE_VERSION, VERSION_ACTUAL);
        return tag;
    }

    /** Versión con la que se escribió el archivo; 0 si nunca se estampó. */
    public static int versionDe(CompoundTag tag) {
        // getInt gives 0 for a missing key, so an unstamped file counts as version 0.
        return tag.getInt(CLAVE_VERSION);
    }

    /**
     * Marca el archivo para reescribirlo si lo leído era de una versión anterior, de modo que
     * se guarde en el formato nuevo y con la versión actual.
     */
    public static void reescribirSiEsAntiguo(SavedData dato, int versionLeida) {
        // A file from a newer version is not marked dirty here.
        if (versionLeida < VERSION_ACTUAL) dato.setDirty();
    }

    // ── Carga con migración de nombre ───────────────────────────

    /**
     * Obtiene el estado del almacén del nivel, pero primero honra los nombres heredados: si no
     * existe el archivo con el nombre nuevo y sí con uno viejo, lo registra bajo el id nuevo y
     * deja el archivo original sin tocar.
     * <p>
     * Si hay varios nombres heredados, se usa el primero que exista. Si no existe ninguno, se
     * crea un estado nuevo.
     */
    public static <T extends SavedData> T cargar(ServerLevel nivel,
            BiFunction<CompoundTag, HolderLookup.Provider, T> loader,
            Supplier<T> factory, String id, String... idsAntiguos) {
        DimensionDataStorage almacen = nivel.getDataStorage();
        SavedData.Factory<T> fabrica = new SavedData.Factory<>(factory, loader);

        // Once a file exists under the new id, the old-named files are never read again.
        T actual = almacen.get(fabrica, id);
        if (actual != null) return actual;

        for (String idAntiguo : idsAntiguos) {
            T heredado = almacen.get(fabrica, idAntiguo);
            if (heredado == null) continue;

            // El estado viejo ocupa el puesto del nombre nuevo. Bajo el nombre viejo queda una
            // instancia nueva sin cambios, así que su archivo no se vuelve a escribir.
            almacen.set(idAntiguo, factory.get());
            heredado.setDirty(); // reescribir bajo el nombre nuevo
            almacen.set(id, heredado);
            TelsaLio.LOGGER.info("LK Shop&Market data migrated: '{}.dat' -> '{}.dat'.", idAntiguo, id);
            return heredado;
        }
        T nuevo = factory.get();
        // The new instance starts clean. Its file is written only after its first setDirty.
        almacen.set(id, nuevo); // registrarlo para que se guarde
        return nuevo;
    }
}
