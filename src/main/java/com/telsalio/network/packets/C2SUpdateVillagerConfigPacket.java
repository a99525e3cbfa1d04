/*
 * Carries an admin's edit of a shop-linked mob's display settings (name, skin preset, sleep hours)
 * from client to server. On the client, encode clamps the preset and both hours through
 * VillagerSkins and VillagerConfig before writing, and decode reads the six fields back in the
 * same order. On the server, handle runs a chain of early returns (rate limit, permission level,
 * entity lookup, shop link, distance). Only when all pass does it build a VillagerConfig, store it
 * on the mob, hand it to ShopVillagerConfigSync to apply and broadcast, write an audit entry and
 * confirm to the player.
 */
package com.telsalio.network.packets;

import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.common.villager.VillagerSkins;
import com.telsalio.server.event.ShopLinkHandler;
import com.telsalio.server.villager.ShopVillagerConfigSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Configura el aldeano vinculado a una tienda: nombre personalizado, imagen
 * (preset de skin) y horario de sueño.
 *
 * <p>Blindaje: solo nivel admin y a distancia de seguridad del aldeano; el
 * nombre se lee con un largo máximo.
 */
public record C2SUpdateVillagerConfigPacket(
        int entidadId, String customName, int skinPreset,
        boolean sleepSchedule, int cierraEn, int abreEn) implements CustomPacketPayload {

    /**
     * Op permission level passed to hasPermissions; a player below it gets an audited denial and a
     * no_permission message.
     */
    private static final int NIVEL_ADMIN = 2;
    /**
     * Squared reach of 8 blocks (64), compared against distanceToSqr so no square root is taken: a
     * mob 8 blocks away passes, one 8.1 away gives 65.61 and is refused.
     */
    private static final double RANGO_SQ = 8.0D * 8.0D;

    /**
     * Runs for both decoding and direct construction, so encode's writeUtf and the audit text
     * never receive a null name.
     */
    public C2SUpdateVillagerConfigPacket {
        // Un nombre nulo se normaliza a vacío.
        customName = customName == null ? "" : customName;
    }

    public static final CustomPacketPayload.Type<C2SUpdateVillagerConfigPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "telsalio", "update_villager_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, C2SUpdateVillagerConfigPacket> STREAM_CODEC =
            StreamCodec.of(C2SUpdateVillagerConfigPacket::encode, C2SUpdateVillagerConfigPacket::decode);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, C2SUpdateVillagerConfigPacket p) {
        buf.writeVarInt(p.entidadId());
        // The name is capped here with the same limit the decoder reads with.
        buf.writeUtf(p.customName(), VillagerConfig.MAX_NOMBRE);
        buf.writeVarInt(VillagerSkins.limpiar(p.skinPreset()));
        buf.writeBoolean(p.sleepSchedule());
        buf.writeVarInt(VillagerConfig.limpiarHora(p.cierraEn()));
        buf.writeVarInt(VillagerConfig.limpiarHora(p.abreEn()));
    }

    /**
     * Reads the fields in exactly the order encode wrote them; the name read is bounded by
     * MAX_NOMBRE, while the preset and hours are taken as sent.
     */
    private static C2SUpdateVillagerConfigPacket decode(RegistryFriendlyByteBuf buf) {
        return new C2SUpdateVillagerConfigPacket(
                buf.readVarInt(), buf.readUtf(VillagerConfig.MAX_NOMBRE),
                buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(C2SUpdateVillagerConfigPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Rate limiting runs first, so a throttled request returns silently without reaching the
        // permission audit.
        if (!com.telsalio.network.PacketRateLimiter.allowAction(player)) return;
        if (!player.hasPermissions(NIVEL_ADMIN)) {
            com.telsalio.server.audit.AuditLog.adminAction(player.getGameProfile().getName(),
                    "VILLAGER_CONFIG_DENIED", "intento de configurar un aldeano sin permiso | entity="
                            + packet.entidadId());
            player.sendSystemMessage(Component.translatable("message.telsalio.no_permission"));
            return;
        }

        // getEntity looks up by network id in the player's current level only; an unknown id or an
        // entity that is not a Mob ends the request without any message.
        Entity objetivo = player.serverLevel().getEntity(packet.entidadId());
        if (!(objetivo instanceof Mob mob)) return;
        // Both conditions must hold: the mob must be of a kind that can be linked, and it must
        // currently have a linked shop.
        if (!ShopLinkHandler.puedeEstarVinculada(mob) || ShopLinkHandler.getLinkedShop(mob).isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.telsalio.not_linked"));
            return;
        }
        if (player.distanceToSqr(mob) > RANGO_SQ) {
            player.sendSystemMessage(Component.translatable("message.telsalio.villager_too_far"));
            return;
        }

        // Se persiste la configuración, se aplica al aldeano y se difunde.
        VillagerConfig cfg = new VillagerConfig(packet.customName(), packet.skinPreset(),
                packet.sleepSchedule(), packet.cierraEn(), packet.abreEn());
        // The config is stored on the mob first, and then ShopVillagerConfigSync applies and
        // broadcasts it.
        cfg.guardar(mob);
        ShopVillagerConfigSync.aplicarYDifundir(mob, cfg);
        // The audit text falls back to placeholders where a value is unset; with sleep on, closing
        // 18 and opening 6, it reads sleep=18-6, and otherwise sleep=no.
        com.telsalio.server.audit.AuditLog.adminAction(player.getGameProfile().getName(),
                "VILLAGER_CONFIG", "entity=" + mob.getUUID()
                        + " | name=" + (cfg.tieneNombre() ? cfg.customName : "(tienda)")
                        + " | skin=" + (cfg.tienePiel() ? "preset_" + cfg.skinPreset : "(por defecto)")
                        + " | sleep=" + (cfg.sleepSchedule ? cfg.cierraEn + "-" + cfg.abreEn : "no"));
        player.sendSystemMessage(Component.translatable("message.telsalio.villager_config_saved"));
    }
}
