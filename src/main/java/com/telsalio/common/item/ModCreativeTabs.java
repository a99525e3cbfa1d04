/*
 * Registers a mod-bus listener that adds the shop linker item to the vanilla Tools and Utilities
 * creative tab while creative tab contents are built.
 */
package com.telsalio.common.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/** Agrega la llave "Vincula tienda" a la pestaña creativa "Herramientas y Utilidades" (vanilla). */
@EventBusSubscriber(modid = "telsalio", bus = EventBusSubscriber.Bus.MOD)
public final class ModCreativeTabs {

    @SubscribeEvent
    public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The handler runs for each tab being built, so this key check keeps the linker out of
        // every other tab.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModItems.SHOP_LINKER.get());
        }
    }

    private ModCreativeTabs() {}
}
