package com.telsalio.common.villager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Configuración de un aldeano-tendero: nombre propio, piel y horario.
 *
 * <p>Vive en los datos persistentes de la entidad.
 *
 * <p>El horario es una <b>ventana</b> dentro del ciclo de 24000 ticks: la tienda
 * cierra en {@code cierraEn} y vuelve a abrir al llegar a {@code abreEn}.
 *
 * <h3>Formato del NBT</h3>
 * La hora de cierre se guarda bajo {@code SleepFrom} y la de apertura bajo
 * {@code SleepTo}; ambas solo se escriben si difieren de los valores por defecto.
 *
 * <pre>{ TelsaLioVillager: { CustomName, SkinPreset, SleepSchedule, [SleepFrom, SleepTo] } }</pre>
 */
public final class VillagerConfig {

    /** Clave bajo la que el mod guarda sus datos en la entidad. */
    public static final String TAG = "TelsaLioVillager";

    /**
     * These strings are the stored NBT format. Renaming one orphans data already saved in worlds.
     */
    private static final String K_NOMBRE = "CustomName";
    private static final String K_PIEL = "SkinPreset";
    private static final String K_HORARIO = "SleepSchedule";
    private static final String K_CIERRA = "SleepFrom";
    private static final String K_ABRE = "SleepTo";

    /** Longitud máxima del nombre. */
    public static final int MAX_NOMBRE = 48;

    // =============================================================== //
    // Reloj del día
    // =============================================================== //

    /** Inicio de la noche: el cierre por defecto. */
    public static final int NOCHE_DESDE = 13000;
    /** Fin de la noche: la apertura por defecto. */
    public static final int NOCHE_HASTA = 23000;
    /** Ciclo completo. */
    public static final int DIA = 24000;

    /** Paso de una hora en el editor, en ticks. */
    public static final int PASO_HORA = 500;

    // =============================================================== //
    // Valores efectivos
    // =============================================================== //

    public String customName = "";
    /**
     * Direct writes to these public fields skip the clamping the full constructor does, and
     * guardar stores them as they stand.
     */
    public int skinPreset = VillagerSkins.NINGUNO;
    public boolean sleepSchedule = false;
    /** Hora del mundo a la que cierra la tienda. */
    public int cierraEn = NOCHE_DESDE;
    /** Hora del mundo a la que vuelve a abrir. */
    public int abreEn = NOCHE_HASTA;

    public VillagerConfig() {
    }

    public VillagerConfig(String customName, int skinPreset, boolean sleepSchedule) {
        this(customName, skinPreset, sleepSchedule, NOCHE_DESDE, NOCHE_HASTA);
    }

    public VillagerConfig(String customName, int skinPreset, boolean sleepSchedule,
                          int cierraEn, int abreEn) {
        // Null becomes "". The name is trimmed first, then cut: a 50-char name keeps its first 48.
        this.customName = recortar(customName, MAX_NOMBRE);
        this.skinPreset = VillagerSkins.limpiar(skinPreset);
        this.sleepSchedule = sleepSchedule;
        // Hours are wrapped into [0, 24000): 24000 becomes 0 and -500 becomes 23500.
        this.cierraEn = limpiarHora(cierraEn);
        this.abreEn = limpiarHora(abreEn);
    }

    // =============================================================== //
    // Lógica del horario
    // =============================================================== //

    /**
     * ¿Está cerrada la tienda en este momento? Solo si el horario está activo y la
     * hora del mundo cae dentro de la ventana, que puede cruzar la medianoche.
     *
     * <p>Si ambas horas coinciden la ventana mide cero y la tienda queda abierta.
     */
    public boolean cerradoAhora(long tiempoMundo) {
        return sleepSchedule && esHoraDeDormir(tiempoMundo, cierraEn, abreEn);
    }

    /** ¿Coincide la ventana con la de por defecto? */
    public boolean horarioPorDefecto() {
        return cierraEn == NOCHE_DESDE && abreEn == NOCHE_HASTA;
    }

    /**
     * ¿Está cerrada la tienda? La ventana [cierra, abre) en el ciclo de {@value
     * #DIA} ticks, de forma que da igual que cruce la medianoche o no.
     */
    public static boolean esHoraDeDormir(long tiempoMundo, int cierraEn, int abreEn) {
        if (cierraEn == abreEn) return false; // ventana de duración cero: abierto siempre
        // floorMod keeps negative world times in range: -1000 maps to 23000.
        long hora = Math.floorMod(tiempoMundo, (long) DIA);
        // Default window 13000–23000: 12999 is open, 13000 closed, 23000 open again. A crossing
        // window 20000–2000 is closed at 21000 and at 1000, and open at 5000.
        return cierraEn < abreEn
                ? hora >= cierraEn && hora < abreEn
                : hora >= cierraEn || hora < abreEn; // cruza la medianoche
    }

    /** Lleva una hora a su rango válido. El mundo da vueltas: 24000 es las 00h. */
    public static int limpiarHora(int tick) {
        return Math.floorMod(tick, DIA);
    }

    /** ¿Tiene una piel elegida? */
    public boolean tienePiel() {
        return skinPreset != VillagerSkins.NINGUNO;
    }

    public boolean tieneNombre() {
        return !customName.isBlank();
    }

    // =============================================================== //
    // NBT
    // =============================================================== //

    /** Lee la configuración guardada en la entidad, o los defaults si no hay. */
    public static VillagerConfig leer(Entity entity) {
        // A null entity yields defaults instead of failing.
        if (entity == null) return new VillagerConfig();
        CompoundTag raiz = entity.getPersistentData();
        if (!raiz.contains(TAG)) return new VillagerConfig();

        CompoundTag datos = raiz.getCompound(TAG);
        // La pareja de horas es opcional: sin ella, los defaults.
        boolean tieneVentana = datos.contains(K_CIERRA) && datos.contains(K_ABRE);
        return new VillagerConfig(
                datos.getString(K_NOMBRE),
                datos.getInt(K_PIEL),
                datos.getBoolean(K_HORARIO),
                tieneVentana ? datos.getInt(K_CIERRA) : NOCHE_DESDE,
                tieneVentana ? datos.getInt(K_ABRE) : NOCHE_HASTA);
    }

    /**
     * Guarda la configuración en la entidad.
     *
     * <p>Si no queda nada que guardar, retira la clave en vez de dejar un tag vacío.
     */
    public void guardar(Entity entity) {
        if (entity == null) return;
        CompoundTag raiz = entity.getPersistentData();

        // With nothing to store, the tag is removed, and a later leer gives back the same
        // defaults.
        if (!tieneNombre() && !tienePiel() && !sleepSchedule && horarioPorDefecto()) {
            raiz.remove(TAG);
            return;
        }

        // A fresh compound replaces the old one whole. Hours from an earlier save do not linger
        // once the window is back to the default.
        CompoundTag datos = new CompoundTag();
        datos.putString(K_NOMBRE, customName);
        datos.putInt(K_PIEL, skinPreset);
        datos.putBoolean(K_HORARIO, sleepSchedule);
        // Una ventana por defecto no se escribe.
        if (!horarioPorDefecto()) {
            datos.putInt(K_CIERRA, cierraEn);
            datos.putInt(K_ABRE, abreEn);
        }
        raiz.put(TAG, datos);
    }

    /** Borra toda la configuración del mod de esta entidad. */
    public static void borrar(Entity entity) {
        if (entity != null) entity.getPersistentData().remove(TAG);
    }

    private static String recortar(String texto, int max) {
        if (texto == null) return "";
        String limpio = texto.trim();
        return limpio.length() <= max ? limpio : limpio.substring(0, max);
    }
}
