// Stand-in for Minecraft 1.21.1's BooleanProperty (the host is not served here): a true/false block state value.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public Boolean parse(String text) { return Boolean.parseBoolean(text); }
}
