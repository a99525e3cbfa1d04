package com.telsalio.common.market;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Topes de tamaño del codec de plantillas: medición sin buffer de lo que ocupa
 * una plantilla serializada y presupuesto por fila frente al tope de 16 KiB.
 */
public final class TamanoPlantilla {

    /** Tamaño de plantilla desconocido. */
    public static final int DESCONOCIDO = -1;

    /** Cota de una fila de referencia. */
    public static final int FILA_REFERENCIA = 24;

    /** Cota fija de una fila completa, sin contar su plantilla. */
    public static final int FILA_COMPLETA = 80;

    /** Cabecera fija de la página. */
    public static final int CABECERA_PAGINA = 32;

    private TamanoPlantilla() {}

    /** {@code true} si {@code bytes} supera los 16 KiB. */
    public static boolean excede(int bytes) {
        // 16384 bytes is 16 KiB.
        return bytes > MarketLimits.MAX_BYTES_PLANTILLA;
    }

    /**
     * Presupuesto de una fila: {@link #FILA_REFERENCIA} si es referencia; si no,
     * {@link #FILA_COMPLETA} más el tamaño de la plantilla (16 KiB si es
     * desconocido, es decir, negativo).
     */
    public static int presupuestoFila(boolean referencia, int bytesPlantilla) {
        if (referencia) return FILA_REFERENCIA;
        // An unknown size is charged at the full 16 KiB cap, so it is never under-budgeted.
        int plantilla = bytesPlantilla < 0 ? MarketLimits.MAX_BYTES_PLANTILLA : bytesPlantilla;
        return sumar(FILA_COMPLETA, plantilla);
    }

    /** Suma saturada de valores no negativos. */
    public static int sumar(int a, int b) {
        // Negatives count as 0. The long sum caps at Integer.MAX_VALUE instead of wrapping.
        long suma = (long) Math.max(0, a) + Math.max(0, b);
        return suma > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) suma;
    }

    /**
     * Mide cuántos bytes escribiría {@code escritor} sobre un {@link DataOutput}, sin
     * materializar el buffer. Devuelve {@code tope+1} en cuanto se pasa del tope o
     * si el escritor lanza {@link IOException}.
     */
    public static int medir(Escritor escritor, int tope) {
        // A negative cap is treated as 0, so any byte written exceeds it.
        int limite = Math.max(0, tope);
        Contador contador = new Contador(limite);
        try {
            // DataOutputStream keeps no buffer, so every write reaches Contador at once. Passing
            // the cap throws and stops the writer early.
            escritor.escribir(new DataOutputStream(contador));
        } catch (IOException e) {
            // An IOException from Contador or from the writer itself both report limite+1. Callers
            // can test result > tope. Example: tope 100 gives 101.
            return saturar(limite);
        }
        return contador.bytes;
    }

    /** {@link #medir(Escritor, int)} con un tope de 16 KiB. */
    public static int medir(Escritor escritor) {
        return medir(escritor, MarketLimits.MAX_BYTES_PLANTILLA);
    }

    /** Escribe sobre un {@link DataOutput} los bytes que se miden. */
    @FunctionalInterface
    public interface Escritor {
        void escribir(DataOutput salida) throws IOException;
    }

    /** Valor justo por encima del límite, sin desbordar {@code int}. */
    private static int saturar(int limite) {
        // Without this check, Integer.MAX_VALUE + 1 would wrap to a negative value.
        return limite == Integer.MAX_VALUE ? Integer.MAX_VALUE : limite + 1;
    }

    /** Sumidero que solo cuenta bytes y falla al pasar de {@code tope}. */
    private static final class Contador extends OutputStream {
        private final int tope;
        int bytes = 0;

        Contador(int tope) {
            this.tope = tope;
        }

        @Override
        public void write(int b) throws IOException {
            avanzar(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counts len without touching the bytes. OutputStream.write(byte[]) also ends up here.
            avanzar(len);
        }

        private void avanzar(int n) throws IOException {
            // Added as long so that bytes plus n cannot overflow before the comparison.
            if ((long) bytes + n > tope) {
                bytes = saturar(tope);
                throw new IOException("plantilla por encima del tope");
            }
            bytes += n;
        }
    }
}
