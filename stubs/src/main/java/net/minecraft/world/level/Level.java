// Stand-in for Minecraft 1.21.1's Level (the host is not served here): entities by id, placed block states, and the time of day.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public final boolean isClientSide;

    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long dayTime;
    protected long gameTime;

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public RegistryAccess registryAccess() { return RegistryAccess.builtIn(); }

    public DamageSources damageSources() { return damageSources; }

    // ── time ──

    public long getDayTime() { return dayTime; }

    /** Stand-in host hook for the console's {@code time T}. */
    public void setDayTime(long time) { this.dayTime = time; }

    /** Day from sunrise (0) to dusk (13000), and again from 23000 (sunrise). */
    public boolean isDay() {
        long t = Math.floorMod(dayTime, 24000L);
        return t < 13000L || t >= 23000L;
    }

    // ── entities ──

    /** Adds a new entity to the level; false if one with the same UUID is already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entitiesByUuid.containsKey(entity.getUUID())) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Stand-in: takes an entity out (used by Entity.discard and when a player leaves). */
    public void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }

    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }

    /** A copy of every entity in the level, players included. */
    public List<Entity> getAllEntities() { return new ArrayList<>(entitiesById.values()); }

    // ── blocks (only what the host placed; elsewhere air) ──

    public boolean isLoaded(BlockPos pos) { return true; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Stand-in: every placed (non-air) block, for saving. */
    public Map<BlockPos, BlockState> placedBlocks() { return blocks; }
}
