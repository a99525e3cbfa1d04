package com.telsalio.api;

import com.telsalio.common.market.MarketOrder;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.market.MarketManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API pública del Market para otros mods.
 *
 * <ul>
 *   <li>Cada método lee su valor al llamarse; si el servidor no está
 *       disponible devuelve el <i>default</i> ({@code 0} o {@code false}).</li>
 *   <li>Las lecturas y {@link #tryChargePlayer} solo funcionan desde el hilo
 *       del servidor; desde otro hilo devuelven el valor por defecto.
 *       {@link #addPlayerBalance} puede llamarse desde cualquier hilo.</li>
 * </ul>
 *
 * <p>Las cantidades son enteras: se redondea con {@link Math#round(double)}
 * al convertir desde {@code double}.</p>
 */
public final class TelsaLioAPI {

    private static final Logger LOG = LoggerFactory.getLogger("TelsaLioAPI");

    /** Se avisa una sola vez si alguien lee desde un hilo erróneo. */
    private static final AtomicBoolean AVISADO = new AtomicBoolean(false);

    private TelsaLioAPI() {
    }

    // ─── Disponibilidad ──────────────────────────────────────────────────────

    /**
     * {@code true} si hay un servidor en marcha. Mientras sea {@code false}
     * todas las lecturas devuelven el valor por defecto y las escrituras se
     * ignoran.
     */
    public static boolean isAvailable() {
        return ServerLifecycleHooks.getCurrentServer() != null;
    }

    // ─── Economía ────────────────────────────────────────────────────────────

    /** Saldo actual de un jugador por su UUID. {@code 0} si no es alcanzable. */
    public static long getPlayerBalance(UUID playerUUID) {
        MinecraftServer server = servidorParaLeer();
        if (server == null || playerUUID == null) return 0L;
        return EconomyData.get(server).getBalance(playerUUID);
    }

    /**
     * Precio medio por unidad de las órdenes del Market para un ítem (mismo
     * ítem y mismos componentes). {@code 0} si no hay órdenes.
     */
    public static double getMarketPrice(ItemStack stack) {
        MinecraftServer server = servidorParaLeer();
        if (server == null || stack == null || stack.isEmpty()) return 0.0;
        long suma = 0;
        int conteo = 0;
        for (MarketOrder o : MarketData.get(server).ordersOfItem(stack.getItem())) {
            if (ItemStack.isSameItemSameComponents(o.itemTemplate, stack)) {
                suma += o.precioUnidad;
                conteo++;
            }
        }
        // Only orders with the same item and the same components are counted, so an enchanted or
        // renamed copy is priced separately. The division is done in double: unit prices 10 and 15
        // over 2 orders give 12.5.
        return conteo == 0 ? 0.0 : (double) suma / conteo;
    }

    /** Número de órdenes activas de un jugador. */
    public static int getActiveOrderCount(UUID playerUUID) {
        MinecraftServer server = servidorParaLeer();
        if (server == null || playerUUID == null) return 0;
        return MarketData.get(server).countOrdersOf(playerUUID);
    }

    /**
     * Abona (o, con cantidad negativa, retira hasta lo disponible) monedas a
     * un jugador. Seguro desde cualquier hilo: el cambio se aplica en el hilo
     * del servidor y, si el jugador está conectado, se le envía su saldo. No
     * hace nada si el servidor no está disponible o el UUID es nulo.
     */
    public static void addPlayerBalance(UUID playerUUID, double amount) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || playerUUID == null) return;
        // Math.round rounds half up: 2.5 gives 3, -2.5 gives -2, and 0.4 gives 0. A zero result
        // returns without queueing anything.
        long cantidad = Math.round(amount);
        if (cantidad == 0) return;
        // The change is queued with server.execute so EconomyData is only touched on the server
        // thread. The caller gets no result, and the balance may be updated after this method
        // returns.
        server.execute(() -> {
            EconomyData economia = EconomyData.get(server);
            if (cantidad > 0) economia.addBalance(playerUUID, cantidad);
            else economia.removeUpTo(playerUUID, -cantidad);
            ServerPlayer online = server.getPlayerList().getPlayer(playerUUID);
            if (online != null) MarketManager.sendBalance(online, economia);
        });
    }

    /**
     * Cobra (resta) monedas a un jugador.
     *
     * <p><b>Debe llamarse desde el hilo del servidor</b>: devuelve el éxito de
     * la operación y, si no había fondos suficientes, no cambia nada y devuelve
     * {@code false}. Una cantidad redondeada a {@code 0} o menos devuelve
     * {@code true} sin cobrar. Devuelve {@code false} si el servidor no está
     * disponible.</p>
     */
    public static boolean tryChargePlayer(UUID playerUUID, double amount) {
        MinecraftServer server = servidorParaLeer();
        if (server == null || playerUUID == null) return false;
        long cantidad = Math.round(amount);
        // Zero or negative amounts after rounding count as success without touching the balance.
        // For example, 0.4 rounds to 0 and returns true.
        if (cantidad <= 0) return true;
        EconomyData economia = EconomyData.get(server);
        // When removeBalance fails, nothing is sent to the client. The balance is only pushed
        // after a successful charge.
        if (!economia.removeBalance(playerUUID, cantidad)) return false; // sin fondos
        ServerPlayer online = server.getPlayerList().getPlayer(playerUUID);
        if (online != null) MarketManager.sendBalance(online, economia);
        return true;
    }

    /**
     * Servidor para una <b>lectura</b>, o {@code null} si debe devolverse el
     * valor por defecto: solo se lee desde el hilo del servidor y, desde
     * cualquier otro, se devuelve el default avisando una vez.
     */
    private static MinecraftServer servidorParaLeer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        if (!server.isSameThread()) {
            // compareAndSet makes the warning appear only once per process, even with concurrent
            // callers. Later wrong-thread reads return the default silently.
            if (AVISADO.compareAndSet(false, true)) {
                LOG.warn("Se ha llamado a una lectura de TelsaLioAPI desde el hilo '{}'. "
                        + "Las lecturas deben hacerse en el hilo del servidor; se devuelve el valor por defecto.",
                        Thread.currentThread().getName());
            }
            return null;
        }
        return server;
    }
}
