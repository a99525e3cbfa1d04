// Stand-in for Minecraft 1.21.1's block state Property (the host is not served here): a named value slot of a block state.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The value written as text (for saving), and read back. */
    public String getName(T value) { return String.valueOf(value); }

    public abstract T parse(String text);

    @Override
    public String toString() { return name; }
}
