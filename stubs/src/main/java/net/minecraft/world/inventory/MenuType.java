// Stand-in for Minecraft 1.21.1's MenuType (the host is not served here): a registered menu kind with its client factory.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    /** Made by IMenuTypeExtension.create with the mod's client-side factory. */
    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    /** For the host: the client's copy of a menu, from the bytes the server wrote when opening it. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return factory.create(containerId, inventory, buf);
    }
}
