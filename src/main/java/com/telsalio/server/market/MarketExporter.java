package com.telsalio.server.market;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalio.TelsaLio;
import com.telsalio.common.data.CopiaAtomica;
import com.telsalio.common.market.MarketLimits;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.TradeStatsData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Builds readable exports (JSON or CSV) and full backups, and reads and applies backups. Content
 * is always built on the calling thread; only the file write is deferred to the background writer.
 */
public final class MarketExporter {

    /**
     * Second resolution. Names sort chronologically as plain text, which listarBackups relies on.
     * Two exports in the same second get the same name, and the later write replaces the earlier
     * file.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    // ── Escritura en segundo plano ────────────────────────────────────────────
    // El contenido se genera en el hilo del servidor, pero la escritura va a un hilo aparte
    // con una sola tarea a la vez, para que dos escrituras no se pisen.
    // El hilo es daemon: no retiene la JVM si el servidor se para a mitad de una copia.
    private static ExecutorService escritor = nuevoEscritor();

    private static ExecutorService nuevoEscritor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TelsaLio-Exporter");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /**
     * Encola una escritura. Si el escritor se apagó con {@link #shutdown}, crea uno nuevo.
     */
    private static synchronized void encolar(Runnable tarea) {
        // After shutdown() the field still holds the stopped executor, and submitting to it would
        // be rejected. Synchronizing with shutdown keeps a task from slipping in between the check
        // and the submit.
        if (escritor.isShutdown()) escritor = nuevoEscritor();
        escritor.submit(tarea);
    }

    /**
     * Para el escritor de segundo plano al apagar el servidor, esperando hasta 5 segundos a
     * que termine lo pendiente. Se puede volver a usar después; {@link #encolar} recrea el
     * escritor si hace falta.
     */
    public static synchronized void shutdown() {
        // Keeps the executor being stopped. Because this method is synchronized, encolar cannot
        // swap in a new executor while this one drains.
        ExecutorService actual = escritor;
        actual.shutdown();
        try {
            if (!actual.awaitTermination(5, TimeUnit.SECONDS)) {
                TelsaLio.LOGGER.warn(
                    "TelsaLio: una exportacion seguia escribiendose al apagar el servidor. " +
                    "El fichero puede haber quedado incompleto; conviene repetirla.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. A write still in progress keeps going on
            // the daemon thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Programa la escritura y devuelve la ruta sin esperar.
     *
     * Escribe a {@code .tmp} y reemplaza el destino solo cuando el fichero está entero.
     */
    private static Path escribirEnSegundoPlano(Path out, String contenido) {
        // The returned path may not exist yet when this returns. An IOException inside the task is
        // only logged, so callers are never told the write failed.
        encolar(() -> {
            try {
                escribirAtomico(out, contenido);
            } catch (IOException e) {
                TelsaLio.LOGGER.error("No se pudo escribir {}: {}", out, e.toString());
            }
        });
        return out;
    }

    private static void escribirAtomico(Path out, String contenido) throws IOException {
        // The temporary file sits next to the target, e.g. "x.json" → "x.json.tmp". A failed write
        // therefore never touches the target before reemplazar runs.
        Path temporal = out.resolveSibling(out.getFileName() + ".tmp");
        try {
            java.nio.file.Files.createDirectories(out.getParent());
            java.nio.file.Files.writeString(temporal, contenido, StandardCharsets.UTF_8);
            CopiaAtomica.reemplazar(temporal, out);
        } catch (IOException e) {
            // A failed cleanup is ignored so that the original write error is the one that
            // propagates.
            try { java.nio.file.Files.deleteIfExists(temporal); } catch (IOException ignorado) {}
            throw e;
        }
    }

    private MarketExporter() {}

    /**
     * Exporta el mercado a un fichero en {@code exports/}.
     *
     * @param formato "json" o "csv"
     * @return la ruta del fichero programado para escribirse
     */
    public static Path export(MinecraftServer server, String formato) throws IOException {
        // Any value other than "json", ignoring case, produces CSV. That includes null and typos.
        boolean json = "json".equalsIgnoreCase(formato);

        // A relative path, resolved against the JVM's working directory. CARPETA_BACKUPS works the
        // same way.
        Path dir = Paths.get("exports");
        java.nio.file.Files.createDirectories(dir);

        String stamp = LocalDateTime.now().format(FILE_TS);
        Path out = dir.resolve("telsalio-" + stamp + (json ? ".json" : ".csv"));

        // Built synchronously, so the file reflects the state at this moment even though it is
        // written later.
        String content = json ? buildJson(server) : buildCsv(server);

        return escribirEnSegundoPlano(out, content);
    }

    /**
     * Copia de seguridad COMPLETA del mercado (saldos + órdenes + buzones).
     * Distinta del {@link #export} de arriba, que es para LEER el mercado (una hoja de cálculo);
     * esta se puede restaurar con {@link #leer} y {@link #aplicar}.
     *
     * Va a su propia carpeta, no a {@code exports/}.
     */
    public static Path backup(MinecraftServer server) throws IOException {
        java.nio.file.Files.createDirectories(CARPETA_BACKUPS);
        Path out = CARPETA_BACKUPS.resolve("telsalio-backup-" + LocalDateTime.now().format(FILE_TS) + ".json");
        return escribirEnSegundoPlano(out, construirBackup(server));
    }

    /**
     * Written into every backup. leer accepts only values from 2 up to this one, so raise it
     * whenever the backup layout changes.
     */
    public static final int FORMATO_BACKUP = 2;

    /**
     * The JSON is built by hand. Every string goes through jsonEsc, while numbers and booleans go
     * in raw. A comma is appended only when an element is not the last, which keeps the output
     * valid JSON. The key names must match the ones leer reads.
     */
    private static String construirBackup(MinecraftServer server) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"formato\": ").append(FORMATO_BACKUP).append(",\n");
        sb.append("  \"generado\": \"").append(LocalDateTime.now()).append("\",\n");

        // Saldos: el estado de la economía del servidor.
        sb.append("  \"saldos\": [\n");
        // Copied into a list so the index loop can tell which entry is last and omit its comma.
        List<Map.Entry<UUID, Long>> saldos = List.copyOf(EconomyData.get(server).allBalances().entrySet());
        for (int i = 0; i < saldos.size(); i++) {
            Map.Entry<UUID, Long> e = saldos.get(i);
            sb.append("    {\"uuid\": \"").append(jsonEsc(e.getKey().toString()))
                    .append("\", \"saldo\": ").append(e.getValue()).append('}')
                    .append(i < saldos.size() - 1 ? "," : "").append('\n');
        }
        sb.append("  ],\n");

        // Órdenes, con el NBT completo de su plantilla.
        sb.append("  \"ordenes\": [\n");
        List<MarketOrder> ordenes = MarketData.get(server).getAllOrders();
        for (int i = 0; i < ordenes.size(); i++) {
            MarketOrder o = ordenes.get(i);
            // "item" is only for people reading the file; leer ignores it and rebuilds the stack
            // from itemNbt.
            sb.append("    {\"id\": \"").append(jsonEsc(o.orderId.toString()))
                    .append("\", \"tipo\": \"").append(o.type.name()).append("\"")
                    .append(", \"item\": \"").append(jsonEsc(itemId(o))).append("\"")
                    .append(", \"itemNbt\": \"").append(jsonEsc(snbt(o.itemTemplate, server.registryAccess()))).append("\"")
                    .append(", \"cantidad\": ").append(o.cantidad)
                    .append(", \"precioUnidad\": ").append(o.precioUnidad)
                    .append(", \"duenoUuid\": \"").append(jsonEsc(o.ownerId.toString())).append("\"")
                    .append(", \"duenoNombre\": \"").append(jsonEsc(o.ownerName)).append("\"")
                    .append(", \"creadaMs\": ").append(o.timestamp)
                    .append(", \"cuarentena\": ").append(o.enCuarentena).append('}')
                    .append(i < ordenes.size() - 1 ? "," : "").append('\n');
        }
        sb.append("  ],\n");

        // Buzones: items pendientes de reclamar, cada uno en SNBT.
        sb.append("  \"buzones\": [\n");
        List<Map.Entry<UUID, List<ItemStack>>> buzones = List.copyOf(MailboxData.get(server).allPending().entrySet());
        for (int i = 0; i < buzones.size(); i++) {
            Map.Entry<UUID, List<ItemStack>> b = buzones.get(i);
            sb.append("    {\"uuid\": \"").append(jsonEsc(b.getKey().toString())).append("\", \"items\": [");
            List<ItemStack> items = b.getValue();
            for (int j = 0; j < items.size(); j++) {
                // The SNBT is escaped with jsonEsc, so its inner quotes become \" inside the JSON
                // string.
                sb.append('"').append(jsonEsc(snbt(items.get(j), server.registryAccess()))).append('"');
                if (j < items.size() - 1) sb.append(", ");
            }
            sb.append("]}").append(i < buzones.size() - 1 ? "," : "").append('\n');
        }
        sb.append("  ]\n}\n");
        return sb.toString();
    }

    private static String snbt(ItemStack stack, net.minecraft.core.HolderLookup.Provider registros) {
        return com.telsalio.server.data.SavedDataMigration.escribirStack(stack, registros).toString();
    }

    // ── Lectura de backups (para verlos y poder restaurarlos) ─────────────────

    public static final Path CARPETA_BACKUPS = Paths.get("backups");

    /** Los backups que hay ahora mismo, del más reciente al más viejo (el nombre ya va con fecha). */
    public static List<String> listarBackups() {
        // A missing folder or a listing failure gives an empty list, not an exception.
        if (!java.nio.file.Files.isDirectory(CARPETA_BACKUPS)) return List.of();
        try (java.util.stream.Stream<Path> flujo = java.nio.file.Files.list(CARPETA_BACKUPS)) {
            // Reverse text order puts the newest first within each prefix.
            // "telsalio-prerestore-" files share this folder and sort ahead of every
            // "telsalio-backup-" file, because 'p' > 'b'.
            return flujo.filter(p -> p.getFileName().toString().endsWith(".json"))
                        .map(p -> p.getFileName().toString())
                        .sorted(java.util.Comparator.reverseOrder()).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Resuelve un nombre de backup, rechazando cualquier intento de salirse de la carpeta. */
    public static Path resolverBackup(String nombre) {
        // normalize collapses "..". For example, "../x.json" becomes "backups/../x.json" and then
        // "x.json", which does not start with "backups", so null is returned. An absolute name
        // also fails the check.
        Path destino = CARPETA_BACKUPS.resolve(nombre).normalize();
        if (!destino.startsWith(CARPETA_BACKUPS.normalize())) return null;
        // Also null when the name points to a directory or to nothing.
        return java.nio.file.Files.isRegularFile(destino) ? destino : null;
    }

    /** El contenido de un backup, leído entero y validado, listo para previsualizarlo o aplicarlo. */
    public record Contenido(Map<UUID, Long> saldos, List<MarketOrder> ordenes,
                            Map<UUID, List<ItemStack>> buzones) {
        /** Cuántos stacks pendientes de recoger trae el backup en total. */
        public int stacksEnBuzones() {
            int total = 0;
            for (List<ItemStack> lista : buzones.values()) total += lista.size();
            return total;
        }
    }

    /**
     * Lee entero un backup SIN tocar el estado del servidor.
     *
     * @throws IOException          si el fichero no se puede leer
     * @throws IllegalArgumentException si no es un backup válido (en el mensaje, por qué, para decírselo al admin)
     */
    public static Contenido leer(Path fichero, net.minecraft.core.HolderLookup.Provider registros) throws IOException {
        JsonObject raiz;
        try (java.io.BufferedReader lector = java.nio.file.Files.newBufferedReader(fichero, StandardCharsets.UTF_8)) {
            raiz = JsonParser.parseReader(lector).getAsJsonObject();
        } catch (RuntimeException e) {
            // Un JSON mal formado, o un array o escalar suelto en vez de un objeto.
            throw new IllegalArgumentException("no es un JSON valido: " + e.getMessage());
        }

        // Las copias de formato 1 no guardaban los buzones ni el NBT de los items; las de un
        // formato más nuevo que el actual no se saben leer.
        int formato = raiz.has("formato") ? raiz.get("formato").getAsInt() : 1;
        // A file with no "formato" key counts as format 1 and is rejected here.
        if (formato < 2) {
            throw new IllegalArgumentException(
                "es una copia de formato " + formato + ", que no guardaba el contenido de los buzones " +
                "ni el NBT de los items. Restaurarla devolveria items equivocados y buzones vacios.");
        }
        if (formato > FORMATO_BACKUP) {
            throw new IllegalArgumentException(
                "es de formato " + formato + ", mas nuevo que el que entiende esta version del mod (" + FORMATO_BACKUP + ").");
        }

        // If a uuid appears twice, the later balance overwrites the earlier one.
        Map<UUID, Long> saldos = new HashMap<>();
        for (JsonElement elemento : campo(raiz, "saldos").getAsJsonArray()) {
            JsonObject obj = elemento.getAsJsonObject();
            saldos.put(UUID.fromString(campo(obj, "uuid").getAsString()), campo(obj, "saldo").getAsLong());
        }

        List<MarketOrder> ordenes = new ArrayList<>();
        for (JsonElement elemento : campo(raiz, "ordenes").getAsJsonArray()) {
            JsonObject obj = elemento.getAsJsonObject();
            // Los mismos rangos que acepta una publicación. Un backup editado a mano puede
            // traer valores fuera de ellos, y esas órdenes se descartan.
            long cantidad = campo(obj, "cantidad").getAsLong();
            long precio   = campo(obj, "precioUnidad").getAsLong();
            // Accepted ranges are quantity 1..1,000,000 and unit price 1..1,000,000,000. An order
            // outside them is logged and skipped, and the remaining orders are still read.
            if (cantidad <= 0 || cantidad > MarketLimits.MAX_CANTIDAD
                    || precio <= 0 || precio > MarketLimits.MAX_PRECIO) {
                TelsaLio.LOGGER.warn(
                    "LK Shop&Market: orden {} descartada al restaurar, cantidad={} precio={} fuera de los " +
                    "limites que acepta una publicacion.", campo(obj, "id").getAsString(), cantidad, precio);
                continue;
            }

            MarketOrder orden = new MarketOrder(
                UUID.fromString(campo(obj, "id").getAsString()),
                UUID.fromString(campo(obj, "duenoUuid").getAsString()),
                campo(obj, "duenoNombre").getAsString(),
                OrderType.valueOf(campo(obj, "tipo").getAsString()),
                desdeSnbt(campo(obj, "itemNbt").getAsString(), registros),
                cantidad,
                precio,
                campo(obj, "creadaMs").getAsLong());
            // A missing "cuarentena" key reads as not quarantined.
            orden.enCuarentena = obj.has("cuarentena") && obj.get("cuarentena").getAsBoolean();

            // Se descartan las órdenes cuyo item ya no existe y se retienen en cuarentena las
            // de plantilla demasiado grande.
            if (orden.itemTemplate.isEmpty()) {
                // desdeSnbt returns an empty stack for unparseable SNBT as well, so those orders
                // are dropped here too.
                TelsaLio.LOGGER.warn(
                    "LK Shop&Market: orden {} descartada al restaurar, su item no existe ya.", orden.orderId);
                continue;
            }
            // Oversized orders are kept but flagged, not dropped. Orders already in quarantine
            // keep the flag without a warning.
            if (com.telsalio.common.market.TamanoPlantilla.excede(
                    MarketData.bytesPlantilla(orden, registros)) && !orden.enCuarentena) {
                orden.enCuarentena = true;
                TelsaLio.LOGGER.warn(
                    "LK Shop&Market: orden {} retenida al restaurar, su plantilla pasa de {} bytes.",
                    orden.orderId, MarketLimits.MAX_BYTES_PLANTILLA);
            }
            ordenes.add(orden);
        }

        Map<UUID, List<ItemStack>> buzones = new HashMap<>();
        for (JsonElement elemento : campo(raiz, "buzones").getAsJsonArray()) {
            JsonObject obj = elemento.getAsJsonObject();
            List<ItemStack> items = new ArrayList<>();
            for (JsonElement crudo : campo(obj, "items").getAsJsonArray()) {
                ItemStack stack = desdeSnbt(crudo.getAsString(), registros);
                // Empty or unreadable stacks are dropped silently. A mailbox left with no items
                // gets no entry at all.
                if (!stack.isEmpty()) items.add(stack);
            }
            if (!items.isEmpty()) buzones.put(UUID.fromString(campo(obj, "uuid").getAsString()), items);
        }

        return new Contenido(saldos, ordenes, buzones);
    }

    /** El campo {@code clave} de un objeto del backup; si falta, el backup no es válido. */
    private static JsonElement campo(JsonObject obj, String clave) {
        JsonElement valor = obj.get(clave);
        if (valor == null) throw new IllegalArgumentException("le falta el campo \"" + clave + "\".");
        return valor;
    }

    /** Lee un stack desde SNBT; si no se puede leer, devuelve un stack vacío. */
    private static ItemStack desdeSnbt(String texto, net.minecraft.core.HolderLookup.Provider registros) {
        try {
            return com.telsalio.server.data.SavedDataMigration.leerStack(
                net.minecraft.nbt.TagParser.parseTag(texto), registros);
        } catch (Exception e) {
            // Any parse or lookup failure becomes an empty stack, which callers treat as "item no
            // longer exists".
            return ItemStack.EMPTY;
        }
    }

    /**
     * Aplica un Contenido ya validado: REEMPLAZA saldos, órdenes y buzones del servidor con él.
     * Antes guarda una copia del estado que va a desaparecer, restaurable por si la copia
     * elegida no era la buena.
     *
     * @return el fichero del backup de seguridad previo al reemplazo
     */
    public static Path aplicar(MinecraftServer server, Contenido contenido) throws IOException {
        // El estado previo al reemplazo, escrito en este mismo hilo.
        Path previa = CARPETA_BACKUPS.resolve(
            "telsalio-prerestore-" + LocalDateTime.now().format(FILE_TS) + ".json");
        // Written synchronously rather than queued, so the snapshot is on disk before anything is
        // replaced. If this throws, no state has been touched.
        escribirAtomico(previa, construirBackup(server));

        // Un backup reemplaza TODO el estado: saldos, órdenes y buzones.
        EconomyData.get(server).reemplazarTodo(contenido.saldos());
        com.telsalio.server.data.MarketData.get(server).reemplazarTodo(contenido.ordenes());
        com.telsalio.server.data.MailboxData.get(server).reemplazarTodo(contenido.buzones());

        // Lo que tenían los jugadores conectados apunta al mercado de ANTES: se olvida y se les
        // manda el estado nuevo.
        for (ServerPlayer jugador : server.getPlayerList().getPlayers()) {
            // Cached per-player state is dropped and marked dirty before pushStateTo runs, so the
            // push does not build on the pre-restore market.
            MarketManager.forgetPlayer(jugador.getUUID());
            if (jugador.containerMenu instanceof com.telsalio.common.menu.MarketMenu mm) {
                // Los menús abiertos tienen que empezar de cero con el estado restaurado.
                mm.huellaValida = false;
                mm.olvidarAncla();
                mm.ordenesEnviadas.clear();
            }
            com.telsalio.server.market.MarketManager.marcarEstadoSucio(jugador.getUUID());
            MarketManager.pushStateTo(jugador);
        }
        // Runs after the per-player loop, so every player also receives the restored order list.
        MarketManager.broadcastOrders(server);

        return previa;
    }

    // ── Builders ──────────────────────────────────────────────────────────────

    private static String buildCsv(MinecraftServer server) {
        // Two sections, each introduced by a '#' line and separated by a blank line, not a single
        // table. Numbers are written unquoted and text goes through csv().
        StringBuilder sb = new StringBuilder();

        sb.append("# ORDENES ACTIVAS\n");
        sb.append("orden_id,tipo,item,cantidad,precio_unidad,dueno_uuid,dueno_nombre,creada_ms\n");
        for (MarketOrder o : MarketData.get(server).getAllOrders()) {
            sb.append(csv(o.orderId.toString())).append(',')
              .append(csv(o.type.name())).append(',')
              .append(csv(itemId(o))).append(',')
              .append(o.cantidad).append(',')
              .append(o.precioUnidad).append(',')
              .append(csv(o.ownerId.toString())).append(',')
              .append(csv(o.ownerName)).append(',')
              .append(o.timestamp).append('\n');
        }

        sb.append("\n# ESTADISTICAS POR JUGADOR\n");
        sb.append("uuid,nombre,ventas,compras,monedas_ganadas,monedas_gastadas,beneficio_neto,item_mas_vendido\n");
        for (Map.Entry<UUID, TradeStatsData.PlayerStats> e : TradeStatsData.get(server).allStats().entrySet()) {
            TradeStatsData.PlayerStats st = e.getValue();
            ResourceLocation top = st.itemMasVendido();
            sb.append(csv(e.getKey().toString())).append(',')
              .append(csv(st.nombre)).append(',')
              .append(st.ventas).append(',')
              .append(st.compras).append(',')
              .append(st.monedasGanadas).append(',')
              .append(st.monedasGastadas).append(',')
              .append(st.beneficioNeto()).append(',')
              .append(csv(top == null ? "" : top.toString())).append('\n');
        }
        return sb.toString();
    }

    /**
     * Same order fields as a backup, minus itemNbt and cuarentena, and with no "formato" key. leer
     * would therefore reject this file as format 1.
     */
    private static String buildJson(MinecraftServer server) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"ordenes\": [\n");
        List<MarketOrder> orders = MarketData.get(server).getAllOrders();
        for (int i = 0; i < orders.size(); i++) {
            MarketOrder o = orders.get(i);
            sb.append("    {")
              .append("\"id\": \"").append(jsonEsc(o.orderId.toString())).append("\", ")
              .append("\"tipo\": \"").append(jsonEsc(o.type.name())).append("\", ")
              .append("\"item\": \"").append(jsonEsc(itemId(o))).append("\", ")
              .append("\"cantidad\": ").append(o.cantidad).append(", ")
              .append("\"precioUnidad\": ").append(o.precioUnidad).append(", ")
              .append("\"duenoUuid\": \"").append(jsonEsc(o.ownerId.toString())).append("\", ")
              .append("\"duenoNombre\": \"").append(jsonEsc(o.ownerName)).append("\", ")
              .append("\"creadaMs\": ").append(o.timestamp)
              .append('}').append(i < orders.size() - 1 ? "," : "").append('\n');
        }
        sb.append("  ],\n  \"estadisticas\": [\n");
        List<Map.Entry<UUID, TradeStatsData.PlayerStats>> entries =
            List.copyOf(TradeStatsData.get(server).allStats().entrySet());
        for (int i = 0; i < entries.size(); i++) {
            Map.Entry<UUID, TradeStatsData.PlayerStats> e = entries.get(i);
            TradeStatsData.PlayerStats st = e.getValue();
            ResourceLocation top = st.itemMasVendido();
            sb.append("    {")
              .append("\"uuid\": \"").append(jsonEsc(e.getKey().toString())).append("\", ")
              .append("\"nombre\": \"").append(jsonEsc(st.nombre)).append("\", ")
              .append("\"ventas\": ").append(st.ventas).append(", ")
              .append("\"compras\": ").append(st.compras).append(", ")
              .append("\"monedasGanadas\": ").append(st.monedasGanadas).append(", ")
              .append("\"monedasGastadas\": ").append(st.monedasGastadas).append(", ")
              .append("\"beneficioNeto\": ").append(st.beneficioNeto()).append(", ")
              .append("\"itemMasVendido\": ").append(top == null ? "null" : "\"" + jsonEsc(top.toString()) + "\"")
              .append('}').append(i < entries.size() - 1 ? "," : "").append('\n');
        }
        sb.append("  ]\n}\n");
        return sb.toString();
    }

    private static String itemId(MarketOrder order) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(order.itemTemplate.getItem());
        return id == null ? "desconocido" : id.toString();
    }

    // Si el campo contiene coma, comilla o salto de línea, va entre comillas y las
    // comillas internas se duplican.
    private static String csv(String value) {
        // Null becomes an empty field. For example, a,b"c becomes "a,b""c".
        if (value == null) return "";
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0
                && value.indexOf('\n') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String jsonEsc(String value) {
        // Null becomes "", which callers place between quotes. Backslashes are replaced first so
        // the backslashes added for the other characters are not doubled. For example, a"b becomes
        // a\"b.
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
    }
}
