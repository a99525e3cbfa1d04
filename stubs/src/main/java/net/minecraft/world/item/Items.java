// Stand-in for Minecraft 1.21.1's Items (the host is not served here): the vanilla items the mod names plus a modest set for the game console.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * Registered in BuiltInRegistries.ITEM as minecraft:&lt;id&gt;, AIR first (numeric id 0). A few item tags
 * (vanilla and "c:" ones) are attached for the market's #tag search. Display names come from the
 * stand-in resource assets/minecraft/lang/en_us.json.
 */
public final class Items {
    /**
     * Only a subset of the game's items is registered. None of them carry the game's food, tool,
     * armor, rarity or attribute components; of their properties, only stack size and durability
     * are set.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new Item(new Item.Properties()), "minecraft:stone_crafting_materials");
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()), "minecraft:stone_crafting_materials", "c:cobblestones");
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()), "minecraft:dirt");
    public static final Item SAND = register("sand", new Item(new Item.Properties()), "minecraft:sand");
    public static final Item GLASS = register("glass", new Item(new Item.Properties()), "c:glass_blocks");
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()), "minecraft:logs", "minecraft:oak_logs", "minecraft:logs_that_burn");
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()), "minecraft:planks");
    public static final Item STICK = register("stick", new Item(new Item.Properties()), "c:rods/wooden");
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()), "minecraft:coals");
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()), "c:ingots", "c:ingots/iron");
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()), "c:ingots", "c:ingots/gold", "minecraft:piglin_loved");
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()), "c:ingots", "c:ingots/copper");
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()), "c:ingots", "c:ingots/netherite");
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()), "c:gems", "c:gems/diamond");
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()), "c:gems", "c:gems/emerald");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()), "c:gems", "c:gems/lapis");
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()), "c:dusts", "c:dusts/redstone");
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()), "c:gems", "c:gems/quartz");
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()), "c:leathers");
    public static final Item STRING = register("string", new Item(new Item.Properties()), "c:strings");
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()), "c:crops", "c:crops/wheat");
    public static final Item BREAD = register("bread", new Item(new Item.Properties()), "c:foods", "c:foods/bread");
    public static final Item APPLE = register("apple", new Item(new Item.Properties()), "c:foods", "c:foods/fruit");
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties()), "c:foods", "c:foods/golden");
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()), "c:foods", "c:crops/carrot");
    public static final Item POTATO = register("potato", new Item(new Item.Properties()), "c:foods", "c:crops/potato");
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()), "c:foods", "c:foods/cooked_meat");
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()), "minecraft:arrows");
    public static final Item BONE = register("bone", new Item(new Item.Properties()), "c:bones");
    public static final Item BOOK = register("book", new Item(new Item.Properties()), "minecraft:bookshelf_books");
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()), "c:nether_stars");
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)), "c:ender_pearls");
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)), "c:eggs");
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)), "c:buckets/empty");
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)), "c:buckets/water");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SHULKER_BOX = register("shulker_box", new Item(new Item.Properties().stacksTo(1)), "minecraft:shulker_boxes");
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHITE_BED = register("white_bed", new Item(new Item.Properties().stacksTo(1)), "minecraft:beds");
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(new Item.Properties().durability(59)), "minecraft:swords");
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)), "minecraft:swords");
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)), "minecraft:swords");
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(new Item.Properties().durability(2031)), "minecraft:swords");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)), "minecraft:pickaxes");
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561)), "minecraft:pickaxes");
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(new Item.Properties().durability(2031)), "minecraft:pickaxes");
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)), "minecraft:axes");
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(new Item.Properties().durability(1561)), "minecraft:axes");
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties().durability(250)), "minecraft:shovels");
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)), "c:tools/bow");
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)), "c:tools/fishing_rod");
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)), "c:tools/shield");
    public static final Item IRON_HELMET = register("iron_helmet", new Item(new Item.Properties().durability(165)), "minecraft:head_armor");
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().durability(240)), "minecraft:chest_armor");
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item(new Item.Properties().durability(528)), "minecraft:chest_armor");
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)), "minecraft:bookshelf_books");
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)));

    private Items() {}

    /** Called by BuiltInRegistries to register the constants. */
    public static void bootstrap() {}

    private static Item register(String id, Item item, String... tags) {
        // Tags come only from this fixed list. In the game, item tags load from data packs and
        // hold many more items.
        for (String t : tags) item.builtInTags().add(TagKey.create(Registries.ITEM, ResourceLocation.parse(t)));
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    /** A potion bottle: starts with empty PotionContents; named after its potion ("item.minecraft.potion.effect.NAME"). */
    static final class PotionItem extends Item {
        PotionItem(Item.Properties properties) { super(properties); }

        @Override
        protected void addDefaultComponents(Map<DataComponentType<?>, Object> defaults) {
            defaults.put(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        }

        @Override
        public Component getName(ItemStack stack) {
            PotionContents c = stack.get(DataComponents.POTION_CONTENTS);
            // Here a bottle with no potion keeps the plain potion name. The game names it with the
            // "empty" effect key instead.
            if (c == null || c.potion().isEmpty()) return super.getName(stack);
            return Component.translatable(getDescriptionId() + ".effect." + c.potion().get().value().getName());
        }
    }
}
