package com.telsalio.common.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registra los items del mod.
 */
public class ModItems {

    /**
     * This namespace must match the modid in ModCreativeTabs and the "item.telsalio"
     * translation keys.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("telsalio");

    // Llave "Vincula tienda": una sola por stack.
    public static final DeferredItem<Item> SHOP_LINKER = ITEMS.registerItem(
            "shop_linker", ShopLinkerItem::new, new Item.Properties().stacksTo(1));
}
