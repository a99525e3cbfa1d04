// Stand-in for Minecraft 1.21.1's VillagerModel (the host is not served here): drawing does nothing.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends EntityModel<T> {

    public void hatVisible(boolean visible) {
    }
}
