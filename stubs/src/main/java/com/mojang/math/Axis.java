// Stand-in for Minecraft 1.21.1's Axis (the host is not served here): gives plain rotation values that drawing ignores.
package com.mojang.math;

@FunctionalInterface
public interface Axis {

    Axis XP = r -> new Rotation(1f, 0f, 0f, r);
    Axis XN = r -> new Rotation(-1f, 0f, 0f, r);
    Axis YP = r -> new Rotation(0f, 1f, 0f, r);
    Axis YN = r -> new Rotation(0f, -1f, 0f, r);
    Axis ZP = r -> new Rotation(0f, 0f, 1f, r);
    Axis ZN = r -> new Rotation(0f, 0f, -1f, r);

    Rotation rotation(float radians);

    default Rotation rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }

    /** A rotation about an axis, in radians. */
    record Rotation(float x, float y, float z, float radians) {}
}
