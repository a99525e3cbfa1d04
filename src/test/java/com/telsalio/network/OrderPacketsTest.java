/*
 * Drives the server end to end through GameConsole. Each test boots it in a temporary folder with
 * a config for a starting balance of 1000 and no publish cooldown, joins a player with a fresh
 * name and opens /market. Packets are delivered as that player's client would send them. Tests
 * then check the printed chat, the market orders, the balances, the mailbox and the audit log.
 * Ticks are advanced between actions to clear the rate limiter's gap, and every packet takes a new
 * nonce because a reused one is dropped.
 */
package com.telsalio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CancelOrderPacket;
import com.telsalio.network.packets.CreateBuyOrderPacket;
import com.telsalio.network.packets.ClaimMailboxPacket;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.UndoOrderPacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;

import example.GameConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J6/J7 refusals, J10 cancel, J11 undo, J12 claim all and J41 abuse guards, each sent as the client sends it: the
 * payload goes through the registered encode/decode/handler path for a player with /market open.
 */
class OrderPacketsTest {

    /** The mod writes its audit log relative to the working directory. */
    private static final Path AUDIT = Path.of("logs", "telsalio-audit.log");

    /**
     * The root folder handed to GameConsole; the config file is written under it before boot.
     */
    @TempDir
    Path dir;

    /**
     * Collects everything the console prints. sendAs reads from a mark, so each call sees only the
     * output of its own delivery.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private GameConsole console;
    private ServerPlayer alice;
    private String name;
    /**
     * Tests pre-increment this counter so each send carries a value not yet used. One test resends
     * a spent value on purpose.
     */
    private long nonce = 1000;

    @BeforeEach
    void boot() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // Written before boot so the balance of 1000 and the zero publish cooldown apply from the
        // start. The refusals and fee checks below depend on that balance.
        Files.writeString(dir.resolve("config/telsalio-server.toml"),
                "[economy]\nstartingBalance = 1000\n[orders]\npublishCooldownSeconds = 0\n");
        // Autoflush is on so printed lines reach the buffer before sendAs reads it.
        console = new GameConsole(dir, new PrintStream(seen, true, StandardCharsets.UTF_8));
        console.boot();
        // A name of our own: the audit log is shared by every run in this working directory.
        name = "Al" + ThreadLocalRandom.current().nextInt(100_000, 999_999);
        console.exec("join " + name);
        // The server-side player that send delivers packets as.
        alice = console.player(name);
        // The rate limiter counts from tick 0, so openMarket's wait also covers the first action.
        openMarket();
    }

    @AfterEach
    void close() {
        console.close();
    }

    // ── J6, J7 ──

    @Test
    void publishRefusalsAnswerWithTheirKeysAndTakeNothing() {
        // The input slot is still empty, so the sell order is refused first.
        assertTrue(send(new CreateSellOrderPacket(2, 60, ++nonce)).contains("Put an item in the slot first."));
        MarketMenu menu = (MarketMenu) alice.containerMenu;
        menu.getSlot(MarketMenu.SLOT_INPUT).set(new ItemStack(Items.DIAMOND, 2));
        // Five ticks between actions keep each packet outside the rate limiter's minimum gap.
        console.exec("tick 5");
        assertTrue(send(new CreateSellOrderPacket(2, 25, ++nonce)).contains("The price must be at least 50."));
        console.exec("tick 5");
        // 100 at 60 is more than the balance of 1000.
        String said = send(new CreateBuyOrderPacket(100, 60, ++nonce));
        assertTrue(said.contains("[chat " + name + "] You don't have enough coins."), said);
        console.exec("join Op op");
        // An operator pauses the market so the last refusal comes from the pause check.
        console.exec("Op: /market admin market pause");
        console.exec("tick 5");
        assertTrue(send(new CreateSellOrderPacket(2, 60, ++nonce)).contains("The market is paused."));

        // After the four refusals there is no order, the balance is unchanged and both diamonds
        // are still in the slot.
        assertTrue(market().viewAllOrders().isEmpty());
        assertEquals(1000, EconomyData.get(console.server()).getBalance(alice.getUUID()));
        assertEquals(2, menu.getSlot(MarketMenu.SLOT_INPUT).getItem().getCount());
    }

    // ── J10 ──

    @Test
    void cancelOwnOrderReturnsItemsAndUpdatesCount() {
        UUID order = publish(16, 100);
        // ClientMarketCache holds the stats the server sent to the local client, so this count is
        // what the client sees.
        assertEquals(1, ClientMarketCache.getStats().ordenesActivas());

        console.exec("tick 5");
        String said = send(new CancelOrderPacket(order, ++nonce));

        assertTrue(said.contains("[chat " + name + "] Order cancelled."), said);
        assertNull(market().getOrder(order));
        // Cancelling returns the 16 diamonds as one pending mailbox stack.
        List<ItemStack> mail = MailboxData.get(console.server()).viewPending(alice.getUUID());
        assertEquals(1, mail.size());
        assertTrue(mail.get(0).is(Items.DIAMOND));
        assertEquals(16, mail.get(0).getCount());
        // The stats sent after the cancel show no active order (My orders count).
        assertEquals(0, ClientMarketCache.getStats().ordenesActivas());
    }

    @Test
    void cancelSomeoneElsesOrderIsRefused() {
        UUID order = publish(16, 100);
        console.exec("join Bob");
        ServerPlayer bob = console.player("Bob");
        console.exec("tick 40");
        console.exec("Bob: /market");

        // Bob sends from his own player but with the shared nonce counter.
        String said = sendAs(bob, new CancelOrderPacket(order, ++nonce));

        assertTrue(said.contains("[chat Bob] That order is not yours."), said);
        // The refused cancel leaves Alice's order on the market.
        assertNotNull(market().getOrder(order));
    }

    // ── J11 ──

    @Test
    void undoInsideWindowGivesFeeBackAndAfterItIsUnavailable() throws Exception {
        EconomyData economy = EconomyData.get(console.server());
        long before = economy.getBalance(alice.getUUID());
        UUID order = publish(16, 100);
        // 1% of 1600.
        assertEquals(before - 16, economy.getBalance(alice.getUUID()));

        console.exec("tick 5");
        String said = send(new UndoOrderPacket(++nonce));

        assertTrue(said.contains("[chat " + name + "] Publication undone; everything was returned, fee included."), said);
        assertNull(market().getOrder(order));
        assertEquals(before, economy.getBalance(alice.getUUID()));

        // A one-second window, then wait past it.
        Files.writeString(dir.resolve("config/telsalio-server.toml"),
                "[economy]\nstartingBalance = 1000\n[orders]\npublishCooldownSeconds = 0\nundoWindowSeconds = 1\n");
        // The test relies on the rewritten file being read before the second publication, so that
        // publication gets the one-second window.
        console.exec("tick 5");
        console.exec("give " + name + " minecraft:emerald 4");
        // Emeralds instead of diamonds let publish find this stack and return the second order,
        // not the first.
        UUID second = publish(Items.EMERALD, 4, 100);
        // The window is waited out in real time, 1100 ms, since only a few ticks pass.
        Thread.sleep(1100);
        long afterPublish = economy.getBalance(alice.getUUID());

        console.exec("tick 5");
        said = send(new UndoOrderPacket(++nonce));

        assertTrue(said.contains("[chat " + name + "] There is nothing to undo now."), said);
        assertNotNull(market().getOrder(second));
        assertEquals(afterPublish, economy.getBalance(alice.getUUID()));
    }

    // ── J12 ──

    @Test
    void claimAllFillsInventoryThenPartialThenEmpty() {
        MailboxData mailbox = MailboxData.get(console.server());
        // Two full stacks of different items are two separate mailbox entries.
        mailbox.addPending(alice.getUUID(), new ItemStack(Items.DIAMOND, 64), OrigenBuzon.REEMBOLSO);
        mailbox.addPending(alice.getUUID(), new ItemStack(Items.IRON_INGOT, 64), OrigenBuzon.REEMBOLSO);
        // 35 of 36 slots full: room for one mailbox entry only.
        for (int i = 0; i < 35; i++) alice.getInventory().setItem(i, new ItemStack(Items.STONE, 64));

        String said = send(new ClaimMailboxPacket(++nonce));

        assertTrue(said.contains("[chat " + name + "] Some items were claimed; make room in your inventory for the rest."), said);
        // The only free slot, 35, takes the first entry, and the iron stack stays pending.
        assertTrue(alice.getInventory().getItem(35).is(Items.DIAMOND));
        assertEquals(1, mailbox.countPending(alice.getUUID()));

        console.exec("tick 5");
        said = send(new ClaimMailboxPacket(++nonce));
        assertTrue(said.contains("[chat " + name + "] Your inventory is full."), said);

        // Freeing slot 0 lets the remaining iron stack be claimed.
        alice.getInventory().setItem(0, ItemStack.EMPTY);
        console.exec("tick 5");
        said = send(new ClaimMailboxPacket(++nonce));
        assertTrue(said.contains("[chat " + name + "] Mailbox items claimed."), said);
        assertTrue(alice.getInventory().getItem(0).is(Items.IRON_INGOT));
        assertFalse(mailbox.hasPending(alice.getUUID()));

        console.exec("tick 5");
        said = send(new ClaimMailboxPacket(++nonce));
        assertTrue(said.contains("[chat " + name + "] Your mailbox is empty."), said);
    }

    // ── J41 ──

    @Test
    void spentNonceIsRefusedAndNothingChanges() {
        UUID order = publish(16, 100);
        // The nonce the publication inside publish already used.
        long spent = nonce;

        console.exec("tick 5");
        String said = send(new CancelOrderPacket(order, spent));

        // A spent nonce gets no chat reply at all, not even a refusal.
        assertFalse(said.contains("[chat"), said);
        assertNotNull(market().getOrder(order));
        console.exec("tick 5");
        assertTrue(send(new CancelOrderPacket(order, ++nonce)).contains("Order cancelled."));
    }

    @Test
    void packetSentTooFastIsDroppedAndAuditedOnceAWindow() throws IOException {
        UUID order = publish(16, 100);
        // Same tick as the publication: under the 5 ticks an action needs.
        assertFalse(send(new CancelOrderPacket(order, ++nonce)).contains("[chat"));
        // The dropped cancel took no effect.
        assertNotNull(market().getOrder(order));

        // The drops are audited as one line once 200 ticks have passed since the first.
        console.exec("tick 200");
        // After the long wait the claim goes through. The cancel right after it falls within five
        // ticks and becomes the second drop.
        assertTrue(send(new ClaimMailboxPacket(++nonce)).contains("Your mailbox is empty."));
        assertFalse(send(new CancelOrderPacket(order, ++nonce)).contains("[chat"));
        assertNotNull(market().getOrder(order));
        // The two drops are expected as one summary line naming the rate limiter.
        assertTrue(auditLines().stream().anyMatch(l -> l.contains("REJECTED_PACKET")
                && l.contains("packet=PacketRateLimiter") && l.contains("2 paquete(s) descartado(s)")), auditLines().toString());
    }

    @Test
    void noMarketOpenIsRefusedAndKeepsTheNonceUnspent() {
        UUID order = publish(16, 100);
        // With the container closed no market is open. The packet is dropped without spending
        // kept, so the same nonce works once the market is reopened.
        alice.closeContainer();
        console.exec("tick 5");
        long kept = ++nonce;

        assertFalse(send(new CancelOrderPacket(order, kept)).contains("[chat"));
        assertNotNull(market().getOrder(order));

        openMarket();
        assertTrue(send(new CancelOrderPacket(order, kept)).contains("Order cancelled."));
    }

    @Test
    void deadOrSpectatorPlayerIsRefusedAuditedAndClosed() throws IOException {
        UUID order = publish(16, 100);

        // A spectator's packet is dropped, and the open market menu is closed as well.
        alice.setSpectator(true);
        console.exec("tick 5");
        assertFalse(send(new CancelOrderPacket(order, ++nonce)).contains("[chat"));
        assertNotNull(market().getOrder(order));
        assertFalse(alice.containerMenu instanceof MarketMenu);

        alice.setSpectator(false);
        openMarket();
        // Health 0 puts the player in the dead state for the second refusal.
        alice.setHealth(0f);
        console.exec("tick 5");
        assertFalse(send(new UndoOrderPacket(++nonce)).contains("[chat"));
        assertNotNull(market().getOrder(order));

        List<String> audit = auditLines();
        // The audit lines carry the packet class and a reason word, which these checks match.
        assertTrue(audit.stream().anyMatch(l -> l.contains("REJECTED_PACKET")
                && l.contains("packet=CancelOrderPacket") && l.contains("espectador")), audit.toString());
        assertTrue(audit.stream().anyMatch(l -> l.contains("REJECTED_PACKET")
                && l.contains("packet=UndoOrderPacket") && l.contains("muerto")), audit.toString());
    }

    // ── helpers ──

    private void openMarket() {
        // Opening the market again needs a second since the last opening.
        console.exec("tick 25");
        // Sent as the player's own chat command, this opens the MarketMenu that every packet
        // needs.
        console.exec(name + ": /market");
        assertInstanceOf(MarketMenu.class, alice.containerMenu);
    }

    private UUID publish(int count, long price) {
        console.exec("give " + name + " minecraft:diamond " + count);
        return publish(Items.DIAMOND, count, price);
    }

    /** Puts the item in the market's input slot with two clicks, then sends CreateSellOrderPacket. */
    private UUID publish(net.minecraft.world.item.Item item, int count, long price) {
        MarketMenu menu = (MarketMenu) alice.containerMenu;
        int from = -1;
        // Starts at slot 1, and since from is overwritten on each match, the highest-numbered slot
        // holding the item is used.
        for (int i = 1; i < menu.slots.size(); i++) {
            if (menu.slots.get(i).getItem().is(item)) from = i;
        }
        // The first click picks the stack onto the cursor, and the second drops it into the input
        // slot.
        menu.clicked(from, 0, ClickType.PICKUP, alice);
        menu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, alice);
        console.exec("tick 5");
        String said = send(new CreateSellOrderPacket(count, price, ++nonce));
        assertTrue(said.contains("Order published."), said);
        // Finds the order by owner and item; if several match, the first in the list is returned.
        return market().viewAllOrders().stream()
                .filter(o -> o.ownerId.equals(alice.getUUID()) && o.itemTemplate.is(item))
                .map(o -> o.orderId).findFirst().orElseThrow();
    }

    private String send(CustomPacketPayload payload) {
        return sendAs(alice, payload);
    }

    /** Delivers the payload as the player's client sends it; returns what was printed meanwhile. */
    private String sendAs(ServerPlayer player, CustomPacketPayload payload) {
        // Output before this mark belongs to earlier steps and is left out of the result.
        int mark = seen.size();
        console.deliver(player, payload);
        // An empty line step lets the local client take what the server sent back.
        console.exec("tick 0");
        byte[] all = seen.toByteArray();
        return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
    }

    private MarketData market() {
        return MarketData.get(console.server());
    }

    /** This test's player's lines in the audit log. */
    private List<String> auditLines() throws IOException {
        // A missing log file means no lines yet, not an error.
        if (!Files.exists(AUDIT)) return List.of();
        // The trailing space after the name keeps one player's lines from matching a longer name
        // that shares its prefix.
        return Files.readAllLines(AUDIT, StandardCharsets.UTF_8).stream()
                .filter(l -> l.contains("player=" + name + " ")).toList();
    }
}
