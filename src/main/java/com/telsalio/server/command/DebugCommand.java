package com.telsalio.server.command;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.item.ModDataComponents;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.menu.TradeMenu;
import com.telsalio.network.packets.SyncTradeStatePacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.ShopData;
import com.telsalio.server.event.ShopLinkHandler;
import com.telsalio.server.event.ShopVillagerHandler;
import com.telsalio.server.market.MarketBookIndex;
import com.telsalio.server.market.MarketManager;
import com.telsalio.server.market.ServerShopManager;
import com.telsalio.server.market.ShopRegistry;
import com.telsalio.server.trade.TradeManager;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Runtime validation and testing helpers, gated behind the debug-commands
 * config switch.
 *
 * <p>What it covers:
 * <ul>
 *   <li><b>stress-test</b> - generate N plausible sell orders.</li>
 *   <li><b>verify-integrity</b> - audit the persisted state for the invariants
 *       the trade code relies on: no zero-amount order, no empty stack ever
 *       listed, unit prices positive, the owner index matching the book, and
 *       balances non-negative.</li>
 *   <li><b>simulate-expire</b> - force an expiry sweep right now.</li>
 *   <li><b>test-economy</b> - exercise the balance primitives.</li>
 *   <li><b>fillmailbox</b> - push the requester's mailbox against its cap and
 *       report the cap and the sync limit.</li>
 *   <li><b>test-shop</b> - run the server-shop pricing model on a throwaway
 *       entry, including the buyback/selling-price margin guard at every step.</li>
 * </ul>
 *
 * <p>Synthetic test data is tagged so it can be told apart from real trades
 * (it is also all removable at once with {@code clear-all}):
 * <ul>
 *   <li>Orders belong to fictitious sellers, named {@code DbgTrader_XXX} with
 *       deterministic IDs derived from the name.</li>
 *   <li>Items left sitting in a mailbox carry {@link ModDataComponents#DEBUG_MARKER}.</li>
 *   <li>The one test shop created by {@link #probarTienda} is called {@code Debug Shop}.</li>
 * </ul>
 *
 * <p>The test commands log {@code PASS}, {@code FAIL} or {@code SKIP} per check
 * with the observed value, so each run reads as a self-contained report.
 */
public final class DebugCommand {

    /** Upper bound for the populate/stress-test count. */
    private static final int MAX_POPULATE = 5000;

    /**
     * esOrdenDebug, buzonesFicticios and poblar all build names from this prefix. If it changes,
     * orders and mailboxes created under the old prefix are no longer found by clear or clear-all.
     */
    private static final String PREFIJO_DUMMY = "DbgTrader_";
    /**
     * poblar picks sellers from the same range that buzonesFicticios sweeps (000 to 039), so both
     * must keep using this one constant.
     */
    private static final int DUMMY_TRADERS = 40;

    /** Fixed throwaway account used by test-economy. */
    private static final UUID CUENTA_PRUEBAS = uuidDummy("economy-probe");

    private DebugCommand() {}

    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Both subcommands require permission level 2. populate and stress-test share one handler,
        // and both read "count".
        return Commands.literal("debug")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("populate")
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, MAX_POPULATE))
                                .executes(siActivado(DebugCommand::poblar))))
                .then(Commands.literal("stress-test")
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, MAX_POPULATE))
                                .executes(siActivado(DebugCommand::poblar))))
                .then(Commands.literal("clear")
                        .executes(siActivado(ctx -> limpiar(ctx, false)))
                        .then(Commands.literal("all")
                                .executes(siActivado(ctx -> limpiar(ctx, true)))))
                .then(Commands.literal("clear-all")
                        .executes(siActivado(DebugCommand::limpiarTodoLoDePrueba)))
                .then(Commands.literal("verify-integrity")
                        .executes(siActivado(DebugCommand::verificarIntegridad)))
                .then(Commands.literal("simulate-expire")
                        .executes(siActivado(ctx -> simularCaducidad(ctx, 0)))
                        .then(Commands.argument("olderThanSeconds", IntegerArgumentType.integer(0))
                                .executes(siActivado(ctx -> simularCaducidad(ctx,
                                        IntegerArgumentType.getInteger(ctx, "olderThanSeconds"))))))
                .then(Commands.literal("fillmailbox")
                        .executes(siActivado(ctx -> llenarBuzon(ctx, -1, false)))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 2000))
                                .executes(siActivado(ctx -> llenarBuzon(ctx,
                                        IntegerArgumentType.getInteger(ctx, "count"), false)))
                                .then(Commands.argument("overflow", BoolArgumentType.bool())
                                        .executes(siActivado(ctx -> llenarBuzon(ctx,
                                                IntegerArgumentType.getInteger(ctx, "count"),
                                                BoolArgumentType.getBool(ctx, "overflow")))))))
                .then(Commands.literal("test-economy")
                        .executes(siActivado(DebugCommand::probarEconomia)))
                .then(Commands.literal("test-shop")
                        .then(Commands.argument("shopName", StringArgumentType.word())
                                .executes(siActivado(DebugCommand::probarTienda))))
                .then(Commands.literal("test-concurrency")
                        .executes(siActivado(DebugCommand::probarConcurrencia)))
                .then(Commands.literal("inspect-villager")
                        .executes(siActivado(DebugCommand::inspeccionarAldeano)))
                .then(Commands.literal("trade-preview")
                        .executes(siActivado(ctx -> previsualizarTrato(ctx, FASE_POR_DEFECTO)))
                        .then(Commands.argument("phase", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(FASES_TRATO, b))
                                .executes(siActivado(ctx -> previsualizarTrato(ctx,
                                        StringArgumentType.getString(ctx, "phase"))))));
    }

    /**
     * The frozen phases of the trade window offered by trade-preview, in flow
     * order. Shared by the suggestion provider and the handler.
     */
    private static final String[] FASES_TRATO = {
            "negotiating", "ready-me", "ready-them", "locked", "confirmable", "confirmed"
    };

    /** The phase shown when none is given: the state a deal starts in. */
    private static final String FASE_POR_DEFECTO = "negotiating";

    /** Fictitious partner name stamped on the preview so it is unmistakably not a real trade. */
    private static final String SOCIO_FICTICIO = "Comerciante_XVI";

    /** Cap on problems listed inline; the rest are summarized so chat is not flooded. */
    private static final int MAX_PROBLEMAS_MOSTRADOS = 15;

    // ==================================================================
    // trade-preview - render the trade window in a frozen phase
    // ==================================================================

    /**
     * Opens the real {@link TradeMenu} with sample contents and a fictitious
     * partner, then syncs a frozen trade state for the chosen phase. Nothing
     * here is registered with {@code TradeManager}.
     */
    private static int previsualizarTrato(CommandContext<CommandSourceStack> ctx, String fase) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer jugador)) {
            source.sendFailure(Component.translatable("commands.telsalio.players_only"));
            return 0;
        }
        /* It opens a real menu; refuse rather than reopen over a live trade. */
        if (TradeManager.estaComerciando(jugador.getUUID())) {
            source.sendFailure(Component.translatable("commands.telsalio.debug.preview_busy"));
            return 0;
        }

        // Matching is on the lower-cased form, so "Locked" is accepted. The list and the
        // suggestions are all lower case.
        String elegida = fase == null ? FASE_POR_DEFECTO : fase.toLowerCase(Locale.ROOT);
        if (Arrays.stream(FASES_TRATO).noneMatch(elegida::equals)) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.debug.preview_bad_phase",
                    String.join(", ", FASES_TRATO)));
            return 0;
        }

        SimpleContainer mia = new SimpleContainer(TradeMenu.RANURAS);
        SimpleContainer suya = new SimpleContainer(TradeMenu.RANURAS);
        rellenarPrevisualizacion(mia, suya, source.registryAccess());

        /* An all-zero placeholder id for the fictitious trade. */
        UUID falsa = new UUID(0L, 0L);
        MenuProvider provider = new SimpleMenuProvider(
                (windowId, inv, p) -> new TradeMenu(windowId, inv, mia, suya, falsa, true),
                Component.translatable(
                        "gui.telsalio.title.trade", SOCIO_FICTICIO));

        /* The extra data mirrors the menu's constructor arguments: the trade id
         * and the flag. */
        jugador.openMenu(provider, (RegistryFriendlyByteBuf buf) -> {
            buf.writeUUID(falsa);
            buf.writeBoolean(true);
        });

        /* Then paint the chosen phase. */
        enviarEstadoFicticio(jugador, elegida);

        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.preview_open", elegida,
                String.join(", ", FASES_TRATO)), false);
        return 1;
    }

    /**
     * Sends one {@link SyncTradeStatePacket} describing the requested phase, with
     * the ready/confirm flags and countdown set directly.
     */
    private static void enviarEstadoFicticio(ServerPlayer jugador, String fase) {
        // The balance shown is the player's real one. Only the coins on offer and the partner are
        // made up.
        long saldo = EconomyData.get(jugador.getServer()).getBalance(jugador.getUUID());
        long misMonedas = 1250L;
        long susMonedas = 480L;

        boolean listoYo = false, listoEl = false;
        boolean confirmadoYo = false, confirmadoEl = false;
        int espera = TradeMenu.ESPERA_TICKS;

        switch (fase) {
            case "ready-me"     -> listoYo = true;
            case "ready-them"   -> listoEl = true;
            // The countdown is 60 while negotiating, 30 when locked and 0 once confirmable. No
            // phase sets confirmadoEl, so "confirmed" shows only the player's own confirmation.
            case "locked"       -> { listoYo = true; listoEl = true; espera = 30; }
            case "confirmable"  -> { listoYo = true; listoEl = true; espera = 0; }
            case "confirmed"    -> { listoYo = true; listoEl = true;
                                     confirmadoYo = true; espera = 0; }
            default /* negotiating */ -> { /* everything off, full countdown */ }
        }

        PacketDistributor.sendToPlayer(jugador, new SyncTradeStatePacket(
                SOCIO_FICTICIO, misMonedas, susMonedas,
                listoYo, listoEl, confirmadoYo, confirmadoEl,
                espera, saldo));
    }

    /**
     * Fills both sides with a varied sample: full and partial stacks, enchanted
     * gear, an enchanted book, a potion and rare single items.
     */
    private static void rellenarPrevisualizacion(SimpleContainer mia, SimpleContainer suya,
                                                 HolderLookup.Provider registros) {
        ItemStack encantada = new ItemStack(Items.DIAMOND_SWORD);
        encantada.enchant(encantamiento(registros, Enchantments.SHARPNESS), 5);
        ItemStack libro = EnchantedBookItem.createForEnchantment(new EnchantmentInstance(
                encantamiento(registros, Enchantments.MENDING), 1));

        ItemStack pocion = pocion(Potions.STRONG_HEALING);

        ItemStack[] izquierda = {
                new ItemStack(Items.COBBLESTONE, 64),       /* full stack               */
                new ItemStack(Items.DIAMOND, 12),           /* common, partial          */
                encantada,                                   /* enchanted tool           */
                new ItemStack(Items.GOLDEN_APPLE, 3),       /* low count                */
                libro,                                       /* enchanted book           */
                new ItemStack(Items.EMERALD, 64),           /* second full stack        */
                pocion,                                      /* potion item              */
                new ItemStack(Items.NETHERITE_PICKAXE),     /* single tool              */
                new ItemStack(Items.ARROW, 32),
                new ItemStack(Items.OAK_LOG, 64),
                new ItemStack(Items.REDSTONE, 7),           /* odd count, partial       */
                new ItemStack(Items.ENDER_PEARL, 16),
        };
        // The loop stops at the container size, so more than 12 sample items would simply be cut
        // off.
        for (int i = 0; i < izquierda.length && i < mia.getContainerSize(); i++) {
            mia.setItem(i, izquierda[i]);
        }

        // Slots 2, 5, 7, 8 and 10 are left empty on purpose, so the partner's side shows gaps.
        suya.setItem(0, new ItemStack(Items.IRON_INGOT, 64));
        suya.setItem(1, new ItemStack(Items.GOLD_INGOT, 5));     /* odd, partial      */
        suya.setItem(3, new ItemStack(Items.ELYTRA));             /* x1                */
        suya.setItem(4, new ItemStack(Items.NETHER_STAR, 1));     /* a rare item       */
        suya.setItem(6, new ItemStack(Items.TOTEM_OF_UNDYING));
        suya.setItem(9, new ItemStack(Items.SHULKER_BOX));
        suya.setItem(11, new ItemStack(Items.EXPERIENCE_BOTTLE, 48));
    }

    // ==================================================================
    // gating
    // ==================================================================

    /**
     * Hides a subcommand behind the dev switch. With the switch off the command
     * is registered but inert, so an operator who types it learns it is disabled
     * rather than getting a misleading "command not found".
     */
    private static Command<CommandSourceStack> siActivado(Command<CommandSourceStack> real) {
        return ctx -> {
            // The switch is read on every run, so changing the config takes effect without
            // registering the commands again.
            if (TelsaLioConfig.areDebugCommandsEnabled()) {
                return real.run(ctx);
            }
            CommandSourceStack source = ctx.getSource();
            source.sendFailure(Component.translatable(
                    "commands.telsalio.debug.disabled",
                    rutaConfigServidor(source.getServer())));
            return 0;
        };
    }

    /**
     * The on-disk path of {@code telsalio-server.toml}, for the disabled
     * message.
     *
     * <p>Prefers the per-world copy ({@code <world>/serverconfig/}) when it
     * exists; otherwise falls back to the global config directory.
     */
    static String rutaConfigServidor(MinecraftServer server) {
        final String nombre = "telsalio-server.toml";
        // A null server always falls back to the global config directory.
        if (server != null) {
            final Path porMundo = server.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig").resolve(nombre);
            // Only a regular file counts, so a directory with that name is ignored.
            if (Files.isRegularFile(porMundo)) {
                return porMundo.toAbsolutePath().normalize().toString();
            }
        }
        return FMLPaths.CONFIGDIR.get().resolve(nombre).toAbsolutePath().normalize().toString();
    }

    // ==================================================================
    // populate / clear
    // ==================================================================

    /**
     * The fictitious mailbox owners: the {@link #DUMMY_TRADERS} traders (IDs
     * derived deterministically from their {@code DbgTrader_XXX} name) plus the
     * {@link #CUENTA_PRUEBAS probe account} used by test-economy.
     */
    private static List<UUID> buzonesFicticios() {
        final List<UUID> ids = new ArrayList<>(DUMMY_TRADERS + 1);
        for (int i = 0; i < DUMMY_TRADERS; i++) {
            // "%03d" has to match the format in poblar, or the swept ids would miss the traders'
            // ids. For example, i = 7 gives "DbgTrader_007".
            ids.add(uuidDummy(PREFIJO_DUMMY + String.format("%03d", i)));
        }
        ids.add(CUENTA_PRUEBAS);
        return ids;
    }

    /** The outcome of {@link #barrerBuzonesDePrueba}: what came out and from how many inboxes. */
    private record BarridoBuzones(int stacks, int buzonesFicticios) {}

    /**
     * Drains the fictitious mailboxes and removes every
     * {@link ModDataComponents#DEBUG_MARKER debug-marked stack} from any inbox.
     * If anything was removed, fresh state is pushed to every online player.
     */
    private static BarridoBuzones barrerBuzonesDePrueba(MinecraftServer server) {
        final MailboxData buzon = MailboxData.get(server);
        int stacks = 0;
        int ficticios = 0;
        for (UUID id : buzonesFicticios()) {
            final int cuantos = buzon.countPending(id);
            // Empty inboxes are skipped, so buzonesFicticios counts only inboxes that actually
            // held something.
            if (cuantos == 0) continue;
            buzon.drain(id);
            // The count is taken before drain, because afterwards the inbox reads 0.
            stacks += cuantos;
            ficticios++;
        }
        // This marker sweep covers every inbox, including real players' inboxes filled by
        // fillmailbox. The fictitious inboxes were drained just above, so no stack is counted
        // twice.
        stacks += buzon.eliminarStacks(st -> st.has(ModDataComponents.DEBUG_MARKER.get()));
        // Marked stacks may have been in anyone's mailbox, so every online player is sent fresh
        // state, not only the requester.
        if (stacks > 0) {
            for (ServerPlayer jugador : server.getPlayerList().getPlayers()) {
                MarketManager.pushStateTo(jugador);
            }
        }
        return new BarridoBuzones(stacks, ficticios);
    }

    /**
     * {@code debug clear-all} - removes what the {@code debug} subcommands
     * produce: the fictitious traders' orders, the probe account, the fictitious
     * mailboxes and every debug-marked stack, and any shop named
     * {@code Debug Shop}. Real traders' orders are left alone.
     */
    private static int limpiarTodoLoDePrueba(CommandContext<CommandSourceStack> ctx) {
        final CommandSourceStack source = ctx.getSource();
        final MinecraftServer server = source.getServer();

        int ordenes = 0;
        final MarketData market = MarketData.get(server);
        for (MarketOrder order : market.getAllOrders()) {
            if (!esOrdenDebug(order)) continue;
            market.removeOrder(order.orderId);
            ordenes++;
        }

        /* Empty the probe account and drop it from the save. */
        final EconomyData economia = EconomyData.get(server);
        // The balance is read before olvidar so the message can report how much was wiped.
        final long saldoBorrado = economia.getBalance(CUENTA_PRUEBAS);
        economia.olvidar(CUENTA_PRUEBAS);

        final int stacks = barrerBuzonesDePrueba(server).stacks();

        /* Any leftover test shop, recognised by its name. */
        final ShopData tiendas = ShopData.get(server);
        int tiendasBorradas = 0;
        for (ShopDefinition tienda : tiendas.allShops()) {
            // The name must match exactly. Shops that deleteShop reports as not deleted are not
            // counted.
            if (DebugCommand.NOMBRE_TIENDA_PRUEBA.equals(tienda.displayName)
                    && tiendas.deleteShop(tienda.id)) {
                tiendasBorradas++;
            }
        }
        if (tiendasBorradas > 0) {
            ServerShopManager.tiendasCambiaron(server);
        }

        // Orders are broadcast even when nothing was removed.
        MarketManager.broadcastOrders(server);

        final int fOrdenes = ordenes;
        final int fTiendas = tiendasBorradas;
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.purged",
                fOrdenes, TelsaLioConfig.moneda(saldoBorrado),
                stacks, fTiendas
        ).withStyle(ChatFormatting.GREEN), true);
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.purged_safe")
                .withStyle(ChatFormatting.GRAY), false);
        // Only removed orders count toward the result, not stacks or shops.
        return ordenes;
    }

    // ==================================================================
    // verify-integrity
    // ==================================================================

    /**
     * Audits the persisted state for the invariants the trade code assumes. Every
     * problem is reported with enough context to find the culprit; a healthy
     * server comes back with a single green line.
     *
     * <p>This is read-only: it reports rather than repairs.
     */
    private static int verificarIntegridad(CommandContext<CommandSourceStack> ctx) {
        final CommandSourceStack source = ctx.getSource();
        final MinecraftServer server = source.getServer();

        final List<String> problemas = new ArrayList<>();
        final List<String> avisos = new ArrayList<>();

        final MarketData market = MarketData.get(server);
        final Map<UUID, Integer> porDueño = new HashMap<>();

        for (MarketOrder orden : market.viewAllOrders()) {
            porDueño.merge(orden.ownerId, 1, Integer::sum);

            // Orders are counted per owner before these checks, so a bad order still takes part in
            // the index comparison.
            if (orden.cantidad <= 0L) {
                problemas.add("order " + orden.orderId + " has amount " + orden.cantidad
                        + "; it should have been removed when it hit zero");
            }
            if (orden.itemTemplate.isEmpty()) {
                problemas.add("order " + orden.orderId + " holds an empty item: buying it would "
                        + "hand out nothing and the deposit is unrecoverable");
            }
            if (orden.precioUnidad <= 0L) {
                problemas.add("order " + orden.orderId + " has unit price " + orden.precioUnidad);
            }
        }

        /* The per-owner count kept by MarketData must match the book. */
        for (Map.Entry<UUID, Integer> entrada : porDueño.entrySet()) {
            // Only owners with orders in the book are compared. An index entry for an owner with
            // no orders is not visited here.
            final int indice = market.countOrdersOf(entrada.getKey());
            if (indice != entrada.getValue()) {
                problemas.add("owner index says " + entrada.getKey() + " has " + indice
                        + " orders, the book has " + entrada.getValue());
            }
        }

        /* The lookup indices must mirror the book. */
        problemas.addAll(MarketBookIndex.comprobarIndices(server));

        final int maxStackBuzon = MailboxData.maxStacksPorJugador();
        for (Map.Entry<UUID, List<ItemStack>> entrada : MailboxData.get(server).allPending().entrySet()) {
            final List<ItemStack> stacks = entrada.getValue();
            /* Over the cap is only a warning: returns, refunds and expiry sweeps
             * can legitimately go past it. */
            if (stacks.size() > maxStackBuzon) {
                avisos.add("mailbox of " + entrada.getKey() + " holds " + stacks.size()
                        + " stacks, over the cap of " + maxStackBuzon
                        + " (normal after returns, refunds or an expiry sweep)");
            }
            for (ItemStack st : stacks) {
                if (st.isEmpty()) {
                    problemas.add("mailbox of " + entrada.getKey() + " holds an empty stack");
                    // An empty stack skips the max-size comparison.
                    continue;
                }
                if (st.getCount() > st.getMaxStackSize()) {
                    problemas.add("mailbox of " + entrada.getKey() + " holds " + st.getCount()
                            + "x " + st.getHoverName().getString()
                            + ", over its max stack size of " + st.getMaxStackSize());
                }
            }
        }

        for (Map.Entry<UUID, Long> saldo : EconomyData.get(server).allBalances().entrySet()) {
            if (saldo.getValue() < 0L) {
                problemas.add("balance of " + saldo.getKey() + " is negative ("
                        + saldo.getValue() + ")");
            }
        }

        // The book is read again for the count in the message.
        if (problemas.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.integrity_ok",
                    market.viewAllOrders().size()
            ).withStyle(ChatFormatting.GREEN), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.integrity_bad", problemas.size()
            ).withStyle(ChatFormatting.RED), false);
            listar(source, problemas, ChatFormatting.RED);
        }
        if (!avisos.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.integrity_warnings", avisos.size()
            ).withStyle(ChatFormatting.YELLOW), false);
            listar(source, avisos, ChatFormatting.YELLOW);
        }
        return problemas.isEmpty() ? 1 : 0;
    }

    /** Lists findings inline up to a cap, then summarizes the remainder. */
    private static void listar(CommandSourceStack source, List<String> lineas,
                               ChatFormatting color) {
        // With 20 findings, 15 are listed and one line reports the other 5.
        final int mostrados = Math.min(lineas.size(), MAX_PROBLEMAS_MOSTRADOS);
        for (int i = 0; i < mostrados; i++) {
            // This is copied into a final local so the lambda can capture it.
            final String linea = lineas.get(i);
            source.sendSuccess(() -> Component.literal("  - " + linea)
                    .withStyle(color), false);
        }
        if (lineas.size() > mostrados) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.integrity_more",
                    lineas.size() - mostrados
            ).withStyle(ChatFormatting.DARK_GRAY), false);
        }
    }

    // ==================================================================
    // simulate-expire
    // ==================================================================

    /**
     * Forces an expiry sweep now, so expiry can be tested without waiting.
     *
     * <p>{@code olderThanSeconds} selects what counts as old: 0 (the default)
     * takes everything currently listed; a positive value spares younger orders.
     */
    private static int simularCaducidad(CommandContext<CommandSourceStack> ctx,
                                        int olderThanSeconds) {
        final CommandSourceStack source = ctx.getSource();
        final MinecraftServer server = source.getServer();

        final int antes = MarketData.get(server).viewAllOrders().size();
        // The multiplication is done in long. The maximum int, 2147483647 s, becomes about 2.1e12
        // ms and cannot overflow.
        final int caducadas = MarketManager.caducarAhora(server, olderThanSeconds * 1000L);
        final int quedan = MarketData.get(server).viewAllOrders().size();

        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.expired", caducadas, antes, quedan
        ).withStyle(caducadas > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN), true);

        /* The book should have shrunk by exactly the number reported expired. */
        if (antes - quedan != caducadas) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.expired_mismatch",
                    antes - quedan, caducadas
            ).withStyle(ChatFormatting.RED), false);
        }
        return caducadas;
    }

    // ==================================================================
    // populate internals
    // ==================================================================

    /** A namespaced, name-derived UUID marking {@code nombre} as a fictitious trader. */
    private static UUID uuidDummy(String nombre) {
        // nameUUIDFromBytes is deterministic, so the same name gives the same id after a restart,
        // and clear can still find orders from an earlier session. The namespace prefix keeps
        // these ids apart from ids derived from the bare name.
        return UUID.nameUUIDFromBytes(("telsalio-debug:" + nombre)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether an order belongs to the synthetic test data. Both checks must
     * agree: the name prefix alone could be copied by a real player, so a real
     * trader's order has to look like ours on both counts to be removed by
     * mistake.
     */
    private static boolean esOrdenDebug(MarketOrder order) {
        // Both tests must hold. The id is recomputed from the stored name, so "DbgTrader_race"
        // from test-concurrency also qualifies, while a real player named "DbgTrader_x" keeps a
        // different UUID and is never matched.
        return order.ownerName.startsWith(PREFIJO_DUMMY)
                && order.ownerId.equals(uuidDummy(order.ownerName));
    }

    private static Holder<Enchantment> encantamiento(HolderLookup.Provider registros,
                                                     ResourceKey<Enchantment> clave) {
        // lookupOrThrow and getOrThrow throw if the enchantment is missing from the registry, so
        // every caller then fails.
        return registros.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(clave);
    }

    private static ItemStack pocion(Holder<Potion> tipo) {
        ItemStack stack = new ItemStack(Items.POTION);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(tipo));
        return stack;
    }

    /**
     * Builds the archetypes the market has to handle: plain items, damaged
     * tools, potions, enchanted and custom-named items. One entry per archetype,
     * so a generated book exercises the search filters.
     */
    private static List<ItemStack> plantillas(HolderLookup.Provider registros) {
        final List<ItemStack> pool = new ArrayList<>();

        /* plain items */
        pool.add(new ItemStack(Items.DIAMOND));
        pool.add(new ItemStack(Items.IRON_INGOT));
        pool.add(new ItemStack(Items.COBBLESTONE));
        pool.add(new ItemStack(Items.OAK_LOG));
        pool.add(new ItemStack(Items.GOLDEN_APPLE));

        /* enchanted and plain versions of the same item */
        ItemStack espada = new ItemStack(Items.DIAMOND_SWORD);
        espada.enchant(encantamiento(registros, Enchantments.SHARPNESS), 5);
        espada.enchant(encantamiento(registros, Enchantments.UNBREAKING), 3);
        pool.add(espada);
        pool.add(new ItemStack(Items.DIAMOND_SWORD));

        /* a half-damaged tool */
        ItemStack pico = new ItemStack(Items.IRON_PICKAXE);
        // For an iron pickaxe with a durability of 250, this sets a damage of 125, and the step
        // below sets 249.
        pico.setDamageValue(pico.getMaxDamage() / 2);
        pool.add(pico);

        /* a tool one point from breaking */
        ItemStack picoRoto = new ItemStack(Items.IRON_PICKAXE);
        picoRoto.setDamageValue(picoRoto.getMaxDamage() - 1);
        pool.add(picoRoto);

        /* a potion: data in a component, not in the item id */
        pool.add(pocion(Potions.STRONG_HEALING));
        pool.add(pocion(Potions.LONG_NIGHT_VISION));

        /* an enchanted book */
        pool.add(EnchantedBookItem.createForEnchantment(new EnchantmentInstance(
                encantamiento(registros, Enchantments.MENDING), 1)));

        /* a custom-named item */
        ItemStack bautizado = new ItemStack(Items.NETHERITE_INGOT);
        bautizado.set(DataComponents.CUSTOM_NAME, Component.literal("Mayor's Ingot"));
        pool.add(bautizado);

        return pool;
    }

    /** Order amounts to pick from: single units up to bulk listings. */
    private static final int[] CANTIDADES = {1, 5, 16, 64, 128, 300, 1000};

    /**
     * Fills the book with {@code count} believable sell orders spread across the
     * fictitious traders.
     *
     * <p>The RNG is seeded from {@code count}, so the same input yields the same
     * mix of items, sellers, amounts and prices.
     *
     * <p>The book is broadcast afterwards via {@link MarketManager#broadcastOrders}
     * so clients see the new orders.
     */
    private static int poblar(CommandContext<CommandSourceStack> ctx) {
        final CommandSourceStack source = ctx.getSource();
        final MinecraftServer server = source.getServer();
        final int cuantas = IntegerArgumentType.getInteger(ctx, "count");

        final MarketData market = MarketData.get(server);
        final List<ItemStack> pool = plantillas(source.registryAccess());
        // The same count gives the same item, seller, amount and price sequence. Order ids and
        // timestamps still differ between runs because they come from randomUUID and the clock.
        final Random rnd = new Random(181320209L + cuantas);

        /* Prices start at the configured minimum, and at least 1. */
        final long minimo = Math.max(1L, TelsaLioConfig.MIN_PRICE_DEFAULT.get());
        final long ahora = System.currentTimeMillis();

        for (int i = 0; i < cuantas; i++) {
            final String nombre = PREFIJO_DUMMY + String.format("%03d", rnd.nextInt(DUMMY_TRADERS));

            final ItemStack plantilla = pool.get(rnd.nextInt(pool.size())).copy();
            /* The template is a single unit; the order amount is separate. */
            plantilla.setCount(1);
            // The amount can be up to 1000, beyond any stack size. It is held by the order, not by
            // the one-unit template.
            final long cantidad = CANTIDADES[rnd.nextInt(CANTIDADES.length)];
            // Prices run from minimo to minimo + 499. With a minimum of 1 that is 1 to 500.
            final long precio = minimo + rnd.nextInt(500);

            /* Up to a second in the past so they order and age plausibly */
            market.addOrder(new MarketOrder(
                    UUID.randomUUID(), uuidDummy(nombre), nombre,
                    OrderType.VENTA, plantilla, cantidad,
                    precio, ahora - rnd.nextInt(1000)
            ));
        }

        MarketManager.broadcastOrders(server);
        final int total = market.viewAllOrders().size();

        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.generated", cuantas, total
        ).withStyle(ChatFormatting.GREEN), true);
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.generated_warning"
        ).withStyle(ChatFormatting.GRAY), false);
        return cuantas;
    }

    /**
     * Removes debug content: the fictitious traders' orders always, and when
     * {@code limpiarTodo} is set every other listed order too, cancelled through
     * {@link MarketManager#adminCancelOrder} rather than deleted. The test
     * mailboxes are swept afterwards.
     */
    private static int limpiar(CommandContext<CommandSourceStack> ctx, boolean limpiarTodo) {
        final CommandSourceStack source = ctx.getSource();
        final MinecraftServer server = source.getServer();

        final MarketData market = MarketData.get(server);
        int borradas = 0;
        int devueltas = 0;

        // getAllOrders is used in both loops that remove orders. viewAllOrders appears only where
        // the book is read.
        for (MarketOrder order : market.getAllOrders()) {
            if (esOrdenDebug(order)) {
                market.removeOrder(order.orderId);
                borradas++;
            } else if (limpiarTodo
                    && MarketManager.adminCancelOrder(server, source.getTextName(), order.orderId)) {
                devueltas++;
            }
        }

        /* Sweep the fictitious mailboxes and any debug-marked stacks. */
        final BarridoBuzones buzones = barrerBuzonesDePrueba(server);

        MarketManager.broadcastOrders(server);

        final int fake = borradas;
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.cleared_fake", fake
        ).withStyle(ChatFormatting.GREEN), true);
        if (buzones.stacks() > 0) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.cleared_mailboxes",
                    buzones.stacks(), buzones.buzonesFicticios()
            ).withStyle(ChatFormatting.GREEN), false);
        }

        if (limpiarTodo) {
            final int reales = devueltas;
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.cleared_real", reales
            ).withStyle(ChatFormatting.YELLOW), true);
        } else {
            /* Say what was deliberately not touched, so an operator understands why
             * their real orders survived a "clear". */
            final int quedan = market.viewAllOrders().size();
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.cleared_kept", quedan
            ).withStyle(ChatFormatting.GRAY), false);
        }
        // An order counts once, either as deleted or as cancelled.
        return borradas + devueltas;
    }

    // ==================================================================
    // fillmailbox
    // ==================================================================

    /**
     * Fills the requester's own mailbox up to its cap, or past it when
     * {@code desbordar} is set, then reports the result against the per-player
     * cap and against how many stacks one state sync carries.
     */
    private static int llenarBuzon(CommandContext<CommandSourceStack> ctx, int pedido,
                                   boolean desbordar) throws CommandSyntaxException {
        final CommandSourceStack source = ctx.getSource();
        final ServerPlayer jugador = source.getPlayerOrException();
        final MinecraftServer server = source.getServer();
        final MailboxData buzon = MailboxData.get(server);
        final UUID id = jugador.getUUID();

        final int tope = MailboxData.maxStacksPorJugador();
        /* With no count: reach the cap, or go 25 past it when overflowing. */
        final int cuantos = pedido > 0 ? pedido : (desbordar ? tope + 25 : tope);

        final int antes = buzon.countPending(id);

        final List<ItemStack> pool = plantillas(source.registryAccess());
        // The fixed seed gives the same stack sizes on every run.
        final Random rnd = new Random(24301L);
        int metidos = 0;
        int rechazados = 0;

        for (int i = 0; i < cuantos; i++) {
            /* Without overflow, count what the cap refuses instead of adding it */
            if (!desbordar && !buzon.tieneEspacioPara(id, 1)) {
                rechazados++;
                continue;
            }
            // The pool holds 13 templates, so stack 13 starts again with the diamond.
            final ItemStack stack = pool.get(i % pool.size()).copy();
            /* Varied stack sizes */
            stack.setCount(Math.min(stack.getMaxStackSize(), 1 + rnd.nextInt(64)));
            /* Marked so the clear commands can find and remove these. */
            stack.set(ModDataComponents.DEBUG_MARKER.get(), Unit.INSTANCE);
            buzon.addPending(id, stack);
            metidos++;
        }

        MarketManager.marcarEstadoSucio(id);
        MarketManager.pushStateTo(jugador);

        final int ahora = buzon.countPending(id);
        final int puestos = metidos;
        final int fuera = rechazados;
        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.mailbox_result",
                antes, ahora, tope, puestos,
                fuera > 0
                        ? Component.translatable("commands.telsalio.debug.mailbox_refused", fuera)
                        : Component.empty()
        ).withStyle(ahora > tope ? ChatFormatting.YELLOW : ChatFormatting.GREEN), true);

        if (ahora > tope) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.mailbox_over")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        /* Flag when more is waiting than one sync can carry. */
        final int limiteRed = MailboxData.maxStacksSincronizados();
        // This is compared with the count after filling, which may already include stacks that
        // were there before.
        if (ahora > limiteRed) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.mailbox_sync_note", limiteRed)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return metidos;
    }

    // ==================================================================
    // test-economy
    // ==================================================================

    /**
     * Checks the balance primitives: exact storage, withdrawals that stop at
     * zero, refusal when short, clamping of negatives and saturation at
     * {@code Long.MAX_VALUE}.
     *
     * <p>Runs on a fixed throwaway account, so it never touches a real player.
     */
    private static int probarEconomia(CommandContext<CommandSourceStack> ctx) {
        final CommandSourceStack source = ctx.getSource();
        final EconomyData eco = EconomyData.get(source.getServer());
        final Informe inf = new Informe(source, "Economy invariants");
        inf.nota("Runs against a fixed throwaway account. No real player's balance is touched.");

        // Setting the balance first overwrites whatever an earlier run left on the probe account.
        eco.setBalance(CUENTA_PRUEBAS, 1000L);
        inf.check("setBalance(1000) stores exactly 1000", saldo(eco) == 1000L,
                "= " + saldo(eco));

        // Asking for 999999 out of 1000 must return 1000, not the amount requested.
        final long retirado = eco.removeUpTo(CUENTA_PRUEBAS, 999_999L);
        inf.check("removeUpTo takes only what is there", retirado == 1000L,
                "took " + retirado);
        inf.check("balance floors at 0, never negative", saldo(eco) == 0L,
                "= " + saldo(eco));

        eco.addBalance(CUENTA_PRUEBAS, 500L);
        inf.check("addBalance(500) on an empty account", saldo(eco) == 500L,
                "= " + saldo(eco));

        final boolean pudo = eco.removeBalance(CUENTA_PRUEBAS, 600L);
        inf.check("removeBalance refuses when short", !pudo, "returned " + pudo);
        inf.check("a refused removal changes nothing", saldo(eco) == 500L, "= " + saldo(eco));

        final boolean exacto = eco.removeBalance(CUENTA_PRUEBAS, 500L);
        inf.check("removeBalance accepts the exact amount", exacto && saldo(eco) == 0L,
                "= " + saldo(eco));

        inf.check("removeUpTo on an empty account is a no-op",
                eco.removeUpTo(CUENTA_PRUEBAS, 100L) == 0L, "= " + saldo(eco));

        eco.setBalance(CUENTA_PRUEBAS, -50L);
        inf.check("setBalance clamps a negative to 0", saldo(eco) == 0L, "= " + saldo(eco));

        /* addBalance should saturate at Long.MAX_VALUE rather than wrap to negative */
        eco.setBalance(CUENTA_PRUEBAS, Long.MAX_VALUE);
        eco.addBalance(CUENTA_PRUEBAS, Long.MAX_VALUE);
        inf.check("adding past Long.MAX_VALUE saturates instead of wrapping",
                saldo(eco) == Long.MAX_VALUE, "= " + saldo(eco));
        // This check only catches a wrap into the negatives. It adds nothing when the previous
        // check has already passed.
        inf.check("a saturated balance is still positive", saldo(eco) > 0L, null);

        // The account is reset to 0 but stays in the save. Only clear-all's olvidar removes it.
        eco.setBalance(CUENTA_PRUEBAS, 0L);

        inf.nota("Probe account reset to 0. It stays in the save as a single zero entry.");
        return inf.cerrar();
    }

    private static long saldo(EconomyData eco) {
        return eco.getBalance(DebugCommand.CUENTA_PRUEBAS);
    }

    // ==================================================================
    // test-shop
    // ==================================================================

    /** The throwaway shop's display name; clear-all recognises leftovers by it. */
    private static final String NOMBRE_TIENDA_PRUEBA = "Debug Shop";

    /**
     * Creates a throwaway shop, runs the pricing model on one entry through every
     * transition the live shop can make, scores the result, then deletes the shop.
     *
     * <p>The margin guard is checked after every step: {@code precioVenta} (what
     * the shop pays back) must never exceed {@code precioCompra} (what the player
     * pays).
     */
    private static int probarTienda(CommandContext<CommandSourceStack> ctx) {
        final CommandSourceStack source = ctx.getSource();
        final MinecraftServer server = source.getServer();
        // The id is normalized once, so exists, createShop, getShop and deleteShop all work on the
        // same key.
        final String id = ShopData.normalize(StringArgumentType.getString(ctx, "shopName"));

        final ShopData tiendas = ShopData.get(server);
        // Refusing an existing id is what makes the finally block safe. It only ever deletes a
        // shop that this run created itself.
        if (tiendas.exists(id)) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.debug.shop_exists", id));
            return 0;
        }
        // This return comes before the try, so a failed create never reaches the deleteShop in
        // finally.
        if (!tiendas.createShop(id, NOMBRE_TIENDA_PRUEBA)) {
            source.sendFailure(Component.translatable(
                    "commands.telsalio.debug.shop_create_failed", id));
            return 0;
        }

        final Informe inf = new Informe(source, "Server shop: pricing and stock");
        try {
            final ShopDefinition tienda = tiendas.getShop(id);
            /* A stock of -1 means infinite. */
            final ServerShopEntry fijo = tienda.añadir(
                    new ItemStack(Items.BREAD), 100L, 50L, ServerShopEntry.STOCK_INFINITO);
            final ServerShopEntry dinamico = tienda.añadir(
                    new ItemStack(Items.DIAMOND), 100L, 50L, ServerShopEntry.STOCK_INFINITO);
            final ServerShopEntry limitado = tienda.añadir(
                    new ItemStack(Items.EMERALD), 10L, 5L, 20);
            ServerShopManager.catalogoCambiado(server, tienda);

            inf.check("3 entries added to the catalog", tienda.catalogo.size() == 3,
                    "size = " + tienda.catalogo.size());

            final double pasoCompra = TelsaLioConfig.PRICE_STEP_PER_BUY.get();
            final double pasoVenta = TelsaLioConfig.PRICE_STEP_PER_SELL.get();
            final double suelo = TelsaLioConfig.PRICE_FLOOR_FACTOR.get();
            final double techo = TelsaLioConfig.PRICE_CEILING_FACTOR.get();

            /* The live shop only moves when the config switch is on, so say so
             * instead of letting a passing run read as a shop that will update. */
            inf.nota("Config: step buy=" + pasoCompra + " sell=" + pasoVenta
                    + " floor=" + suelo + " ceiling=" + techo
                    + " | enableDynamicPricing=" + TelsaLioConfig.areDynamicPricesEnabled());
            if (!TelsaLioConfig.areDynamicPricesEnabled()) {
                inf.nota("Dynamic pricing is OFF in config, so a live shop would not move at all."
                        + " The model itself is still checked below.");
            }

            /* Buying must never lower the buy price; the margin is checked on
             * every iteration, not just at the end. */
            final long compraInicial = dinamico.precioCompra;
            boolean nuncaBaja = true;
            boolean margenSano = true;
            for (int i = 0; i < 50; i++) {
                final long antes = dinamico.precioCompra;
                dinamico.onPlayerBought(1, pasoCompra, suelo, techo);
                if (dinamico.precioCompra < antes) nuncaBaja = false;
                if (dinamico.margenInvertido()) margenSano = false;
            }
            inf.check("50 buys never lower what the player pays", nuncaBaja, null);
            inf.check("50 buys raise it", dinamico.precioCompra > compraInicial,
                    compraInicial + " -> " + dinamico.precioCompra);

            // This mirrors the ceiling the model should produce: base 100 with a ceiling factor of
            // 2.0 gives 200. The check holds only while onPlayerBought rounds the same way.
            final long techoEsperado = Math.max(1L, Math.round(dinamico.precioCompraBase * techo));
            inf.check("buy price stays under the ceiling",
                    dinamico.precioCompra <= techoEsperado,
                    dinamico.precioCompra + " <= " + techoEsperado);

            // 500 passes of 8 units make 4000 units, the figure named in the check label.
            for (int i = 0; i < 500; i++) {
                dinamico.onPlayerBought(8, pasoCompra, suelo, techo);
                if (dinamico.margenInvertido()) margenSano = false;
            }
            inf.check("4000 more units pin the price to the ceiling and stop",
                    dinamico.precioCompra == techoEsperado,
                    dinamico.precioCompra + " vs " + techoEsperado);

            /* Selling: the mirror image. Selling must never raise the sell price. */
            final long ventaInicial = dinamico.precioVenta;
            boolean nuncaSube = true;
            for (int i = 0; i < 50; i++) {
                final long antes = dinamico.precioVenta;
                dinamico.onPlayerSold(1, pasoVenta, suelo, techo);
                if (dinamico.precioVenta > antes) nuncaSube = false;
                if (dinamico.margenInvertido()) margenSano = false;
            }
            inf.check("50 sells never raise what the server pays", nuncaSube, null);
            inf.check("50 sells lower it", dinamico.precioVenta < ventaInicial,
                    ventaInicial + " -> " + dinamico.precioVenta);

            // This is the floor counterpart: base 50 with a floor factor of 0.5 gives 25, and the
            // result is never below 1.
            final long sueloEsperado = Math.max(1L, Math.round(dinamico.precioVentaBase * suelo));
            for (int i = 0; i < 500; i++) {
                dinamico.onPlayerSold(8, pasoVenta, suelo, techo);
                if (dinamico.margenInvertido()) margenSano = false;
            }
            inf.check("sell price pins to the floor and stops",
                    dinamico.precioVenta == sueloEsperado,
                    dinamico.precioVenta + " vs " + sueloEsperado);

            /* THE GUARD: across every price the loops above passed through, at no
             * point did precioVenta exceed precioCompra. */
            inf.check("MONEY PRINTER GUARD: buyback never exceeded the sale price, at any step",
                    margenSano, null);

            /* Stabilization walks prices back to base at stabilizationRate per pass.
             * 0 means prices never return, which is a legitimate config rather than
             * a failure, so it is reported instead of asserted. */
            final double ratio = TelsaLioConfig.STABILIZATION_RATE.get();
            if (ratio <= 0.0) {
                inf.omitido("drift back to base", "stabilizationRate is 0, so prices never return");
            } else {
                int vueltas = 0;
                while (vueltas < 1000 && dinamico.stabilize(ratio)) vueltas++;
                inf.check("stabilization walks both prices back to base",
                        dinamico.precioCompra == dinamico.precioCompraBase
                                && dinamico.precioVenta == dinamico.precioVentaBase,
                        "after " + vueltas + " passes: "
                                + dinamico.precioCompra + "/" + dinamico.precioVenta);
                /* An entry already at base must report no change. */
                inf.check("stabilizing an already-at-base entry does nothing",
                        !fijo.stabilize(ratio), null);
            }

            /* An untouched entry must not have moved at all. */
            inf.check("an untouched entry never drifts on its own",
                    fijo.precioCompra == 100L && fijo.precioVenta == 50L,
                    fijo.precioCompra + "/" + fijo.precioVenta);

            /* Stock is a hard cap for buys and an additive pool for sells. */
            inf.check("stock 20 covers a 20-unit buy", limitado.hayStock(20), null);
            inf.check("stock 20 refuses 21", !limitado.hayStock(21), null);
            // Stock is edited directly to model a 20-unit purchase, and the +5 below models a
            // player selling 5 back.
            limitado.stock -= 20;
            inf.check("an empty entry refuses even 1 unit", !limitado.hayStock(1),
                    "stock = " + limitado.stock);
            limitado.stock += 5;
            inf.check("selling to the shop puts units back",
                    limitado.hayStock(5) && !limitado.hayStock(6), "stock = " + limitado.stock);
            // A stock of -1 means infinite, so even Integer.MAX_VALUE must fit.
            inf.check("infinite stock always has room",
                    fijo.stockInfinito() && fijo.hayStock(Integer.MAX_VALUE), null);

            /* Persistence: an entry must survive the save/load cycle. */
            final ServerShopEntry copia = ServerShopEntry.fromNbt(
                    dinamico.toNbt(source.registryAccess()), source.registryAccess());
            inf.check("an entry survives a save/load round trip",
                    copia.precioCompra == dinamico.precioCompra
                            && copia.precioVenta == dinamico.precioVenta
                            && copia.precioCompraBase == dinamico.precioCompraBase
                            && copia.precioVentaBase == dinamico.precioVentaBase
                            && copia.stock == dinamico.stock
                            && ItemStack.isSameItemSameComponents(copia.item, dinamico.item),
                    null);
        } finally {
            /* Always leave the save as it was found. */
            final boolean borrada = tiendas.deleteShop(id);
            ServerShopManager.tiendasCambiaron(server);
            // The check sits in finally, so it is reported even when the body throws. In that case
            // the exception still propagates and cerrar is not reached.
            inf.check("temporary shop deleted, storage left clean",
                    borrada && !tiendas.exists(id), "id = " + id);
        }
        return inf.cerrar();
    }

    // ==================================================================
    // test-concurrency
    // ==================================================================

    /**
     * Calls {@code fulfillOrder} twice in a row for the same order, as two
     * requests arriving in one tick would, and checks that the second is refused
     * and that money and items moved exactly once. The same is then repeated on
     * a partial fill.
     *
     * <p>The player's balance and mailbox are restored afterwards.
     */
    private static int probarConcurrencia(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        final CommandSourceStack source = ctx.getSource();
        final ServerPlayer jugador = source.getPlayerOrException();
        final MinecraftServer server = source.getServer();
        final MarketData market = MarketData.get(server);
        final EconomyData eco = EconomyData.get(server);
        final MailboxData buzon = MailboxData.get(server);
        final UUID id = jugador.getUUID();

        final Informe inf = new Informe(source, "Same-tick double purchase");
        inf.nota("Two requests in one tick for the same order, the case that actually happens.");

        /* Everything this test touches is given back, win or lose. */
        final long saldoOriginal = eco.getBalance(id);
        // The snapshot copies each entry, stack and origin, because a delivery may grow a live stack
        // in place and the mailbox is drained in finally before this list is stored back.
        final List<EntregaBuzon> buzonOriginal = new ArrayList<>();
        for (EntregaBuzon e : buzon.viewEntradas(id, Integer.MAX_VALUE)) buzonOriginal.add(e.con(e.stack().copy()));
        final int unidadesOriginales = buzonOriginal.stream().mapToInt(e -> e.stack().getCount()).sum();

        final long precio = 7L;
        final String vendedor = PREFIJO_DUMMY + "race";
        final UUID vendedorId = uuidDummy(vendedor);
        final ItemStack articulo = new ItemStack(Items.DIAMOND);

        // Orders left behind by a failure belong to "DbgTrader_race", which esOrdenDebug
        // recognises, so clear removes them.
        try {
            /* ---- one listing, one unit ---- */
            final UUID ordenA = UUID.randomUUID();
            market.addOrder(new MarketOrder(ordenA, vendedorId, vendedor,
                    OrderType.VENTA, articulo.copy(), 1L, precio, System.currentTimeMillis()));

            // The balance is 70 against a price of 7. A second charge would leave 56 instead of
            // 63, so a double charge is visible.
            eco.setBalance(id, precio * 10L);
            final long saldoPrevio = eco.getBalance(id);
            // The seller starts at 0, so whatever it holds afterwards came from this purchase.
            eco.setBalance(vendedorId, 0L);

            /* Two requests back to back, before anything else runs. */
            final Component r1 = MarketManager.fulfillOrder(jugador, ordenA, 1L);
            final Component r2 = MarketManager.fulfillOrder(jugador, ordenA, 1L);

            inf.check("first request succeeds",
                    esClave(r1, "message.telsalio.order_completed"), claveDe(r1));
            inf.check("second request is rejected",
                    !esClave(r2, "message.telsalio.order_completed"), claveDe(r2));
            inf.check("the order is gone from the book",
                    market.getOrder(ordenA) == null, null);

            final long gastado = saldoPrevio - eco.getBalance(id);
            inf.check("the buyer was charged exactly once",
                    gastado == precio, "spent " + gastado + ", price " + precio);

            final long cobrado = eco.getBalance(vendedorId);
            // The upper bound of 7 allows a tax to be taken. The lower bound requires that
            // something was paid.
            inf.check("the seller was paid once, net of tax",
                    cobrado > 0L && cobrado <= precio, "received " + cobrado + " for " + precio);

            // This counts units relative to the snapshot, so a unit merged into an existing stack
            // still counts.
            final int entregados = buzon.viewEntradas(id, Integer.MAX_VALUE).stream()
                    .mapToInt(e -> e.stack().getCount()).sum() - unidadesOriginales;
            inf.check("exactly one unit was delivered", entregados == 1,
                    entregados + " unit(s) delivered");

            /* ---- three units off a five-unit listing, back to back - the same
             * race on the partial path ---- */
            final UUID ordenB = UUID.randomUUID();
            market.addOrder(new MarketOrder(ordenB, vendedorId, vendedor,
                    OrderType.VENTA, articulo.copy(), 5L, precio, System.currentTimeMillis()));

            // 700 covers both 3-unit requests (42 in all). If the second one is refused, the cause
            // is the remaining stock of 2, not funds.
            eco.setBalance(id, precio * 100L);

            final Component p1 = MarketManager.fulfillOrder(jugador, ordenB, 3L);
            final Component p2 = MarketManager.fulfillOrder(jugador, ordenB, 3L);

            inf.check("partial fill of 3 from 5 succeeds",
                    esClave(p1, "message.telsalio.order_completed"), claveDe(p1));
            inf.check("a second 3 against the remaining 2 is refused",
                    !esClave(p2, "message.telsalio.order_completed"), claveDe(p2));

            final MarketOrder resto = market.getOrder(ordenB);
            inf.check("the order survives with exactly 2 units left",
                    resto != null && resto.cantidad == 2L,
                    resto == null ? "order vanished" : "cantidad = " + resto.cantidad);

            /* Remove what is left of the listing. */
            if (resto != null) {
                market.removeOrder(ordenB);
            }
        } finally {
            /* Restore the handful of things this test reached into. */
            eco.setBalance(id, saldoOriginal);
            eco.setBalance(vendedorId, 0L);
            // The mailbox is drained before the snapshot is stored back, so deliveries made during
            // the test do not stay alongside the restored stacks.
            buzon.drain(id);
            buzon.store(id, buzonOriginal);
            MarketManager.marcarEstadoSucio(id);
            MarketManager.pushStateTo(jugador);
            MarketManager.broadcastOrders(server);

            // Only the balance and the stack count are compared, not the stacks' contents.
            inf.check("balance and mailbox restored to their pre-test state",
                    eco.getBalance(id) == saldoOriginal
                            && buzon.countPending(id) == buzonOriginal.size(),
                    "balance " + eco.getBalance(id)
                            + ", mailbox " + buzon.countPending(id));
        }
        return inf.cerrar();
    }

    private static boolean esClave(Component c, String clave) {
        // Only a translatable message can match. A literal message is never taken as success.
        return c.getContents() instanceof TranslatableContents tc && clave.equals(tc.getKey());
    }

    private static String claveDe(Component c) {
        // Messages without a translation key are shown as their rendered text.
        return c.getContents() instanceof TranslatableContents tc ? tc.getKey() : c.getString();
    }

    // ==================================================================
    // inspect-villager
    // ==================================================================

    /**
     * Reports what makes the entity the player is looking at a shop NPC: the
     * shop link, the invulnerability flag, the anchor, the movement-speed
     * attribute and the persistence flag, plus a verdict.
     */
    private static int inspeccionarAldeano(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        final CommandSourceStack source = ctx.getSource();
        final ServerPlayer jugador = source.getPlayerOrException();

        // Only an entity within 12 blocks of the player's view is considered.
        final Entity objetivo = MarketCommand.entidadEnfocada(jugador, 12.0);
        if (objetivo == null) {
            source.sendFailure(Component.translatable("commands.telsalio.admin.no_entity"));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable(
                "commands.telsalio.debug.inspector_title")
                .withStyle(ChatFormatting.GOLD), false);

        campo(source, "Entity", objetivo.getType().getDescription().getString()
                + "  " + objetivo.getUUID());
        final String nombre = objetivo.getCustomName() == null
                ? "(none)" : "\"" + objetivo.getCustomName().getString() + "\"";
        campo(source, "Custom name", nombre + "   visible=" + objetivo.isCustomNameVisible());

        final String shopId = ShopLinkHandler.getLinkedShop(objetivo);
        // An empty id is treated as no link.
        final boolean vinculado = !shopId.isEmpty();
        campo(source, "Linked shop", vinculado ? shopId : "(not linked)");

        /* Orphan detection: a link whose shop was deleted opens nothing. */
        ShopDefinition tienda = vinculado ? ShopRegistry.resolve(source.getServer(), shopId) : null;
        if (vinculado) {
            campo(source, "Shop exists", tienda == null
                    ? "NO - the shop was deleted; this villager opens nothing"
                    : "yes  \"" + tienda.displayName + "\", "
                            + tienda.catalogo.size() + " entries");
        }

        /* Show both the flag and vanilla's own answer for this player's attack,
         * so it is clear which layer protects the entity. */
        campo(source, "Invulnerable flag", String.valueOf(objetivo.isInvulnerable()));
        // The check uses a player-attack source from the requester, so the answer depends on this
        // player, for example on creative mode.
        final boolean vanillaProtege = objetivo.isInvulnerableTo(
                objetivo.level().damageSources().playerAttack(jugador));
        campo(source, "Vanilla says", vanillaProtege
                ? "immune to your attack"
                : "NOT immune (you are in creative) - the event guard is what stops it");

        /* The anchor tag; null when absent. */
        final double[] ancla = ShopVillagerHandler.anclaActual(objetivo);
        if (ancla == null) {
            campo(source, "Anchor tag", "(absent)");
        } else {
            campo(source, "Anchor tag", String.format("%.2f, %.2f, %.2f   drift=%.3f",
                    ancla[0], ancla[1], ancla[2],
                    Math.sqrt(objetivo.distanceToSqr(ancla[0], ancla[1], ancla[2]))));
        }

        /* movement speed - only Mobs have it */
        boolean quieto = false;
        if (objetivo instanceof net.minecraft.world.entity.Mob mob) {
            final var velocidad = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            if (velocidad != null) {
                // Only a base value of exactly 0.0 counts as standing still. Modifiers on the
                // attribute are not considered.
                quieto = velocidad.getBaseValue() == 0.0;
                campo(source, "Movement speed", velocidad.getBaseValue()
                        + "  (default " + velocidad.getAttribute().value().getDefaultValue() + ")");
            }
            campo(source, "Persistent", String.valueOf(mob.isPersistenceRequired()));
            campo(source, "NoAI", String.valueOf(mob.isNoAi()));
        } else {
            campo(source, "Note", "not a Mob, so speed and persistence do not apply");
        }

        /* The verdict. Only a *linked* entity should be an inviolable, still NPC;
         * an unlinked one opens nothing either way, so flagging it as broken
         * would be a false alarm. */
        final var faltan = new java.util.ArrayList<String>();
        if (!vinculado) faltan.add("no shop link");
        if (!objetivo.isInvulnerable()) faltan.add("invulnerable flag off");
        if (ancla == null) faltan.add("no anchor");
        if (vinculado && !objetivo.isCustomNameVisible()) faltan.add("name not visible");
        // The "still mobile" test applies only to linked Mobs. Other linked entities are not
        // checked for movement.
        if (vinculado && objetivo instanceof net.minecraft.world.entity.Mob && !quieto)
            faltan.add("still mobile");
        // The name is compared only when the shop resolved and the entity has a custom name.
        if (tienda != null && objetivo.getCustomName() != null
                && !tienda.displayName.equals(objetivo.getCustomName().getString()))
            faltan.add("name does not match the shop");

        if (faltan.isEmpty() && vinculado) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.verdict_ok")
                    .withStyle(ChatFormatting.GREEN), false);
        } else if (!vinculado) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.verdict_plain")
                    .withStyle(ChatFormatting.GRAY), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.verdict_partial", String.join(", ", faltan))
                    .withStyle(ChatFormatting.RED), false);
            source.sendSuccess(() -> Component.translatable(
                    "commands.telsalio.debug.verdict_hint")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // An unlinked entity always has "no shop link" in faltan, so it returns 0 even though it
        // gets the neutral verdict.
        return faltan.isEmpty() ? 1 : 0;
    }

    private static void campo(CommandSourceStack source, String etiqueta, String valor) {
        source.sendSuccess(() -> Component.literal("  " + pad(etiqueta) + " ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(valor).withStyle(ChatFormatting.WHITE)), false);
    }

    private static String pad(String s) {
        final StringBuilder sb = new StringBuilder(s);
        while (sb.length() < 18) sb.append(' ');
        return sb.toString();
    }

    /**
     * Pass/fail reporting shared by every check.
     *
     * <p>Every line carries the value it observed, so the output is a report
     * on its own; {@link #cerrar} returns 1 only when every check passed.
     */
    private static final class Informe {

        private final CommandSourceStack source;
        private int pasadas;
        private int fallos;

        Informe(CommandSourceStack source, String titulo) {
            this.source = source;
            source.sendSuccess(() -> Component.literal("=== " + titulo + " ===")
                    .withStyle(ChatFormatting.GOLD), false);
        }

        void check(String que, boolean ok, String detalle) {
            // Only check counts. A SKIP from omitido affects neither tally, so it cannot turn a
            // run into a failure.
            if (ok) pasadas++; else fallos++;
            source.sendSuccess(() -> Component.literal(ok ? "  PASS  " : "  FAIL  ")
                    .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .append(Component.literal(que).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(detalle == null || detalle.isEmpty()
                            ? "" : "  [" + detalle + "]")
                            .withStyle(ChatFormatting.DARK_GRAY)), false);
        }

        /** A case deliberately not run, with the reason - never a faked pass. */
        void omitido(String que, String porque) {
            source.sendSuccess(() -> Component.literal("  SKIP  ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(que).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  [" + porque + "]")
                            .withStyle(ChatFormatting.DARK_GRAY)), false);
        }

        void nota(String texto) {
            source.sendSuccess(() -> Component.literal("  " + texto)
                    .withStyle(ChatFormatting.GRAY), false);
        }

        int cerrar() {
            source.sendSuccess(() -> (fallos == 0
                    ? Component.translatable("commands.telsalio.debug.checks_ok", pasadas)
                    : Component.translatable(
                            "commands.telsalio.debug.checks_failed", pasadas, fallos))
                    .withStyle(fallos == 0 ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            // A report with no failures returns 1, including one where no check ran.
            return fallos == 0 ? 1 : 0;
        }
    }

}
