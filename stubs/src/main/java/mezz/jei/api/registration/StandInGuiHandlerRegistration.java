// Stand-in host side of JEI's IGuiHandlerRegistration (JEI is not served here): keeps the registered
// handlers and answers the extra areas of a screen, so the console and tests can ask what JEI would.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

public class StandInGuiHandlerRegistration implements IGuiHandlerRegistration {

    private record Entry(Class<?> guiClass, IGuiContainerHandler<?> handler) {}

    private final List<Entry> entries = new ArrayList<>();

    @Override
    public <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> guiClass,
                                                                                     IGuiContainerHandler<?> guiHandler) {
        entries.add(new Entry(guiClass, guiHandler));
    }

    /** How many handlers were registered. */
    public int size() {
        return entries.size();
    }

    /** The extra areas every handler registered for the screen's class (or a superclass) gives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Rect2i> extraAreas(AbstractContainerScreen<?> screen) {
        List<Rect2i> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.guiClass().isInstance(screen)) {
                out.addAll(((IGuiContainerHandler) e.handler()).getGuiExtraAreas(screen));
            }
        }
        return out;
    }
}
