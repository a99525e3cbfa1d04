// Stand-in for FML's ModContainer (the host is not served here): one mod, its own event bus and its
// registered config files. The host creates it, hands getEventBus() and itself to the mod's constructor,
// then calls loadConfigs once and reloadConfigs when the files should be read again.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
        // The mod bus carries mod-bus events only.
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** Host side: the configs registered so far. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** Host side: loads every registered file from configDir and posts ModConfigEvent.Loading for each. */
    public void loadConfigs(Path configDir) {
        for (ModConfig config : configs) {
            config.load(configDir);
            eventBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** Host side: reads every loaded file again and posts ModConfigEvent.Reloading for each. */
    public void reloadConfigs() {
        for (ModConfig config : configs) {
            if (!config.getSpec().isLoaded()) continue;
            config.getSpec().reload();
            eventBus.post(new ModConfigEvent.Reloading(config));
        }
    }
}
