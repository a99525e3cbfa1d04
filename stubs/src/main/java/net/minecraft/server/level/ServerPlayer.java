// Stand-in for Minecraft 1.21.1's ServerPlayer (the host is not served here): a connected player on the server, with chat output and menus.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** What the host does when a menu opens for a player (shows the client screen); null = no client. */
    public interface MenuHook {
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, byte[] extraData);
    }

    /**
     * Stand-in host hook: receives every chat line ("[chat NAME] text") and action-bar line
     * ("[bar NAME] text") sent to a player. Default prints to stdout.
     */
    public static BiConsumer<ServerPlayer, String> chatSink = (player, line) -> System.out.println(line);
    /** Stand-in host hook: a server menu was opened for the player (see MenuHook). */
    public static MenuHook menuHook;
    /** Stand-in host hook: the player's open menu was closed by the server (the client closes its screen). */
    public static Consumer<ServerPlayer> closeHook;

    private final MinecraftServer server;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    // ── connection ──

    public boolean hasDisconnected() { return disconnected; }

    /** Stand-in: set by PlayerList when the player leaves. */
    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }

    // ── messages ──

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean actionBar) {
        String who = getGameProfile().getName();
        if (chatSink != null) chatSink.accept(this, (actionBar ? "[bar " : "[chat ") + who + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Sounds play nothing here. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // ── menus ──

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /**
     * Closes any open menu, builds the new one with the next window id (1-100), writes the extra
     * data, hands it to {@link #menuHook} and makes it the open menu.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        if (extraData != null) extraData.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        containerMenu = menu;
        if (menuHook != null) menuHook.opened(this, menu, provider.getDisplayName(), bytes);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        boolean open = containerMenu != inventoryMenu;
        super.closeContainer();
        if (open && closeHook != null) closeHook.accept(this);
    }
}
