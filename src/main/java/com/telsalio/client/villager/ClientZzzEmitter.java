package com.telsalio.client.villager;

import com.telsalio.common.villager.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Emite las "Z" flotantes sobre las cabezas de los aldeanos de tienda DORMIDOS (con pose
 * {@code SLEEPING}).
 *
 * <p>Usa {@link LivingEntity#hasPose} para detectar el sueño y lanza partículas con
 * {@link net.minecraft.client.multiplayer.ClientLevel#addParticle}.
 */
@EventBusSubscriber(modid = "telsalio", value = Dist.CLIENT)
public final class ClientZzzEmitter {

    /** Ticks entre "Z" (25 ticks ≈ 1,25 s a tasa normal). */
    private static final int INTERVALO = 25;
    /** Distancia horizontal de la cabeza al pivote del aldeano tumbado, en bloques. */
    private static final double DIST_CABEZA = 1.7;
    /** Altura de la cabeza sobre el pivote con el aldeano tumbado. */
    private static final double ALTURA_TUMBADO = 0.55;

    private ClientZzzEmitter() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded or the game paused, nothing is emitted.
        if (mc.level == null || mc.isPaused()) return;

        // Solo las tiendas sincronizadas.
        for (int id : ClientVillagerConfig.tiendas()) {
            // The id may not be loaded on the client or may not be a living entity; such ids are
            // skipped.
            if (!(mc.level.getEntity(id) instanceof LivingEntity aldeano)) continue;
            if (!aldeano.hasPose(Pose.SLEEPING)) continue;
            // One Z every 25 ticks per villager. Each villager's own tickCount sets the phase, so
            // they do not all emit on the same tick.
            if (aldeano.tickCount % INTERVALO != 0) continue;

            // Sobre la cabeza del aldeano tumbado según la orientación de su cama; sin cama,
            // según la yaw del cuerpo.
            double[] cabeza = posicionCabeza(aldeano);
            mc.level.addParticle(ModParticles.ZZZ.get(), cabeza[0], cabeza[1], cabeza[2], 0, 0, 0);
        }
    }

    /** Posición XYZ (array de 3) sobre la cabeza del aldeano dormido. */
    private static double[] posicionCabeza(LivingEntity aldeano) {
        Direction cama = aldeano.getBedOrientation();
        // Va por la orientación de la cama (no la yaw del cuerpo); sin cama, por la yaw del cuerpo.
        float f = cama != null ? giroDeCama(cama) : aldeano.yBodyRot;
        // Example: a bed facing NORTH gives 270°, with cos ≈ 0 and sin = -1, so the Z appears at
        // (x, y + 0.55, z − 1.7).
        float rad = f * Mth.DEG_TO_RAD;
        return new double[]{
                aldeano.getX() - Mth.cos(rad) * DIST_CABEZA,
                aldeano.getY() + ALTURA_TUMBADO,
                aldeano.getZ() + Mth.sin(rad) * DIST_CABEZA,
        };
    }

    /**
     * Same mapping as sleepDirectionToRotation in ShopVillagerRenderer; the two must match so the
     * Z lines up with the rendered head.
     */
    private static float giroDeCama(Direction dir) {
        return switch (dir) {
            case SOUTH -> 90f;
            case NORTH -> 270f;
            case EAST -> 180f;
            default -> 0f;       // WEST
        };
    }
}
