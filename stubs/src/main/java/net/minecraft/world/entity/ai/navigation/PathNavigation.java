// Stand-in for Minecraft 1.21.1's PathNavigation (the host is not served here): mobs here never walk, so there is no path to stop.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void stop() {}
}
