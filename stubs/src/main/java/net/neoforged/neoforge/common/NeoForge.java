// Stand-in for NeoForge's NeoForge class (the host is not served here): the game event bus, a real bus
// that refuses mod-bus events (IModBusEvent) both as listeners and as posts.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(type -> {
                if (IModBusEvent.class.isAssignableFrom(type)) {
                    throw new IllegalArgumentException("Mod-bus event " + type.getName()
                            + " does not go on NeoForge.EVENT_BUS; use the mod's own bus");
                }
            })
            .checkTypesOnDispatch()
            .build();

    private NeoForge() {
    }
}
