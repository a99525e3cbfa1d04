package com.telsalio.common.market;

import net.minecraft.world.item.ItemStack;

/**
 * Una entrega pendiente del buzón: el {@code stack} a entregar y su {@code origen}.
 * Un origen nulo pasa a {@link OrigenBuzon#DESCONOCIDO}.
 */
public record EntregaBuzon(ItemStack stack, OrigenBuzon origen) {

    public EntregaBuzon {
        // Every entry carries a non-null origin, so readers of origen need no null check.
        if (origen == null) origen = OrigenBuzon.DESCONOCIDO;
    }

    /** Mismo origen, otro stack. */
    public EntregaBuzon con(ItemStack otro) {
        // Only the stack changes. The origin travels with the new entry.
        return new EntregaBuzon(otro, origen);
    }

}
