/*
 * Builds the Brigadier trees for /market, /bank and the operator subtree, and holds the handlers
 * each node runs. Every handler reads its arguments through a resolving helper (tienda, cuenta,
 * uuid or jugador) that reports its own failure to the source and returns null, so the handler
 * only needs to return 0. On success it changes saved data (shops, market state, trade stats,
 * income, orders), then tells the rest of the server through ServerShopManager or MarketManager,
 * and only then reports success. Handlers return 0 on failure and 1, a count or a new id on
 * success; that number is the command result. The file also contains the eye ray cast that shop
 * link uses to pick the entity under the crosshair.
 */
package com.telsalio.server.command;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.item.ShopLinkerItem;
import com.telsalio.common.market.IncomeLedger;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.util.InventoryInsert;
import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.network.PacketRateLimiter;
import com.telsalio.server.audit.AuditLog;
import com.telsalio.server.data.ColdStorage;
import com.telsalio.server.data.IncomeSavedData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.ShopData;
import com.telsalio.server.data.TradeStatsData;
import com.telsalio.server.event.ShopLinkHandler;
import com.telsalio.server.event.ShopVillagerHandler;
import com.telsalio.server.market.MarketExporter;
import com.telsalio.server.market.MarketManager;
import com.telsalio.server.market.MarketProfiler;
import com.telsalio.server.market.ServerShopManager;
import com.telsalio.server.market.ShopOpener;
import com.telsalio.server.market.ShopRegistry;
import com.telsalio.server.villager.ShopVillagerConfigSync;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /market} (the player market), {@code /bank} (the shop named by
 * {@code defaultBankShop}) and the operator tree under {@code /market admin}:
 * shops, shop villagers, pause, profiler, salaries, account freeze and order
 * limit, quarantined orders, cold storage, export/backup/restore, and the
 * {@code debug} subtree of {@link DebugCommand}.
 */
public final class MarketCommand {

    /** How far {@code shop link} looks for the entity in the player's sight. */
    private static final double ALCANCE_VINCULO = 12.0;

    private MarketCommand() {}

    /**
     * Called once with the server's dispatcher. Level 0 lets every source run /market itself.
     * Operator commands hang below it as /market admin, so admin() sets its own stricter
     * requirement.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Typed with no arguments, the root node opens the main market; everything else goes
        // through the admin branch.
        dispatcher.register(Commands.literal("market")
                .requires(src -> src.hasPermission(0))
                .executes(MarketCommand::abrirMercado)
                .then(admin()));

        // Commands register before the server config loads, so whether a bank is configured is
        // read each time the command is used; while it is not, /bank does not exist.
        dispatcher.register(Commands.literal("bank")
                .requires(src -> TelsaLioConfig.hayBancoConfigurado())
                .executes(MarketCommand::abrirBanco));
    }

    /**
     * The permission-2 requirement on the admin literal covers every child node, the debug subtree
     * included, because Brigadier hides and refuses a node's children when the node's requirement
     * fails. The integer arguments carry bounds: limit is at least -1, income amount at least 1,
     * income seconds between IncomeSavedData.INTERVALO_MINIMO and INTERVALO_MAXIMO, and an income
     * id at least 1. Brigadier rejects out-of-range input before any handler runs, so the handlers
     * do not check these ranges again.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin() {
        // On shop create, name is a greedy string, so it takes the rest of the line with its
        // spaces. Without it, crearTienda gets null and falls back to the typed id.
        return Commands.literal("admin")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("shop")
                        .then(Commands.literal("list")
                                .executes(MarketCommand::listarTiendas))
                        .then(Commands.literal("create")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ctx -> crearTienda(ctx, null))
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(ctx -> crearTienda(ctx,
                                                        StringArgumentType.getString(ctx, "name"))))))
                        .then(Commands.literal("delete")
                                .then(argTienda().executes(MarketCommand::borrarTienda)))
                        .then(Commands.literal("open")
                                .then(argTienda().executes(MarketCommand::abrirTienda)))
                        .then(Commands.literal("market")
                                .then(argTienda()
                                        .then(Commands.argument("show", BoolArgumentType.bool())
                                                .executes(MarketCommand::mostrarEnMercado))))
                        .then(Commands.literal("link")
                                .then(argTienda().executes(MarketCommand::vincular)))
                        .then(Commands.literal("linker")
                                .then(argTienda().executes(MarketCommand::darVinculador))))
                .then(Commands.literal("market")
                        .then(Commands.literal("pause")
                                .executes(ctx -> pausar(ctx, true)))
                        .then(Commands.literal("resume")
                                .executes(ctx -> pausar(ctx, false)))
                        .then(Commands.literal("profile")
                                .executes(MarketCommand::perfil)))
                .then(Commands.literal("freeze")
                        .then(argJugador().executes(ctx -> congelar(ctx, true))))
                .then(Commands.literal("unfreeze")
                        .then(argJugador().executes(ctx -> congelar(ctx, false))))
                .then(Commands.literal("limit")
                        .then(argJugador()
                                .then(Commands.argument("limit", IntegerArgumentType.integer(-1))
                                        .executes(MarketCommand::limite))))
                .then(Commands.literal("income")
                        .then(Commands.literal("add")
                                .then(argJugador()
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("seconds", IntegerArgumentType.integer(
                                                                IncomeSavedData.INTERVALO_MINIMO,
                                                                IncomeSavedData.INTERVALO_MAXIMO))
                                                        .executes(MarketCommand::ingresoAgregar)))))
                        .then(Commands.literal("remove")
                                .then(argJugador()
                                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                                .executes(MarketCommand::ingresoQuitar))))
                        .then(Commands.literal("clear")
                                .then(argJugador().executes(MarketCommand::ingresoLimpiar)))
                        .then(Commands.literal("list")
                                .executes(ctx -> ingresoListar(ctx, false))
                                .then(argJugador().executes(ctx -> ingresoListar(ctx, true)))))
                .then(Commands.literal("order")
                        .then(Commands.literal("release")
                                .then(argOrden().executes(MarketCommand::liberarOrden)))
                        .then(Commands.literal("cancel")
                                .then(argOrden().executes(MarketCommand::cancelarOrden))))
                .then(Commands.literal("coldstorage")
                        .then(Commands.literal("restore")
                                .then(Commands.argument("uuid", StringArgumentType.word())
                                        .executes(MarketCommand::restaurarFrio))))
                .then(Commands.literal("export")
                        .then(Commands.literal("json")
                                .executes(ctx -> exportar(ctx, "json")))
                        .then(Commands.literal("csv")
                                .executes(ctx -> exportar(ctx, "csv"))))
                .then(Commands.literal("backup")
                        .executes(MarketCommand::copiar)
                        .then(Commands.literal("list")
                                .executes(MarketCommand::listarCopias))
                        .then(Commands.literal("restore")
                                .then(Commands.argument("file", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                MarketExporter.listarBackups().toArray(String[]::new), b))
                                        .executes(MarketCommand::restaurarCopia))))
                .then(DebugCommand.build());
    }

    /**
     * The shop ids are read again on each suggestion request, so shops created or deleted a moment
     * earlier show up at once. The typed value is only a word; tienda resolves it later through
     * ShopRegistry.resolve, and that lookup is what decides whether it exists.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> argTienda() {
        return Commands.argument("shop", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        ShopRegistry.all(c.getSource().getServer()).stream()
                                .map(s -> s.id).toArray(String[]::new), b));
    }

    /**
     * Only online names are suggested, but cuenta accepts anything PlayerLookup can resolve. An
     * offline player's name or a UUID can still be typed in full.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> argJugador() {
        // A name (online or known to the market) or a UUID; see PlayerLookup.
        return Commands.argument("player", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        PlayerLookup.nombresEnLinea(c.getSource().getServer()), b));
    }

    /**
     * A UUID's hex digits and hyphens are all allowed in an unquoted word, so an order id can be
     * typed or pasted without quotes.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> argOrden() {
        // Suggests the orders on hold, the ones these subcommands are for.
        return Commands.argument("order", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        MarketData.get(c.getSource().getServer()).viewAllOrders().stream()
                                .filter(o -> o.enCuarentena)
                                .map(o -> o.orderId.toString()).toArray(String[]::new), b));
    }

    // ==================================================================
    // helpers
    // ==================================================================

    private static ServerPlayer jugador(CommandSourceStack source) {
        // A console, command block or non-player entity gets the players_only message here.
        // Callers treat the null as already answered and return 0 without saying more.
        if (source.getEntity() instanceof ServerPlayer jugador) return jugador;
        source.sendFailure(Component.translatable("commands.telsalio.players_only"));
        return null;
    }

    /** The shop named by the "shop" argument, or null after telling the source. */
    private static ShopDefinition tienda(CommandContext<CommandSourceStack> ctx) {
        // The raw argument text goes straight to the registry. That same raw text is echoed back
        // in the not-found message, so the operator sees exactly what they typed.
        String id = StringArgumentType.getString(ctx, "shop");
        ShopDefinition shop = ShopRegistry.resolve(ctx.getSource().getServer(), id);
        if (shop == null) {
            ctx.getSource().sendFailure(Component.translatable("message.telsalio.shop_not_found", id));
        }
        return shop;
    }

    /** The account named by the "player" argument, or null after telling the source. */
    private static UUID cuenta(CommandContext<CommandSourceStack> ctx) {
        // PlayerLookup turns a name or UUID string into an account id. A null means neither
        // matched, and the message quotes the original text.
        String texto = StringArgumentType.getString(ctx, "player");
        UUID id = PlayerLookup.uuidDe(ctx.getSource().getServer(), texto);
        if (id == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "commands.telsalio.admin.player_unknown", texto));
        }
        return id;
    }

    private static UUID uuid(CommandSourceStack source, String texto) {
        // UUID.fromString throws IllegalArgumentException for malformed text. The exception is
        // turned into a bad_uuid message and a null, so a typo never reaches the order or
        // cold-storage code.
        try {
            return UUID.fromString(texto);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.bad_uuid", texto));
            return null;
        }
    }

    private static String ms(double valor) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is; 1.23456
        // becomes "1.235" and 0.0004 becomes "0.000".
        return String.format(Locale.ROOT, "%.3f", valor);
    }

    // ==================================================================
    // /market and /bank
    // ==================================================================

    /** The player behind the command, or null (already answered) for a non-player or a window opened too soon. */
    private static ServerPlayer jugadorQuePuedeAbrir(CommandSourceStack source) {
        // The open-rate limit is checked only for a real player. When jugador returns null, the
        // players_only message has already been sent, so this method adds nothing.
        ServerPlayer jugador = jugador(source);
        if (jugador != null && !PacketRateLimiter.allowShopOpen(jugador)) {
            // A refused player gets too_fast and a null, so the caller opens no screen.
            source.sendFailure(Component.translatable("commands.telsalio.too_fast"));
            return null;
        }
        return jugador;
    }

    private static int abrirMercado(CommandContext<CommandSourceStack> ctx) {
        // Any player can reach this through the level-0 root, so the open-rate limit applies here
        // just as it does on /bank.
        ServerPlayer jugador = jugadorQuePuedeAbrir(ctx.getSource());
        if (jugador == null) return 0;
        ShopOpener.openMain(jugador);
        return 1;
    }

    private static int abrirBanco(CommandContext<CommandSourceStack> ctx) {
        // The shop id is read from config on each use, so a config change takes effect on the next
        // /bank without registering the command again.
        ServerPlayer jugador = jugadorQuePuedeAbrir(ctx.getSource());
        if (jugador == null) return 0;
        // openShop tells the player itself when the shop is missing or closed to them.
        return ShopOpener.openShop(jugador, TelsaLioConfig.getDefaultBankShop()) ? 1 : 0;
    }

    // ==================================================================
    // shops
    // ==================================================================

    private static int listarTiendas(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The result is the number of shops, and 0 when there are none, so a caller that stores
        // the command result can tell an empty registry apart.
        List<ShopDefinition> tiendas = ShopRegistry.all(source.getServer());
        if (tiendas.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.shop_list_empty"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.shop_list_header", tiendas.size())
                .withStyle(ChatFormatting.GOLD), false);
        // Each shop gets one line: id, display name, describe() text, whether it comes from a
        // datapack or from world data, and the in-market mark. For a hidden shop that mark is an
        // empty component, so the slot prints nothing.
        for (ShopDefinition shop : tiendas) {
            Component origen = Component.translatable(shop.esDatapack
                    ? "commands.telsalio.admin.shop_origin_datapack"
                    : "commands.telsalio.admin.shop_origin_world");
            Component enMercado = shop.mostrarEnMercado
                    ? Component.translatable("commands.telsalio.admin.shop_in_market")
                    : Component.empty();
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.admin.shop_list_entry",
                    shop.id, shop.displayName, shop.describe(), origen, enMercado), false);
        }
        return tiendas.size();
    }

    private static int crearTienda(CommandContext<CommandSourceStack> ctx, String nombre) {
        // The id is normalized before the read-only check and the create call, so both see the
        // same key. The raw text is kept only as the fallback display name.
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        String bruto = StringArgumentType.getString(ctx, "id");
        String id = ShopData.normalize(bruto);
        // A datapack shop with this id would be hidden by a new world shop.
        if (ShopRegistry.rechazarSiSoloLectura(source, ShopRegistry.resolve(server, id))) return 0;
        // A missing or blank name falls back to the id exactly as typed; a given name is trimmed.
        // For example, "create Forge" shows "Forge" while the stored id is whatever
        // ShopData.normalize makes of it.
        String visible = nombre == null || nombre.isBlank() ? bruto : nombre.trim();
        // createShop returns false when the id is already taken in world data, and nothing is
        // changed in that case.
        if (!ShopData.get(server).createShop(id, visible)) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.shop_exists", id));
            return 0;
        }
        // Listeners are told only after a successful create. Passing true to sendSuccess also
        // echoes the result to other operators.
        ServerShopManager.tiendasCambiaron(server);
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.shop_created", id, visible), true);
        return 1;
    }

    private static int borrarTienda(CommandContext<CommandSourceStack> ctx) {
        // The read-only check comes after resolving and before deleting. A shop that resolves but
        // is not in world data then fails in deleteShop with the not-found message.
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        ShopDefinition shop = tienda(ctx);
        if (shop == null) return 0;
        if (ShopRegistry.rechazarSiSoloLectura(source, shop)) return 0;
        if (!ShopData.get(server).deleteShop(shop.id)) {
            source.sendFailure(Component.translatable("message.telsalio.shop_not_found", shop.id));
            return 0;
        }
        // As with create, change listeners run only after the world data has really lost the shop.
        ServerShopManager.tiendasCambiaron(server);
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.shop_deleted", shop.id), true);
        return 1;
    }

    private static int abrirTienda(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer jugador = jugadorQuePuedeAbrir(ctx.getSource());
        if (jugador == null) return 0;
        // openShop reports a missing shop or a missing permission to the player.
        return ShopOpener.openShop(jugador, StringArgumentType.getString(ctx, "shop")) ? 1 : 0;
    }

    private static int mostrarEnMercado(CommandContext<CommandSourceStack> ctx) {
        // The flag is written straight onto the ShopDefinition the registry returned, so any later
        // reader of that object sees the new value even before the save.
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        ShopDefinition shop = tienda(ctx);
        if (shop == null) return 0;
        if (ShopRegistry.rechazarSiSoloLectura(source, shop)) return 0;
        // For example, "shop market forge false" stores false, marks the data dirty, notifies
        // listeners and reports shop_market_off.
        boolean mostrar = BoolArgumentType.getBool(ctx, "show");
        shop.mostrarEnMercado = mostrar;
        // The shop was edited in place, which marks nothing by itself.
        ShopData.get(server).markDirty();
        ServerShopManager.tiendasCambiaron(server);
        source.sendSuccess(() -> Component.translatable(mostrar
                ? "commands.telsalio.admin.shop_market_on"
                : "commands.telsalio.admin.shop_market_off", shop.id), true);
        return 1;
    }

    /**
     * Links the entity the operator is looking at, as the Shop Linker does
     * in {@link ShopLinkHandler}: tag, shop-villager setup, config broadcast
     * and the audit line.
     */
    private static int vincular(CommandContext<CommandSourceStack> ctx) {
        // A player is required because the target is picked by a ray from that player's eyes; the
        // console gets players_only.
        CommandSourceStack source = ctx.getSource();
        ServerPlayer jugador = jugador(source);
        if (jugador == null) return 0;
        ShopDefinition shop = tienda(ctx);
        if (shop == null) return 0;
        // The ray reaches ALCANCE_VINCULO (12) blocks, and blocks do not stop it, so an entity
        // behind a wall can be linked.
        Entity objetivo = entidadEnfocada(jugador, ALCANCE_VINCULO);
        if (objetivo == null) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.no_entity"));
            return 0;
        }
        // The tag goes first, so the setup and the broadcast see a linked entity.
        objetivo.getPersistentData().putString(ShopLinkHandler.TAG_SHOP, shop.id);
        // preparar sets up the shop villager with the shop's display name; the broadcast then
        // sends that entity's config to clients.
        ShopVillagerHandler.preparar(objetivo, shop.displayName);
        ShopVillagerConfigSync.difundir(objetivo, VillagerConfig.leer(objetivo));
        source.sendSuccess(() -> Component.translatable("message.telsalio.linked", shop.id), true);
        // The audit line names the operator by profile name and records both the entity UUID and
        // the shop id.
        AuditLog.adminAction(jugador.getGameProfile().getName(), "ENTITY_LINK",
                "entity=" + objetivo.getUUID() + " | shop=" + shop.id);
        return 1;
    }

    private static int darVinculador(CommandContext<CommandSourceStack> ctx) {
        // The item is built from the resolved shop's id, not from the raw argument, so the linker
        // always points at a shop that existed when it was given.
        CommandSourceStack source = ctx.getSource();
        ServerPlayer jugador = jugador(source);
        if (jugador == null) return 0;
        ShopDefinition shop = tienda(ctx);
        if (shop == null) return 0;
        // What does not fit in the inventory is dropped at the player's feet.
        InventoryInsert.entregarODejarCaer(jugador, ShopLinkerItem.forShop(shop.id));
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.linker_given", shop.id), true);
        return 1;
    }

    // ==================================================================
    // market state
    // ==================================================================

    private static int pausar(CommandContext<CommandSourceStack> ctx, boolean pausado) {
        CommandSourceStack source = ctx.getSource();
        // The state is changed first and the rules are broadcast after it, so the broadcast
        // already carries the new paused state.
        MinecraftServer server = source.getServer();
        MarketStateData.get(server).setPaused(pausado);
        // Open market screens get the new rules (and the closed flag) at once.
        MarketManager.broadcastRules(server);
        source.sendSuccess(() -> Component.translatable(pausado
                ? "commands.telsalio.admin.market_paused"
                : "commands.telsalio.admin.market_resumed"), true);
        return 1;
    }

    private static int perfil(CommandContext<CommandSourceStack> ctx) {
        // Turning profiling off does not clear the data. The yellow notice is sent and the handler
        // goes on to list whatever measurements MarketProfiler still holds.
        CommandSourceStack source = ctx.getSource();
        if (!TelsaLioConfig.isProfilingEnabled()) {
            source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.profile_off")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        Map<String, MarketProfiler.Medida> medidas = MarketProfiler.medidas();
        // This is integer division, so a window of 59999 ms is shown as 59 seconds.
        long segundos = MarketProfiler.ventanaMs() / 1000L;
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.profile_header", segundos, medidas.size())
                .withStyle(ChatFormatting.GOLD), false);
        if (medidas.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.profile_empty")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        // Each line gives the section name, its call count, and its mean, worst and total time in
        // milliseconds, formatted by ms.
        for (Map.Entry<String, MarketProfiler.Medida> e : medidas.entrySet()) {
            MarketProfiler.Medida m = e.getValue();
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.admin.profile_line", e.getKey(), m.llamadas,
                    ms(m.mediaMs()), ms(m.peorMs()), ms(m.totalMs())), false);
        }
        // The command result is the number of measured sections.
        return medidas.size();
    }

    // ==================================================================
    // accounts
    // ==================================================================

    private static int congelar(CommandContext<CommandSourceStack> ctx, boolean congelado) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        // The account is resolved before its display name is looked up, so the messages below name
        // the player even when only a UUID was typed.
        UUID id = cuenta(ctx);
        if (id == null) return 0;
        String nombre = PlayerLookup.nombreDe(server, id);
        // setFrozen returns false when the account is already in the requested state. In that case
        // the caller gets already_frozen or not_frozen, and MarketManager is not told anything.
        if (!TradeStatsData.get(server).setFrozen(id, congelado)) {
            source.sendFailure(Component.translatable(congelado
                    ? "commands.telsalio.admin.already_frozen"
                    : "commands.telsalio.admin.not_frozen", nombre));
            return 0;
        }
        // This runs only after a real change, so market code reacts once per freeze or unfreeze.
        MarketManager.congelacionCambiada(server, id);
        source.sendSuccess(() -> Component.translatable(congelado
                ? "commands.telsalio.admin.frozen"
                : "commands.telsalio.admin.unfrozen", nombre), true);
        return 1;
    }

    private static int limite(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        UUID id = cuenta(ctx);
        if (id == null) return 0;
        String nombre = PlayerLookup.nombreDe(server, id);
        // -1 goes back to the automatic limit derived from the player's sales.
        int limite = IntegerArgumentType.getInteger(ctx, "limit");
        TradeStatsData.get(server).setCustomLimit(id, limite);
        // The player's cached market state is marked dirty after the new limit is stored, so the
        // next refresh picks it up.
        MarketManager.marcarEstadoSucio(id);
        source.sendSuccess(() -> limite < 0
                ? Component.translatable("commands.telsalio.admin.limit_auto", nombre)
                : Component.translatable("commands.telsalio.admin.limit_set", nombre, limite), true);
        return 1;
    }

    // ==================================================================
    // income
    // ==================================================================

    private static int ingresoAgregar(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        UUID id = cuenta(ctx);
        if (id == null) return 0;
        String nombre = PlayerLookup.nombreDe(server, id);
        int cantidad = IntegerArgumentType.getInteger(ctx, "amount");
        int segundos = IntegerArgumentType.getInteger(ctx, "seconds");
        // The current wall-clock time is passed in as the entry's starting point. A null result
        // means the ledger refused the entry, and the message cites MAX_ENTRADAS_POR_JUGADOR as
        // the cap.
        IncomeLedger.Entrada nueva = IncomeSavedData.get(server)
                .agregar(id, cantidad, segundos, System.currentTimeMillis());
        if (nueva == null) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.income_rejected",
                    nombre, IncomeSavedData.MAX_ENTRADAS_POR_JUGADOR));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.income_added",
                nueva.id(), nombre, TelsaLioConfig.moneda(nueva.amount()), nueva.intervalSeconds()), true);
        // The command result is the new entry's id, which is the number income remove later takes.
        return nueva.id();
    }

    private static int ingresoQuitar(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        UUID id = cuenta(ctx);
        if (id == null) return 0;
        String nombre = PlayerLookup.nombreDe(server, id);
        int entrada = IntegerArgumentType.getInteger(ctx, "id");
        // quitar returns false when that player has no entry with that id, and nothing is removed.
        if (!IncomeSavedData.get(server).quitar(id, entrada)) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.admin.income_not_found", entrada, nombre));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.income_removed", entrada, nombre), true);
        return 1;
    }

    private static int ingresoLimpiar(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        UUID id = cuenta(ctx);
        if (id == null) return 0;
        String nombre = PlayerLookup.nombreDe(server, id);
        // Clearing an account with no entries still succeeds; it reports 0 removed and returns 0.
        int quitadas = IncomeSavedData.get(server).limpiar(id);
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.income_cleared", quitadas, nombre), true);
        return quitadas;
    }

    private static int ingresoListar(CommandContext<CommandSourceStack> ctx, boolean deUno) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        IncomeSavedData nominas = IncomeSavedData.get(server);
        Map<UUID, List<IncomeLedger.Entrada>> filas;
        // With a player argument, the map holds only that account, even when its list is empty.
        // Without one, it holds every account the ledger knows.
        if (deUno) {
            UUID id = cuenta(ctx);
            if (id == null) return 0;
            filas = Map.of(id, nominas.de(id));
        } else {
            filas = nominas.todas();
        }
        int total = 0;
        for (Map.Entry<UUID, List<IncomeLedger.Entrada>> fila : filas.entrySet()) {
            // Accounts with no entries get no header line, so the listing shows only players who
            // are actually paid.
            if (fila.getValue().isEmpty()) continue;
            String nombre = PlayerLookup.nombreDe(server, fila.getKey());
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.admin.income_list_header", nombre, fila.getValue().size())
                    .withStyle(ChatFormatting.GOLD), false);
            for (IncomeLedger.Entrada e : fila.getValue()) {
                source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.income_list_entry",
                        e.id(), TelsaLioConfig.moneda(e.amount()), e.intervalSeconds()), false);
                // total counts entries, not players. If it stays 0, the single income_none line is
                // sent instead, and that count is the command result.
                total++;
            }
        }
        if (total == 0) {
            source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.income_none")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return total;
    }

    // ==================================================================
    // quarantined orders
    // ==================================================================

    private static int liberarOrden(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        // The order must exist and be in quarantine. A normal order is refused with order_not_held
        // rather than being changed.
        UUID id = uuid(source, StringArgumentType.getString(ctx, "order"));
        if (id == null) return 0;
        MarketData market = MarketData.get(server);
        MarketOrder orden = market.getOrder(id);
        if (orden == null) {
            source.sendFailure(Component.translatable("message.telsalio.order_not_found"));
            return 0;
        }
        if (!orden.enCuarentena) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.order_not_held", id));
            return 0;
        }
        // The quarantine flag is cleared first and orders are broadcast after, so open market
        // screens get the released order in the same update.
        market.setCuarentena(id, false);
        MarketManager.broadcastOrders(server);
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.order_released", id, orden.ownerName), true);
        return 1;
    }

    private static int cancelarOrden(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Unlike release, this does not require quarantine. Any order id that adminCancelOrder
        // finds is cancelled, with the source's text name as the actor.
        UUID id = uuid(source, StringArgumentType.getString(ctx, "order"));
        if (id == null) return 0;
        // Refunds the owner (items to the mailbox, escrow to the balance), audits and broadcasts.
        if (!MarketManager.adminCancelOrder(source.getServer(), source.getTextName(), id)) {
            source.sendFailure(Component.translatable("message.telsalio.order_not_found"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.order_cancelled", id), true);
        return 1;
    }

    // ==================================================================
    // cold storage
    // ==================================================================

    private static int restaurarFrio(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        UUID id = uuid(source, StringArgumentType.getString(ctx, "uuid"));
        if (id == null) return 0;
        // A null result means the restore succeeded. NO_ARCHIVADO, meaning nothing is archived
        // under that UUID, gets its own message; every other reason is shown by its enum name.
        ColdStorage.Motivo fallo = ColdStorage.restaurar(source.getServer(), id);
        if (fallo == ColdStorage.Motivo.NO_ARCHIVADO) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.coldstorage_none", id));
            return 0;
        }
        if (fallo != null) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.admin.coldstorage_failed", id, fallo.name()));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.coldstorage_restored", id), true);
        return 1;
    }

    // ==================================================================
    // export / backup / restore
    // ==================================================================

    private static int exportar(CommandContext<CommandSourceStack> ctx, String formato) {
        CommandSourceStack source = ctx.getSource();
        try {
            // The file is written in the background; the path is where it is going.
            Path fichero = MarketExporter.export(source.getServer(), formato);
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.admin.exported", fichero.toString()), true);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.admin.export_failed", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    private static int copiar(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            // A failed backup reuses the export_failed message and shows the IOException message;
            // String.valueOf turns a null message into "null" instead of throwing.
            Path fichero = MarketExporter.backup(source.getServer());
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.admin.backup_done", fichero.toString()), true);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.admin.export_failed", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    private static int listarCopias(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The result is the number of backup files listed, and 0 when the backups folder has none.
        List<String> copias = MarketExporter.listarBackups();
        if (copias.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.backup_none")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.admin.backup_list_header", copias.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (String nombre : copias) {
            source.sendSuccess(() -> Component.literal("  - " + nombre), false);
        }
        return copias.size();
    }

    /**
     * The restore runs in three stages, and each can stop it: resolving the file name, reading and
     * parsing the backup, and applying it. Only the last stage changes world data.
     */
    private static int restaurarCopia(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.getServer();
        String nombre = StringArgumentType.getString(ctx, "file");
        // Null for a name outside backups/ or a file that does not exist.
        Path fichero = MarketExporter.resolverBackup(nombre);
        if (fichero == null) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.backup_not_found", nombre));
            return 0;
        }
        MarketExporter.Contenido contenido;
        try {
            // IllegalArgumentException is caught with IOException, so a backup that reads but does
            // not decode is reported as invalid and not applied.
            contenido = MarketExporter.leer(fichero, source.registryAccess());
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.admin.backup_invalid", nombre, String.valueOf(e.getMessage())));
            return 0;
        }
        Path previa;
        try {
            // previa is the safety copy aplicar writes before replacing data; its file name is
            // shown so the operator can restore it.
            previa = MarketExporter.aplicar(server, contenido);
        } catch (IOException e) {
            // aplicar writes its safety copy before touching anything, so nothing changed.
            source.sendFailure(Component.translatable(
                    "commands.telsalio.admin.restore_failed", nombre, String.valueOf(e.getMessage())));
            return 0;
        }
        // The success message reports the counts of balances, orders and mailbox stacks that came
        // from the backup.
        source.sendSuccess(() -> Component.translatable("commands.telsalio.admin.restored",
                nombre, contenido.saldos().size(), contenido.ordenes().size(),
                contenido.stacksEnBuzones(), previa.getFileName().toString()), true);
        return 1;
    }

    // ==================================================================
    // sight
    // ==================================================================

    /**
     * The entity the player is looking at within {@code maxDistance} blocks
     * of the eyes, or null. A ray from the eyes along the look direction is
     * tested against each entity's box (its width and height around its
     * position); the nearest hit wins. Blocks do not stop the ray.
     */
    public static Entity entidadEnfocada(ServerPlayer jugador, double maxDistance) {
        Vec3 mirada = jugador.getLookAngle();
        // The look vector is normalized so the slab test measures distances in blocks. A
        // zero-length vector would divide by zero, so it returns null instead.
        double largo = Math.sqrt(mirada.x * mirada.x + mirada.y * mirada.y + mirada.z * mirada.z);
        if (largo == 0.0) return null;
        double[] origen = {jugador.getX(), jugador.getEyeY(), jugador.getZ()};
        double[] dir = {mirada.x / largo, mirada.y / largo, mirada.z / largo};

        Entity mejor = null;
        double mejorDistancia = Double.MAX_VALUE;
        // Every entity in the player's level is tested, so the cost grows with the level's entity
        // count.
        for (Entity entidad : jugador.serverLevel().getAllEntities()) {
            // The player is skipped, since the ray starts inside their own box and would always
            // hit it at distance 0.
            if (entidad == jugador || !entidad.isAlive()) continue;
            // The box is centred on the entity's x and z and runs from its feet up by its height.
            // For example, a 0.6-wide, 1.95-tall entity at (5, 64, 0) spans x 4.7–5.3, y 64–65.95
            // and z -0.3–0.3.
            double radio = entidad.getBbWidth() / 2.0;
            double[] min = {entidad.getX() - radio, entidad.getY(), entidad.getZ() - radio};
            double[] max = {entidad.getX() + radio, entidad.getY() + entidad.getBbHeight(),
                    entidad.getZ() + radio};
            double distancia = entradaDelRayo(origen, dir, min, max, maxDistance);
            // A negative distance is a miss. The strict less-than means that when two boxes are
            // entered at the same distance, the first one iterated wins.
            if (distancia >= 0.0 && distancia < mejorDistancia) {
                mejor = entidad;
                mejorDistancia = distancia;
            }
        }
        return mejor;
    }

    /**
     * Where a ray enters a box, as a distance along the ray in
     * [0, maxDistance], or -1 when it misses within that range. A ray that
     * starts inside the box enters at 0.
     */
    private static double entradaDelRayo(double[] origen, double[] dir, double[] min, double[] max,
                                         double maxDistance) {
        // The slab method: entrada starting at 0 cuts off any part of the box behind the eyes, and
        // salida starting at maxDistance cuts off anything out of reach. Each axis can only narrow
        // that range.
        double entrada = 0.0;
        double salida = maxDistance;
        for (int eje = 0; eje < 3; eje++) {
            // Direction components under 1e-9 are treated as parallel, which avoids dividing by a
            // near-zero value and getting huge or infinite distances.
            if (Math.abs(dir[eje]) < 1.0E-9) {
                // Parallel to this pair of faces: it hits only from between them.
                if (origen[eje] < min[eje] || origen[eje] > max[eje]) return -1.0;
                continue;
            }
            // For each axis, t1 and t2 are the distances where the ray crosses that axis's two
            // faces. When the direction component is negative, t1 is the larger, so min and max
            // put them in order.
            double t1 = (min[eje] - origen[eje]) / dir[eje];
            double t2 = (max[eje] - origen[eje]) / dir[eje];
            entrada = Math.max(entrada, Math.min(t1, t2));
            salida = Math.min(salida, Math.max(t1, t2));
            // Example: eyes at (0, 65.62, 0) looking along +x at the 4.7–5.3 box. The x axis gives
            // entrada 4.7 and salida 5.3, and y and z are parallel with the eyes inside, so the
            // result is 4.7. With maxDistance 4, salida becomes 4, which is less than 4.7, so the
            // result is -1.
            if (entrada > salida) return -1.0;
        }
        // When no axis raises entrada above 0, the eyes are inside the box and the hit counts at
        // distance 0.
        return entrada;
    }
}
