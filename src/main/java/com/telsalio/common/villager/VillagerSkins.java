package com.telsalio.common.villager;

/**
 * Catálogo de las pieles que el jugador puede poner a un aldeano-tendero.
 *
 * <p>{@value #NINGUNO} = piel normal.
 */
public final class VillagerSkins {

    /** Sin piel: el aldeano conserva la suya. */
    public static final int NINGUNO = 0;

    /** Cuántos presets hay disponibles. */
    public static final int PRESETS = 5;

    /** Id máximo aceptado al validar. */
    public static final int MAX = 5;

    private VillagerSkins() {
    }

    /** Baja a un id válido: cualquier valor fuera de rango pasa a {@link #NINGUNO}. */
    public static int limpiar(int id) {
        // Valid ids are NINGUNO to MAX: -1 and 6 both become 0, and 5 stays 5.
        return (id < NINGUNO || id > MAX) ? NINGUNO : id;
    }

    /** Clave de traducción del nombre del preset. */
    public static String claveNombre(int id) {
        return limpiar(id) == NINGUNO
                ? "gui.telsalio.villager.skin_default"
                : "gui.telsalio.villager.skin_preset_" + limpiar(id);
    }

    /** Ruta de la textura del preset, o {@code null} si no hay piel. */
    public static String rutaTextura(int id) {
        int limpio = limpiar(id);
        if (limpio == NINGUNO) return null;
        // Id 3 gives ".../preset_3.png". The path carries no namespace.
        return "textures/entity/villager/presets/preset_" + limpio + ".png";
    }
}
