// Stand-in for NeoForge's AddReloadListenerEvent (the host is not served here): posted before the server
// (re)loads its data packs; the host then runs every listener added here over the data/ resources.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final RegistryAccess registryAccess;
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public void addListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }

    /** Host side: the listeners added, in order. */
    public List<ResourceManagerReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
