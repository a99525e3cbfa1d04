// Stand-in for Minecraft 1.21.1's TooltipFlag (the host is not served here): normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
