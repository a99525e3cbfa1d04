// Stand-in for Minecraft 1.21.1's Blocks (the host is not served here): the few blocks the host places.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = register(new Block("minecraft:air") {
        @Override
        public boolean isAir() { return true; }
    });
    public static final Block RED_BED = register(new BedBlock("minecraft:red_bed"));

    private Blocks() {}

    private static Block register(Block block) {
        BY_ID.put(block.getId(), block);
        return block;
    }

    /** Stand-in-only lookup by name, used when the host reads back the blocks it saved; AIR when unknown. */
    public static Block byId(String id) {
        return BY_ID.getOrDefault(id, AIR);
    }
}
