// Stand-in for NeoForge 21.1's RegisterClientReloadListenersEvent (the host is not served here): mod-bus event to add client resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {

    private final Consumer<ResourceManagerReloadListener> sink;

    /** The host passes where listeners go. */
    public RegisterClientReloadListenersEvent(Consumer<ResourceManagerReloadListener> sink) {
        this.sink = sink;
    }

    public void registerReloadListener(ResourceManagerReloadListener reloadListener) {
        sink.accept(reloadListener);
    }
}
