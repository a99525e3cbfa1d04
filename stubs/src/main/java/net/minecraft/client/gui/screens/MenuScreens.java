// Stand-in for Minecraft 1.21.1's MenuScreens (the host is not served here): which screen opens for which menu type,
// and the host's way to open it for a menu the server opened.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                   ScreenConstructor<M, U> constructor) {
        if (SCREENS.containsKey(type)) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
        SCREENS.put(type, constructor);
    }

    /** Stand-in only (host): forgets every registration, so a new client in the same JVM can register again. */
    public static void hostReset() {
        SCREENS.clear();
    }

    /**
     * Stand-in only (host hook): the client side of "the server opened a menu". Builds the client's copy of the menu
     * from the bytes the server wrote ({@code MenuType.create(id, inventory, buf)}), makes it the local player's
     * containerMenu, and opens the registered screen. Returns the screen, or null when no screen is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Screen hostOpen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf buf) {
        Minecraft mc = Minecraft.getInstance();
        ScreenConstructor constructor = SCREENS.get(type);
        if (mc == null || mc.player == null || constructor == null) return null;
        Inventory inventory = mc.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory, buf);
        Screen screen = constructor.create(menu, inventory, title);
        mc.player.containerMenu = menu;
        mc.setScreen(screen);
        return screen;
    }
}
