// Stand-in for Minecraft 1.21.1's DirectionProperty (the host is not served here): a facing block state value.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name) {
        super(name);
    }

    public static DirectionProperty create(String name) {
        return new DirectionProperty(name);
    }

    @Override
    public String getName(Direction value) { return value.name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public Direction parse(String text) { return Direction.valueOf(text.toUpperCase(java.util.Locale.ROOT)); }
}
