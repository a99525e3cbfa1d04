// Stand-in for Minecraft 1.21.1's CreativeModeTab (the host is not served here): a named creative tab (nothing is shown).
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;

    public CreativeModeTab(Component displayName) { this.displayName = displayName; }

    public Component getDisplayName() { return displayName; }
}
