package com.telsalio.server.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.common.menu.TradeMenu;
import com.telsalio.network.packets.TradeActionPacket;
import com.telsalio.network.packets.TradeOfferCoinsPacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.MailboxData;

import example.GameConsole;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Direct trade between two players (J27 invite / accept / decline, J28 the trade itself and its
 * cancel paths). Alex is the local player; Steve has no client, so his button presses are delivered
 * through the same payload path ({@link GameConsole#deliver}).
 */
class DirectTradeTest {

    /** Menu slot of the first hotbar slot in TradeMenu (12 own + 12 theirs + 27 inventory). */
    private static final int HOTBAR_0 = 51;

    private static GameConsole boot(Path dir) {
        GameConsole c = new GameConsole(dir, System.out);
        c.boot();
        c.exec("join Alex op");
        c.exec("join Steve");
        return c;
    }

    /** Alex invites, Steve accepts: both have the trade menu open. */
    private static TradeSession open(GameConsole c) {
        assertTrue(c.exec("Alex: /trade Steve").contains("[chat Steve] Alex wants to trade with you. [Accept] [Decline]"));
        c.exec("Steve: /trade accept");
        assertInstanceOf(TradeMenu.class, c.player("Alex").containerMenu);
        assertInstanceOf(TradeMenu.class, c.player("Steve").containerMenu);
        c.exec("tick 5"); // the action rate limit counts server ticks
        return TradeManager.sesionDe(c.player("Alex").getUUID());
    }

    /** A shift-click of the player's hotbar slot into their own offer grid (a container click). */
    private static void offer(ServerPlayer p, int hotbarSlot) {
        p.containerMenu.clicked(HOTBAR_0 + hotbarSlot, 0, ClickType.QUICK_MOVE, p);
    }

    private static void act(GameConsole c, String name, TradeActionPacket.Accion accion) {
        c.deliver(c.player(name), new TradeActionPacket(accion));
        c.exec("tick 5");
    }

    private static int count(Player p, Item item) {
        return p.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(s -> s.getCount()).sum();
    }

    @Test
    void inviteDeclineSneakClickAndAccept(@TempDir Path dir) {
        try (GameConsole c = boot(dir)) {
            ServerPlayer steve = c.player("Steve");
            // Harmless mistakes: trading with yourself, a partner too far away.
            assertTrue(c.exec("Alex: /trade Alex").contains("[chat Alex] You can't trade with yourself."));
            steve.setPos(steve.getX() + 20, steve.getY(), steve.getZ());
            assertTrue(c.exec("Alex: /trade Steve").contains("[chat Alex] You are too far apart to trade."));
            steve.setPos(steve.getX() - 20, steve.getY(), steve.getZ());

            String invite = c.exec("Alex: /trade Steve");
            assertTrue(invite.contains("[chat Alex] Trade request sent to Steve."), invite);
            assertTrue(invite.contains("[chat Steve] Alex wants to trade with you. [Accept] [Decline]"), invite);
            String declined = c.exec("Steve: /trade decline");
            assertTrue(declined.contains("[chat Alex] Steve declined your trade request."), declined);
            assertTrue(declined.contains("[chat Steve] Trade request declined."), declined);
            assertTrue(c.exec("Steve: /trade accept").contains("[chat Steve] You have no pending trade request."));

            // Second way in: sneak-right-click on Steve with an empty hand (sneakClickToTrade, on by default).
            String gesture = c.exec("use " + steve.getId() + " sneak");
            assertTrue(gesture.contains("[chat Steve] Alex wants to trade with you. [Accept] [Decline]"), gesture);
            c.exec("Steve: /trade accept");
            assertInstanceOf(TradeMenu.class, c.player("Alex").containerMenu);
            assertInstanceOf(TradeMenu.class, steve.containerMenu);
            assertTrue(TradeManager.estaComerciando(steve.getUUID()));
        }
    }

    @Test
    void itemsAndCoinsSwapAfterReadyWaitAndConfirm(@TempDir Path dir) {
        try (GameConsole c = boot(dir)) {
            ServerPlayer alex = c.player("Alex");
            ServerPlayer steve = c.player("Steve");
            EconomyData eco = EconomyData.get(c.server());
            eco.setBalance(alex.getUUID(), 500);
            eco.setBalance(steve.getUUID(), 100);
            c.exec("give Alex minecraft:diamond 5");
            c.exec("give Alex minecraft:iron_ingot 10");
            c.exec("give Steve minecraft:emerald 3");
            TradeSession s = open(c);

            // Alex (the local client) fills his grid and types coins on the TradeScreen.
            c.exec("slot 51 shift");
            c.exec("slot 52 shift");
            c.exec("click Coins");
            c.exec("type 200");
            offer(steve, 0);
            assertEquals(2, s.stacksOfrecidosPor(alex.getUUID()));
            // Harmless mistake: more coins than the balance; the offer is capped at it.
            c.deliver(steve, new TradeOfferCoinsPacket(1_000));
            assertEquals(100, s.monedasDe(steve.getUUID()));
            c.exec("tick 2"); // the coin packets' rate limit
            c.deliver(steve, new TradeOfferCoinsPacket(30));
            assertEquals(30, s.monedasDe(steve.getUUID()));

            // A toss during the trade is blocked: the item stays in the inventory.
            c.exec("give Steve minecraft:emerald 1");
            assertNull(c.toss(steve, 0, 1));
            assertEquals(1, count(steve, Items.EMERALD));

            // Ready sends the typed amount first; a change of offer then resets ready on both screens.
            c.exec("click Ready");
            c.exec("tick 5");
            assertEquals(200, s.monedasDe(alex.getUUID()));
            assertTrue(s.listoDe(alex.getUUID()));
            String screen = c.exec("screen");
            assertTrue(screen.contains("Not ready") && screen.contains("12=3 Emerald"), screen);
            offer(steve, 0);
            c.exec("tick 1");
            assertFalse(s.listoDe(alex.getUUID()));
            assertFalse(c.exec("screen").contains("Not ready"));

            c.exec("click Ready");
            act(c, "Steve", TradeActionPacket.Accion.LISTO);
            assertTrue(s.bloqueada());
            // Confirming before the 60-tick lock ends does nothing.
            act(c, "Steve", TradeActionPacket.Accion.CONFIRMAR);
            assertFalse(s.confirmadoDe(steve.getUUID()));
            c.exec("tick 60");
            c.deliver(steve, new TradeActionPacket(TradeActionPacket.Accion.CONFIRMAR));
            assertTrue(s.confirmadoDe(steve.getUUID()));
            String done = c.exec("click Confirm");
            assertTrue(done.contains("[chat Alex] Trade with Steve completed."), done);
            assertTrue(done.contains("[chat Steve] Trade with Alex completed."), done);
            assertFalse(TradeManager.estaComerciando(alex.getUUID()));
            assertEquals(4, count(alex, Items.EMERALD));
            assertEquals(5, count(steve, Items.DIAMOND));
            assertEquals(10, count(steve, Items.IRON_INGOT));
            assertEquals(0, count(alex, Items.DIAMOND) + count(alex, Items.IRON_INGOT) + count(steve, Items.EMERALD));
            assertEquals(500 - 200 + 30, eco.getBalance(alex.getUUID()));
            assertEquals(100 - 30 + 200, eco.getBalance(steve.getUUID()));
            assertFalse(alex.containerMenu instanceof TradeMenu);
            assertFalse(steve.containerMenu instanceof TradeMenu);
        }
    }

    @Test
    void cancelLeaveDeathAndDistanceGiveTheOffersBack(@TempDir Path dir) {
        try (GameConsole c = boot(dir)) {
            ServerPlayer alex = c.player("Alex");
            ServerPlayer steve = c.player("Steve");
            EconomyData eco = EconomyData.get(c.server());
            eco.setBalance(alex.getUUID(), 500);
            c.exec("give Alex minecraft:diamond 5");
            c.exec("give Steve minecraft:emerald 3");

            // Cancel: everything goes back, no coins move.
            TradeSession s = open(c);
            offer(alex, 0);
            c.deliver(alex, new TradeOfferCoinsPacket(200));
            c.deliver(alex, new TradeActionPacket(TradeActionPacket.Accion.CANCELAR));
            assertTrue(s.estaCerrada());
            assertEquals(5, count(alex, Items.DIAMOND));
            assertEquals(500, eco.getBalance(alex.getUUID()));

            // Distance: walking away cancels on the next tick.
            s = open(c);
            offer(alex, 0);
            steve.setPos(steve.getX() + 20, steve.getY(), steve.getZ());
            String far = c.exec("tick 1");
            assertTrue(far.contains("[chat Alex] You are too far apart to trade."), far);
            assertEquals(5, count(alex, Items.DIAMOND));
            steve.setPos(steve.getX() - 20, steve.getY(), steve.getZ());

            // Death: the dead player's offer goes to his mailbox.
            s = open(c);
            offer(steve, 0);
            c.kill(steve);
            assertTrue(s.estaCerrada());
            assertEquals(0, count(steve, Items.EMERALD));
            assertEquals(3, MailboxData.get(c.server()).viewPending(steve.getUUID()).get(0).getCount());
            assertFalse(alex.containerMenu instanceof TradeMenu);

            // Leaving: both offers go back (the leaver's before he is saved) and the partner is told.
            steve.setHealth(steve.getMaxHealth());
            c.exec("give Steve minecraft:gold_ingot 2");
            s = open(c);
            offer(alex, 0);
            offer(steve, 0);
            String left = c.exec("leave Steve");
            assertTrue(left.contains("[chat Alex] The trade was cancelled; your offer was returned."), left);
            assertTrue(s.estaCerrada());
            assertEquals(5, count(alex, Items.DIAMOND));
            assertEquals(2, count(steve, Items.GOLD_INGOT));
        }
    }
}
