/*
 * Builds two configuration specs through NeoForge's ModConfigSpec builders in one static
 * initializer and exposes their values through static getters. The server spec holds the economy
 * rules: fees, price limits, order and mailbox caps, salaries, server-shop pricing and stock,
 * operator exemptions, the scheduled pause, audit and debug switches. The common spec holds
 * interface thresholds and the panel's remembered selections. Most getters read the live value and
 * convert units, such as percent to fraction or seconds and minutes to milliseconds. Minimum
 * prices, the world-market blacklist, the admin-shop whitelist and the currency style are parsed
 * lazily into caches guarded by one shared lock. All four caches are dropped together, and a
 * generation counter is bumped, whenever either spec loads or reloads.
 */
package com.telsalio.common.config;

import com.telsalio.common.market.CurvaPrecio;
import com.telsalio.common.market.MarketLimits;
import com.telsalio.common.market.ShopIds;
import com.telsalio.common.util.CurrencyStyle;
import com.telsalio.common.util.MarketMath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "telsalio", bus = EventBusSubscriber.Bus.MOD)
public class TelsaLioConfig {

    /**
     * Presentation spec, built last from its own builder. onConfigChanged compares the event's
     * spec against this exact instance by identity to decide whether to clear the caches.
     */
    public static final ModConfigSpec COMMON_SPEC;
    /**
     * Economy spec. areDebugCommandsEnabled asks it isLoaded() before reading
     * ENABLE_DEBUG_COMMANDS.
     */
    public static final ModConfigSpec SERVER_SPEC;

    /** Cómo se avisa a un jugador de que una de sus órdenes se ha completado. */
    public enum OrderNotices { ACTION_BAR, CHAT, NONE }

    // --- Economía / limitación (alimenta al servidor: leído solo en el SERVIDOR) ---
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_NAME;
    /**
     * Validated against CurrencyStyle.MAX_SIMBOLO, while the name uses MAX_NOMBRE. Name, symbol
     * and CURRENCY_SYMBOL_AFTER are read together into one cached CurrencyStyle, so a change to
     * any of the three reaches formatted amounts only after the caches are invalidated.
     */
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_SYMBOL;
    public static final ModConfigSpec.BooleanValue CURRENCY_SYMBOL_AFTER;
    /**
     * Ranged 0 to one billion and returned unchanged by getStartingBalance, so callers must treat
     * 0 as the disabled value.
     */
    public static final ModConfigSpec.LongValue STARTING_BALANCE;
    /**
     * Stored as a percentage in 0..100. getTaxRate divides by 100, so callers always get a
     * fraction between 0 and 1.
     */
    public static final ModConfigSpec.DoubleValue SALES_TAX_PERCENT;
    /**
     * Same percentage convention: getListingFeePercent turns 1.0 into 0.01 before getListingFee
     * hands it to MarketMath.
     */
    public static final ModConfigSpec.DoubleValue LISTING_FEE_PERCENT;
    public static final ModConfigSpec.LongValue LISTING_FEE_FLAT;
    /**
     * Fallback floor for items missing from MIN_PRICE_PER_ITEM. The range starts at 1, so the
     * fallback is at least one coin.
     */
    public static final ModConfigSpec.LongValue MIN_PRICE_DEFAULT;
    /**
     * 0 disables the cap. The upper bound is the same MarketLimits.MAX_PRECIO used for the default
     * minimum.
     */
    public static final ModConfigSpec.LongValue MAX_PRICE_GLOBAL;
    /**
     * Entries are "id=price" strings. The load-time validator and minPrices both use
     * isValidPairEntry, so an entry that fails it is rejected on load and also skipped when the
     * cache is built.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MIN_PRICE_PER_ITEM;
    /**
     * Server-wide count of active orders. 0 means no cap; the range goes up to one million.
     */
    public static final ModConfigSpec.IntValue MAX_TOTAL_ORDERS;
    /**
     * 0 disables the check. Only the raw factor is exposed here, through getPriceAnomalyFactor.
     */
    public static final ModConfigSpec.DoubleValue PRICE_ANOMALY_FACTOR;
    /**
     * Applied last in getOrderLimitFor through Math.min, so no base value or milestone can push a
     * player's limit past it.
     */
    public static final ModConfigSpec.IntValue MAX_ACTIVE_ORDERS_PER_PLAYER;
    /**
     * Starting value in getOrderLimitFor. Both ranges are 1..100, so this can sit above
     * MAX_ACTIVE_ORDERS_PER_PLAYER; in that case the clamp wins.
     */
    public static final ModConfigSpec.IntValue BASE_ORDER_LIMIT;
    /**
     * "sales=limit" entries checked by isValidPairEntry. A numeric key such as "10" passes that
     * check because ResourceLocation.tryParse accepts digits as a path in the default namespace.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ORDER_LIMIT_MILESTONES;
    /**
     * Seconds, 0..3600. getPublishCooldownMillis multiplies by 1000L, so the maximum becomes
     * 3,600,000 ms.
     */
    public static final ModConfigSpec.IntValue PUBLISH_COOLDOWN_SECONDS;
    /**
     * Minutes, 0..525600. getExpiryMillis converts them to milliseconds in long arithmetic.
     */
    public static final ModConfigSpec.IntValue ORDER_EXPIRY_MINUTES;
    /**
     * Seconds, 0..60. getUndoWindowMillis converts them to milliseconds, and 0 keeps the feature
     * off.
     */
    public static final ModConfigSpec.IntValue UNDO_WINDOW_SECONDS;
    /**
     * Stack count in 1..500, returned unchanged by getMaxMailboxSlots.
     */
    public static final ModConfigSpec.IntValue MAX_MAILBOX_SLOTS;

    // --- Rentas periódicas (sueldos). Por defecto no hay ninguno, así que el conjunto
    //     no cambia NADA hasta que un administrador asigna uno a un jugador. ---
    public static final ModConfigSpec.BooleanValue INCOME_ENABLED;
    /**
     * Off by default. There is no getter in this class; the value is read straight from the field.
     */
    public static final ModConfigSpec.BooleanValue INCOME_PAY_OFFLINE;
    /**
     * At least 1, so a salary that is due pays at least one payout; at most 1000.
     */
    public static final ModConfigSpec.IntValue INCOME_MAX_CATCH_UP;
    /**
     * Entries are validated by parsing the trimmed string with ResourceLocation.tryParse.
     * isBlacklistedInWorldMarket parses them the same way, so the two agree on what counts as an
     * entry.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WORLD_MARKET_BLACKLIST;
    /**
     * Passed as the first argument of the CurvaPrecio that curvaPrecio builds.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_DYNAMIC_PRICING;
    public static final ModConfigSpec.BooleanValue ENABLE_ADMIN_ITEMS_IN_MARKET;
    /**
     * An empty list means no filter. Entries are trimmed and lowercased into
     * tiendasPermitidasCache the first time they are needed after a load.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_ADMIN_SHOPS_IN_MARKET;
    /**
     * Empty by default. It is normalized through ShopIds.normalizar on every read and never
     * cached.
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_BANK_SHOP;
    /**
     * Per-unit fractions. These four doubles and ENABLE_DYNAMIC_PRICING are read fresh into a new
     * CurvaPrecio on each curvaPrecio call, so they bypass the cache and the generation counter.
     */
    public static final ModConfigSpec.DoubleValue PRICE_STEP_PER_BUY;
    public static final ModConfigSpec.DoubleValue PRICE_STEP_PER_SELL;
    /**
     * The floor range 0.05..1.0 and the ceiling range 1.0..10.0 meet at 1.0, so any accepted pair
     * keeps the floor at or below the ceiling.
     */
    public static final ModConfigSpec.DoubleValue PRICE_FLOOR_FACTOR;
    public static final ModConfigSpec.DoubleValue PRICE_CEILING_FACTOR;
    /**
     * Fraction of drift corrected per pass, 0..1. There is no getter here, so it is read directly
     * from the field.
     */
    public static final ModConfigSpec.DoubleValue STABILIZATION_RATE;
    public static final ModConfigSpec.IntValue STABILIZATION_INTERVAL_SECONDS;
    public static final ModConfigSpec.BooleanValue ENABLE_STOCK_REGENERATION;
    public static final ModConfigSpec.DoubleValue STOCK_REGEN_RATE;
    public static final ModConfigSpec.IntValue STOCK_REGEN_INTERVAL_SECONDS;
    /**
     * 0 means no ceiling. stockCapFactor returns the raw multiple unchanged.
     */
    public static final ModConfigSpec.DoubleValue STOCK_CAP_FACTOR;
    /**
     * All four operator exemptions default to false, and each is exposed through its own one-line
     * getter.
     */
    public static final ModConfigSpec.BooleanValue OPS_BYPASS_FEES;
    public static final ModConfigSpec.BooleanValue OPS_BYPASS_LIMITS;
    public static final ModConfigSpec.BooleanValue OPS_BYPASS_COOLDOWN;
    public static final ModConfigSpec.BooleanValue OPS_BYPASS_BLACKLIST;
    public static final ModConfigSpec.BooleanValue ALLOW_CREATIVE_TRADING;
    public static final ModConfigSpec.BooleanValue SNEAK_CLICK_TO_TRADE;
    /**
     * Typed as an enum, so orderFillNotices returns an OrderNotices constant with no string
     * parsing in this class.
     */
    public static final ModConfigSpec.EnumValue<OrderNotices> ORDER_FILL_NOTICES;
    public static final ModConfigSpec.BooleanValue SCHEDULED_PAUSE_ENABLED;
    /**
     * Both ends are ranged 0..23999 and so already lie within one day. isPausedBySchedule only
     * reduces the world time, not these two values.
     */
    public static final ModConfigSpec.IntValue SCHEDULED_PAUSE_FROM;
    public static final ModConfigSpec.IntValue SCHEDULED_PAUSE_TO;
    public static final ModConfigSpec.BooleanValue AUDIT_ENABLED;
    /**
     * Days of log lines kept. 0 keeps everything, as the key's text says.
     */
    public static final ModConfigSpec.IntValue AUDIT_RETENTION_DAYS;

    /**
     * Days of inactivity before archiving; 0 means never.
     */
    public static final ModConfigSpec.IntValue INACTIVE_PURGE_DAYS;
    /**
     * Off by default. isProfilingEnabled returns it unchanged.
     */
    public static final ModConfigSpec.BooleanValue PROFILING_ENABLED;

    /** Activa el subárbol de comandos /market admin debug, pensado para probar el
     *  sistema en un mundo de pruebas. Apagado por defecto. */
    public static final ModConfigSpec.BooleanValue ENABLE_DEBUG_COMMANDS;

    // --- Presentación (NO afecta al servidor: leído en el CLIENTE) ---
    public static final ModConfigSpec.LongValue CONFIRM_PURCHASES_FROM;
    /**
     * Client-side strings that hold enum constant names. They are read through recordado, which
     * falls back to a default on an unknown name, and written through recordar.
     */
    public static final ModConfigSpec.ConfigValue<String> LAST_SORT;
    public static final ModConfigSpec.ConfigValue<String> LAST_TYPE_FILTER;
    public static final ModConfigSpec.ConfigValue<String> LAST_MAILBOX_SORT;
    public static final ModConfigSpec.ConfigValue<String> LAST_TAB;

    static {
        // =====================================================================
        // SERVIDOR: viaja al cliente y manda sobre él.
        // =====================================================================
        ModConfigSpec.Builder server = new ModConfigSpec.Builder();

        // Every push below is matched by a pop before SERVER_SPEC is built. Each group therefore
        // becomes its own TOML table (economy, income, orders and so on), and each key's path
        // follows the table that is open when it is defined.
        server.comment(
                "LK Shop&Market economy. Everything in this file is decided by the server;",
                "clients only receive a copy so the interface can display it.")
                .push("economy");

        // The validator uses a pattern-matching instanceof, so a non-string value fails before
        // CurrencyStyle.valido runs. The symbol below uses the same check with the shorter length
        // limit.
        CURRENCY_NAME = server
                .comment("What this server calls its money, written out in full.",
                        "It replaces the word \"coins\" everywhere the mod writes an amount:",
                        "chat messages, command output and the interface.",
                        "Up to 24 characters, no leading or trailing spaces. Section signs and",
                        "line breaks are rejected: they are formatting codes, and one inside the",
                        "name would swallow the rest of every message that shows a price.")
                .define("currencyName", "Coins", o -> o instanceof String s &&
                        CurrencyStyle.valido(s, CurrencyStyle.MAX_NOMBRE));

        CURRENCY_SYMBOL = server
                .comment("Short mark for the tight spots in the interface -- the balance plate and",
                        "the price columns -- written in FRONT of the figure: \"$1234\".",
                        "Up to 4 characters, same restrictions as currencyName.")
                .define("currencySymbol", "$", o -> o instanceof String s &&
                        CurrencyStyle.valido(s, CurrencyStyle.MAX_SIMBOLO));

        CURRENCY_SYMBOL_AFTER = server
                .comment("Which side of the figure the symbol goes on.",
                        "false (the default) writes it in front, the English way: \"$100\".",
                        "true  writes it behind, separated by a space, the way most other",
                        "languages and most role-playing currencies do: \"100 EUR\", \"100 G\".",
                        "It only affects the symbol. The full name always reads \"100 Coins\".")
                .define("currencySymbolAfter", false);

        // The long literals select the long overload of defineInRange, which yields a LongValue
        // instead of an IntValue.
        STARTING_BALANCE = server
                .comment("Coins a player receives the FIRST time they join. 0 = disabled.",
                         "Granted once per player, so raising this does not pay veterans again.")
                .defineInRange("startingBalance", 0L, 0L, 1_000_000_000L);

        SALES_TAX_PERCENT = server
                .comment("Sales tax, AS A PERCENTAGE (5.0 = 5%).",
                         "Deducted from what the seller receives and removed from the economy:",
                         "this is the main sink against inflation. 0 = no tax.")
                .defineInRange("salesTaxPercent", 5.0, 0.0, 100.0);

        LISTING_FEE_PERCENT = server
                .comment("Listing fee, AS A PERCENTAGE of the order's total value (1.0 = 1%).",
                         "Charged when the order is created whether or not it ever sells,",
                         "which is what discourages listing spam.")
                .defineInRange("listingFeePercent", 1.0, 0.0, 100.0);

        LISTING_FEE_FLAT = server
                .comment("Extra FLAT listing fee, in coins. Added on top of the percentage.",
                         "Useful so listing very cheap items is not free either. 0 = percentage only.")
                .defineInRange("listingFeeFlat", 0L, 0L, 1_000_000L);

        MIN_PRICE_DEFAULT = server
                .comment("Minimum unit price for items that have no entry in minPricePerItem.")
                .defineInRange("minPriceDefault", 1L, 1L, MarketLimits.MAX_PRECIO);

        MAX_PRICE_GLOBAL = server
                .comment("Maximum unit price allowed on any order. 0 = no cap.",
                         "Besides curbing speculation, this stops a typo from publishing",
                         "a billion-coin order by accident.")
                .defineInRange("maxPriceGlobal", 0L, 0L, MarketLimits.MAX_PRECIO);

        // The third argument supplies the template used when a new element is added to the list.
        // The fourth validates each element on its own, so one malformed pair is rejected without
        // discarding the rest.
        MIN_PRICE_PER_ITEM = server
                .comment("Minimum unit price for specific items.",
                         "Entry format: \"modid:item=price\".",
                         "Example: \"minecraft:netherite_ingot=1000\".")
                .defineList("minPricePerItem",
                        List.of(
                                "minecraft:netherite_ingot=1000",
                                "minecraft:netherite_block=8500",
                                "minecraft:diamond=50",
                                "minecraft:diamond_block=420",
                                "minecraft:elytra=2000",
                                "minecraft:totem_of_undying=1500",
                                "minecraft:enchanted_golden_apple=2500"
                        ),
                        () -> "minecraft:diamond=50",
                        entry -> entry instanceof String s && isValidPairEntry(s));

        // Closes the economy table, so the income keys that follow are not nested inside it.
        server.pop(); // economy

        // --- Rentas periódicas ---
        server.comment("Recurring income (salaries), set per player with /market admin income.",
                        "Nothing here creates income by itself: with no entries the whole section",
                        "does nothing at all.")
                .push("income");

        // Defaults to true, but the section's own text says it has no effect until a salary is
        // assigned.
        INCOME_ENABLED = server
                .comment("Master switch. false stops all payouts WITHOUT deleting anything, so it",
                        "can be turned back on and the salaries are still there.")
                .define("incomeEnabled", true);

        INCOME_PAY_OFFLINE = server
                .comment("Whether salaries also accrue while the player is disconnected.",
                        "",
                        "false (the default) means the clock of a due salary is simply pushed forward",
                        "while its owner is away, so nothing piles up. Turning this on makes staying",
                        "logged out pay exactly as well as playing, which is usually the opposite of",
                        "what a salary is meant to encourage.")
                .define("incomePayOfflinePlayers", false);

        // The lower bound of 1 means at least one overdue payout is always paid; the config text
        // explains the amount-times-count cost.
        INCOME_MAX_CATCH_UP = server
                .comment("How many missed payouts a single salary may collect at once.",
                        "",
                        "This is what a server restart runs into: after four hours down, a salary paid",
                        "every minute is 240 payouts overdue. 1 (the default) means the backlog is",
                        "forgiven and only one payment is made. Raise it only if you actually want",
                        "downtime to be paid for, and remember the payment is amount x this number.")
                .defineInRange("incomeMaxCatchUpPayouts", 1, 1, 1000);

        server.pop(); // income

        // --- Órdenes ---
        server.push("orders");

        // Range 1..100. getOrderLimitFor applies it as the final clamp.
        MAX_ACTIVE_ORDERS_PER_PLAYER = server
                .comment("ABSOLUTE cap on simultaneous active orders per player.",
                        "A hard ceiling: no matter how many milestones a player unlocks,",
                        "nobody goes above this.")
                .defineInRange("maxActiveOrdersPerPlayer", 20, 1, 100);

        BASE_ORDER_LIMIT = server
                .comment("Active orders a brand new player starts with, before any milestone.")
                .defineInRange("baseOrderLimit", 3, 1, 100);

        // The order of entries does not matter: getOrderLimitFor keeps the largest limit reached,
        // not the last one it reads.
        ORDER_LIMIT_MILESTONES = server
                .comment("Limit progression: on reaching N completed sales, the cap becomes M.",
                         "Entry format: \"sales=limit\". Example: \"10=5\".",
                         "The highest milestone reached applies, always clamped by maxActiveOrdersPerPlayer.",
                         "Empty list = the limit stays at baseOrderLimit forever.")
                .defineList("orderLimitMilestones",
                        List.of("10=5", "50=8", "200=12"),
                        () -> "10=5",
                        entry -> entry instanceof String s && isValidPairEntry(s));

        PUBLISH_COOLDOWN_SECONDS = server
                .comment("Seconds a player must wait between publishing one order and the next. 0 = no wait.")
                .defineInRange("publishCooldownSeconds", 5, 0, 3600);

        // getExpiryMillis multiplies by 60_000L. At the top of the range that gives 31,536,000,000
        // ms, which is past the int range, so the long literal is what keeps the result correct.
        ORDER_EXPIRY_MINUTES = server
                .comment("Minutes an order lives before expiring. On expiry, whatever was deposited",
                         "goes back to its owner (items to the mailbox, money to the balance).",
                         "0 = orders never expire. Examples: 1440 = 1 day, 10080 = 1 week.")
                .defineInRange("orderExpiryMinutes", 0, 0, 525600);

        UNDO_WINDOW_SECONDS = server
                .comment("Seconds a player has to undo an order they just published.",
                         "Undoing refunds EVERYTHING, listing fee included, and only works while",
                         "nobody has touched the order yet.",
                         "0 = feature disabled (the button never appears).")
                .defineInRange("undoWindowSeconds", 10, 0, 60);

        // 0 turns the cap off; getMaxTotalOrders returns the raw count.
        MAX_TOTAL_ORDERS = server
                .comment("ABSOLUTE cap on active orders in the whole server, across all players.",
                         "Nothing else stops the order book from reaching a size where every",
                         "search, every page and every world save gets slow. Once the cap is hit,",
                         "publishing is refused until something sells, expires or is cancelled.",
                         "0 = no cap (not recommended on a public server).")
                .defineInRange("maxTotalOrders", 20000, 0, 1_000_000);

        // A double in 0..1000, with 0 as the off value. This class only exposes the factor; the
        // comparison against an average is done by its callers.
        PRICE_ANOMALY_FACTOR = server
                .comment("Flag an order whose unit price is more than N times the market average",
                         "for that item, or less than 1/N of it. Operators online are told, and the",
                         "order is written to the audit log as PRICE_ANOMALY.",
                         "It does NOT block the order: an unusual price can be perfectly legitimate.",
                         "Catches both money laundering between accounts and an honest extra zero.",
                         "0 = disabled. Needs at least a few orders of that item to have an average.")
                .defineInRange("priceAnomalyFactor", 10.0, 0.0, 1000.0);

        server.pop(); // orders

        // --- Buzón ---
        server.push("mailbox");

        // The lower bound of 1 keeps the cap from ever being zero.
        MAX_MAILBOX_SLOTS = server
                .comment("How many stacks a player's mailbox can hold.",
                         "Once full, NEW deliveries (purchases, filled sales) are refused with a clear",
                         "message, so the mailbox cannot grow without bound and eventually break the",
                         "world save or the sync packet.",
                         "RETURNS (cancelling, expiry, whatever did not fit when claiming) deliberately",
                         "ignore this cap: those are items the player already owned, and refusing them",
                         "would destroy them.")
                .defineInRange("maxMailboxSlots", 100, 1, 500);

        server.pop(); // mailbox

        // Opens its own table, so the blacklist key is read as
        // worldMarket.worldMarketBlacklistedItems.
        server.push("worldMarket");

        // The validator trims before parsing, exactly as isBlacklistedInWorldMarket does. An entry
        // written with surrounding spaces is therefore accepted on load and still matched at
        // lookup.
        WORLD_MARKET_BLACKLIST = server
                .comment("Items PLAYERS may not sell or place buy orders for on the World Market.",
                         "Format: \"modid:item\", one per entry.",
                         "",
                         "IMPORTANT: this list only affects the player-to-player market. An admin CAN",
                         "still put these items in a Server Shop catalog, and players will be able to",
                         "buy and sell them there normally. That is intentional: the list decides which",
                         "channel an item travels through, it does not ban the item outright.")
                .defineList("worldMarketBlacklistedItems",
                        List.of(
                                "minecraft:bedrock",
                                "minecraft:command_block",
                                "minecraft:barrier",
                                "minecraft:chain_command_block",
                                "minecraft:repeating_command_block",
                                "minecraft:command_block_minecart",
                                "minecraft:structure_block",
                                "minecraft:jigsaw",
                                "minecraft:debug_stick"
                        ),
                        () -> "minecraft:bedrock",
                        entry -> entry instanceof String s && ResourceLocation.tryParse(s.trim()) != null);

        server.pop();

        server.push("serverShops");

        // Read through areDynamicPricesEnabled and passed into CurvaPrecio, not cached.
        ENABLE_DYNAMIC_PRICING = server
                .comment("Enables supply and demand in Server Shops.",
                         "false = prices stay fixed at whatever the administrator set.")
                .define("enableDynamicPricing", true);

        // Up to 0.5 per unit. Bounds on the resulting price come from the floor and ceiling
        // factors below.
        PRICE_STEP_PER_BUY = server
                .comment("How much the buy price RISES for each unit a player buys from the server,",
                         "as a fraction (0.002 = 0.2% per unit).")
                .defineInRange("priceStepPerBuy", 0.002, 0.0, 0.5);

        PRICE_STEP_PER_SELL = server
                .comment("How much the buyback price FALLS for each unit a player sells to the server,",
                         "as a fraction (0.002 = 0.2% per unit).")
                .defineInRange("priceStepPerSell", 0.002, 0.0, 0.5);

        // The floor can never be zero, because the range starts at 0.05.
        PRICE_FLOOR_FACTOR = server
                .comment("Price floor as a fraction of the base price (0.5 = never drops below 50%).")
                .defineInRange("priceFloorFactor", 0.5, 0.05, 1.0);

        // The ceiling cannot drop below the base price, because the range starts at 1.0.
        PRICE_CEILING_FACTOR = server
                .comment("Price ceiling as a fraction of the base price (2.0 = never rises above 200%).")
                .defineInRange("priceCeilingFactor", 2.0, 1.0, 10.0);

        STABILIZATION_RATE = server
                .comment("What fraction of the drift from the base price is corrected each cycle",
                         "(0.1 = 10% of the gap is recovered every time).",
                         "Without this, one buying spree would leave prices skewed forever.",
                         "0 = prices never return to their base.")
                .defineInRange("stabilizationRate", 0.1, 0.0, 1.0);

        STABILIZATION_INTERVAL_SECONDS = server
                .comment("How many seconds between each drift-back-to-base pass.")
                .defineInRange("stabilizationIntervalSeconds", 300, 5, 86400);

        // Exposed unchanged through isStockRegenerationEnabled.
        ENABLE_STOCK_REGENERATION = server
                .comment("Limited stock drifts back toward the level the administrator set.",
                         "",
                         "It works BOTH ways: an entry that players bought out refills, and one they",
                         "flooded by selling drains back down. Without it, limited stock is a",
                         "one-shot allowance -- it runs out once and stays out, or it piles up",
                         "forever because a single farm sold forty thousand units into it.",
                         "",
                         "Entries with infinite stock are not affected: there is nothing to refill.",
                         "",
                         "false = stock only moves when somebody buys or sells (the old behaviour).",
                         "The stockCapFactor ceiling still applies with this off, so an entry that",
                         "fills up then stays full until somebody buys from it.")
                .define("enableStockRegeneration", true);

        STOCK_REGEN_RATE = server
                .comment("What fraction of the gap to the base stock is closed each cycle",
                         "(0.1 = 10% of the missing -- or excess -- units every time).",
                         "The step is never smaller than one unit, or small gaps would never close.")
                .defineInRange("stockRegenRate", 0.1, 0.0, 1.0);

        STOCK_REGEN_INTERVAL_SECONDS = server
                .comment("How many seconds between each stock regeneration pass.")
                .defineInRange("stockRegenIntervalSeconds", 600, 5, 86400);

        // A double in 0..1000. The raising of values below 1.0 described in the key's text is
        // applied by the code that reads stockCapFactor, not here.
        STOCK_CAP_FACTOR = server
                .comment("Ceiling on limited stock, as a multiple of the base stock",
                         "(4.0 = an entry based on 64 units never holds more than 256).",
                         "",
                         "This is what stops players from using a Server Shop as a bottomless",
                         "warehouse: once the entry is full, selling more of that item there is",
                         "refused and the player is told how many still fit. Nothing already in the",
                         "shop is ever destroyed by this -- the excess only drains away through",
                         "stockRegenRate, which is gradual and reversible.",
                         "",
                         "Values below 1.0 are raised to the base stock itself, so a shop can never",
                         "be created already over its own limit. Entries with infinite stock, and",
                         "entries whose base stock is 0, are exempt: there is no reference there to",
                         "take a multiple of.",
                         "0 = no ceiling (selling to a shop piles up without limit, as it did",
                         "before this option existed).")
                .defineInRange("stockCapFactor", 4.0, 0.0, 1000.0);

        // Exposed through areAdminItemsInMarketEnabled. The per-shop flag is checked separately by
        // its callers.
        ENABLE_ADMIN_ITEMS_IN_MARKET = server
                .comment("Shows Server Shop entries inside /market, mixed in with player orders.",
                         "",
                         "They appear as rows owned by SERVER, sorted by price alongside everyone",
                         "else's, and buying one trades against the shop directly: coins and items",
                         "move instantly, and infinite stock stays infinite.",
                         "",
                         "This is a MASTER SWITCH. A shop also has to opt in on its own side, either",
                         "with \"show_in_market\": true in its datapack file or with",
                         "/market admin shop market <shop> true. Nothing is exported by default.")
                .define("enableAdminItemsInMarket", false);

        // defineListAllowEmpty lets the list be empty, which is its "no filter" state. The blank
        // template for a new element passes the bare instanceof check and is then dropped when the
        // cache is built.
        ALLOWED_ADMIN_SHOPS_IN_MARKET = server
                .comment("Optional whitelist ON TOP of the per-shop flag.",
                         "",
                         "EMPTY (the default) means \"no extra filter\": every shop that opted in is",
                         "shown. As soon as it has at least one id, ONLY those ids are shown, even if",
                         "other shops also opted in. It is the quick way to silence an export without",
                         "editing datapack files.")
                .defineListAllowEmpty("allowedAdminShopsInMarket",
                        List.of(),
                        () -> "",
                        entry -> entry instanceof String);

        // No custom validator, so any string is stored. Normalization happens at read time in
        // getDefaultBankShop, and an empty result means no bank.
        DEFAULT_BANK_SHOP = server
                .comment("Id of the Server Shop that /bank opens. EMPTY (the default) = no bank,",
                         "and the /bank command does not exist at all.",
                         "",
                         "Naming a shop here makes it reachable FROM ANYWHERE, which is a deliberate",
                         "exception: every other shop is a place in the world, has to be walked to,",
                         "and closes itself when the player leaves it or when its shopkeeper sleeps.",
                         "A bank opened by command has none of that. What it does NOT skip is the",
                         "shop's own permission level, nor the market pause: buying and selling are",
                         "checked where the coins move, exactly as they are for a shopkeeper.",
                         "",
                         "Use it for a catalog that is meant to be a service and not a storefront.",
                         "The id is the one from /market admin shop list, or the file name of a",
                         "datapack shop; case and surrounding spaces do not matter.")
                .define("defaultBankShop", "");

        server.pop(); // serverShops

        // --- Exenciones para administradores ---
        server.comment("Exemptions for operators (permission level 2 or higher).",
                "Meant for testing the market without skewing the economy, not for giving",
                "an advantage: by default operators play by the same rules as everyone.")
                .push("adminBypass");

        // Returned as-is by opsBypassFees. Checking for operator permission is left to the
        // callers.
        OPS_BYPASS_FEES = server
                .comment("Operators pay no listing fee and no sales tax.")
                .define("opsBypassFees", false);

        OPS_BYPASS_LIMITS = server
                .comment("Operators ignore the active order cap and the mailbox cap.")
                .define("opsBypassLimits", false);

        OPS_BYPASS_COOLDOWN = server
                .comment("Operators ignore the wait between publishing orders.")
                .define("opsBypassCooldown", false);

        OPS_BYPASS_BLACKLIST = server
                .comment("Operators may list worldMarketBlacklistedItems on the World Market.",
                         "Leave this false unless you know what you are doing: that list is what keeps",
                         "creative-only blocks from circulating between players.")
                .define("opsBypassBlacklist", false);

        server.pop();

        server.push("gameModes");

        // Defaults to false; allowCreativeTrading exposes it unchanged.
        ALLOW_CREATIVE_TRADING = server
                .comment("Whether players in CREATIVE mode may sell to Server Shops, publish buy or",
                         "sell orders, and sell into other players' buy orders.",
                         "Creative conjures items out of nothing; letting it sell turns them into real",
                         "money for everyone's economy. Buying stays allowed either way: it only spends.",
                         "Applies to operators too -- turn this on for a creative-only server.")
                .define("allowCreativeTrading", false);

        server.pop();

        server.push("directTrade");

        // Defaults to true. The three-second throttle in the key's text is enforced by the click
        // handler, not in this class.
        SNEAK_CLICK_TO_TRADE = server
                .comment("Whether sneaking and right-clicking another player with an EMPTY main hand",
                         "sends them a trade request, exactly like /trade <player>.",
                         "The click is never consumed, so other mods still see it, and each player can",
                         "only send one request this way every 3 seconds.",
                         "Turn it off if players keep sending requests by accident.")
                .define("sneakClickToTrade", true);

        server.pop();

        server.push("notifications");

        // defineEnum stores the constant's name in the file and defaults to ACTION_BAR.
        ORDER_FILL_NOTICES = server
                .comment("How a player is told that one of their orders was filled while they were",
                         "away from the market. Sales that land close together are grouped into a",
                         "single notice (about 1.5 s) instead of one chat line each.",
                         "ACTION_BAR = one line above the hotbar and a quiet sound.",
                         "CHAT = one line in the chat.",
                         "NONE = no notice (the mailbox and the balance are still updated).",
                         "With the market screen open, the notice always shows inside the panel.")
                .defineEnum("orderFillNotices", OrderNotices.ACTION_BAR);

        server.pop();

        // --- Pausa programada (solo SERVIDOR) ---
        server.push("scheduledPause");

        // The key is just "enabled"; the enclosing scheduledPause table is what tells it apart.
        SCHEDULED_PAUSE_ENABLED = server
                .comment("Closes the market automatically during a window of the Minecraft day.",
                         "The manual pause of /market admin market pause is independent and still works:",
                         "the market is closed if EITHER of the two says so, so a scheduled window can",
                         "never reopen something an operator closed on purpose.")
                .define("enabled", false);

        // The defaults, 13000 to 23000, give a window that stays within one day.
        SCHEDULED_PAUSE_FROM = server
                .comment("Day tick at which the market closes. 0 = dawn, 6000 = noon,",
                         "13000 = dusk, 18000 = midnight.")
                .defineInRange("fromTick", 13000, 0, 23999);

        SCHEDULED_PAUSE_TO = server
                .comment("Day tick at which it opens again. It MAY be smaller than fromTick:",
                         "that simply means the window crosses midnight, which is the usual case",
                         "for a night closure.")
                .defineInRange("toTick", 23000, 0, 23999);

        server.pop();

        // --- Auditoría (solo SERVIDOR) ---
        server.push("audit");

        // Read through isAuditEnabled. Writing the log file itself is done by other code.
        AUDIT_ENABLED = server
                .comment("Records order creations, cancellations, expiries, transactions and admin",
                         "actions in logs/telsalio-audit.log.")
                .define("auditEnabled", true);

        AUDIT_RETENTION_DAYS = server
                .comment("How many days of log lines are kept. Older entries are dropped when the",
                         "server starts, so the file does not grow without bound.",
                         "0 = never delete anything (the file grows indefinitely).")
                .defineInRange("auditRetentionDays", 30, 0, 3650);

        // Still inside the "audit" table, which is popped only after PROFILING_ENABLED, so both of
        // these keys live under audit.* in the file.
        INACTIVE_PURGE_DAYS = server
                .comment("Days without connecting after which a player's market data is archived",
                         "out of the live save file (balance, stats and reputation).",
                         "Only touches players with NO active orders and an EMPTY mailbox, so",
                         "nothing in custody is ever archived. The data is written to",
                         "exports/telsalio-archive-<date>.json before being removed, so it can",
                         "be restored by hand if that player ever comes back.",
                         "0 = never purge.")
                .defineInRange("inactivePurgeDays", 0, 0, 3650);

        PROFILING_ENABLED = server
                .comment("Times the market's own operations and reports them with",
                         "/market admin market profile.",
                         "Meant for answering 'the market causes lag' with numbers instead of",
                         "guesses. The cost is one nanoTime pair per operation, but it is off by",
                         "default because nobody should pay for it without asking.")
                .define("profilingEnabled", false);

        server.pop();

        // --- Herramientas de prueba (solo SERVIDOR) ---
        server.comment("QA tooling. Meant for a test world, not for a public server.")
                .push("debug");

        // areDebugCommandsEnabled only reads this after confirming SERVER_SPEC is loaded.
        ENABLE_DEBUG_COMMANDS = server
                .comment("Enables the /market admin debug subtree: order-book stress generation,",
                         "mailbox overflow tests, economy and dynamic-pricing self-checks, a",
                         "single-unit race test and the linked-villager inspector.",
                         "OFF by default. It is operator-only either way, but these commands can",
                         "create thousands of fake orders and mailbox entries in one go, and the",
                         "generated orders hand out items that were never deposited by anyone.",
                         "Set it to true in a test world, run your checks, and set it back.",
                         "While false the whole subtree does not exist, tab completion included.")
                .define("enableDebugCommands", false);

        server.pop();

        // Built after the debug table is popped, which closes the last open table.
        SERVER_SPEC = server.build();

        // =====================================================================
        // COMÚN: presentación.
        // =====================================================================
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();

        // A separate builder, so these keys go into COMMON_SPEC and never mix with the server
        // spec.
        common.comment("LK Shop&Market presentation settings.",
                       "Economy rules are NOT here: they live in telsalio-server.toml,",
                       "in this same config/ folder. A single world can override that file",
                       "by holding its own copy at <world>/serverconfig/telsalio-server.toml.")
                .push("interface");

        // The upper bound is Long.MAX_VALUE, so any non-negative long is accepted;
        // getConfirmThreshold returns it unchanged.
        CONFIRM_PURCHASES_FROM = common
                .comment("Total value from which a purchase asks for confirmation in the interface.",
                         "0 = always confirm. A very high value = never confirm.")
                .defineInRange("confirmPurchasesFrom", 1000L, 0L, Long.MAX_VALUE);

        // Estado persistente del panel: se guarda con save() en cada cambio (ver recordar).
        LAST_SORT = common
                .comment("Last sort order used in Browse. The GUI writes this by itself.",
                         "One of: PRECIO_ASC, PRECIO_DESC, CANTIDAD, FECHA.")
                .define("lastSortOrder", "PRECIO_ASC");

        // Stored as a plain string. Only a value that matches a constant of the enum passed to
        // recordado comes back as that constant; anything else becomes the default.
        LAST_TYPE_FILTER = common
                .comment("Last type filter used in Browse. The GUI writes this by itself.",
                         "One of: TODAS, SOLO_VENTAS, SOLO_COMPRAS.")
                .define("lastTypeFilter", "TODAS");

        LAST_MAILBOX_SORT = common
                .comment("Last sort order used in the mailbox. The GUI writes this by itself.",
                         "One of: RECIBIDO, NOMBRE, CANTIDAD.")
                .define("lastMailboxSort", "RECIBIDO");

        // Same convention as the other remembered selections: written by recordar, read by
        // recordado.
        LAST_TAB = common
                .comment("Tab the market opens on. The GUI writes this by itself when it closes.",
                         "One of: EXPLORAR, CREAR, MIS_ORDENES, BUZON, STATS.",
                         "Server Shops always open on their catalog.")
                .define("lastTab", "EXPLORAR");

        common.pop();

        // Built after the interface table is popped.
        COMMON_SPEC = common.build();
    }

    /** Verifica que una entrada "clave=número" tiene una clave y una cifra de verdad:
     *  exige el '=' con algo a cada lado. */
    private static boolean isValidPairEntry(String s) {
        // indexOf finds the first '='. In "a=b=3" the number part is "b=3", which fails the parse
        // below.
        int eq = s.indexOf('=');
        // Rejects "=50" (eq is 0), "diamond" (eq is -1) and "diamond=" (eq is the last index), so
        // both substrings taken below are non-empty.
        if (eq <= 0 || eq == s.length() - 1) return false;
        try {
            // Parsed only as a test. Any long passes here, although getOrderLimitFor later reads
            // milestone limits with Integer.parseInt and skips values outside the int range.
            Long.parseLong(s.substring(eq + 1).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // The key is checked last. For "minecraft:diamond=50", eq is 17, "50" parses, and
        // "minecraft:diamond" is a valid location, so the method returns true.
        return ResourceLocation.tryParse(s.substring(0, eq).trim()) != null;
    }

    // =========================================================================
    // Caché con invalidación
    // =========================================================================
    //
    // Los valores derivados de la config se calculan una vez y se descartan cuando la
    // config se recarga. Todos se protegen con el mismo lock.
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * null means not built yet. minPrices fills it under LOCK, and invalidateCaches resets it.
     */
    private static Map<ResourceLocation, Long> minPriceCache = null;
    /**
     * Same lifecycle as minPriceCache, built in isBlacklistedInWorldMarket.
     */
    private static Set<ResourceLocation> blacklistCache = null;

    /**
     * Número de recargas de config desde el arranque. Quien cachee algo que dependa de
     * la config compara su valor con este contador en cada uso: si no coincide, la
     * config cambió y hay que recalcular.
     */
    private static volatile int generacion = 0;

    /**
     * Read without the lock. The field is volatile, so an increment made inside invalidateCaches
     * is visible to the next reader on any thread.
     */
    public static int generacion() {
        return generacion;
    }

    /**
     * All four caches are cleared in one locked section. A reader that holds LOCK therefore never
     * sees some caches reset and others still holding old values.
     */
    private static void invalidateCaches() {
        LOCK.lock();
        try {
            minPriceCache = null;
            blacklistCache = null;
            tiendasPermitidasCache = null;
            currencyCache = null;
            // Incremented inside the lock, so two concurrent invalidations cannot lose an
            // increment. It rises on every load or reload of either spec, including the first
            // load.
            generacion++;
        } finally {
            LOCK.unlock();
        }
    }

    // Nombre y símbolo de la moneda, leídos una vez por recarga.
    private static CurrencyStyle currencyCache = null;

    /** Formato de la moneda, tomado de la config una sola vez hasta la siguiente recarga. */
    public static CurrencyStyle currencyStyle() {
        // Holding the lock across the null check and the assignment means concurrent first callers
        // build a single CurrencyStyle. They all receive that same instance until the next
        // invalidation.
        LOCK.lock();
        try {
            if (currencyCache == null) {
                currencyCache = new CurrencyStyle(
                        CURRENCY_NAME.get(),
                        CURRENCY_SYMBOL.get(),
                        CURRENCY_SYMBOL_AFTER.get());
            }
            return currencyCache;
        } finally {
            LOCK.unlock();
        }
    }

    /** Una cifra con el nombre completo de la moneda, p. ej. "1234 Coins". */
    public static String moneda(long cantidad) {
        // Goes through the cached style, so a renamed currency appears in new text only after a
        // config reload has cleared currencyCache.
        return currencyStyle().conNombre(cantidad);
    }

    /** Monedas que recibe un jugador la primera vez que entra. 0 = desactivado. */
    public static long getStartingBalance() {
        return STARTING_BALANCE.get();
    }

    /** Fracción que el mercado SE QUEDA del valor de cada venta (5.0 se guarda como 0.05). */
    public static double getTaxRate() {
        // 5.0 becomes 0.05. The 0..100 range keeps the result between 0 and 1.
        return SALES_TAX_PERCENT.get() / 100.0;
    }

    /** Fracción del valor total que se cobra al PUBLICAR (1.0 se guarda como 0.01). */
    public static double getListingFeePercent() {
        // 1.0 becomes 0.01, the form getListingFee passes on to MarketMath.
        return LISTING_FEE_PERCENT.get() / 100.0;
    }

    /** Tarifa plana en monedas que se suma al porcentaje en cada publicación. */
    public static long getFlatListingFee() {
        return LISTING_FEE_FLAT.get();
    }

    /**
     * Cuánto se queda el mercado por poner una orden de {@code valorTotal} monedas en
     * el mundo: parte fija más parte proporcional. La fórmula vive en {@link MarketMath}.
     */
    public static long getListingFee(long valorTotal) {
        // Passes the raw flat fee and the percentage already turned into a fraction. With the
        // defaults (flat 0, 1.0%) the fraction is 0.01; how the result is rounded is decided by
        // MarketMath.
        return MarketMath.comisionPublicacion(
                valorTotal, LISTING_FEE_FLAT.get(), getListingFeePercent());
    }

    public static long getDefaultMinPrice() {
        return MIN_PRICE_DEFAULT.get();
    }

    /** 0 = sin límite global. */
    public static long getMaxPrice() {
        return MAX_PRICE_GLOBAL.get();
    }

    /**
     * Precio mínimo aplicable a un ítem: el de su entrada en minPricePerItem o, si no
     * tiene, el mínimo por defecto.
     */
    public static long getMinPrice(Item item) {
        // The item's registry key is the lookup key for minPricePerItem entries.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Without a key, the default floor is returned without building or touching the cache.
        if (id == null) return MIN_PRICE_DEFAULT.get();
        // The default is read live on each call. With the default list, a diamond resolves to 50
        // from the table, while an item with no entry falls back to minPriceDefault, which is 1.
        return minPrices().getOrDefault(id, MIN_PRICE_DEFAULT.get());
    }

    /** Tabla completa de precios mínimos. Devuelve una copia. */
    public static Map<ResourceLocation, Long> getAllMinPrices() {
        // Returns a copy, so a caller can change the map without altering the shared cache.
        return new HashMap<>(minPrices());
    }

    /**
     * Returns the cached map itself, not a copy. Both callers in this class only read from it.
     */
    private static Map<ResourceLocation, Long> minPrices() {
        LOCK.lock();
        try {
            if (minPriceCache == null) {
                Map<ResourceLocation, Long> map = new HashMap<>();
                // The map is filled locally and assigned only after the loop, so the field never
                // holds a half-built table.
                for (String entry : MIN_PRICE_PER_ITEM.get()) {
                    if (!isValidPairEntry(entry)) continue; // entrada corrupta: se ignora, no tumba la lista
                    int eq = entry.indexOf('=');
                    // parse is used here because isValidPairEntry has already confirmed that
                    // tryParse accepts the same trimmed key. With duplicate keys, the later entry
                    // overwrites the earlier one.
                    map.put(ResourceLocation.parse(entry.substring(0, eq).trim()),
                            Long.parseLong(entry.substring(eq + 1).trim()));
                }
                minPriceCache = map;
            }
            return minPriceCache;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Si un ítem NO se puede publicar en el World Market, según la lista explícita de la
     * config. Un ítem sin id registrado cuenta como bloqueado.
     */
    public static boolean isBlacklistedInWorldMarket(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // An item with no registry key is reported as blocked, so it cannot be listed.
        if (id == null) return true;
        LOCK.lock();
        try {
            if (blacklistCache == null) {
                Set<ResourceLocation> set = new HashSet<>();
                // Entries that do not parse are dropped silently. One bad line does not stop the
                // others from taking effect.
                for (String entry : WORLD_MARKET_BLACKLIST.get()) {
                    ResourceLocation rl = ResourceLocation.tryParse(entry.trim());
                    if (rl != null) set.add(rl);
                }
                blacklistCache = set;
            }
            // Membership is by exact ResourceLocation, so the namespace must match as well as the
            // path.
            return blacklistCache.contains(id);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Cuántas órdenes activas puede tener un jugador con {@code ventas} ventas completadas.
     * Los hitos se recalculan en cada llamada y el resultado nunca supera
     * maxActiveOrdersPerPlayer.
     */
    public static int getOrderLimitFor(long ventas) {
        // The limit starts from the base and only ever rises through milestones before the final
        // clamp.
        int limite = BASE_ORDER_LIMIT.get();
        // Re-read and reparsed on every call. Nothing here is cached, so a reload takes effect
        // immediately.
        for (String entry : ORDER_LIMIT_MILESTONES.get()) {
            int eq = entry.indexOf('=');
            // Skips entries with no '=' or an empty key. Unlike isValidPairEntry, a trailing '='
            // gets past this check, but Integer.parseInt then throws on the empty string and the
            // catch below absorbs it.
            if (eq <= 0) continue;
            try {
                long ventasNecesarias = Long.parseLong(entry.substring(0, eq).trim());
                // Integer.parseInt, not Long. A limit outside the int range throws, and that entry
                // is skipped.
                int limiteHito = Integer.parseInt(entry.substring(eq + 1).trim());
                // With the defaults (base 3; 10=5, 50=8, 200=12) and 60 sales: 10=5 raises the
                // limit to 5, 50=8 raises it to 8, 200=12 is not reached. The result is 8, and
                // min(8, 20) leaves it at 8.
                if (ventas >= ventasNecesarias && limiteHito > limite) limite = limiteHito;
            } catch (NumberFormatException ignorada) {
                // Entrada corrupta: se ignora en vez de tumbar la lista completa.
            }
        }
        // The clamp applies even with no milestones: a base of 3 with a maximum of 2 returns 2.
        return Math.min(limite, MAX_ACTIVE_ORDERS_PER_PLAYER.get());
    }

    /** 0 = sin enfriamiento. */
    public static long getPublishCooldownMillis() {
        // The int value is multiplied by a long literal, so the product is computed in long: 5
        // becomes 5000 ms.
        return PUBLISH_COOLDOWN_SECONDS.get() * 1000L;
    }

    /** 0 = las órdenes no caducan. */
    public static long getExpiryMillis() {
        // 1440 minutes becomes 86,400,000 ms; 0 stays 0, meaning no expiry.
        return ORDER_EXPIRY_MINUTES.get() * 60_000L;
    }

    /** 0 = no hay ventana de deshacer. */
    public static long getUndoWindowMillis() {
        // The 0..60 second range gives at most 60,000 ms.
        return UNDO_WINDOW_SECONDS.get() * 1_000L;
    }

    public static int getMaxMailboxSlots() {
        return MAX_MAILBOX_SLOTS.get();
    }

    public static boolean areAdminItemsInMarketEnabled() {
        return ENABLE_ADMIN_ITEMS_IN_MARKET.get();
    }

    /** Lista blanca de tiendas, ya recortada y en minúsculas. Se invalida con las demás
     *  en {@link #invalidateCaches()}. */
    private static Set<String> tiendasPermitidasCache = null;

    /** Si una tienda del catálogo puede salir en el mercado global según la lista blanca
     *  del servidor. Lista vacía = sin filtro. Es solo la mitad de la regla: la otra es
     *  la marca propia de cada tienda. */
    public static boolean isAdminShopAllowedInMarket(String shopId) {
        // A null id is refused even when the whitelist is empty and every other shop would pass.
        if (shopId == null) return false;
        LOCK.lock();
        try {
            if (tiendasPermitidasCache == null) {
                Set<String> set = new HashSet<>();
                for (String entrada : ALLOWED_ADMIN_SHOPS_IN_MARKET.get()) {
                    // Null entries count as blank. Lowercasing with Locale.ROOT keeps the result
                    // independent of the server's default locale.
                    String limpio = entrada == null ? "" : entrada.trim().toLowerCase(java.util.Locale.ROOT);
                    if (!limpio.isEmpty()) set.add(limpio);
                }
                tiendasPermitidasCache = set;
            }
            // An empty set lets every shop through, including when the list holds only blank
            // entries.
            if (tiendasPermitidasCache.isEmpty()) return true;
            // The shop id is lowercased but not trimmed. A config entry " Bank " matches "BANK",
            // but "BANK " with a trailing space does not.
            return tiendasPermitidasCache.contains(shopId.toLowerCase(java.util.Locale.ROOT));
        } finally {
            LOCK.unlock();
        }
    }

    /** Id normalizado del catálogo que abre /bank, o vacío si no hay banco. */
    public static String getDefaultBankShop() {
        // Normalized on every call and not cached, so a changed value is picked up without
        // invalidation.
        return com.telsalio.common.market.ShopIds.normalizar(DEFAULT_BANK_SHOP.get());
    }

    /** ¿Hay un banco configurado? */
    public static boolean hayBancoConfigurado() {
        // True when the normalized id is non-empty. An empty setting means no bank.
        return !getDefaultBankShop().isEmpty();
    }

    public static boolean areDynamicPricesEnabled() {
        return ENABLE_DYNAMIC_PRICING.get();
    }

    /** La curva de precios de las tiendas del servidor, leída de la config. */
    public static CurvaPrecio curvaPrecio() {
        // A new curve is built on each call from live values, in the order: enabled, buy step,
        // sell step, floor, ceiling. With the defaults these are true, 0.002, 0.002, 0.5 and 2.0.
        return new CurvaPrecio(
                areDynamicPricesEnabled(),
                PRICE_STEP_PER_BUY.get(),
                PRICE_STEP_PER_SELL.get(),
                PRICE_FLOOR_FACTOR.get(),
                PRICE_CEILING_FACTOR.get());
    }

    /** Cuánto puede crecer un stock limitado por encima de su base. 0 = sin tope. */
    public static double stockCapFactor() {
        // The raw multiple, with 0 meaning no ceiling; values below 1.0 are not raised here.
        return STOCK_CAP_FACTOR.get();
    }

    public static boolean isStockRegenerationEnabled() {
        return ENABLE_STOCK_REGENERATION.get();
    }

    public static boolean allowCreativeTrading() {
        return ALLOW_CREATIVE_TRADING.get();
    }

    public static boolean sneakClickToTrade() {
        return SNEAK_CLICK_TO_TRADE.get();
    }

    public static OrderNotices orderFillNotices() {
        return ORDER_FILL_NOTICES.get();
    }

    // --- Exenciones para administradores ---

    public static boolean opsBypassFees() {
        return OPS_BYPASS_FEES.get();
    }

    public static boolean opsBypassLimits() {
        return OPS_BYPASS_LIMITS.get();
    }

    public static boolean opsBypassCooldown() {
        return OPS_BYPASS_COOLDOWN.get();
    }

    public static boolean opsBypassBlacklist() {
        return OPS_BYPASS_BLACKLIST.get();
    }

    // --- Pausa programada ---

    public static boolean isScheduledPauseEnabled() {
        return SCHEDULED_PAUSE_ENABLED.get();
    }


    public static int scheduledPauseFrom() {
        return SCHEDULED_PAUSE_FROM.get();
    }

    public static int scheduledPauseTo() {
        return SCHEDULED_PAUSE_TO.get();
    }

    /**
     * Si el tiempo de mundo {@code tiempoMundo} cae dentro de la ventana de pausa programada.
     * El tiempo se reduce primero a la hora del día, en [0, 24000).
     *
     * Formas de ventana:
     *   - desde < hasta: la pausa cubre ese tramo dentro del mismo día.
     *   - desde > hasta: la pausa cruza la medianoche; cubre lo que queda HASTA el final
     *     del día y lo que hay DESDE el inicio.
     *   - desde == hasta: ventana vacía, no pausa nada nunca.
     */
    public static boolean isPausedBySchedule(long tiempoMundo) {
        // When the pause is disabled, the method returns false before reading either tick value.
        if (!isScheduledPauseEnabled()) return false;
        int desde = scheduledPauseFrom();
        int hasta = scheduledPauseTo();
        // Equal ends describe an empty window, so nothing is ever paused.
        if (desde == hasta) return false;
        // floorMod keeps the result non-negative: -1000 maps to 23000 and 30000 maps to 6000.
        long hora = Math.floorMod(tiempoMundo, 24000L);
        // The start is inclusive and the end exclusive. With 13000..23000, 18000 is paused and
        // 23000 is not. With 22000..2000, which crosses midnight, 23500 and 1000 are paused while
        // 5000 is not.
        return desde < hasta
                ? hora >= desde && hora < hasta
                : hora >= desde || hora < hasta;
    }

    // --- Auditoría ---

    public static boolean isAuditEnabled() {
        return AUDIT_ENABLED.get();
    }

    public static int getAuditRetentionDays() {
        return AUDIT_RETENTION_DAYS.get();
    }

    public static int getMaxTotalOrders() {
        return MAX_TOTAL_ORDERS.get();
    }

    /** Factor por encima del cual un precio se considera anómalo. 0 = desactivado. */
    public static double getPriceAnomalyFactor() {
        return PRICE_ANOMALY_FACTOR.get();
    }

    /** Tras cuántos días sin entrar se archiva. 0 = nunca. */
    public static int getInactivePurgeDays() {
        return INACTIVE_PURGE_DAYS.get();
    }

    public static boolean isProfilingEnabled() {
        return PROFILING_ENABLED.get();
    }

    // --- Presentación ---

    public static long getConfirmThreshold() {
        return CONFIRM_PURCHASES_FROM.get();
    }

    /**
     * Una selección persistida, cayendo a {@code porDefecto} si el valor no corresponde a
     * ninguna constante del enum.
     */
    public static <E extends Enum<E>> E recordado(ModConfigSpec.ConfigValue<String> valor, Class<E> tipo, E porDefecto) {
        // Trimmed and uppercased with Locale.ROOT before lookup, so " precio_desc " resolves to
        // PRECIO_DESC.
        try {
            return Enum.valueOf(tipo, valor.get().trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignorado) {
            // An unknown name throws IllegalArgumentException and a null value throws
            // NullPointerException. Both are RuntimeExceptions, so either one yields porDefecto.
            return porDefecto;
        }
    }

    /** Guarda la selección AL MOMENTO. */
    public static void recordar(ModConfigSpec.ConfigValue<String> valor, Enum<?> nuevo) {
        // Stores the constant's exact name, the form recordado maps back with valueOf. The
        // equality test is case-sensitive, so a stored "precio_asc" is rewritten as "PRECIO_ASC".
        String nombre = nuevo.name();
        if (nombre.equals(valor.get())) return; // evitar un save() sin cambios
        // The value is set before save() so the write includes the new value.
        valor.set(nombre);
        valor.save();
    }

    /** Si los comandos de prueba están activos: exige que la config del servidor esté
     *  cargada y que enableDebugCommands esté encendido. */
    public static boolean areDebugCommandsEnabled() {
        // && short-circuits, so ENABLE_DEBUG_COMMANDS is read only once the server spec reports it
        // is loaded.
        return SERVER_SPEC.isLoaded() && ENABLE_DEBUG_COMMANDS.get();
    }

    // =========================================================================
    // Recarga
    // =========================================================================
    @SubscribeEvent
    public static void onConfigChanged(ModConfigEvent event) {
        // Compared by identity with the two spec instances built above. Events for any other
        // configuration leave the caches alone.
        IConfigSpec spec = event.getConfig().getSpec();
        // Any ModConfigEvent for either spec, whether a load or a reload, clears all four caches
        // at once, including those that read only the other spec.
        if (spec == SERVER_SPEC || spec == COMMON_SPEC) invalidateCaches();
    }
}
