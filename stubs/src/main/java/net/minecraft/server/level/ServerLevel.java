// Stand-in for Minecraft 1.21.1's ServerLevel (the host is not served here): the overworld, with its saved data, entities, beds and time kept in the world folder.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Stand-in storage: {@code <world>/data/<id>.dat} for saved data and {@code <world>/level.dat}
 * (gzip NBT) for the time, the non-player entities and the blocks the host placed.
 */
public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerLevel.class);

    private final MinecraftServer server;
    private final Path worldDir;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, Path worldDir) {
        super(false);
        this.server = server;
        this.worldDir = worldDir;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"), server.registryAccess());
        loadLevel();
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        // Builds a new list on each call, so adding to or removing from it leaves the level
        // unchanged; Minecraft returns the level's own player list.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Particles show nothing here; returns how many would have been sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Minecraft sends the particles to nearby players and returns how many players received
        // them, not the particle count given here.
        return count;
    }

    /** Stand-in: one server tick of the level: time moves on and every entity ticks. */
    public void tick() {
        gameTime++;
        // Day time always advances here. Minecraft only advances it while the daylight-cycle game
        // rule is on, and its level tick also covers weather, chunks and block entities.
        dayTime++;
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) e.tick();
        }
    }

    // ── saving ──

    /** Writes the dirty saved data and level.dat. */
    public void save() {
        dataStorage.save();
        CompoundTag root = new CompoundTag();
        root.putLong("DayTime", dayTime);
        root.putLong("Time", gameTime);
        ListTag entities = new ListTag();
        for (Entity e : getAllEntities()) {
            if (e instanceof Player || e.isRemoved()) continue;
            CompoundTag t = e.saveWithoutId(new CompoundTag());
            t.putString("id", e.getType().getId());
            entities.add(t);
        }
        root.put("Entities", entities);
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> b : placedBlocks().entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putIntArray("Pos", new int[]{b.getKey().getX(), b.getKey().getY(), b.getKey().getZ()});
            t.putString("Name", b.getValue().getBlock().getId());
            CompoundTag props = new CompoundTag();
            b.getValue().getValues().forEach((p, v) -> props.putString(p.getName(), nameOf(p, v)));
            t.put("Properties", props);
            blocks.add(t);
        }
        root.put("Blocks", blocks);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            LOGGER.error("Could not save level.dat", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadLevel() {
        Path file = worldDir.resolve("level.dat");
        if (!Files.exists(file)) return;
        try {
            CompoundTag root = NbtIo.readCompressed(file);
            dayTime = root.getLong("DayTime");
            gameTime = root.getLong("Time");
            ListTag blocks = root.getList("Blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag t = blocks.getCompound(i);
                int[] p = t.getIntArray("Pos");
                if (p.length != 3) continue;
                Block block = Blocks.byId(t.getString("Name"));
                BlockState state = block.defaultBlockState();
                CompoundTag props = t.getCompound("Properties");
                for (Property prop : state.getValues().keySet()) {
                    if (props.contains(prop.getName())) state = state.setValue(prop, prop.parse(props.getString(prop.getName())));
                }
                setBlock(new BlockPos(p[0], p[1], p[2]), state, 3);
            }
            ListTag entities = root.getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                CompoundTag t = entities.getCompound(i);
                EntityType<?> type = EntityType.byString(t.getString("id")).orElse(null);
                Entity e = type == null ? null : type.create(this);
                if (e == null) continue;
                e.load(t);
                addFreshEntity(e);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read level.dat", e);
        }
    }
}
