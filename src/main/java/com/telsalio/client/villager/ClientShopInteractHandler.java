package com.telsalio.client.villager;

import com.telsalio.common.item.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Intercepta en el cliente el clic derecho sobre una entidad: si el jugador lleva el
 * vinculador en cualquier mano, o si el objetivo es un aldeano de tienda sincronizado,
 * la interacción se cancela localmente.
 */
@EventBusSubscriber(modid = "telsalio", value = Dist.CLIENT)
public final class ClientShopInteractHandler {

    private ClientShopInteractHandler() {}

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The event fires on both sides; only the client-side firing is handled here, and the
        // server-side one passes through unchanged.
        if (!event.getLevel().isClientSide) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return; // evita doble disparo por mano off-hand

        Player player = event.getEntity();
        // Either hand counts, even though only the main-hand firing gets past the check above.
        boolean llevaVinculador = player.getMainHandItem().is(ModItems.SHOP_LINKER.get())
                || player.getOffhandItem().is(ModItems.SHOP_LINKER.get());

        // Solo con el vinculador en mano o sobre un aldeano de tienda.
        if (!llevaVinculador && !ClientVillagerConfig.esTienda(event.getTarget().getId())) return;

        // Cancelar del todo: ni interacción vanilla ni animación del brazo.
        event.setCanceled(true);
        // A cancelled event reports this result to its caller in place of the vanilla interaction.
        event.setCancellationResult(InteractionResult.CONSUME);
    }
}
