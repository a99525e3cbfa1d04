// Stand-in for Minecraft 1.21.1's Block (the host is not served here): a block kind with its default state.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final String id;
    private BlockState defaultState;

    /** id is the block's name, e.g. "minecraft:red_bed" (used when the host saves placed blocks). */
    public Block(String id) {
        this.id = id;
        this.defaultState = new BlockState(this, new LinkedHashMap<>());
    }

    /** Subclasses declare their properties and default values here, from their constructor. */
    protected void registerDefaultState(Map<Property<?>, Comparable<?>> values) {
        this.defaultState = new BlockState(this, values);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public String getId() { return id; }

    public boolean isAir() { return false; }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
