// The example console's plug for the local client (the host's client half); the server half in
// GameConsole calls these, the client half (written separately) implements them.
package example;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

/**
 * CLIENT HALF PLUGS IN HERE. One local client per console (single player): the first player to join.
 * GameConsole creates it through {@link GameConsole#createClientHalf()} (null = no client: then no
 * CLIENT subscriber is registered and client-bound payloads are encoded, decoded and dropped).
 * Every method runs on the console thread. Defaults do nothing, so a partial client half compiles.
 */
public interface ClientHalf {

    /** Once per JVM, at the mod's start, after the server-side registrations and the config load:
     *  post the client registration events (menu screens, renderers, particle providers, client reload
     *  listeners) on modBus. The CLIENT @EventBusSubscriber classes are already registered by then. */
    default void bootMod(GameConsole console, IEventBus modBus, ModContainer container) {}

    /** A server started (boot or restart) for this console. */
    default void serverStarted(GameConsole console) {}

    /** The local player joined the server: create the client's player and level for it. */
    default void connect(GameConsole console, ServerPlayer serverPlayer) {}

    /** The client-side player PacketDistributor hands client-bound payloads to (null = drop them). */
    default Player clientPlayer() { return null; }

    /** The local player left, or the server is stopping. */
    default void disconnect(GameConsole console) {}

    /** The server opened a menu for the local player (already its containerMenu); extraData is what
     *  the menu provider wrote. Build the client copy (MenuType.create), set the synchronizer, show the screen. */
    default void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, byte[] extraData) {}

    /** The server closed the local player's menu. */
    default void menuClosed(ServerPlayer player) {}

    /** The server changed the local player's selected hotbar slot (console line `hold`). */
    default void heldSlotChanged(int slot) {}

    /** After the server side of `use ID [sneak]`: the client side of the interaction (its own
     *  PlayerInteractEvent.EntityInteract on the client level). */
    default void used(int entityId, boolean sneak) {}

    /** A console line the server half does not serve (`screen`, `click`, `slot`, `type`, `key`, ...):
     *  serve it and return true, or return false (then the console reports an unknown line). */
    default boolean handleLine(GameConsole console, String line) throws Exception { return false; }

    /** One client tick; `tick N` calls it once after each server tick. */
    default void tick(GameConsole console) {}

    /** After every console line (a frame is rendered here). */
    default void afterLine(GameConsole console) {}

    /** `reload`: the server data was reloaded (client resources may be reloaded too). */
    default void reloaded(GameConsole console) {}
}
