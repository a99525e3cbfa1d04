// Stand-in for Minecraft 1.21.1's Direction (the host is not served here): the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
