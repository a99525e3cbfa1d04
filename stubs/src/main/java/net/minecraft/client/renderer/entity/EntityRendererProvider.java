// Stand-in for Minecraft 1.21.1's EntityRendererProvider (the host is not served here): builds a renderer from a context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T> create(Context context);

    /** What a renderer gets when built; nothing is needed from it here. */
    class Context {
        public Context() {}
    }
}
