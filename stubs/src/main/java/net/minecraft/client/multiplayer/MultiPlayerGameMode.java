// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode (the host is not served here): container clicks of the local player,
// sent to the server menu through a host hook.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {

    /** Stand-in only: what the host does with a container click of the local client. */
    @FunctionalInterface
    public interface ClickSink {
        void click(int containerId, int slotId, int button, ClickType type, Player player);
    }

    /**
     * Stand-in only (host hook): applies a click to the server's menu and then brings the client's copy (slots and
     * carried stack) in line before returning. Null = no server: the click is applied to the client's menu alone.
     */
    public static ClickSink clickSink;

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (clickSink != null) {
            clickSink.click(containerId, slotId, button, type, player);
        } else if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, type, player);
        }
    }
}
