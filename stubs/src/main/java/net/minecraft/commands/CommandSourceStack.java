// Stand-in for Minecraft 1.21.1's CommandSourceStack (the host is not served here): who runs a command, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    /** Host hook: where replies to a source without a player go; prints {@code [console] text} by default. */
    public static Consumer<String> consoleSink = text -> System.out.println("[console] " + text);

    private final MinecraftServer server;
    private final Entity entity;
    private final String name;
    private final int permissionLevel;

    /** For the host. A player entity's own permission level is used; {@code permissionLevel} serves other sources. */
    public CommandSourceStack(MinecraftServer server, Entity entity, String name, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    /** For the host: the source of a command a player types. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player, player.getGameProfile().getName(), 0);
    }

    /** For the host: the server console, permission level 4. */
    public static CommandSourceStack forConsole(MinecraftServer server) {
        return new CommandSourceStack(server, null, "Server", 4);
    }

    public boolean hasPermission(int level) {
        if (entity instanceof ServerPlayer player) return player.hasPermissions(level);
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    public String getTextName() { return name; }
    public Component getDisplayName() { return Component.literal(name); }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else consoleSink.accept(message.getString());
    }
}
