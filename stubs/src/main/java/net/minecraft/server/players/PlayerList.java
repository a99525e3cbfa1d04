// Stand-in for Minecraft 1.21.1's PlayerList (the host is not served here): the connected players, with their inventory and place kept in <world>/playerdata.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);

    /** The world spawn, where a player with no saved data appears. */
    public static final double SPAWN_X = 0.5, SPAWN_Y = 64.0, SPAWN_Z = 0.5;

    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** The online players, in join order (a copy). */
    public List<ServerPlayer> getPlayers() { return new ArrayList<>(players.values()); }

    public ServerPlayer getPlayer(UUID id) { return id == null ? null : players.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players.values()) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    // ── host side: join, leave, save ──

    /** Stand-in host call: the player joins (reads its saved inventory and place, enters the overworld). */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        player.setDisconnected(false);
        players.put(player.getUUID(), player);
        player.serverLevel().addFreshEntity(player);
    }

    /** Stand-in host call: the player leaves (saved, taken out of the level, marked disconnected). */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player.getUUID(), player);
        player.serverLevel().removeEntity(player);
        player.setDisconnected(true);
    }

    public void saveAll() {
        for (ServerPlayer p : getPlayers()) save(p);
    }

    private Path fileOf(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    private void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", player.getX());
        tag.putDouble("Y", player.getY());
        tag.putDouble("Z", player.getZ());
        tag.putFloat("YRot", player.getYRot());
        tag.putFloat("XRot", player.getXRot());
        tag.putInt("SelectedItemSlot", player.getInventory().selected);
        tag.put("Inventory", player.getInventory().save(new ListTag(), server.registryAccess()));
        try {
            Path file = fileOf(player);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
    }

    private void load(ServerPlayer player) {
        Path file = fileOf(player);
        if (!Files.exists(file)) {
            // A new player starts at the world spawn.
            player.moveTo(SPAWN_X, SPAWN_Y, SPAWN_Z, 0f, 0f);
            return;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            player.moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
            player.getInventory().selected = tag.getInt("SelectedItemSlot");
            player.getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND), server.registryAccess());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load player data for {}", player.getGameProfile().getName(), e);
        }
    }
}
