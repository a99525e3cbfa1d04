package com.telsalio.server.villager;

import com.telsalio.common.villager.VillagerConfig;
import com.telsalio.common.villager.VillagerSkins;
import com.telsalio.network.packets.SyncVillagerConfigPacket;
import com.telsalio.server.event.ShopLinkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Aplica la configuración del aldeano «de tienda» y la difunde al cliente.
 *
 * <ul>
 *   <li>{@link #aplicarYDifundir} — aplica la config y la difunde a todos los que trackean el mob.</li>
 *   <li>{@link #enviarA} — sincroniza solo a un cliente, si el mob está enlazado.</li>
 *   <li>{@link #difundirReinicio} — vuelve el mob a su apariencia estándar.</li>
 * </ul>
 */
public final class ShopVillagerConfigSync {

    private ShopVillagerConfigSync() {}

    /** Despierta al mercader si el horario de sueño está desactivado y difunde la config al cliente. */
    public static void aplicarYDifundir(Mob mob, VillagerConfig cfg) {
        // A null mob is ignored. cfg must not be null.
        if (mob == null) return;
        // With the sleep schedule off, the mob is woken here. With it on, its pose is left as it
        // is.
        if (!cfg.sleepSchedule) ShopVillagerSleep.despertar(mob); // dormilón desactivado → en pie
        difundir(mob, cfg);
    }

    /** Difunde el estado a todos los jugadores que trackean el mob. */
    public static void difundir(Entity entity, VillagerConfig cfg) {
        // Only the server sends. On a client level nothing happens.
        if (entity == null || entity.level().isClientSide()) return;
        PacketDistributor.sendToPlayersTrackingEntity(entity,
                new SyncVillagerConfigPacket(entity.getId(), true, cfg.customName,
                        cfg.skinPreset, cfg.sleepSchedule, cfg.cierraEn, cfg.abreEn));
    }

    /** Devuelve el mob a su apariencia estándar para todos (no hace falta el enlace: borra el estado). */
    public static void difundirReinicio(Entity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        // The false flag marks the state as cleared, and the other fields are fixed values. No
        // link check is made, so this also reaches mobs that are already unlinked.
        PacketDistributor.sendToPlayersTrackingEntity(entity,
                new SyncVillagerConfigPacket(entity.getId(), false, "", VillagerSkins.NINGUNO, false,
                        VillagerConfig.NOCHE_DESDE, VillagerConfig.NOCHE_HASTA));
    }

    /** Sincroniza el estado solo a un jugador concreto, si está enlazado. */
    public static void enviarA(ServerPlayer player, Entity entity) {
        if (player == null || entity == null) return;
        // For an unlinked mob this player receives no packet.
        if (ShopLinkHandler.getLinkedShop(entity).isEmpty()) return;
        VillagerConfig cfg = VillagerConfig.leer(entity);
        PacketDistributor.sendToPlayer(player,
                new SyncVillagerConfigPacket(entity.getId(), true, cfg.customName,
                        cfg.skinPreset, cfg.sleepSchedule, cfg.cierraEn, cfg.abreEn));
    }
}
