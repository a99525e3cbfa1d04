// Stand-in for Minecraft 1.21.1's Enchantment (the host is not served here): a data-driven enchantment, here only its name and level cap.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final boolean curse;

    public Enchantment(Component description, int maxLevel, boolean curse) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.curse = curse;
    }

    /** Name plus level numeral ("enchantment.level.N"), the numeral left out for single-level enchantments at level 1. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment e = enchantment.value();
        MutableComponent name = Component.empty().append(e.description);
        if (e.curse) name.withStyle(ChatFormatting.RED);
        else name.withStyle(ChatFormatting.GRAY);
        if (level != 1 || e.maxLevel != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }

    @Override
    public String toString() { return "Enchantment " + description.getString(); }
}
