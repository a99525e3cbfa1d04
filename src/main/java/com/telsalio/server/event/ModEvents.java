package com.telsalio.server.event;

import com.telsalio.TelsaLio;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.common.menu.TradeMenu;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.network.TransactionNonceTracker;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.command.MarketCommand;
import com.telsalio.server.command.TradeCommand;
import com.telsalio.server.data.ColdStorage;
import com.telsalio.server.data.DatapackShops;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.IncomeSavedData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.SchemaBackup;
import com.telsalio.server.data.ShopData;
import com.telsalio.server.data.TradeStatsData;
import com.telsalio.server.market.AvisosDeOrden;
import com.telsalio.server.market.IncomeScheduler;
import com.telsalio.server.market.MarketExporter;
import com.telsalio.server.market.MarketManager;
import com.telsalio.server.market.ServerShopManager;
import com.telsalio.server.market.ShopRegistry;
import com.telsalio.server.trade.TradeManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Gestion de eventos del mod en el lado servidor.
 */
public class ModEvents {

    /** Verificar pedidos expirados cada 30 segundos (600 ticks) en vez de cada tick. */
    private static final int EXPIRY_CHECK_INTERVAL_TICKS = 600;

    // ── Comandos ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        MarketCommand.register(event.getDispatcher());
        TradeCommand.register(event.getDispatcher());
    }

    // ── Sincronización de villagers con tiendas a clientes conectados ─────────

    /**
     * Al empezar a seguir una entidad que puede estar vinculada a una tienda,
     * se le envía al jugador su configuración de villager de tienda.
     */
    @SubscribeEvent
    public void onStartTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer jugador)) return;
        net.minecraft.world.entity.Entity objetivo = event.getTarget();
        if (!com.telsalio.server.event.ShopLinkHandler.puedeEstarVinculada(objetivo)) return;
        com.telsalio.server.villager.ShopVillagerConfigSync.enviarA(jugador, objetivo);
    }

    /** Registra la carga de tiendas desde datapacks. */
    @SubscribeEvent
    public void onAddReloadListener(net.neoforged.neoforge.event.AddReloadListenerEvent event) {
        event.addListener(new DatapackShops(event.getRegistryAccess()));
    }

    /**
     * Tras un /reload los IDs pudieron cambiar de significado: se reevalúan las
     * ventanas abiertas antes de repetir el catálogo (véase {@link #reenviarCatalogo}).
     */
    @SubscribeEvent
    public void onDatapackSync(net.neoforged.neoforge.event.OnDatapackSyncEvent event) {
        MinecraftServer servidor = event.getPlayerList().getServer();
        // Shop state is refreshed before any catalog is resent, so the resolve in reenviarCatalogo
        // sees the reloaded definitions.
        ServerShopManager.tiendasCambiaron(servidor);
        // A non-null player means the sync targets one joining player. A null player means a full
        // reload that affects everyone online.
        if (event.getPlayer() != null) {
            reenviarCatalogo(event.getPlayer());
        } else {
            for (ServerPlayer viewer : event.getPlayerList().getPlayers()) {
                reenviarCatalogo(viewer);
            }
        }
    }

    /**
     * Tras recargar la tienda se le repite el catálogo al viewer que la tiene abierta.
     */
    private static void reenviarCatalogo(ServerPlayer viewer) {
        // Only viewers with an open market window get a resend. Trade windows and players with no
        // menu are skipped.
        if (!(viewer.containerMenu instanceof MarketMenu menu)) return;
        String shopId = menu.getShopId();
        if (shopId == null || shopId.isEmpty()) return;
        MinecraftServer servidor = viewer.getServer();
        if (servidor == null) return;
        ShopDefinition tienda = ShopRegistry.resolve(servidor, shopId);
        // The id no longer resolves after the reload, so the stale window is closed instead of
        // showing a catalog for a missing shop.
        if (tienda == null) {
            // La tienda desapareció: no queda nada sensato que mostrar.
            viewer.closeContainer();
            return;
        }
        ServerShopManager.sendCatalog(viewer, tienda);
    }

    // ── Login del jugador ─────────────────────────────────────────────────────

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        MinecraftServer server = player.getServer();
        if (server != null) {
            // Restoration runs before the connection mark and the starting balance, so both act on
            // whatever the restore brought back.
            restaurarDelAlmacenEnFrio(server, player);

            // Marca el login como "conexión ahora": la inactividad se cuenta desde él.
            TradeStatsData.get(server).marcarConexion(player.getUUID(), player.getGameProfile().getName());
        }

        // Saldo inicial.
        MarketManager.grantStartingBalance(player);

        // Notificar pedidos expirados pendientes cuando el jugador vuelve a conectarse
        MarketManager.notifyPendingOnLogin(player);
    }

    /**
     * Si ESTE jugador tiene un registro en el almacén en frío, se intenta restaurarlo.
     * Un problema aquí no puede tumbar el inicio de sesión: se avisa y se sigue.
     */
    private static void restaurarDelAlmacenEnFrio(MinecraftServer server, ServerPlayer player) {
        ColdStorage.Motivo fallo =
                ColdStorage.restaurar(server, player.getUUID());
        // Null means the record was restored. NO_ARCHIVADO means there was nothing to restore.
        // Only other reasons are logged, and login continues either way.
        if (fallo == null || fallo == ColdStorage.Motivo.NO_ARCHIVADO) return;
        TelsaLio.LOGGER.error(
                "LK Shop&Market: {} ({}) has a cold-storage record that could not be restored on login ({}). "
                + "Their balance and stats stay archived until an operator runs /market admin coldstorage restore <uuid>.",
                player.getGameProfile().getName(), player.getUUID(), fallo);
    }

    // ── Protección durante el comercio ────────────────────────────────────────

    /**
     * Durante un comercio, un ítem tirado vuelve al inventario o, si no cabe, al buzón,
     * y se cancela el evento para que no caiga al suelo como entidad.
     */
    @SubscribeEvent
    public void onItemToss(net.neoforged.neoforge.event.entity.item.ItemTossEvent event) {
        // Tosses by players outside a trade are left untouched.
        if (!(event.getPlayer() instanceof ServerPlayer jugador)) return;
        if (!TradeManager.estaComerciando(jugador.getUUID())) return;

        net.minecraft.world.item.ItemStack tirado = event.getEntity().getItem();
        if (tirado.isEmpty()) return;

        MinecraftServer servidor = jugador.getServer();
        if (servidor == null) return;

        int entraron = 0;
        // When the player cannot keep items, nothing is inserted and the whole stack goes to the
        // mailbox.
        boolean puedeQuedarselo = com.telsalio.common.util.InventoryInsert.puedeQuedarseloDeVerdad(jugador);
        if (puedeQuedarselo) entraron = com.telsalio.common.util.InventoryInsert.insertar(jugador, tirado);

        if (entraron < tirado.getCount()) {
            // The remainder is a copy so the tossed stack is not altered. For example, if 64 are
            // tossed and 40 fit, 24 are mailed.
            net.minecraft.world.item.ItemStack resto = tirado.copy();
            resto.setCount(tirado.getCount() - entraron);
            // Lo que no cabe va al buzón como reembolso.
            com.telsalio.server.data.MailboxData.get(servidor).addPending(jugador.getUUID(), resto,
                    com.telsalio.common.market.OrigenBuzon.REEMBOLSO);
            MarketManager.sendWallet(jugador);
        }
        // Cancelled even when everything fit in the inventory, so a tossed item never becomes a
        // ground entity during a trade.
        event.setCanceled(true);
        // Pushes the inventory changes to the client, since the items came back without a normal
        // pickup.
        jugador.inventoryMenu.broadcastChanges();
    }

    /** Al morir el jugador se cierra su menú de mercado o de comercio. */
    @SubscribeEvent
    public void onPlayerDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer jugador)) return;
        if (jugador.containerMenu instanceof MarketMenu || jugador.containerMenu instanceof TradeMenu) {
            jugador.closeContainer();
        }
    }

    /** Limpia caches por-jugador (rate limit de paquetes) al desconectar, evitando leak de memoria. */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player caches are dropped on every logout, so a reconnecting player starts with
        // empty rate-limit, nonce and interaction state.
        PacketRateLimiter.forget(event.getEntity().getUUID());
        TransactionNonceTracker.forget(event.getEntity().getUUID());
        MarketManager.forgetPlayer(event.getEntity().getUUID());
        ShopLinkHandler.olvidar(event.getEntity().getUUID());
        AvisosDeOrden.olvidar(event.getEntity().getUUID());
        // Si tenía un comercio en curso, lo resuelve TradeManager al salir.
        if (event.getEntity() instanceof ServerPlayer jugador && jugador.getServer() != null) {
            // The open trade is only resolved when a server is available to settle it.
            TradeManager.alSalir(jugador.getServer(), jugador.getUUID());
        }
    }

    /** Cierra log de auditoría y exportador al parar el servidor; limpia caches por-server. */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Static state would otherwise outlive the server inside the same JVM, for example when
        // another world is opened.
        TradeManager.resetServerState(event.getServer());
        MarketManager.resetServerState();
        AvisosDeOrden.resetServerState();
        ServerShopManager.resetServerState();
        IncomeScheduler.resetServerState();
        PacketRateLimiter.resetServerState();
        TransactionNonceTracker.resetServerState();
        ShopLinkHandler.resetServerState();
        DatapackShops.resetServerState();
        SchemaBackup.resetServerState();
        // The audit log and exporter are closed after every reset above has run.
        AuditLog.shutdown();
        MarketExporter.shutdown();
    }

    // ── Tick del servidor ─────────────────────────────────────────────────────

    private int tickCounter = 0;

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // These per-tick jobs run before the interval check, so they run on every tick, not only
        // every 600.
        MarketManager.tickBroadcast(event.getServer());
        ServerShopManager.tickCatalogos(event.getServer());
        AvisosDeOrden.tick(event.getServer());
        TradeManager.tick(event.getServer());
        IncomeScheduler.tick(event.getServer());

        tickCounter++;

        // At 20 ticks per second, 600 ticks is 30 seconds. Every counter below this line advances
        // only once per 30-second pass.
        if (tickCounter < EXPIRY_CHECK_INTERVAL_TICKS) return;

        tickCounter = 0;
        MarketManager.expireOldOrders(event.getServer());

        // Estabilización de precios (interval en config, mínimo 30s)
        int intervaloSeg = TelsaLioConfig.STABILIZATION_INTERVAL_SECONDS.get();
        // Each pass counts as 30 seconds, so intervals are rounded up to a multiple of 30. For
        // example, 45 fires every 60s, 90 fires every third pass, and anything at or below 30
        // fires on every pass.
        segundosDesdeEstabilizacion += 30;
        if (segundosDesdeEstabilizacion >= intervaloSeg) {
            segundosDesdeEstabilizacion = 0;
            ServerShopManager.stabilizePrices(event.getServer());
        }

        // Reposición de stocks
        int intervaloStock = TelsaLioConfig.STOCK_REGEN_INTERVAL_SECONDS.get();
        // Same 30-second stepping as stabilization, with its own counter so the two intervals stay
        // independent.
        segundosDesdeReposicion += 30;
        if (segundosDesdeReposicion >= intervaloStock) {
            segundosDesdeReposicion = 0;
            ServerShopManager.regenerateStock(event.getServer());
        }
    }

    /**
     * Instance fields, so the counters belong to this handler instance. They are declared here but
     * used by onServerTick.
     */
    private int segundosDesdeEstabilizacion = 0;
    private int segundosDesdeReposicion = 0;

    // ── Inicio del servidor ───────────────────────────────────────────────────

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Asegurar que los world-data se carguen al iniciar
        MarketData.get(event.getServer());
        EconomyData.get(event.getServer());
        MailboxData.get(event.getServer());
        TradeStatsData.get(event.getServer());
        ShopData.get(event.getServer());
        IncomeSavedData.get(event.getServer());

        // Migración: monedas sueltas en buzones antiguos → saldo.
        MarketManager.migrateLegacyMailboxCoins(event.getServer());

        // Limpieza inicial del log de auditoría.
        AuditLog.pruneOldEntries();

        // Purga por inactividad.
        com.telsalio.server.data.InactivePurge.run(event.getServer());
    }
}
