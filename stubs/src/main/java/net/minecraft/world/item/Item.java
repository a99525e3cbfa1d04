// Stand-in for Minecraft 1.21.1's Item (the host is not served here): an item kind with its stack size, durability, default components and tags.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    /**
     * The tags here are fixed by Items when each item is registered. In the game, item tags are
     * loaded from data packs.
     */
    private final Set<TagKey<Item>> tags = new LinkedHashSet<>();
    private volatile Map<DataComponentType<?>, Object> components;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    /** Stand-in hook: the default components every stack of this item starts from. */
    public Map<DataComponentType<?>, Object> components() {
        // The only defaults here are stack size, empty enchantments and, for damageable items, max
        // damage and zero damage. The game's items also start with lore, rarity, repair cost and
        // attribute modifiers.
        Map<DataComponentType<?>, Object> c = components;
        if (c == null) {
            c = new IdentityHashMap<>();
            c.put(DataComponents.MAX_STACK_SIZE, maxStackSize);
            c.put(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            if (maxDamage > 0) {
                c.put(DataComponents.MAX_DAMAGE, maxDamage);
                c.put(DataComponents.DAMAGE, 0);
            }
            addDefaultComponents(c);
            components = c = Collections.unmodifiableMap(c);
        }
        return c;
    }

    /** Stand-in hook for subclasses with extra default components. */
    protected void addDefaultComponents(Map<DataComponentType<?>, Object> defaults) {}

    /** Stand-in hook: the item tags this item is in (vanilla items get a few from Items). */
    public Set<TagKey<Item>> builtInTags() { return tags; }

    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        String key = id.toLanguageKey("item");
        if (BuiltInRegistries.ITEM.getResourceKey(this).isPresent()) descriptionId = key;
        return key;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override
    public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(HolderLookup.Provider registries) { return () -> registries; }
    }
}
