package com.telsalio.network.packets;

import com.telsalio.client.villager.ClientVillagerConfig;
import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.common.villager.VillagerSkins;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * servidor → cliente. Publica la config de UN aldeano (si es tienda, nombre, piel,
 * horario de sueño y horas de cierre y apertura) al cliente.
 */
public record SyncVillagerConfigPacket(int entidadId, boolean esTienda, String customName,
                                       int skinPreset, boolean sleepSchedule,
                                       int cierraEn, int abreEn) implements CustomPacketPayload {

    // nullable → cadena vacía; skinPreset acotado por VillagerSkins y cierraEn/abreEn
    // por VillagerConfig.limpiarHora.
    public SyncVillagerConfigPacket {
        // The compact constructor runs both when the server builds the packet and when the client
        // decodes it. Received values therefore pass through the same limits as sent ones.
        customName = customName == null ? "" : customName;
        skinPreset = VillagerSkins.limpiar(skinPreset);
        cierraEn = VillagerConfig.limpiarHora(cierraEn);
        abreEn = VillagerConfig.limpiarHora(abreEn);
    }

    /** Id del payload (namespace + ruta) para el registro. */
    public static final Type<SyncVillagerConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("telsalio", "sync_villager_config"));

    /** Codec de red. */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncVillagerConfigPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> encode(buf, value),
                           buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The field order must match the argument order in decode.
     */
    private static void encode(RegistryFriendlyByteBuf buf, SyncVillagerConfigPacket p) {
        buf.writeVarInt(p.entidadId());
        buf.writeBoolean(p.esTienda());
        // The same cap that decode reads with.
        buf.writeUtf(p.customName(), VillagerConfig.MAX_NOMBRE);
        buf.writeVarInt(p.skinPreset());
        buf.writeBoolean(p.sleepSchedule());
        buf.writeVarInt(p.cierraEn());
        buf.writeVarInt(p.abreEn());
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in wire order. Reordering these
     * arguments, or the record components, breaks decoding.
     */
    private static SyncVillagerConfigPacket decode(RegistryFriendlyByteBuf buf) {
        return new SyncVillagerConfigPacket(buf.readVarInt(), buf.readBoolean(),
                buf.readUtf(VillagerConfig.MAX_NOMBRE), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
                buf.readVarInt());
    }

    public static void handle(SyncVillagerConfigPacket packet, IPayloadContext context) {
        ClientVillagerConfig.aplicar(packet);
    }
}
