// Stand-in for Minecraft 1.21.1's ContainerSynchronizer (the host is not served here): where a server menu sends its changes.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Set on a server menu by the host; it copies the changes into the client's menu. */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
}
