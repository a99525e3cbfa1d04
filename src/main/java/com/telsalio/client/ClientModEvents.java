package com.telsalio.client;

import com.telsalio.TelsaLio;
import com.telsalio.client.screen.MarketScreen;
import com.telsalio.client.screen.MarketThemeReloader;
import com.telsalio.client.screen.TradeScreen;
import com.telsalio.client.villager.ShopVillagerRenderer;
import com.telsalio.client.villager.ZzzParticle;
import com.telsalio.common.menu.ModMenuTypes;
import com.telsalio.common.villager.ModParticles;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Arranque del cliente en el bus del mod: las dos pantallas de menú, el renderer de aldeanos,
 * la partícula "Zzz" y el lector de la paleta de los paquetes de recursos.
 *
 * <p>These events fire after the registries are filled, so the deferred holders can be read here.
 */
@EventBusSubscriber(modid = TelsaLio.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {

    private ClientModEvents() {}

    /** Pantalla de cada menú que abre el servidor: mercado y intercambio directo. */
    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.TIENDA_MENU.get(), MarketScreen::new);
        event.register(ModMenuTypes.TRADE_MENU.get(), TradeScreen::new);
    }

    /**
     * Every villager goes through this renderer. Villagers that are not shops keep the vanilla
     * look, since the renderer falls back to it when no skin is synced.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EntityType.VILLAGER, ShopVillagerRenderer::new);
    }

    /** La "Z" de los aldeanos dormidos, con el sprite set de particles/zzz.json. */
    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.ZZZ.get(), ZzzParticle.Provider::new);
    }

    /** Re-reads theme/palette.json on every resource reload (F3+T or a pack change). */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new MarketThemeReloader());
    }
}
