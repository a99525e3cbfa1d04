package com.telsalio.network.packets;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Codec COMPACTO de ItemStack.
 *
 * <p>Transporta solo el id de registro, la cantidad y, si existe, el parche de
 * componentes respecto al prototipo del ítem, para mantener pequeños los
 * paquetes.
 */
public final class CompactItem {

    /** Cantidad máxima aceptada al leer; una cifra mayor se descarta como vacío. */
    private static final int MAX_COUNT = 6400;

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            StreamCodec.of(CompactItem::write, CompactItem::read);

    private CompactItem() {}

    /**
     * Wire layout: VarInt id (0 marks empty), then VarInt count, then a boolean patch flag, then
     * the patch only when that flag is true.
     */
    public static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        int id = BuiltInRegistries.ITEM.getId(stack.getItem());
        // Id 0 is the empty marker on the wire, so an id of 0 or below cannot be sent as an item.
        if (id <= 0) {
            // Ítem sin id válido en el registro: se envía como vacío.
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(id);
        // The count is written unchecked. The reader turns anything outside 1..6400 into empty.
        buf.writeVarInt(stack.getCount());
        DataComponentPatch parche = stack.getComponentsPatch();
        buf.writeBoolean(!parche.isEmpty());
        if (!parche.isEmpty()) {
            DataComponentPatch.STREAM_CODEC.encode(buf, parche);
        }
    }

    public static ItemStack read(RegistryFriendlyByteBuf buf) {
        int id = buf.readVarInt();
        if (id == 0) return ItemStack.EMPTY;

        Item item = BuiltInRegistries.ITEM.byId(id);
        int count = buf.readVarInt();
        boolean hayParche = buf.readBoolean();

        // Id and count are already consumed at this point. Only the patch is still left to drain.
        if (item == Items.AIR) {
            // Desconocido en este registry: se drena el parche (hay que consumirlo
            // para que el buffer quede alineado) y llega vacío.
            if (hayParche) DataComponentPatch.STREAM_CODEC.decode(buf);
            return ItemStack.EMPTY;
        }
        // For example, a count of 6401 or 0 yields an empty stack. The patch is still drained
        // first so the next field stays aligned.
        if (count <= 0 || count > MAX_COUNT) {
            if (hayParche) DataComponentPatch.STREAM_CODEC.decode(buf);
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, count);
        if (hayParche) {
            stack.applyComponents(DataComponentPatch.STREAM_CODEC.decode(buf));
        }
        return stack;
    }
}
