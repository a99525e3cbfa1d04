/*
 * Tests cold storage and the audit log through GameConsole. Each test writes a small config, boots
 * with an op host, and works with players whose names carry a random six-digit tag. logs/ and
 * exports/ live in the shared working directory, so audit() keeps only lines containing this
 * test's tag. close() deletes only new exports that contain the tag. Inactivity is faked by moving
 * each player's last-connection time back, then restarting, which runs the purge and the audit
 * pruning.
 */
package com.telsalio.server.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;

import example.GameConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J35 cold storage (archived by the purge at server start, restored on join or by the operator
 * command) and J36 audit log (lines for an order, a trade and an admin action; pruning at start).
 * The mod writes logs/ and exports/ relative to the working directory, so the players get names of
 * their own and only their lines are read.
 */
class ColdStorageAuditTest {

    /**
     * A relative path, so every test in the working directory shares one log file.
     */
    private static final Path AUDIT = Path.of("logs", "telsalio-audit.log");
    private static final Path EXPORTS = Path.of("exports");
    /**
     * Matches a line that starts with a bracketed "yyyy-MM-dd HH:mm:ss" stamp.
     */
    private static final String STAMP = "^\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}] .*";
    /**
     * The same layout, used to build seeded lines that pruning can date.
     */
    private static final DateTimeFormatter SELLO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @TempDir
    Path dir;

    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private GameConsole console;
    /**
     * Six digits, from 100000 to 999999, carried in every player name, so filtering by it picks
     * out this test's lines and exports.
     */
    private final String tag = String.valueOf(ThreadLocalRandom.current().nextInt(100_000, 999_999));
    private final String host = "Ho" + tag;
    private final String bob = "Bo" + tag;
    private final String carl = "Ca" + tag;
    private final List<Path> exportsBefore = new ArrayList<>();
    /**
     * Pre-incremented on use, so the first packet carries 501.
     */
    private long nonce = 500;

    @BeforeEach
    void boot() throws IOException {
        // Written before boot, so the first start already reads the purge setting of one day.
        config("");
        // Files already in exports/ are remembered so that they are never deleted.
        if (Files.isDirectory(EXPORTS)) {
            try (Stream<Path> s = Files.list(EXPORTS)) {
                exportsBefore.addAll(s.toList());
            }
        }
        console = new GameConsole(dir, new PrintStream(seen, true, StandardCharsets.UTF_8));
        console.boot();
        console.exec("join " + host + " op");
        console.exec("tick 40");
    }

    @AfterEach
    void close() throws IOException {
        console.close();
        // Archive exports this test wrote into the working directory.
        if (Files.isDirectory(EXPORTS)) {
            try (Stream<Path> s = Files.list(EXPORTS)) {
                for (Path p : s.toList()) {
                    // Deletes only new files that contain this test's tag, and leaves other runs'
                    // files alone.
                    if (!exportsBefore.contains(p) && Files.readString(p).contains(tag)) Files.delete(p);
                }
            }
        }
    }

    // ── J35 ──

    @Test
    void inactivePlayerArchivedAtStartAndRestoredOnJoin() throws IOException {
        UUID bobId = console.join(bob, false).getUUID();
        UUID carlId = console.join(carl, false).getUUID();
        // On top of the starting balance of 1000 this gives 1500, the figure expected in the
        // export and after the restore.
        EconomyData.get(console.server()).addBalance(bobId, 500);
        TradeStatsData.get(console.server()).recordSale(bobId, bob, new ItemStack(Items.DIAMOND), 2, 250);
        // Carl still has mail waiting, so he is left alone.
        MailboxData.get(console.server()).addPending(carlId, new ItemStack(Items.STICK), OrigenBuzon.REEMBOLSO);
        leaveLongAgo(bob, carl);

        // The restart runs the purge. Bob, gone three days with no mail pending, is archived.
        console.exec("restart");

        ColdStorageSavedData cold = ColdStorageSavedData.get(console.server());
        assertTrue(cold.contiene(bobId));
        assertFalse(cold.contiene(carlId));
        // Archiving sets Bob's live balance to 0, while Carl keeps his 1000.
        assertEquals(0, EconomyData.get(console.server()).getBalance(bobId));
        assertEquals(1000, EconomyData.get(console.server()).getBalance(carlId));
        Path export = newExportNaming(bobId);
        String json = Files.readString(export);
        assertTrue(json.contains("\"name\": \"" + bob + "\"") && json.contains("\"balance\": 1500")
                && json.contains("\"sales\": 1"), json);
        // The export names Bob only, never Carl.
        assertFalse(json.contains(carlId.toString()), json);
        // The whole file is read here, because the purge line's actor is SYSTEM and carries no
        // tag. It must give count=1 and the export's file name.
        assertTrue(Files.readAllLines(AUDIT).stream().anyMatch(l -> l.contains("INACTIVE_PURGE | actor=SYSTEM | count=1")
                && l.contains(export.getFileName().toString())));

        String said = console.exec("join " + bob);

        // A restored player is not greeted as a newcomer, and balance, sales and coins earned come
        // back from the archive.
        assertFalse(said.contains("Welcome to the market!"), said);
        assertEquals(1500, EconomyData.get(console.server()).getBalance(bobId));
        TradeStatsData.PlayerStats stats = TradeStatsData.get(console.server()).verStats(bobId);
        assertEquals(1, stats.ventas);
        assertEquals(250, stats.monedasGanadas);
        assertFalse(ColdStorageSavedData.get(console.server()).contiene(bobId));
        assertTrue(audit().stream().anyMatch(l -> l.contains("COLD_RESTORE") && l.contains("player=" + bob + " ")));
    }

    @Test
    void operatorRestoresArchivedRecordAfterARestart() {
        UUID bobId = console.join(bob, false).getUUID();
        EconomyData.get(console.server()).addBalance(bobId, 500);
        leaveLongAgo(bob);
        // The first restart archives Bob, and the second makes the record load back from the saved
        // world.
        console.exec("restart");
        // The record is read back from the saved world.
        console.exec("restart");
        assertTrue(ColdStorageSavedData.get(console.server()).contiene(bobId));

        String said = console.exec(host + ": /market admin coldstorage restore " + bobId);

        assertTrue(said.contains("Cold-storage record of " + bobId + " restored."), said);
        assertEquals(1500, EconomyData.get(console.server()).getBalance(bobId));
        assertFalse(ColdStorageSavedData.get(console.server()).contiene(bobId));
        // A second restore finds no record, because the first one removed it.
        said = console.exec(host + ": /market admin coldstorage restore " + bobId);
        assertTrue(said.contains("There is no cold-storage record for " + bobId + "."), said);
    }

    // ── J36 ──

    @Test
    void auditLinesForOrderTradeAndAdminAction() {
        ServerPlayer seller = console.join(bob, false);
        ServerPlayer buyer = console.player(host);
        console.exec("give " + bob + " minecraft:diamond 16");
        console.exec("tick 25");
        console.exec(bob + ": /market");
        console.exec(host + ": /market");
        MarketMenu menu = (MarketMenu) seller.containerMenu;
        menu.clicked(28, 0, ClickType.PICKUP, seller);
        menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, seller);
        // Sixteen diamonds at 50 each. The host then buys 4, which leaves 12 and gives a trade
        // total of 4 × 50 = 200.
        console.deliver(seller, new CreateSellOrderPacket(16, 50, ++nonce));
        UUID order = MarketData.get(console.server()).viewAllOrders().stream()
                .filter(o -> o.ownerId.equals(seller.getUUID())).map(o -> o.orderId).findFirst().orElseThrow();
        console.deliver(buyer, new FulfillOrderPacket(order, 4, ++nonce));
        assertEquals(12, MarketData.get(console.server()).getOrder(order).cantidad);

        String said = console.exec(host + ": /market admin order cancel " + order);

        assertTrue(said.contains("[chat " + host + "]"), said);
        List<String> lines = audit();
        // Every tagged line must start with the timestamp pattern.
        assertTrue(lines.stream().allMatch(l -> l.matches(STAMP)), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("ORDER_CREATED | player=" + bob + " ")
                && l.contains("amount=16") && l.contains("unit_price=50")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("TRADE | ") && l.contains("buyer=" + host + " ")
                && l.contains("seller=" + bob + " ") && l.contains("amount=4") && l.contains("total=200")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("ORDER_CANCEL | actor=" + host + " ")
                && l.contains("owner=" + bob)), lines.toString());
    }

    @Test
    void oldLinesPrunedAtStartUnlessRetentionIsZeroAndNothingWrittenWhenDisabled() throws IOException {
        // Dated 40 days ago, so the default retention prunes it at start while today's line stays.
        String old = "[" + LocalDateTime.now().minusDays(40).format(SELLO) + "] TEST_OLD | actor=" + host + " | x";
        String today = "[" + LocalDateTime.now().format(SELLO) + "] TEST_TODAY | actor=" + host + " | x";
        seed(old, today);

        console.exec("restart");

        List<String> lines = audit();
        assertFalse(lines.contains(old), lines.toString());
        assertTrue(lines.contains(today), lines.toString());

        // Replaces the whole config, so the purge setting is dropped. The new settings are read at
        // the next restart.
        config("[audit]\nauditRetentionDays = 0\nauditEnabled = false\n");
        seed(old);
        console.exec("restart");
        // A retention of 0 keeps the 40-day-old line.
        assertTrue(audit().contains(old));

        // With the log off, the starting balance paid to a newcomer leaves no line.
        console.exec("join " + bob);
        // The newcomer's starting balance is paid, but with auditing off no line names Bob.
        assertFalse(audit().stream().anyMatch(l -> l.contains("player=" + bob)));
    }

    // ── helpers ──

    private void config(String extra) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/telsalio-server.toml"),
                "[economy]\nstartingBalance = 1000\n[orders]\npublishCooldownSeconds = 0\n"
                        + (extra.isEmpty() ? "[audit]\ninactivePurgeDays = 1\n" : extra));
    }

    /** The players leave, and their last connection is moved three days back. */
    private void leaveLongAgo(String... names) {
        // Setting the time to 3 × 86,400,000 = 259,200,000 ms ago puts the players past the
        // one-day purge. setDirty marks the stats for saving so the next restart sees the change.
        TradeStatsData stats = TradeStatsData.get(console.server());
        for (String n : names) {
            UUID id = console.player(n).getUUID();
            // The player leaves first, and only then is the last-connection time moved back.
            console.exec("leave " + n);
            stats.allStats().get(id).ultimaConexionMs = System.currentTimeMillis() - 3 * 86_400_000L;
        }
        stats.setDirty();
    }

    private Path newExportNaming(UUID id) throws IOException {
        try (Stream<Path> s = Files.list(EXPORTS)) {
            for (Path p : s.toList()) {
                // Picks the first new telsalio-archive- file whose text contains the UUID.
                if (!exportsBefore.contains(p) && p.getFileName().toString().startsWith("telsalio-archive-")
                        && Files.readString(p).contains(id.toString())) {
                    return p;
                }
            }
        }
        throw new AssertionError("no archive export names " + id);
    }

    private void seed(String... lines) throws IOException {
        Files.createDirectories(AUDIT.getParent());
        // Appends, and creates the file if needed, so seeded lines sit alongside lines that are
        // already there.
        Files.write(AUDIT, List.of(lines), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The audit lines that name this test's players. */
    private List<String> audit() {
        try {
            // A missing log counts as no lines.
            if (!Files.exists(AUDIT)) return List.of();
            return Files.readAllLines(AUDIT, StandardCharsets.UTF_8).stream()
                    .filter(l -> l.contains(tag)).toList();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
