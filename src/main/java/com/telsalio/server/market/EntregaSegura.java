package com.telsalio.server.market;

import com.telsalio.TelsaLio;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.util.InventoryInsert;
import com.telsalio.server.data.MailboxData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Entrega segura de items, sin destruirlos: intenta el inventario y, si no cabe o el jugador no puede coger un item aún, deja el resto en el buzón.
 */
public final class EntregaSegura {

    private EntregaSegura() {}

    /** Entrega desde un handler del servidor; cualquier resto queda en el buzón. */
    public static void entregar(ServerPlayer player, ItemStack stack, OrigenBuzon origen) {
        // Null or empty stacks are ignored, so nothing is queued in the mailbox.
        if (stack == null || stack.isEmpty()) return;
        MinecraftServer server = player.getServer();
        // Without a server there is no mailbox to fall back on.
        if (server == null) {
            InventoryInsert.entregarODejarCaer(player, stack);
            return;
        }

        // Si el jugador no puede coger el item aún, no insertamos NADA —ni un trozo—: el total va al buzón.
        int entraron = InventoryInsert.puedeQuedarseloDeVerdad(player) ? InventoryInsert.insertar(player, stack) : 0;
        // Everything fit, so nothing is left to queue.
        if (entraron >= stack.getCount()) return;

        // The caller's stack is copied, not modified. For example, 64 items with 40 inserted queue
        // a copy of 24.
        ItemStack resto = stack.copy();
        resto.setCount(stack.getCount() - entraron);
        MailboxData.get(server).addPending(player.getUUID(), resto, origen);
    }

    /** Variante para código que recibe un {@link Player} genérico (handlers comunes). */
    public static void entregar(Player player, ItemStack stack, OrigenBuzon origen) {
        if (player instanceof ServerPlayer sp) {
            entregar(sp, stack, origen);
            return;
        }
        // This path never tries the inventory: the whole stack goes to the mailbox.
        if (stack == null || stack.isEmpty()) return;
        TelsaLio.LOGGER.error("LK Shop&Market: safe delivery was handed a {} instead of a ServerPlayer while returning {} x{} ({}). This should be impossible on the server side; the items go to the mailbox of {} so that nothing is destroyed.",player.getClass().getName(), stack.getItem(), stack.getCount(), origen, player.getUUID());
        MinecraftServer server = player.getServer();
        if (server == null) {
            InventoryInsert.entregarODejarCaer(player, stack);
            return;
        }
        MailboxData.get(server).addPending(player.getUUID(), stack.copy(), origen);
    }
}
