package com.telsalio.server.audit;

import com.telsalio.TelsaLio;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.data.CopiaAtomica;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Registro de auditoría: una línea con fecha por cada orden, transacción, acción de
 * administración o paquete rechazado, en {@code logs/telsalio-audit.log}.
 *
 * Solo escribe mientras {@code auditEnabled} esté activo. Al arrancar el servidor,
 * {@link #pruneOldEntries} quita las líneas más viejas que {@code auditRetentionDays}.
 *
 * Se llama desde el hilo del servidor y desde los manejadores de paquetes, así que todo el
 * acceso al fichero va sincronizado sobre la clase.
 */
public final class AuditLog {

    /** Relativo al directorio de trabajo del servidor, como los exports. */
    private static final Path FICHERO = Paths.get("logs", "telsalio-audit.log");

    /**
     * Cada línea empieza por "[yyyy-MM-dd HH:mm:ss] ". La poda lee esa fecha, así que cambiar el
     * formato deja las líneas ya escritas sin poder podarse.
     */
    private static final DateTimeFormatter SELLO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int LARGO_SELLO = "[yyyy-MM-dd HH:mm:ss]".length();

    /** Abierto bajo demanda; null tras {@link #shutdown} o si nunca se escribió. */
    private static BufferedWriter escritor;

    private AuditLog() {}

    // ── Entradas ─────────────────────────────────────────────────────────────

    public static void adminAction(String actor, String action, String detail) {
        escribir(action, "actor=" + actor + " | " + detail);
    }

    public static void orderCreated(UUID jugador, String nombre, String tipo, ItemStack plantilla,
                                    long cantidad, long precioUnidad, long comision) {
        escribir("ORDER_CREATED", jugadorDe(nombre, jugador) + " | type=" + tipo
                + " | item=" + itemDe(plantilla) + " | amount=" + cantidad
                + " | unit_price=" + precioUnidad + " | fee=" + comision);
    }

    public static void orderCancelled(UUID jugador, String nombre, String tipo, ItemStack plantilla, long cantidad) {
        escribir("ORDER_CANCELLED", jugadorDe(nombre, jugador) + " | type=" + tipo
                + " | item=" + itemDe(plantilla) + " | amount=" + cantidad);
    }

    public static void orderExpired(UUID jugador, String nombre, String tipo, ItemStack plantilla, long cantidad) {
        escribir("ORDER_EXPIRED", jugadorDe(nombre, jugador) + " | type=" + tipo
                + " | item=" + itemDe(plantilla) + " | amount=" + cantidad);
    }

    /** {@code tax} es lo que se quedó el mercado: el vendedor cobró {@code total - tax}. */
    public static void trade(String tipo, UUID comprador, String nombreComprador,
                             UUID vendedor, String nombreVendedor, ItemStack item,
                             long cantidad, long total, long tax) {
        escribir("TRADE", "kind=" + tipo
                + " | buyer=" + nombreComprador + " (" + comprador + ")"
                + " | seller=" + nombreVendedor + " (" + vendedor + ")"
                + " | item=" + itemDe(item) + " | amount=" + cantidad
                + " | total=" + total + " | tax=" + tax);
    }

    public static void mailboxClaimed(UUID jugador, String nombre, int stacks, long unidades) {
        escribir("MAILBOX_CLAIMED", jugadorDe(nombre, jugador) + " | stacks=" + stacks + " | units=" + unidades);
    }

    public static void rejectedPacket(String nombre, UUID jugador, String paquete, String motivo) {
        escribir("REJECTED_PACKET", jugadorDe(nombre, jugador) + " | packet=" + paquete + " | reason=" + motivo);
    }

    // ── Fichero ──────────────────────────────────────────────────────────────

    private static String jugadorDe(String nombre, UUID id) {
        return "player=" + nombre + " (" + id + ")";
    }

    /** Id de registro del ítem; "empty" para un stack vacío o nulo. */
    private static String itemDe(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "empty";
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Añade una línea. Un fallo de disco se avisa en el log del servidor y la acción sigue:
     * la auditoría nunca tumba una compra.
     */
    private static synchronized void escribir(String accion, String detalle) {
        if (!TelsaLioConfig.isAuditEnabled()) return;
        // Los saltos de línea de nombres o motivos partirían la entrada en dos y la segunda
        // mitad quedaría sin fecha.
        String linea = "[" + LocalDateTime.now().format(SELLO) + "] " + accion + " | "
                + detalle.replace('\r', ' ').replace('\n', ' ');
        try {
            if (escritor == null) {
                Files.createDirectories(FICHERO.getParent());
                escritor = Files.newBufferedWriter(FICHERO, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            escritor.write(linea);
            escritor.newLine();
            // Se vuelca cada línea: si el proceso muere, lo ya auditado queda en disco.
            escritor.flush();
        } catch (IOException e) {
            TelsaLio.LOGGER.error("TelsaLio: could not write to the audit log {}: {}", FICHERO, e.toString());
            cerrar();
        }
    }

    /**
     * Borra las líneas con fecha anterior a {@code auditRetentionDays} días. Con 0 no borra nada.
     * Las líneas sin fecha legible se conservan. El fichero se reescribe por un temporal, así
     * que un fallo a mitad deja el original entero.
     */
    public static synchronized void pruneOldEntries() {
        int dias = TelsaLioConfig.getAuditRetentionDays();
        if (dias <= 0 || !Files.exists(FICHERO)) return;
        LocalDateTime corte = LocalDateTime.now().minusDays(dias);
        // El escritor abierto apunta al fichero viejo: se cierra y se reabre al escribir.
        cerrar();
        try {
            List<String> lineas = Files.readAllLines(FICHERO, StandardCharsets.UTF_8);
            List<String> quedan = new ArrayList<>(lineas.size());
            for (String linea : lineas) {
                LocalDateTime cuando = fechaDe(linea);
                if (cuando == null || !cuando.isBefore(corte)) quedan.add(linea);
            }
            int borradas = lineas.size() - quedan.size();
            if (borradas == 0) return;
            Path tmp = CopiaAtomica.temporalDe(FICHERO);
            Files.write(tmp, quedan, StandardCharsets.UTF_8);
            CopiaAtomica.reemplazar(tmp, FICHERO);
            TelsaLio.LOGGER.info("TelsaLio: pruned {} audit log line(s) older than {} days.", borradas, dias);
        } catch (IOException e) {
            TelsaLio.LOGGER.warn("TelsaLio: could not prune the audit log {}: {}", FICHERO, e.toString());
        }
    }

    /** Fecha del inicio de la línea, o null si no empieza por un sello legible. */
    private static LocalDateTime fechaDe(String linea) {
        if (linea.length() < LARGO_SELLO || linea.charAt(0) != '[') return null;
        try {
            return LocalDateTime.parse(linea.substring(1, LARGO_SELLO - 1), SELLO);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Vuelca y cierra el fichero. La siguiente entrada lo vuelve a abrir (otro servidor en la misma JVM). */
    public static synchronized void shutdown() {
        cerrar();
    }

    private static void cerrar() {
        if (escritor == null) return;
        try {
            escritor.close();
        } catch (IOException e) {
            TelsaLio.LOGGER.warn("TelsaLio: could not close the audit log {}: {}", FICHERO, e.toString());
        }
        escritor = null;
    }
}
