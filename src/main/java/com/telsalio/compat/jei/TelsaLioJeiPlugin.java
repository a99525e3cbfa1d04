package com.telsalio.compat.jei;

import com.telsalio.client.screen.MarketScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

/**
 * Plugin de JEI. JEI detecta automaticamente las clases anotadas con
 * {@link JeiPlugin} al arrancar.
 *
 * <p>Registra un {@link IGuiContainerHandler} generico para {@link MarketScreen} que
 * declara la pantalla entera como zona extra, de modo que JEI no coloque sus elementos
 * encima de la interfaz del mercado.
 */
@JeiPlugin
public class TelsaLioJeiPlugin implements IModPlugin {

    /**
     * This id must differ from every other JEI plugin's id. Its namespace is the mod id.
     */
    private static final ResourceLocation PLUGIN_ID =
            ResourceLocation.fromNamespaceAndPath("telsalio", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGenericGuiContainerHandler(MarketScreen.class, new IGuiContainerHandler<MarketScreen>() {

            // Reservamos la ventana entera.
            @Override
            public List<Rect2i> getGuiExtraAreas(MarketScreen screen) {
                // A rectangle from the origin at full screen size marks every point as taken, so
                // JEI keeps its overlays off the market UI. It is rebuilt from the current size on
                // each call, so resizes are followed.
                return List.of(new Rect2i(0, 0, screen.width, screen.height));
            }
        });
    }
}
