/*
 * Drives the /market admin subcommands end to end through GameConsole, with Alex as the operator
 * and Bob and Cara as plain players. All console output goes into one buffer. publish and fill
 * mark its length, deliver a mod packet with a fresh nonce, run ten ticks and return only the text
 * printed since the mark. Assertions build the expected chat lines from translation keys, so they
 * follow the language file rather than fixed wording. Tests check results directly in the server's
 * saved data (economy, market, mailbox, trade stats, market state). The backup/export test also
 * writes into the working directory and removes only the files it created.
 */
package com.telsalio.server.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.market.OrderType;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.IncomeSavedData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.TradeStatsData;

import example.GameConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator subcommands under /market admin (J29-J34, J37), run through the example console. */
class AdminCommandsTest {

    @TempDir
    Path dir;

    /**
     * The shared buffer. Offsets into it let a helper return just the output of its own step.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private GameConsole c;
    /**
     * Each packet takes the next value, so the replay guard never refuses a repeated nonce.
     */
    private long nonce = 1;

    @AfterEach
    void close() {
        if (c != null) c.close();
    }

    /** Boots a console on the temp dir; Alex (op) is the local player, Bob and Cara are plain players. */
    private void boot() {
        // Autoflush is on, so a line is in the buffer by the time log() reads it.
        c = new GameConsole(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        c.boot();
        c.exec("join Alex op");
        c.exec("join Bob");
        c.exec("join Cara");
    }

    /** Edits telsalio-server.toml; the console reads the change before the next line. */
    private void config(String from, String to) throws IOException {
        Path toml = dir.resolve("config/telsalio-server.toml");
        String text = Files.readString(toml);
        // Fails loudly when the expected default text is missing, instead of leaving the file
        // unchanged without notice.
        assertTrue(text.contains(from), from);
        Files.writeString(toml, text.replace(from, to));
    }

    private String log() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static String t(String key, Object... args) {
        // Renders the key with its arguments the way the console prints it, so expected text is
        // never hard-coded.
        return Component.translatable(key, args).getString();
    }

    /**
     * The prefix the console puts in front of a message shown to a given player.
     */
    private static String chat(String name, String key, Object... args) {
        return "[chat " + name + "] " + t(key, args);
    }

    private UUID id(String name) {
        return c.player(name).getUUID();
    }

    /** The player opens /market and puts the diamonds of hotbar slot 0 into the Create slot. */
    private void openWithDiamonds(String name, int count) {
        c.exec("give " + name + " minecraft:diamond " + count);
        c.exec("tick 40");
        c.exec(name + ": /market");
        ServerPlayer p = c.player(name);
        MarketMenu menu = (MarketMenu) p.containerMenu;
        // The first click picks up the stack from menu slot 28, and the second drops it into the
        // Create input slot.
        menu.clicked(28, 0, ClickType.PICKUP, p);
        menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, p);
    }

    /** A sell order through the mod's packet, as the Publish button sends it; returns what was printed. */
    private String publish(String name, long amount, long price) {
        // Output from before this call is excluded, so earlier messages cannot satisfy the
        // caller's contains check.
        int mark = log().length();
        c.deliver(c.player(name), new CreateSellOrderPacket(amount, price, nonce++));
        // Ten ticks let the server handle the packet and print its reply before the buffer is
        // read.
        c.exec("tick 10");
        return log().substring(mark);
    }

    private String fill(String name, UUID order, long amount) {
        int mark = log().length();
        c.deliver(c.player(name), new FulfillOrderPacket(order, amount, nonce++));
        c.exec("tick 10");
        return log().substring(mark);
    }

    private String mailbox(String name) {
        // Lists up to 99 entries as "count item-id origin", so J37 can compare a whole mailbox as
        // one string.
        return MailboxData.get(c.server()).viewEntradas(id(name), 99).stream().map(e -> e.stack().getCount() + " "
                + BuiltInRegistries.ITEM.getKey(e.stack().getItem()) + " " + e.origen()).toList().toString();
    }

    private int orders() {
        return MarketData.get(c.server()).viewAllOrders().size();
    }

    // ── J29 ──

    @Test
    void salariesArePaidOnScheduleUntilRemovedOrCleared() throws Exception {
        boot();
        // A non-op does not see the admin tree and gets the generic unknown-command reply, and no
        // salary is stored.
        assertTrue(c.exec("Bob: /market admin income add Bob 50 1").contains("[chat Bob] Unknown or incomplete command"));
        assertTrue(IncomeSavedData.get(c.server()).de(id("Bob")).isEmpty());

        c.exec("Alex: /market admin income add Bob 50 1");
        c.exec("Alex: /market admin income add Cara 7 1");
        String list = c.exec("Alex: /market admin income list");
        // The header shows each player with an entry count of 1.
        assertTrue(list.contains(chat("Alex", "commands.telsalio.admin.income_list_header", "Bob", 1)), list);
        assertTrue(list.contains(chat("Alex", "commands.telsalio.admin.income_list_header", "Cara", 1)), list);
        // Removing an entry number that Bob does not have prints not-found and changes nothing.
        assertTrue(c.exec("Alex: /market admin income remove Bob 9")
                .contains(chat("Alex", "commands.telsalio.admin.income_not_found", 9, "Bob")));

        // Waits past one second of wall-clock time before ticking, and both salaries are then paid
        // in the same 20 ticks.
        Thread.sleep(1100);
        String paid = c.exec("tick 20");
        assertTrue(paid.contains("[bar Bob] " + t("message.telsalio.income_paid", TelsaLioConfig.moneda(50))), paid);
        assertTrue(paid.contains("[bar Cara] " + t("message.telsalio.income_paid", TelsaLioConfig.moneda(7))), paid);
        EconomyData eco = EconomyData.get(c.server());
        assertEquals(50, eco.getBalance(id("Bob")));
        assertEquals(7, eco.getBalance(id("Cara")));

        // One salary is removed by number and the other player's salaries are cleared, which
        // leaves the list empty.
        c.exec("Alex: /market admin income remove Bob 1");
        c.exec("Alex: /market admin income clear Cara");
        assertTrue(c.exec("Alex: /market admin income list")
                .contains(chat("Alex", "commands.telsalio.admin.income_none")));
        Thread.sleep(1100);
        // After another wait no bar message appears and the balances stay at 50 and 7, so nothing
        // more was paid.
        assertFalse(c.exec("tick 40").contains("[bar"));
        assertEquals(50, eco.getBalance(id("Bob")));
        assertEquals(7, eco.getBalance(id("Cara")));
    }

    // ── J30 ──

    @Test
    void pausedMarketRefusesPublishingAndFillingAndTheScheduleFollowsDayTime() throws Exception {
        boot();
        // With no publish cooldown, the several publishes in this test are not refused by it.
        config("publishCooldownSeconds = 5", "publishCooldownSeconds = 0");
        EconomyData.get(c.server()).setBalance(id("Bob"), 1000);
        EconomyData.get(c.server()).setBalance(id("Cara"), 1000);
        openWithDiamonds("Bob", 10);
        // Cara also opens the market before she fills.
        c.exec("Cara: /market");
        assertTrue(publish("Bob", 2, 60).contains(chat("Bob", "message.telsalio.order_created")));
        UUID order = MarketData.get(c.server()).viewAllOrders().iterator().next().orderId;

        // A non-op cannot pause, and the saved pause flag stays false.
        assertTrue(c.exec("Bob: /market admin market pause").contains("Unknown or incomplete command"));
        assertFalse(MarketStateData.get(c.server()).isPaused());

        c.exec("Alex: /market admin market pause");
        assertTrue(MarketStateData.get(c.server()).isPaused());
        assertTrue(publish("Bob", 1, 60).contains(chat("Bob", "message.telsalio.market_paused")));
        // While paused, publishing and filling are both refused. There is still one order, and its
        // quantity is still 2.
        assertTrue(fill("Cara", order, 1).contains(chat("Cara", "message.telsalio.market_paused")));
        assertEquals(1, orders());
        assertEquals(2, MarketData.get(c.server()).getOrder(order).cantidad);

        c.exec("Alex: /market admin market resume");
        assertFalse(MarketStateData.get(c.server()).isPaused());
        // After resume, the same fill of 1 goes through.
        assertTrue(fill("Cara", order, 1).contains(chat("Cara", "message.telsalio.order_completed")));

        // The scheduled window (13000..23000 by default) closes the market by the day time.
        Path toml = dir.resolve("config/telsalio-server.toml");
        String text = Files.readString(toml);
        // Only the text after the [scheduledPause] header is searched, so the first "enabled =
        // false" there, not one in an earlier section, is the one switched on.
        int section = text.indexOf("[scheduledPause]");
        Files.writeString(toml, text.substring(0, section)
                + text.substring(section).replaceFirst("enabled = false", "enabled = true"));
        c.exec("time 14000");
        // Day time 14000 is inside the window, so publishing gets the schedule-specific paused
        // message.
        assertTrue(publish("Bob", 1, 60).contains(chat("Bob", "message.telsalio.market_paused_schedule")));
        c.exec("time 1000");
        // At day time 1000 the market is open again.
        assertTrue(publish("Bob", 1, 60).contains(chat("Bob", "message.telsalio.order_created")));
    }

    // ── J31 ──

    @Test
    void frozenAccountIsRefusedAndACustomLimitCapsOrders() {
        boot();
        EconomyData.get(c.server()).setBalance(id("Bob"), 1000);
        openWithDiamonds("Bob", 10);

        c.exec("Alex: /market admin freeze Bob");
        assertTrue(TradeStatsData.get(c.server()).isFrozen(id("Bob")));
        // Freezing again reports the account as already frozen, and an unknown name reports
        // player_unknown.
        assertTrue(c.exec("Alex: /market admin freeze Bob")
                .contains(chat("Alex", "commands.telsalio.admin.already_frozen", "Bob")));
        assertTrue(c.exec("Alex: /market admin freeze Nobody")
                .contains(chat("Alex", "commands.telsalio.admin.player_unknown", "Nobody")));
        // A frozen seller is refused and no order is stored.
        assertTrue(publish("Bob", 1, 60).contains(chat("Bob", "message.telsalio.account_frozen")));
        assertEquals(0, orders());

        c.exec("Alex: /market admin unfreeze Bob");
        assertFalse(TradeStatsData.get(c.server()).isFrozen(id("Bob")));
        c.exec("Alex: /market admin limit Bob 1");
        assertEquals(1, TradeStatsData.get(c.server()).getOrderLimit(id("Bob")));
        assertTrue(publish("Bob", 1, 60).contains(chat("Bob", "message.telsalio.order_created")));
        // With the limit set to 1, the second publish is refused with the arguments 1 and 1, and
        // only one order exists.
        assertTrue(publish("Bob", 1, 60).contains(chat("Bob", "message.telsalio.order_limit_reached", 1, 1)));
        assertEquals(1, orders());

        c.exec("Alex: /market admin limit Bob -1");
        // A limit of -1 leaves Bob's limit above 1, so the cap of 1 no longer holds.
        assertTrue(TradeStatsData.get(c.server()).getOrderLimit(id("Bob")) > 1);
    }

    // ── J32 ──

    @Test
    void oversizedOrderComesBackQuarantinedAndIsReleasedOrCancelled() {
        boot();
        UUID bob = id("Bob");
        ItemStack big = new ItemStack(Items.DIAMOND);
        // A 20000-character string in custom data makes the stack large enough to be quarantined
        // after a restart.
        CompoundTag blob = new CompoundTag();
        blob.putString("blob", "x".repeat(20000));
        big.set(DataComponents.CUSTOM_DATA, CustomData.of(blob));
        UUID kept = UUID.randomUUID();
        UUID dropped = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // The orders are added straight into MarketData, without the packet path.
        MarketData.get(c.server()).addOrder(new MarketOrder(kept, bob, "Bob", OrderType.VENTA, big.copy(), 3, 60, now));
        MarketData.get(c.server()).addOrder(new MarketOrder(dropped, bob, "Bob", OrderType.VENTA, big.copy(), 2, 60, now));

        // Reloading the world marks both oversized orders as quarantined.
        c.exec("restart");
        MarketData market = MarketData.get(c.server());
        assertTrue(market.getOrder(kept).enCuarentena);
        assertTrue(market.getOrder(dropped).enCuarentena);

        assertTrue(c.exec("Alex: /market admin order release " + kept)
                .contains(chat("Alex", "commands.telsalio.admin.order_released", kept, "Bob")));
        assertFalse(market.getOrder(kept).enCuarentena);
        // Releasing an order that is no longer held reports order_not_held.
        assertTrue(c.exec("Alex: /market admin order release " + kept)
                .contains(chat("Alex", "commands.telsalio.admin.order_not_held", kept)));

        assertTrue(c.exec("Alex: /market admin order cancel xyz")
                .contains(chat("Alex", "commands.telsalio.admin.bad_uuid", "xyz")));
        // Cancelling removes the order and sends its 2 diamonds to Bob's pending mailbox.
        c.exec("Alex: /market admin order cancel " + dropped);
        assertNull(market.getOrder(dropped));
        List<ItemStack> mail = MailboxData.get(c.server()).allPending().get(bob);
        assertEquals(2, mail.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
    }

    // ── J33 ──

    @Test
    void exportBackupListAndRestoreBringBackBalancesOrdersAndMailboxes() throws Exception {
        // The mod writes exports/ and backups/ under the working directory; only this test's files are removed.
        Set<Path> before = listed(Paths.get("exports"), Paths.get("backups"));
        // Whether each folder existed beforehand, so that cleanup removes only the folders this
        // test created.
        boolean exportsExisted = Files.isDirectory(Paths.get("exports"));
        boolean backupsExisted = Files.isDirectory(Paths.get("backups"));
        try {
            boot();
            UUID bob = id("Bob");
            EconomyData.get(c.server()).setBalance(bob, 1000);
            openWithDiamonds("Bob", 10);
            publish("Bob", 3, 60);
            MarketOrder order = MarketData.get(c.server()).viewAllOrders().iterator().next();
            // An emerald entry is added so the restore can be checked on mailboxes as well.
            MailboxData.get(c.server()).addPending(bob, new ItemStack(Items.EMERALD, 5), OrigenBuzon.COMPRA);
            long balance = EconomyData.get(c.server()).getBalance(bob);

            c.exec("Alex: /market admin export json");
            c.exec("Alex: /market admin export csv");
            Path json = newFile(before, "exports", ".json");
            Path csv = newFile(before, "exports", ".csv");
            // The JSON export lists the order under "ordenes", and the first entry's "id" equals
            // the order id.
            assertEquals(order.orderId.toString(), JsonParser.parseString(Files.readString(json)).getAsJsonObject()
                    .getAsJsonArray("ordenes").get(0).getAsJsonObject().get("id").getAsString());
            // The CSV row holds id, type, item, amount 3 and price 60, in that order.
            assertTrue(Files.readString(csv).contains(order.orderId + ",VENTA,minecraft:diamond,3,60"));

            c.exec("Alex: /market admin backup");
            Path backup = newFile(before, "backups", ".json");
            String name = backup.getFileName().toString();
            assertTrue(c.exec("Alex: /market admin backup list").contains("[chat Alex]   - " + name));

            // State is changed after the backup, so the restore below can be seen bringing each
            // part back.
            EconomyData.get(c.server()).setBalance(bob, 5);
            MarketData.get(c.server()).removeOrder(order.orderId);
            MailboxData.get(c.server()).drain(bob);

            // A random name keeps this file apart from any backup already in the folder.
            Path old = Paths.get("backups", "old-format-" + UUID.randomUUID() + ".json");
            Files.writeString(old, "{\"formato\": 1, \"saldos\": [], \"ordenes\": [], \"buzones\": []}");
            String refused = c.exec("Alex: /market admin backup restore " + old.getFileName());
            // The reason argument is left empty and the text stripped, so only the part of the
            // message before the reason is compared.
            assertTrue(refused.contains("[chat Alex] " + t("commands.telsalio.admin.backup_invalid", old.getFileName(), "")
                    .strip()), refused);
            // A hand-edited one that lost its balances is refused the same way.
            Files.writeString(old, "{\"formato\": 2, \"ordenes\": [], \"buzones\": []}");
            refused = c.exec("Alex: /market admin backup restore " + old.getFileName());
            assertTrue(refused.contains("[chat Alex] " + t("commands.telsalio.admin.backup_invalid", old.getFileName(), "")
                    .strip()), refused);
            // Bob's balance is still 5, so the refused restores changed nothing.
            assertEquals(5, EconomyData.get(c.server()).getBalance(bob));
            assertTrue(c.exec("Alex: /market admin backup restore nope.json")
                    .contains(chat("Alex", "commands.telsalio.admin.backup_not_found", "nope.json")));

            String restored = c.exec("Alex: /market admin backup restore " + name);
            // Rendered with "X" as the second argument and cut there, so only the fixed text and
            // the file name are compared.
            assertTrue(restored.contains(chat("Alex", "commands.telsalio.admin.restored", name, "X", "", "", "")
                    .split("X")[0]), restored);
            assertEquals(balance, EconomyData.get(c.server()).getBalance(bob));
            MarketOrder back = MarketData.get(c.server()).getOrder(order.orderId);
            assertNotNull(back);
            assertEquals(3, back.cantidad);
            assertTrue(ItemStack.isSameItemSameComponents(new ItemStack(Items.EMERALD),
                    MailboxData.get(c.server()).allPending().get(bob).get(0)));
            // Restoring first writes a backup whose name starts with telsalio-prerestore-.
            assertTrue(listed(Paths.get("backups")).stream()
                    .anyMatch(p -> p.getFileName().toString().startsWith("telsalio-prerestore-")));
        } finally {
            // The console is closed before files are deleted. c is set to null so that close()
            // does not close it again.
            if (c != null) c.close();
            c = null;
            for (Path p : listed(Paths.get("exports"), Paths.get("backups"))) {
                // Only entries that were not there before the test are deleted.
                if (!before.contains(p)) Files.deleteIfExists(p);
            }
            if (!exportsExisted) deleteIfEmpty(Paths.get("exports"));
            if (!backupsExisted) deleteIfEmpty(Paths.get("backups"));
        }
    }

    private static Set<Path> listed(Path... dirs) throws IOException {
        // Collects the direct entries of each folder and skips folders that do not exist. The
        // stream is closed after use.
        Set<Path> all = new HashSet<>();
        for (Path d : dirs) {
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> s = Files.list(d)) {
                s.forEach(all::add);
            }
        }
        return all;
    }

    private static void deleteIfEmpty(Path d) throws IOException {
        // Deletes a folder only if it is present and empty.
        if (Files.isDirectory(d) && listed(d).isEmpty()) Files.delete(d);
    }

    /** The file the background writer puts in folder (waits up to 5 s). */
    private static Path newFile(Set<Path> before, String folder, String suffix) throws Exception {
        // Checks 100 times with 50 ms between checks and returns the first unseen entry with the
        // suffix.
        for (int i = 0; i < 100; i++) {
            for (Path p : listed(Paths.get(folder))) {
                if (!before.contains(p) && p.toString().endsWith(suffix)) return p;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no new " + suffix + " file in " + folder);
    }

    // ── J34 ──

    @Test
    void profilerPrintsMeasurementsAfterMarketWork() throws Exception {
        boot();
        // With profiling off, the command prints profile_off.
        assertTrue(c.exec("Alex: /market admin market profile")
                .contains(chat("Alex", "commands.telsalio.admin.profile_off")));

        config("profilingEnabled = false", "profilingEnabled = true");
        EconomyData.get(c.server()).setBalance(id("Bob"), 1000);
        EconomyData.get(c.server()).setBalance(id("Cara"), 1000);
        openWithDiamonds("Bob", 10);
        c.exec("Cara: /market");
        // A publish and a fill give the profiler market work to measure.
        publish("Bob", 2, 60);
        fill("Cara", MarketData.get(c.server()).viewAllOrders().iterator().next().orderId, 1);

        String profile = c.exec("Alex: /market admin market profile");
        assertFalse(profile.contains(t("commands.telsalio.admin.profile_off")), profile);
        // There must be a line for order.fulfill that reports a call count and an average.
        assertTrue(profile.lines().anyMatch(l -> l.startsWith("[chat Alex]   order.fulfill: ") && l.contains(" calls, avg ")),
                profile);
    }

    // ── J37 ──

    @Test
    void everyDebugSubcommandRunsOnlyWhileEnabled() throws Exception {
        boot();
        // The fixed text that comes before the argument in the disabled message.
        String disabled = t("commands.telsalio.debug.disabled", "X").split("X")[0];
        String off = c.exec("Alex: /market admin debug populate 5");
        assertTrue(off.contains("[chat Alex] " + disabled), off);
        assertEquals(0, orders());
        // A non-op gets the unknown-command reply even for debug commands.
        assertTrue(c.exec("Bob: /market admin debug populate 5").contains("Unknown or incomplete command"));

        config("enableDebugCommands = false", "enableDebugCommands = true");
        // With a real purchase waiting in Alex's mailbox, test-concurrency passes and leaves the mailbox as it was.
        EconomyData.get(c.server()).setBalance(id("Bob"), 1000);
        EconomyData.get(c.server()).setBalance(id("Alex"), 1000);
        openWithDiamonds("Bob", 2);
        c.exec("Alex: /market");
        publish("Bob", 2, 60);
        // Alex buys both diamonds, so the order is used up and they wait in his mailbox as COMPRA.
        fill("Alex", MarketData.get(c.server()).viewAllOrders().iterator().next().orderId, 2);
        String mailbox = mailbox("Alex");
        assertEquals("[2 minecraft:diamond COMPRA]", mailbox);
        String race = c.exec("Alex: /market admin debug test-concurrency");
        assertFalse(race.contains("  FAIL  "), race);
        // Alex's mailbox reads the same as before the concurrency test ran.
        assertEquals(mailbox, mailbox("Alex"));
        // A villager exists before the list below, which includes inspect-villager and
        // trade-preview.
        c.exec("spawn villager");
        String populate = c.exec("Alex: /market admin debug populate 5");
        // The earlier order was fully filled, so exactly the 5 populated orders exist here.
        assertEquals(5, orders(), populate);
        for (String sub : List.of("stress-test 3", "verify-integrity", "simulate-expire 3600", "fillmailbox 3",
                "test-economy", "test-shop probe", "test-concurrency", "inspect-villager", "trade-preview locked",
                "clear", "clear all", "clear-all", "simulate-expire")) {
            String out = c.exec("Alex: /market admin debug " + sub);
            // Each reply must begin with Alex's chat prefix and contain no console text, no FAIL
            // and no disabled message.
            assertTrue(out.startsWith("[chat Alex] "), sub + ": " + out);
            assertFalse(out.contains("[console]") || out.contains("  FAIL  ")
                    || out.contains(disabled), sub + ": " + out);
        }
        // The clear subcommands in the list leave no orders behind.
        assertEquals(0, orders());
    }
}
