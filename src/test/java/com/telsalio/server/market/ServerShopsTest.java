/*
 * Drives server shops end to end through an example game console, with commands typed as text and
 * edit and trade payloads delivered the way the shop screen sends them. Each test boots a console
 * in a temporary directory and may rewrite lines of the server config before players join.
 * Everything the console prints goes into one shared buffer, and send slices it from a mark so
 * each payload's checks see only its own output. Shops are read back through ShopRegistry and
 * balances through EconomyData, so assertions check server state directly rather than only chat
 * text.
 */
package com.telsalio.server.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.ServerShopEntry;
import com.telsalio.common.market.ShopDefinition;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.ServerShopEditPacket;
import com.telsalio.network.packets.ServerShopEditPacket.Accion;
import com.telsalio.network.packets.ServerShopTradePacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;

import example.GameConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server shops (J18-J23) through the example console: commands as typed, payloads as the screen sends them. */
class ServerShopsTest {

    /**
     * JUnit gives each test a fresh directory, so config, world and datapack files never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    /**
     * This buffer is never cleared, so send records its length before delivering and keeps only
     * the tail.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private GameConsole c;
    /**
     * trade and edit post-increment this, so the first payload carries 1, the next 2, and so on.
     */
    private long nonce = 1;

    @AfterEach
    void close() {
        // c stays null only if the test failed before boot assigned it.
        if (c != null) c.close();
    }

    /** Boots a console; the config lines (from, to) are edited before anyone joins. Alex (op) is local, Bob plain. */
    private void boot(String... config) throws IOException {
        // The stream autoflushes and writes UTF-8, which matches how send decodes the buffer.
        c = new GameConsole(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        c.boot();
        // Arguments come in (from, to) pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException; they are applied after boot, once the config file
        // exists, and before anyone joins.
        for (int i = 0; i < config.length; i += 2) config(config[i], config[i + 1]);
        // Alex joins as operator so the admin shop commands work, while Bob stays a plain player
        // for the refusal checks.
        c.exec("join Alex op");
        c.exec("join Bob");
        c.exec("tick 20");
    }

    /** Edits telsalio-server.toml; the console reads the change before the next line. */
    private void config(String from, String to) throws IOException {
        Path toml = dir.resolve("config/telsalio-server.toml");
        String text = Files.readString(toml);
        // When the default line is missing, the test fails with that line as its message instead
        // of leaving the file unchanged without notice.
        assertTrue(text.contains(from), from);
        // String.replace changes every occurrence of from, not just the first one.
        Files.writeString(toml, text.replace(from, to));
    }

    private static String chat(String name, String key, Object... args) {
        // Builds the console's chat format, "[chat name] " followed by the resolved translation,
        // so assertions compare against the exact text the game prints.
        return "[chat " + name + "] " + Component.translatable(key, args).getString();
    }

    private ShopDefinition shop(String id) {
        // This can return null; the tests rely on that after a delete and before a reload.
        return ShopRegistry.resolve(c.server(), id);
    }

    private long balance(String name) {
        return EconomyData.get(c.server()).getBalance(c.player(name).getUUID());
    }

    private int count(String name, net.minecraft.world.item.Item item) {
        // Adds up every main-inventory stack holding the item, so several partial stacks count
        // together.
        return c.player(name).getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** A payload from the named player, as the screen sends it, then a few ticks; returns what was printed. */
    private String send(String name, CustomPacketPayload payload) {
        // The mark is the character count printed so far, and taking the substring from it keeps
        // only what this payload and its ticks printed.
        int mark = printed.toString(StandardCharsets.UTF_8).length();
        c.deliver(c.player(name), payload);
        // Six ticks give the server time to handle the payload and print its replies before the
        // output is sliced.
        c.exec("tick 6");
        return printed.toString(StandardCharsets.UTF_8).substring(mark);
    }

    private String trade(String name, boolean buy, long entry, int amount) {
        // buy true buys from the shop and false sells to it; entry is the catalogue entry id.
        return send(name, new ServerShopTradePacket(buy, entry, amount, nonce++));
    }

    private String edit(String name, Accion action, long entry, long buy, long sell, int stock) {
        // For AÑADIR the entry is 0 and the item comes from the input slot; for EDITAR and
        // ELIMINAR it is the id of the line.
        return send(name, new ServerShopEditPacket(action, entry, buy, sell, stock, nonce++));
    }

    /** The player's open shop window gets the stack of hotbar slot {@code hotbar} in its input slot. */
    private void putInSlot(String name, int hotbar) {
        ServerPlayer p = c.player(name);
        MarketMenu menu = (MarketMenu) p.containerMenu;
        // PICKUP on menu slot 28 + hotbar lifts that hotbar stack onto the cursor, and the second
        // PICKUP drops it into the input slot; the order matters because the cursor is empty until
        // the first click.
        menu.clicked(28 + hotbar, 0, ClickType.PICKUP, p);
        menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, p);
    }

    /** Alex creates shop "central" and adds a diamond line (buy 100, sell 80, stock) and an emerald line. */
    private void centralWithCatalog(int diamondStock) {
        c.exec("Alex: /market admin shop create central Central Store");
        c.exec("give Alex minecraft:diamond 1");
        c.exec("give Alex minecraft:emerald 1");
        c.exec("Alex: /market admin shop open central");
        // The diamond is put in through hotbar 0 and the emerald through hotbar 1, matching the
        // order they were given.
        putInSlot("Alex", 0);
        edit("Alex", Accion.AÑADIR, 0, 100, 80, diamondStock);
        putInSlot("Alex", 1);
        // A buy price of 0 gives the emerald line only a sell side, which is why the market later
        // shows three rows rather than four; its stock of 2 sets the cap of 8 used in the J21
        // test.
        edit("Alex", Accion.AÑADIR, 0, 0, 10, 2);
    }

    // ── J18 ──

    @Test
    void shopIsCreatedListedShownInTheMarketAndDeleted() throws IOException {
        boot("enableAdminItemsInMarket = false", "enableAdminItemsInMarket = true");
        centralWithCatalog(64);
        // The catalogue has two lines, one per successful AÑADIR.
        assertEquals(2, shop("central").catalogo.size());

        String list = c.exec("Alex: /market admin shop list");
        assertTrue(list.contains("central"), list);
        assertTrue(list.contains("Central Store"), list);
        assertTrue(c.exec("Alex: /market admin shop market central true")
                .contains(chat("Alex", "commands.telsalio.admin.shop_market_on", "central")));
        assertTrue(c.exec("Alex: /market admin shop list")
                .contains(Component.translatable("commands.telsalio.admin.shop_in_market").getString()));

        // Ticks pass before /market so the shop's market flag is in effect when the listing is
        // built.
        c.exec("tick 20");
        c.exec("Alex: /market");
        c.exec("tick 5");
        // Alex's market (local client) now lists the shop's rows, owned by SERVER: sell diamond, buy diamond, buy emerald.
        assertEquals(3, ClientMarketCache.getTotalOrdenes());
        assertFalse(ClientMarketCache.getOrders().isEmpty());
        assertTrue(ClientMarketCache.getOrders().stream()
                .allMatch(o -> AdminMarketListings.SERVIDOR_NOMBRE.equals(o.ownerName)));

        // Mistakes: a plain player has no admin tree; an unknown shop is named.
        String refused = c.exec("Bob: /market admin shop list");
        // Bob gets a chat reply, but it names no shop.
        assertTrue(refused.contains("[chat Bob]") && !refused.contains("central"), refused);
        assertTrue(c.exec("Alex: /market admin shop delete nope")
                .contains(chat("Alex", "message.telsalio.shop_not_found", "nope")));

        assertTrue(c.exec("Alex: /market admin shop delete central")
                .contains(chat("Alex", "commands.telsalio.admin.shop_deleted", "central")));
        assertNull(shop("central"));
        // Once the shop is deleted, the admin market listing has nothing left to show.
        assertTrue(AdminMarketListings.listado(c.server()).isEmpty());
    }

    // ── J19 ──

    @Test
    void datapackShopLoadsOnReloadTradesAndIsReadOnly() throws IOException {
        // A starting balance of 1000 lets Alex pay for the purchase and lets the balance be
        // checked exactly afterwards.
        boot("startingBalance = 0", "startingBalance = 1000");
        // Shop files in this folder load under their file name, so bank.json becomes shop "bank".
        Path shops = dir.resolve("world/datapacks/pack/data/demo/telsalio/shops");
        Files.createDirectories(shops);
        Files.writeString(shops.resolve("bank.json"), """
                {"name": "Central Bank", "show_in_market": true,
                 "entries": [{"item": "minecraft:diamond", "buy_price": 100, "sell_price": 80, "stock": -1},
                             {"item": "minecraft:emerald", "buy_price": 20, "stock": 64}]}
                """);
        // This truncated JSON must be skipped by the reload without stopping bank from loading.
        Files.writeString(shops.resolve("broken.json"), "{ \"name\": ");
        // Datapack shops only appear after a reload.
        assertNull(shop("bank"));

        c.exec("reload");
        String list = c.exec("Alex: /market admin shop list");
        assertTrue(list.contains("Central Bank"), list);
        assertTrue(list.contains(Component.translatable("commands.telsalio.admin.shop_origin_datapack").getString()), list);
        assertNull(shop("broken"));
        assertEquals(2, shop("bank").catalogo.size());

        c.exec("Alex: /market admin shop open bank");
        assertEquals("bank", ((MarketMenu) c.player("Alex").containerMenu).getShopId());
        // The expected cost comes from the same price curve the config exposes, so the check
        // follows the curve instead of a hand-computed sum.
        long total = TelsaLioConfig.curvaPrecio().totalCompra(20, 20, 2);
        assertTrue(trade("Alex", true, 2, 2).contains(chat("Alex", "message.telsalio.purchase_done", 2, TelsaLioConfig.moneda(total))));
        // The emerald line's stock drops from 64 by the 2 units bought, giving 62.
        assertEquals(62, shop("bank").buscar(2).stock);
        assertEquals(1000 - total, balance("Alex"));

        // Read-only: the catalogue editor and the commands refuse it.
        assertTrue(edit("Alex", Accion.ELIMINAR, 1, 0, 0, -1)
                .contains(chat("Alex", "message.telsalio.datapack_shop_readonly", "bank")));
        // The delete command is refused as well, and its reply contains "read-only".
        assertTrue(c.exec("Alex: /market admin shop delete bank").contains("read-only"));
        // Both lines are still there, so the earlier ELIMINAR on entry 1 changed nothing.
        assertEquals(2, shop("bank").catalogo.size());
    }

    // ── J20 ──

    @Test
    void bankCommandOpensTheConfiguredShop() throws IOException {
        boot();
        c.exec("Alex: /market admin shop create central Central Store");
        config("defaultBankShop = \"\"", "defaultBankShop = \"nope\"");
        assertTrue(c.exec("Bob: /bank").contains(chat("Bob", "message.telsalio.shop_not_found", "nope")));
        // A shop id that does not resolve opens no menu at all.
        assertFalse(c.player("Bob").containerMenu instanceof MarketMenu);

        // The config names "Central" but the menu opens shop "central", so the bank lookup accepts
        // this difference in case.
        config("defaultBankShop = \"nope\"", "defaultBankShop = \"Central\"");
        c.exec("tick 20");
        c.exec("Bob: /bank");
        MarketMenu menu = assertInstanceOf(MarketMenu.class, c.player("Bob").containerMenu);
        assertEquals("central", menu.getShopId());
    }

    // ── J21 ──

    @Test
    void playerBuysAndSellsAgainstTheCatalog() throws IOException {
        boot("startingBalance = 0", "startingBalance = 100000");
        centralWithCatalog(100);
        c.exec("tick 20");
        c.exec("Alex: /market admin shop open central");
        // Entries get ids 1 and 2 in the order they were added; keeping these objects lets later
        // lines read their live price and stock after each trade.
        ServerShopEntry diamond = shop("central").buscar(1);
        ServerShopEntry emerald = shop("central").buscar(2);
        c.exec("tick 20");

        long before = balance("Alex");
        // The first unit is charged exactly the base buy price of 100.
        assertTrue(trade("Alex", true, 1, 1).contains(chat("Alex", "message.telsalio.purchase_done", 1, TelsaLioConfig.moneda(100))));
        assertEquals(before - 100, balance("Alex"));
        assertTrue(diamond.precioCompra > 100, "the buy price rises");
        trade("Alex", true, 1, 8);
        // Alex buys 1, then 8, then 64, for 73 diamonds in all.
        assertTrue(trade("Alex", true, 1, 64).contains("[chat Alex] Bought 64"));
        // The stock falls from 100 by 73, leaving 27.
        assertEquals(100 - 73, diamond.stock);
        // Because the price rises with each purchase, the total paid exceeds 73 × 100.
        assertTrue(before - balance("Alex") > 73 * 100);
        long mailed = MailboxData.get(c.server()).viewPending(c.player("Alex").getUUID()).stream()
                .filter(s -> s.is(Items.DIAMOND)).mapToLong(ItemStack::getCount).sum();
        // All 73 bought diamonds sit pending in the mailbox rather than in the inventory.
        assertEquals(73, mailed);

        // Selling: diamonds from the inventory, x1 / x8 / x64.
        c.exec("give Alex minecraft:diamond 73");
        long sellBefore = diamond.precioVenta;
        long mid = balance("Alex");
        assertTrue(trade("Alex", false, 1, 1).contains("[chat Alex] Sold 1"));
        trade("Alex", false, 1, 8);
        assertTrue(trade("Alex", false, 1, 64).contains("[chat Alex] Sold 64"));
        // Selling the same 73 back (1 + 8 + 64) returns the stock to 100.
        assertEquals(100, diamond.stock);
        assertTrue(diamond.precioVenta < sellBefore, "the sell price falls");
        assertTrue(balance("Alex") > mid);
        // 73 diamonds were given and 73 sold, leaving only the sample returned by the editor.
        assertEquals(1, count("Alex", Items.DIAMOND)); // the editor's sample, given back

        // Mistakes: more than the player has; an entry at its stock cap (2 x 4 = 8) takes no more.
        assertTrue(trade("Alex", false, 1, 8).contains(chat("Alex", "message.telsalio.not_enough_items")));
        // The failed sale takes nothing from the inventory.
        assertEquals(1, count("Alex", Items.DIAMOND));
        c.exec("give Alex minecraft:emerald 7");
        // The stock goes from 2 to the cap of 8 after selling 6.
        assertTrue(trade("Alex", false, 2, 6).contains("[chat Alex] Sold 6"));
        assertTrue(trade("Alex", false, 2, 1).contains(chat("Alex", "message.telsalio.shop_stock_full")));
        assertEquals(8, emerald.stock);
        // The returned sample plus the 7 given makes 8 emeralds; selling 6 leaves 2.
        assertEquals(2, count("Alex", Items.EMERALD));

        // The window is resized: the open screen is built again, still lists both lines, and Buy works.
        Minecraft mc = Minecraft.getInstance();
        // Calling init with a new size rebuilds the open screen's widgets, the same way a window
        // resize does.
        mc.screen.init(mc, 800, 450);
        c.exec("tick 1");
        String shown = c.exec("screen");
        // Each catalogue line prints "Stock: " once, so the count is the number of lines shown.
        assertEquals(2, shown.lines().filter(l -> l.contains("Stock: ")).count(), shown);
        assertTrue(c.exec("click Buy").contains("[chat Alex] Bought 1"));
    }

    // ── J22 ──

    @Test
    void operatorAddsEditsAndDeletesCatalogLines() throws IOException {
        boot();
        c.exec("Alex: /market admin shop create central Central Store");
        c.exec("give Alex minecraft:diamond 3");
        c.exec("Alex: /market admin shop open central");
        // The diamond in hotbar 0 goes into the input slot and stays there for both AÑADIR
        // attempts below.
        putInSlot("Alex", 0);

        // Mistake: no price at all is refused and the item stays in the slot.
        assertTrue(edit("Alex", Accion.AÑADIR, 0, 0, 0, 10).contains(chat("Alex", "message.telsalio.editor_price_required")));
        // With both prices at 0 the line is refused and the catalogue stays empty.
        assertTrue(shop("central").catalogo.isEmpty());

        edit("Alex", Accion.AÑADIR, 0, 100, 80, 10);
        ServerShopEntry added = shop("central").catalogo.get(0);
        assertTrue(added.item.is(Items.DIAMOND));
        assertEquals(100, added.precioCompra);
        // After a successful add, the input slot is emptied.
        assertTrue(((MarketMenu) c.player("Alex").containerMenu).getInputItem().isEmpty());
        // Three diamonds were given and the sample went back to the inventory, so all 3 are there.
        assertEquals(3, count("Alex", Items.DIAMOND)); // the sample came back

        // EDITAR finds the line by its id and replaces the buy price, sell price and stock.
        edit("Alex", Accion.EDITAR, added.id, 150, 90, 5);
        ServerShopEntry edited = shop("central").buscar(added.id);
        assertEquals(150, edited.precioCompra);
        assertEquals(90, edited.precioVenta);
        assertEquals(5, edited.stock);

        // ELIMINAR uses only the id; the prices and the -1 stock are ignored.
        edit("Alex", Accion.ELIMINAR, added.id, 0, 0, -1);
        assertTrue(shop("central").catalogo.isEmpty());
    }

    // ── J23 ──

    @Test
    void pricesStabiliseAndStockRegeneratesOverTime() throws IOException {
        // Both intervals drop to 30 seconds; at 20 ticks per second, each tick 600 below covers
        // one interval.
        boot("startingBalance = 0", "startingBalance = 100000",
                "stabilizationIntervalSeconds = 300", "stabilizationIntervalSeconds = 30",
                "stockRegenIntervalSeconds = 600", "stockRegenIntervalSeconds = 30");
        centralWithCatalog(100);
        ServerShopEntry diamond = shop("central").buscar(1);
        c.exec("tick 20");
        trade("Alex", true, 1, 64);
        long raised = diamond.precioCompra;
        assertTrue(raised > 100);
        // Buying 64 of the 100 in stock leaves 36.
        assertEquals(36, diamond.stock);

        c.exec("tick 600");
        // After one interval the price has come partway back: it is lower than after the purchase
        // but still above the base 100.
        assertTrue(diamond.precioCompra < raised && diamond.precioCompra > 100, "price " + diamond.precioCompra);
        // Stock has refilled partway, so it is above 36 but not yet back to 100.
        assertTrue(diamond.stock > 36 && diamond.stock < 100, "stock " + diamond.stock);
        long once = diamond.precioCompra;
        c.exec("tick 600");
        // A second interval moves the price again, so stabilising happens in steps rather than
        // once.
        assertNotEquals(once, diamond.precioCompra);
    }
}
