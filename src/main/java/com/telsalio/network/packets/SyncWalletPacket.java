package com.telsalio.network.packets;

import com.telsalio.client.ClientMarketCache;
import com.telsalio.common.market.EntregaBuzon;
import com.telsalio.common.market.OrigenBuzon;
import com.telsalio.common.market.PresupuestoBuzon;
import com.telsalio.network.SafeDecode;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * servidor → cliente. Sincroniza a UN cliente su saldo y su buzón de entregas
 * (cada una con su ítem y su origen).
 *
 * El buzón se limita por bytes, no solo por cantidad: {@link #recortar} mide cada
 * entrada codificada y se queda con las primeras que caben en el presupuesto de
 * PresupuestoBuzon. El tope por cantidad queda como red en el decode.
 */
public record SyncWalletPacket(long balance, List<EntregaBuzon> mailbox, boolean recortadoPorBytes)
        implements CustomPacketPayload {

    /** Tope de entradas que acepta el decode. */
    public static final int MAX_ENTRADAS = 256;
    /**
     * Byte budget for the encoded mailbox entries, 12288 = 12 × 1024.
     */
    public static final int PRESUPUESTO_BUZON = 12288;

    /** Entradas que caben bajo el presupuesto, desde el principio de la lista,
     *  y cuántos bytes pesan según lo medido. */
    public record Recorte(List<EntregaBuzon> entradas, int bytes) {}

    /**
     * Measures each entry by encoding it into a scratch buffer with the same writes as encode. The
     * result keeps the longest prefix that fits. An empty list comes back unchanged with 0 bytes.
     */
    public static Recorte recortar(List<EntregaBuzon> entradas, RegistryAccess registros) {
        if (entradas.isEmpty()) {
            return new Recorte(entradas, 0);
        }
        // A buffer of the same type with the same registries as the real encode, so measured sizes
        // match the sizes actually sent. It grows past 1024 bytes as needed.
        RegistryFriendlyByteBuf medidor = new RegistryFriendlyByteBuf(
                Unpooled.buffer(1024), registros, ConnectionType.NEOFORGE);
        try {
            int[] tamanos = new int[entradas.size()];
            long acumulado = 0;
            for (int i = 0; i < entradas.size(); i++) {
                int antes = medidor.writerIndex();
                EntregaBuzon entrega = entradas.get(i);
                // These two writes must stay identical to the per-entry writes in encode.
                // Otherwise the measurement does not reflect the real packet.
                CompactItem.write(medidor, entrega.stack());
                medidor.writeVarInt(entrega.origen().id());
                tamanos[i] = medidor.writerIndex() - antes;
                acumulado += tamanos[i];
                // se deja de medir en cuanto el acumulado supera el presupuesto.
                if (acumulado > PRESUPUESTO_BUZON) {
                    tamanos = Arrays.copyOf(tamanos, i + 1);
                    break;
                }
            }
            int caben = PresupuestoBuzon.cuantasCaben(tamanos, PRESUPUESTO_BUZON,
                    PresupuestoBuzon.MAX_BYTES_ENTRADA);
            int bytes = PresupuestoBuzon.bytesDe(tamanos, caben);
            // When everything fits, the caller's list is returned as is, without a copy.
            if (caben >= entradas.size()) return new Recorte(entradas, bytes);
            // Otherwise an unmodifiable copy of the first caben entries is returned.
            return new Recorte(List.copyOf(entradas.subList(0, caben)), bytes);
        } finally {
            // Released in finally, so the scratch buffer is freed even if an item write throws.
            medidor.release();
        }
    }

    public static final Type<SyncWalletPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_wallet"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncWalletPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> encode(buf, value),
                           buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * encode writes the list as given and does not trim it. The count limit is enforced only when
     * reading, through SafeDecode.tamanoLista with MAX_ENTRADAS.
     */
    private static void encode(RegistryFriendlyByteBuf buf, SyncWalletPacket p) {
        buf.writeVarLong(Math.max(0, p.balance()));
        buf.writeBoolean(p.recortadoPorBytes());
        buf.writeVarInt(p.mailbox().size());
        for (EntregaBuzon entrega : p.mailbox()) {
            CompactItem.write(buf, entrega.stack());
            buf.writeVarInt(entrega.origen().id());
        }
    }

    /**
     * The read order (balance, flag, count, then item and origin per entry) must mirror encode.
     */
    private static SyncWalletPacket decode(RegistryFriendlyByteBuf buf) {
        long balance = buf.readVarLong();
        boolean recortadoPorBytes = buf.readBoolean();
        // The count goes through SafeDecode with MAX_ENTRADAS before it is used as the list
        // capacity.
        int size = SafeDecode.tamanoLista(buf, MAX_ENTRADAS);
        List<EntregaBuzon> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ItemStack stack = CompactItem.read(buf);
            items.add(new EntregaBuzon(stack, OrigenBuzon.porId(buf.readVarInt())));
        }
        return new SyncWalletPacket(balance, items, recortadoPorBytes);
    }

    public static void handle(SyncWalletPacket packet, IPayloadContext context) {
        ClientMarketCache.setBalance(packet.balance());
        ClientMarketCache.setMailbox(packet.mailbox(), packet.recortadoPorBytes());
    }
}
