/*
 * Moves item stacks into a player's main inventory list. insertar tops up matching stacks and then
 * fills empty slots, and hueco estimates how many units would fit. entregarODejarCaer inserts what
 * it can and drops the rest, or drops everything when the player is dead or has disconnected on
 * the server.
 */
package com.telsalio.common.util;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class InventoryInsert {

    private InventoryInsert() {}

    public static int insertar(Player player, ItemStack stack) {
        // The given stack is never changed: slots either grow or receive copies, and the return is
        // the number of units placed.
        if (stack.isEmpty()) return 0;
        NonNullList<ItemStack> items = player.getInventory().items;
        int topeStack = stack.getMaxStackSize();
        int restante = stack.getCount();
        int metido = 0;

        // First top up matching stacks, then fill empty slots
        if (topeStack > 1) {
            for (int i = 0; i < items.size() && restante > 0; i++) {
                ItemStack actual = items.get(i);
                if (actual.isEmpty() || !ItemStack.isSameItemSameComponents(actual, stack)) continue;
                // A slot is filled up to the smaller of the two stack limits; for example, a 64
                // limit holding 60 leaves room for 4.
                int hueco = Math.min(topeStack, actual.getMaxStackSize()) - actual.getCount();
                if (hueco <= 0) continue;
                int mueve = Math.min(hueco, restante);
                actual.grow(mueve);
                restante -= mueve;
                metido += mueve;
            }
        }
        for (int i = 0; i < items.size() && restante > 0; i++) {
            if (!items.get(i).isEmpty()) continue;
            int mueve = Math.min(topeStack, restante);
            ItemStack nuevo = stack.copy();
            nuevo.setCount(mueve);
            items.set(i, nuevo);
            restante -= mueve;
            metido += mueve;
        }

        if (metido > 0) player.getInventory().setChanged();
        return metido;
    }

    public static int hueco(Player player, ItemStack plantilla, int tope) {
        if (plantilla.isEmpty() || tope <= 0) return 0;
        int topeStack = plantilla.getMaxStackSize();
        var suelta = 0;
        for (ItemStack actual : player.getInventory().items) {
            if (actual.isEmpty()) {
                suelta += topeStack;
            } else if (topeStack > 1 && ItemStack.isSameItemSameComponents(actual, plantilla)) {
                suelta += Math.max(0, Math.min(topeStack, actual.getMaxStackSize()) - actual.getCount());
            }
            // Stops early once tope is reached, so the result never exceeds tope; each empty slot
            // counts as a full stack.
            if (suelta >= tope) return tope;
        }
        return suelta;
    }

    public static void entregarODejarCaer(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;

        // Checked before inserting, so a dead or disconnected player's inventory is left unchanged
        // and the whole stack is dropped.
        if (!puedeQuedarseloDeVerdad(player)) {
            player.drop(stack.copy(), false);
            return;
        }

        int entraron = insertar(player, stack);
        // Only the units that did not fit are dropped; for example, 10 offered and 7 placed drops
        // 3.
        if (entraron >= stack.getCount()) return;

        ItemStack resto = stack.copy();
        resto.setCount(stack.getCount() - entraron);
        player.drop(resto, false);
    }

    public static boolean puedeQuedarseloDeVerdad(Player player) {
        if (!player.isAlive()) return false;
        return !(player instanceof ServerPlayer sp) || !sp.hasDisconnected();
    }
}
