/*
 * Sends a list of item stacks to the client as its mailbox: encode writes a count and then each
 * stack, decode reads them back in the same order, and handle passes the list to
 * ClientMarketCache.
 */
package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.network.SafeDecode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SyncMailboxPacket
{
    private final List<ItemStack> items;

    public SyncMailboxPacket(List<ItemStack> items)
    {
        this.items = items;
    }

    public static void encode(SyncMailboxPacket pkt, FriendlyByteBuf buf)
    {
        // The count goes first so decode knows how many stacks follow.
        buf.m_130130_(pkt.items.size());
        for (ItemStack stack : pkt.items)
        {
            buf.m_130055_(stack);
        }
    }

    public static SyncMailboxPacket decode(FriendlyByteBuf buf)
    {
        // The count is taken through SafeDecode with 512 instead of being read straight from the
        // buffer.
        int count = SafeDecode.tamanoLista(buf, 512);
        List<ItemStack> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            items.add(buf.m_130267_());
        }
        return new SyncMailboxPacket(items);
    }

    public static void handle(SyncMailboxPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier)
    {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork runs the cache update on the main game thread, not the network thread.
        ctx.enqueueWork(() -> ClientMarketCache.setMailbox(pkt.items));
        ctx.setPacketHandled(true);
    }
}
