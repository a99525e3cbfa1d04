/*
 * Starts a trade invitation when one real, non-spectator player sneak-clicks another with an empty
 * main hand and the config allows it; any other interaction returns without touching the event.
 */
package com.telsalio.server.event;

import com.telsalio.common.config.TelsaLioConfig;
import com.telsalio.server.trade.TradeManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class TradeInteractHandler {

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, so acting only on the main hand keeps one click
        // from sending two invitations.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getLevel().isClientSide) return;
        if (!(event.getEntity() instanceof ServerPlayer origen)) return;
        if (!(event.getTarget() instanceof ServerPlayer destino)) return;
        if (origen instanceof FakePlayer || destino instanceof FakePlayer) return;
        if (origen.isSpectator() || destino.isSpectator()) return;
        if (!origen.isShiftKeyDown()) return;
        if (!origen.getMainHandItem().isEmpty()) return;
        if (!TelsaLioConfig.sneakClickToTrade()) return;
        TradeManager.invitarConGesto(origen, destino);
    }
}
