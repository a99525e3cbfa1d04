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
import com.telsalio.network.packets.CreateSellOrderPacket;
import com.telsalio.network.packets.SyncOrdersPacket;
import com.telsalio.server.data.EconomyData;

import example.GameConsole;
import example.ModBoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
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
            assertTrue(ModBoot.tabContents().get(ResourceLocation.parse("minecraft:tools_and_utilities"))
                    .contains(ModItems.SHOP_LINKER.get()));
            assertTrue(ModBoot.refused().isEmpty(), () -> "refused: " + ModBoot.refused());
            assertTrue(Files.exists(dir.resolve("config/telsalio-server.toml")));
            assertTrue(Files.exists(dir.resolve("config/telsalio-common.toml")));

            assertFalse(c.exec("join Alex op").contains("[console]"));
            assertNotNull(c.player("Alex"));
            assertTrue(c.exec("Alex: /market admin shop list").contains("[chat Alex]"));
        }
    }

    @Test
    void savedDataSurvivesARestartAndALegacyNameIsMigrated(@TempDir Path dir) throws Exception {
        // A balance saved under an older release's name (openmarket_economy, see EconomyData).
        UUID alex = GameProfile.offline("Alex").getId();
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", alex);
        entry.putLong("Saldo", 777L);
        ListTag balances = new ListTag();
        balances.add(entry);
        CompoundTag data = new CompoundTag();
        data.put("Balances", balances);
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(dir.resolve("world/data"));
        NbtIo.writeCompressed(root, dir.resolve("world/data/openmarket_economy.dat"));

        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            assertEquals(777L, EconomyData.get(c.server()).getBalance(alex));
            c.exec("Alex: /market admin shop create central");
            TelsaLioAPI.addPlayerBalance(alex, 23);
            c.exec("tick 600");
            c.exec("restart");
            assertTrue(Files.exists(dir.resolve("world/data/telsalio_economy.dat")));
            assertEquals(800L, EconomyData.get(c.server()).getBalance(alex));
            assertTrue(c.exec("Alex: /market admin shop list").contains("central"));
        }
    }

    @Test
    void anEditedConfigValueReachesTheNextNewPlayer(@TempDir Path dir) throws Exception {
        try (GameConsole c = new GameConsole(dir, System.out)) {
            c.boot();
            c.exec("join Alex op");
            int generation = TelsaLioConfig.generacion();
            Path file = dir.resolve("config/telsalio-server.toml");
            String text = Files.readString(file)
                    .replaceFirst("startingBalance = \\d+", "startingBalance = 250")
                    .replaceFirst("auditEnabled = true", "auditEnabled = false");
            Files.writeString(file, text);

            String printed = c.exec("join Bob");
            assertTrue(TelsaLioConfig.generacion() > generation);
            assertTrue(printed.contains("[chat Bob]"), printed);
            assertEquals(250L, EconomyData.get(c.server()).getBalance(c.player("Bob").getUUID()));
            assertEquals(0L, EconomyData.get(c.server()).getBalance(c.player("Alex").getUUID()));
        }
    }
}
