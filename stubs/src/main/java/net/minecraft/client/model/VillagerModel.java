// Stand-in for Minecraft 1.21.1's VillagerModel (the host is not served here): keeps the hat flag; drawing does nothing.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends EntityModel<T> {

    private boolean hatVisible = true;

    public void hatVisible(boolean visible) {
        this.hatVisible = visible;
    }

    /** Stand-in only: the hat flag last set. */
    public boolean isHatVisible() {
        return hatVisible;
    }
}
