package com.telsalio.client.screen;

import com.telsalio.network.packets.UiFeedbackPacket;

/**
 * Aviso pasivo con el resultado de una acción del comercio (guardada, eliminada,
 * comprada, error, bloqueado…): se muestra un tiempo fijo, se desvanece al final
 * y su tono (color) indica el resultado.
 *
 * <p>=== CONTRATO ===
 * <ul>
 *   <li>{@link #mostrar} arranca (o reemplaza) el aviso; dos acciones rápidas
 *       NO se apilan: solo el último mensaje queda en pie, con su vida contada
 *       desde el instante del relevo.</li>
 *   <li>Vida {@value #DURACION_MS} ms; los últimos {@value #DESVANECIDO_MS} ms
 *       se desvanecen ({@link #opacidad}).</li>
 *   <li>Es estado puro (sin reloj propio: el caller inyecta {@code ahoraMs}).</li>
 * </ul>
 */
public final class AvisoResultado {

    /** Tonos del aviso. */
    public enum Tono { EXITO, ERROR, BLOQUEO, INFO }

    /** Vida total del aviso (ms). */
    public static final long DURACION_MS = 3_000;
    /** Últimos N ms de vida: desvanecido lineal. */
    public static final long DESVANECIDO_MS = 400;

    /** Clasifica el tipo de un feedback en un tono; null se trata como INFO. */
    public static Tono tonoDe(UiFeedbackPacket.Kind kind) {
        if (kind == null) return Tono.INFO;
        return switch (kind) {
            case ERROR -> Tono.ERROR;
            case BLOQUEADO -> Tono.BLOQUEO;
            case NINGUNO -> Tono.INFO;
            default -> Tono.EXITO; // el resto de tipos son resultados correctos
        };
    }

    private String texto = "";
    private Tono tono = Tono.INFO;
    /**
     * Long.MIN_VALUE marks "no notice". visible() tests for it before subtracting, so this
     * sentinel never reaches the subtraction where it could overflow.
     */
    private long desdeMs = Long.MIN_VALUE;

    /** Muestra un aviso (o REEMPLAZA al vigente): el marcador de vida salta a ahora.
     *  Un texto vacío deja el aviso oculto. */
    public void mostrar(String mensaje, Tono nuevoTono, long ahoraMs) {
        texto = mensaje == null ? "" : mensaje;
        tono = nuevoTono == null ? Tono.INFO : nuevoTono;
        // Empty text parks the life marker on the sentinel, so the notice stays hidden even though
        // its tone was updated.
        desdeMs = texto.isEmpty() ? Long.MIN_VALUE : ahoraMs;
    }

    /** Vacía el aviso. */
    public void limpiar() {
        texto = "";
        desdeMs = Long.MIN_VALUE;
    }

    /** ¿Debe dibujarse en este instante? */
    public boolean visible(long ahoraMs) {
        if (desdeMs == Long.MIN_VALUE) return false;
        long edad = ahoraMs - desdeMs;
        // A negative age (injected clock earlier than the start) counts as not visible, just like
        // an expired notice.
        return edad >= 0 && edad < DURACION_MS;
    }

    /** Opacidad 0..1: plena hasta los últimos {@link #DESVANECIDO_MS}, luego
     *  desvanecido lineal. 0 fuera de la ventana de vida. */
    public float opacidad(long ahoraMs) {
        if (!visible(ahoraMs)) return 0f;
        // At age 2800 ms, 200 ms remain, so opacity is 200/400 = 0.5. At age 2600 ms exactly 400
        // remain, which is still full opacity.
        long restante = DURACION_MS - (ahoraMs - desdeMs);
        if (restante >= DESVANECIDO_MS) return 1f;
        return Math.max(0f, (float) restante / DESVANECIDO_MS);
    }

    public String texto() { return texto; }
    public Tono tono() { return tono; }

    /**
     * Escala el canal ALFA de un color {@code 0xAARRGGBB} por una opacidad 0..1
     * (clamp) para el desvanecido. Alfa resultante &lt; 8 → {@code 0}: no dibujar.
     */
    public static int conOpacidad(int argb, float opacidad) {
        int alfa = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, opacidad)));
        // A faint result is dropped whole, colour included, so callers can test for 0 to skip
        // drawing. Example: alpha 255 × 0.02 ≈ 5, which becomes 0.
        if (alfa < 8) return 0;
        return (alfa << 24) | (argb & 0xFFFFFF);
    }
}
