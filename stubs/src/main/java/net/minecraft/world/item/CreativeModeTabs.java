// Stand-in for Minecraft 1.21.1's CreativeModeTabs (the host is not served here): keys of the vanilla creative tabs, registered in BuiltInRegistries.CREATIVE_MODE_TAB.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only eight of the game's creative tabs are registered here. The game also has colored blocks,
 * spawn eggs, operator utilities and the search, hotbar and inventory tabs.
 */
public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks", "buildingBlocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = register("natural_blocks", "natural");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks", "functional");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = register("redstone_blocks", "redstone");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities", "tools");
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat", "combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = register("food_and_drinks", "foodAndDrink");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients", "ingredients");

    private CreativeModeTabs() {}

    /** Called by BuiltInRegistries to register the tabs. */
    public static void bootstrap() {}

    private static ResourceKey<CreativeModeTab> register(String id, String langKey) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(id));
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab(Component.translatable("itemGroup." + langKey)));
        return key;
    }
}
