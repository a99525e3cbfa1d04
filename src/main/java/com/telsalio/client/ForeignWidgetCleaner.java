/*
 * Removes other mods' widgets from the market screen once its initialization has finished. Each
 * listener's fully qualified class name is checked, and anything outside this mod's package and
 * the game and loader packages is logged at debug level and removed.
 */
package com.telsalio.client;

import com.telsalio.TelsaLio;
import com.telsalio.client.screen.MarketScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Removes widgets added to the market screen by other mods. */
@EventBusSubscriber(modid = "telsalio", value = Dist.CLIENT)
public class ForeignWidgetCleaner {

    private static final String OUR_PACKAGE = "com.telsalio.";

    /**
     * LOWEST priority makes this run after higher-priority subscribers have added their widgets,
     * so those widgets are caught too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof MarketScreen)) return;

        List<GuiEventListener> foreign = new ArrayList<>();
        for (GuiEventListener listener : event.getListenersList()) {
            String clase = listener.getClass().getName();
            // Matching is by package prefix, so nested and anonymous classes declared in these
            // packages are kept as well.
            if (clase.startsWith(OUR_PACKAGE) || clase.startsWith("net.minecraft.")
                    || clase.startsWith("net.neoforged.")) continue;
            foreign.add(listener);
            TelsaLio.LOGGER.debug("TelsaLio: removing foreign widget {}", clase);
        }

        // Removal happens in a second pass so the listener list is not changed while it is being
        // iterated.
        for (GuiEventListener listener : foreign) {
            event.removeListener(listener);
        }
        if (!foreign.isEmpty()) {
            TelsaLio.LOGGER.debug("TelsaLio: removed {} foreign widgets from the market screen.",
                    foreign.size());
        }
    }
}
