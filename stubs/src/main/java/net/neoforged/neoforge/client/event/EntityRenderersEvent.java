// Stand-in for NeoForge 21.1's EntityRenderersEvent (the host is not served here): mod-bus events about entity renderers.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {

    protected EntityRenderersEvent() {
    }

    /** Registers the renderer provider of an entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {

        private final BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink;

        /** The host passes where registrations go. */
        public RegisterRenderers(BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink) {
            this.sink = sink;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                              EntityRendererProvider<T> provider) {
            sink.accept(entityType, provider);
        }
    }
}
