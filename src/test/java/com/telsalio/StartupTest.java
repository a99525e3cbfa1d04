/*
 * Drives the mod through the example GameConsole, each test in its own temporary directory: the
 * console boots, players join, commands and packets run, and a restart reloads the world from what
 * was saved. The tests check that boot registers items, menus, particles, data components,
 * payloads and config files. They also check that saved data comes back after a restart, including
 * a file under an older name and files of an older or newer schema. Finally, they check that edits
 * to the server config file reach new players and an already open market screen.
 */
package com.telsalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalio.api.TelsaLioAPI;
import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.item.ModDataComponents;
import com.telsalio.common.item.ModItems;
import com.telsalio.common.menu.ModMenuTypes;
import com.telsalio.common.villager.ModParticles;
import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.MarketOrder;
import com.telsalio.common.menu.MarketMenu;
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.FulfillOrderPacket;
import com.telsalio.network.packets.RateSellerPacket;
import com.telsalio.network.packets.SyncOrdersPacket;
import com.telsalio.server.data.EconomyData;
import com.telsalio.server.data.IncomeSavedData;
import com.telsalio.server.data.MailboxData;
import com.telsalio.server.data.MarketData;
import com.telsalio.server.data.MarketStateData;
import com.telsalio.server.data.ReputationData;
import com.telsalio.server.data.ShopData;
import com.telsalio.server.data.TradeStatsData;

import example.GameConsole;
import example.ModBoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start through the example console: registration (J1), persistence (J2), config (J3). */
class StartupTest {

    @Test
    void startRegistersEverythingAndAPlayerJoins(@TempDir Path dir) {
        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            assertEquals(ResourceLocation.parse("telsalio:shop_linker"), BuiltInRegistries.ITEM.getKey(ModItems.SHOP_LINKER.get()));
            assertNotNull(ModMenuTypes.TIENDA_MENU.get());
            assertNotNull(ModMenuTypes.TRADE_MENU.get());
            assertNotNull(ModParticles.ZZZ.get());
            assertNotNull(ModDataComponents.SHOP_ID.get());
            assertNotNull(ModDataComponents.DEBUG_MARKER.get());
            assertNotNull(PayloadRegistrar.clientbound(SyncOrdersPacket.TYPE.id()));
            assertNotNull(PayloadRegistrar.serverbound(CreateSellOrderPacket.TYPE.id()));
            // The shop linker must be among the contents ModBoot recorded for the vanilla
            // tools_and_utilities creative tab.
            assertTrue(ModBoot.tabContents().get(ResourceLocation.parse("minecraft:tools_and_utilities"))
                    .contains(ModItems.SHOP_LINKER.get()));
            // ModBoot keeps a list of what it refused during boot. The list must be empty, and the
            // failure message prints it when it is not.
            assertTrue(ModBoot.refused().isEmpty(), () -> "refused: " + ModBoot.refused());
            // Boot writes both config files into the config folder of the temporary directory.
            assertTrue(Files.exists(dir.resolve("config/telsalio-server.toml")));
            assertTrue(Files.exists(dir.resolve("config/telsalio-common.toml")));

            // Alex joins as an operator so the admin shop command is allowed. The test only
            // requires that the reply reaches Alex's chat.
            assertTrue(c.exec("join Alex op").contains("[console] Alex joined as entity "));
            assertNotNull(c.player("Alex"));
            assertTrue(c.exec("Alex: /market admin shop list").contains("[chat Alex]"));
        }
    }

    @Test
    void savedDataSurvivesARestartAndALegacyNameIsMigrated(@TempDir Path dir) throws Exception {
        // A balance saved under an older release's name (openmarket_economy, see EconomyData).
        UUID alex = GameProfile.offline("Alex").getId();
        // The entry layout, a Balances list of Id and Saldo, is the one the balance helper below
        // builds, minus the DataVersion.
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", alex);
        entry.putLong("Saldo", 777L);
        ListTag balances = new ListTag();
        balances.add(entry);
        CompoundTag data = new CompoundTag();
        data.put("Balances", balances);
        // Saved-data files keep their payload under a "data" child of the root tag, as writeData
        // does.
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(dir.resolve("world/data"));
        NbtIo.writeCompressed(root, dir.resolve("world/data/openmarket_economy.dat"));

        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            assertEquals(777L, EconomyData.get(c.server()).getBalance(alex));
            c.exec("Alex: /market admin shop create central");
            // The restart must bring back 777 + 23 = 800. Ticking 600 times lets the queued
            // balance change apply before the restart.
            TelsaLioAPI.addPlayerBalance(alex, 23);
            c.exec("tick 600");
            c.exec("restart");
            // After the restart the balance lives in a file under the current name, so loading the
            // legacy name also led to a save under the new one.
            assertTrue(Files.exists(dir.resolve("world/data/telsalio_economy.dat")));
            assertEquals(800L, EconomyData.get(c.server()).getBalance(alex));
            // The shop created before the restart must still be listed.
            assertTrue(c.exec("Alex: /market admin shop list").contains("central"));
        }
    }

    @Test
    void anEditedConfigValueReachesTheNextNewPlayer(@TempDir Path dir) throws Exception {
        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            // The config generation counter is read before the edit, so the test can later see
            // that a reload happened.
            int generation = TelsaLioConfig.generacion();
            Path file = dir.resolve("config/telsalio-server.toml");
            // The regular expression replaces whatever starting balance the generated file had
            // with 250, and turns auditing off.
            String text = Files.readString(file)
                    .replaceFirst("startingBalance = \\d+", "startingBalance = 250")
                    .replaceFirst("auditEnabled = true", "auditEnabled = false");
            Files.writeString(file, text);

            // Joining Bob is the first console step after the edit. By then the reload must have
            // happened, as the generation check asserts.
            String printed = c.exec("join Bob");
            assertTrue(TelsaLioConfig.generacion() > generation);
            assertTrue(printed.contains("[chat Bob]"), printed);
            assertEquals(250L, EconomyData.get(c.server()).getBalance(c.player("Bob").getUUID()));
            // Alex joined before the edit and keeps 0, so the new starting balance applies only to
            // players created after the reload.
            assertEquals(0L, EconomyData.get(c.server()).getBalance(c.player("Alex").getUUID()));
        }
    }

    @Test
    void ordersMailStatsRatingsSalariesAndPauseSurviveARestart(@TempDir Path dir) {
        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            c.exec("join Bob");
            // Bob's 8 diamonds land in his hotbar slot 0, which is menu slot 28. The two clicks
            // below pick them up and drop them into the market's input slot.
            c.exec("give Bob minecraft:diamond 8");
            // The test ticks first, as the screen test does, before either player opens /market.
            c.exec("tick 40");
            c.exec("Bob: /market");
            c.exec("Alex: /market");
            ServerPlayer bob = c.player("Bob");
            UUID alex = c.player("Alex").getUUID();
            bob.containerMenu.clicked(28, 0, ClickType.PICKUP, bob);
            bob.containerMenu.clicked(MarketMenu.SLOT_INPUT, 0, ClickType.PICKUP, bob);
            TelsaLioAPI.addPlayerBalance(bob.getUUID(), 10);
            // Alex gets 1000 coins to pay for the purchase. API balance changes apply on a later
            // tick, hence the 10 ticks before the packets.
            TelsaLioAPI.addPlayerBalance(alex, 1000);
            c.exec("tick 10");
            // The sell order holds Bob's 8 diamonds. In a fresh world it is the only order, so the
            // first one returned is that order.
            c.deliver(bob, new CreateSellOrderPacket(8, 60, 1));
            MarketOrder order = MarketData.get(c.server()).viewAllOrders().iterator().next();
            // Alex buys 3 of them. The order should then keep 8 − 3 = 5, and Alex's mailbox should
            // hold 3 diamonds; both are checked after the restart.
            c.deliver(c.player("Alex"), new FulfillOrderPacket(order.orderId, 3, 2));
            c.exec("tick 10");
            // The purchase leaves Alex a pending rating for Bob, and RateSellerPacket answers it
            // by its id.
            UUID rating = ReputationData.get(c.server()).getPending(alex).get(0).id();
            // With this single rating, Bob's average must be exactly 4.0 after the restart.
            c.deliver(c.player("Alex"), new RateSellerPacket(rating, 4, 3));
            c.exec("Alex: /market admin income add Bob 10 60");
            // The last kinds of state are set just before the restart: an income entry for Bob and
            // a paused market.
            c.exec("Alex: /market admin market pause");

            c.exec("restart");
            // Each assertion fetches its store again after the restart, so it checks what was
            // saved and loaded back rather than what stayed in memory.
            assertEquals(5, MarketData.get(c.server()).getOrder(order.orderId).cantidad);
            assertEquals(3, MailboxData.get(c.server()).allPending().get(alex).stream()
                    .filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
            assertEquals(1, TradeStatsData.get(c.server()).verStats(bob.getUUID()).ventas);
            assertEquals(4.0f, ReputationData.get(c.server()).getAverage(bob.getUUID()));
            assertEquals(1, IncomeSavedData.get(c.server()).de(bob.getUUID()).size());
            assertTrue(MarketStateData.get(c.server()).isPaused());
        }
    }

    @Test
    void anOldSchemaIsMigratedAndANewerFileIsBackedUpOnce(@TempDir Path dir) throws Exception {
        // Both files are written before boot, so the first load sees them.
        Path data = dir.resolve("world/data");
        Files.createDirectories(data);
        // Version 0 (no DataVersion): shops under the old key 'Tiendas', a catalog line with no Id.
        CompoundTag line = new CompoundTag();
        CompoundTag item = new CompoundTag();
        item.putString("id", "minecraft:diamond");
        item.putInt("count", 1);
        line.put("Item", item);
        line.putLong("PrecioCompra", 100);
        ListTag catalog = new ListTag();
        catalog.add(line);
        CompoundTag shop = new CompoundTag();
        shop.putString("Id", "old");
        shop.putString("Tipo", "ADMIN");
        shop.put("Catalogo", catalog);
        ListTag shops = new ListTag();
        shops.add(shop);
        CompoundTag old = new CompoundTag();
        old.put("Tiendas", shops);
        // The shop file has no DataVersion, so it is read as version 0 and must be migrated.
        writeData(data.resolve("telsalio_shops.dat"), old);
        // A balance file of a newer schema than the code knows (9 > 3).
        UUID alex = GameProfile.offline("Alex").getId();
        Path economy = data.resolve("telsalio_economy.dat");
        // The balance file is stamped version 9, above the current schema version 3 asserted
        // further down.
        writeData(economy, balance(alex, 555, 9));
        byte[] newer = Files.readAllBytes(economy);

        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            assertTrue(c.exec("Alex: /market admin shop list").contains("old"));
            assertEquals(555L, EconomyData.get(c.server()).getBalance(alex));
            // Loading the newer file keeps its balance of 555 and copies its exact bytes to a .bak
            // file beside it.
            assertTrue(Arrays.equals(newer, Files.readAllBytes(data.resolve("telsalio_economy.dat.bak"))));

            // Another newer file in its place: the backup taken first is kept, not overwritten.
            writeData(economy, balance(alex, 1, 10));
            // The second newer file (version 10, 1 coin) is loaded on restart, but the .bak must
            // still hold the first file's bytes.
            c.exec("restart");
            assertEquals(1L, EconomyData.get(c.server()).getBalance(alex));
            assertTrue(Arrays.equals(newer, Files.readAllBytes(data.resolve("telsalio_economy.dat.bak"))));
            // The old shops file was rewritten in the current schema, its line given a stable id.
            CompoundTag saved = NbtIo.readCompressed(data.resolve("telsalio_shops.dat")).getCompound("data");
            // The rewritten shops file carries DataVersion 3 and keeps its list under Shops
            // instead of Tiendas. The catalog line that had no Id now has Id 1.
            assertEquals(3, saved.getInt("DataVersion"));
            assertFalse(saved.contains("Tiendas"));
            assertEquals(1L, saved.getList("Shops", Tag.TAG_COMPOUND).getCompound(0)
                    .getList("Catalogo", Tag.TAG_COMPOUND).getCompound(0).getLong("Id"));
            assertEquals(1, ShopData.get(c.server()).getShop("old").catalogo.size());
        }
    }

    /**
     * Builds a balance payload for one player with an explicit DataVersion, used to test files
     * newer than the code knows.
     */
    private static CompoundTag balance(UUID player, long coins, int version) {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", player);
        entry.putLong("Saldo", coins);
        ListTag balances = new ListTag();
        balances.add(entry);
        CompoundTag tag = new CompoundTag();
        tag.put("Balances", balances);
        tag.putInt("DataVersion", version);
        return tag;
    }

    /**
     * Wraps the payload under "data" and writes it gzip-compressed, the layout saved-data files
     * use.
     */
    private static void writeData(Path file, CompoundTag tag) throws Exception {
        CompoundTag root = new CompoundTag();
        root.put("data", tag);
        NbtIo.writeCompressed(root, file);
    }

    @Test
    void aConfigReloadSendsTheRulesAgainToAnOpenMarket(@TempDir Path dir) throws Exception {
        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            c.exec("tick 40");
            c.exec("Alex: /market");
            // The default 5.0 percent sales tax reaches the client as the fraction 0.05.
            assertEquals(0.05, ClientMarketCache.getRules().impuesto(), 1e-9);
            int generation = TelsaLioConfig.generacion();
            Path file = dir.resolve("config/telsalio-server.toml");
            // Only the tax line changes, to 12.5 percent, so the client should then see 0.125.
            Files.writeString(file, Files.readString(file).replace("salesTaxPercent = 5.0", "salesTaxPercent = 12.5"));

            // Four ticks with the market open must be enough for the reload to be noticed and the
            // rules sent again. The delta of 1e-9 absorbs floating-point error in the comparison.
            c.exec("tick 4");
            assertTrue(TelsaLioConfig.generacion() > generation);
            assertEquals(0.125, ClientMarketCache.getRules().impuesto(), 1e-9);
        }
    }
}
