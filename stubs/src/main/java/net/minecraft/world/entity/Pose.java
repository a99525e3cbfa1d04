// Stand-in for Minecraft 1.21.1's Pose (the host is not served here): an entity's body pose.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    SLEEPING,
    CROUCHING,
    DYING
}
