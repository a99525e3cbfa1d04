// Stand-in for Minecraft 1.21.1's LocalPlayer (the host is not served here): the local client's player; closing a
// container tells the server through a host hook.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    /** Stand-in only (host hook): told the id of a container the client closes, so the server closes it too. */
    public static IntConsumer closeSink;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The client closes its container: the server is told, then the client side closes. */
    @Override
    public void closeContainer() {
        if (closeSink != null && containerMenu != inventoryMenu) closeSink.accept(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /**
     * Closes the container on the client only (also what the host calls when the server closed it): back to the
     * inventory menu, and a container screen still open is closed (its removed() tells the client menu).
     */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player == this && mc.screen instanceof AbstractContainerScreen<?>) {
            mc.setScreen(null);
        }
    }
}
