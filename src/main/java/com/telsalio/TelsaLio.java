/*
 * Mod entry point that NeoForge constructs once with the mod event bus and container: it attaches
 * four registries and network payload registration to the mod bus, registers a server and a common
 * config file, then subscribes four handler objects to the game event bus and logs startup.
 */
package com.telsalio;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.common.item.ModDataComponents;
import com.telsalio.common.item.ModItems;
import com.telsalio.common.menu.ModMenuTypes;
import com.telsalio.common.villager.ModParticles;
import com.telsalio.network.NetworkHandler;
import com.telsalio.server.event.ModEvents;
import com.telsalio.server.event.ShopLinkHandler;
import com.telsalio.server.event.ShopVillagerHandler;
import com.telsalio.server.event.TradeInteractHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(TelsaLio.MODID)
public class TelsaLio {

    public static final String MODID = "telsalio";
    public static final Logger LOGGER = LogManager.getLogger("TelsaLio");

    public static final String TAMPER_NOTICE =
            "This mod cannot be opened or modified without explicit authorization from the author (LK Shop&Market).";

    public TelsaLio(IEventBus modEventBus, ModContainer modContainer) {
        // These calls run in the constructor so the registries are on the mod bus before its
        // registration events fire.
        ModItems.ITEMS.register(modEventBus);
        ModMenuTypes.MENUS.register(modEventBus);
        ModParticles.PARTICLES.register(modEventBus);
        ModDataComponents.COMPONENTS.register(modEventBus);

        // Payloads de red.
        modEventBus.addListener(NetworkHandler::register);

        // Configs separadas: una de servidor y otra común, cada una en su fichero.
        modContainer.registerConfig(ModConfig.Type.SERVER, TelsaLioConfig.SERVER_SPEC,
                "telsalio-server.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, TelsaLioConfig.COMMON_SPEC,
                "telsalio-common.toml");

        // Instances are registered, so their non-static subscriber methods receive game-bus
        // events, not mod-bus events.
        NeoForge.EVENT_BUS.register(new ModEvents());
        NeoForge.EVENT_BUS.register(new ShopLinkHandler());
        NeoForge.EVENT_BUS.register(new TradeInteractHandler());
        NeoForge.EVENT_BUS.register(new ShopVillagerHandler());
        LOGGER.info("TelsaLio initialised.");
    }
}
