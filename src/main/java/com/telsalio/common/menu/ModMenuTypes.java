/*
 * Registers the mod's two menu types in the "telsalio" namespace through a deferred register, so
 * they are created when the menu registry is built. Each type uses a network factory, so the
 * client builds MarketMenu or TradeMenu from the extra data sent when the menu opens.
 */
package com.telsalio.common.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "telsalio");

    /**
     * MarketMenu's constructor calls TIENDA_MENU.get(), so no MarketMenu can be built before this
     * holder has been registered; TradeMenu depends on TRADE_MENU the same way.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MarketMenu>> TIENDA_MENU = MENUS.register(
            "market_menu",
            () -> IMenuTypeExtension.create(MarketMenu::fromNetwork)
    );

    // Menu de intercambio entre dos jugadores.
    public static final DeferredHolder<MenuType<?>, MenuType<TradeMenu>> TRADE_MENU = MENUS.register(
            "trade_menu",
            () -> IMenuTypeExtension.create(TradeMenu::fromNetwork)
    );
}
