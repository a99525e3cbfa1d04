// Stand-in for the JEI API's IGuiHandlerRegistration (not served here): where plugins register screen handlers.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {

    <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> guiClass,
                                                                              IGuiContainerHandler<?> guiHandler);
}
