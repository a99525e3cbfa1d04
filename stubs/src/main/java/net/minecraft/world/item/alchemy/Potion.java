// Stand-in for Minecraft 1.21.1's Potion (the host is not served here): a named brew (no effects are applied here).
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return "Potion[" + name + "]"; }
}
