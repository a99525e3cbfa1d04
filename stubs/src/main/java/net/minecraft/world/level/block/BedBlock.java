// Stand-in for Minecraft 1.21.1's BedBlock (the host is not served here): a bed with its facing and occupied flag.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    public BedBlock(String id) {
        super(id);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        values.put(FACING, Direction.NORTH);
        values.put(OCCUPIED, Boolean.FALSE);
        registerDefaultState(values);
    }
}
