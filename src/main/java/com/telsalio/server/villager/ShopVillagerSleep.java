package com.telsalio.server.villager;

import com.telsalio.common.villager.VillagerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ciclo día/noche del aldeano «de tienda» según el horario de su configuración.
 *
 * <ul>
 *   <li><b>Duerme</b> en la cama libre más cercana cuando la tienda está cerrada.</li>
 *   <li>Si no hay cama cerca, <b>se tumba igualmente</b> (pose SLEEPING) y se le congela el giro.</li>
 * </ul>
 *
 * La búsqueda de cama está memoizada ({@code TelsaLioBed}) y, estando tumbado, solo se
 * repite cada {@link #INTERVALO_BUSCAR_CAMA} ticks para mantener el coste acotado.
 */
public final class ShopVillagerSleep {

    /** Distancia a la que busca una cama libre. */
    public static final int RADIO_CAMA = 5;
    /** Ticks entre re-búsquedas forzadas de cama mientras está tumbado. */
    private static final int INTERVALO_BUSCAR_CAMA = 100; // ~5 s
    /** Cama asignada al mercader (memoizada en el NBT persistente). */
    private static final String TAG_CAMA = "TelsaLioBed";
    /** Rotación congelada mientras está tumbado sin cama. */
    private static final String TAG_GIRO = "TelsaLioSleepYaw";

    private ShopVillagerSleep() {}

    /**
     * Aplica el modo «dormilón» según el horario.
     * Devuelve {@code true} si la tienda está cerrada y el mercader queda acostado este tick.
     */
    public static boolean tick(Mob mob, VillagerConfig cfg, ServerLevel nivel) {
        // Runs on every open tick. despertar only acts on what still needs undoing.
        if (!estaCerrada(cfg, nivel)) {
            despertar(mob);
            return false;
        }
        // Se acuesta si no está tumbado; estando tumbado, se revisa la cama solo cada ~5 s.
        if (!estaTumbado(mob) || mob.tickCount % INTERVALO_BUSCAR_CAMA == 0) {
            acostar(mob, nivel);
        }
        // Tumbado sin cama: se le fija el giro para que no se mueva.
        if (!mob.isSleeping()) {
            congelarGiro(mob);
        }
        return true;
    }

    /**
     * Fija cuerpo, cabeza y giro a un valor único guardado en el NBT del mob, tomado la
     * primera vez del giro del cuerpo.
     */
    private static void congelarGiro(Mob mob) {
        CompoundTag datos = mob.getPersistentData();
        float giro;
        if (datos.contains(TAG_GIRO)) {
            giro = datos.getFloat(TAG_GIRO);
        } else {
            giro = mob.yBodyRot;
            datos.putFloat(TAG_GIRO, giro);
        }
        // Current and previous-tick values are set alike, so nothing interpolates between them and
        // the body does not visibly turn.
        mob.yBodyRot = giro;
        mob.yBodyRotO = giro;
        mob.setYHeadRot(giro);
        mob.yHeadRotO = giro;
        mob.setYRot(giro);
        mob.yRotO = giro;
    }

    /** ¿La tienda del aldeano está cerrada ahora? */
    public static boolean estaCerrada(VillagerConfig cfg, ServerLevel nivel) {
        return cfg.cerradoAhora(nivel.getDayTime());
    }

    /** Atajo: lee la config del NBT del mob; false si no está en un mundo de servidor. */
    public static boolean estaCerrada(Mob mob) {
        // Client-side or other non-server levels always report open.
        if (mob.level() instanceof ServerLevel nivel) return estaCerrada(VillagerConfig.leer(mob), nivel);
        return false;
    }

    private static boolean estaTumbado(Mob mob) {
        return mob.getPose() == Pose.SLEEPING;
    }

    /** Se acuesta: en la cama libre cercana si la hay (memoizada); si no, pose tumbado. */
    private static void acostar(Mob mob, ServerLevel nivel) {
        BlockPos cama = buscarCama(mob, nivel);
        if (cama != null) {
            // startSleeping runs only when the bed differs from the one in use, so the periodic
            // recheck does not restart sleep on the same bed.
            if (!cama.equals(mob.getSleepingPos().orElse(null))) mob.startSleeping(cama);
        } else {
            // Sin cama se tumba por pose.
            if (mob.isSleeping()) mob.stopSleeping();
            if (mob.getPose() != Pose.SLEEPING) mob.setPose(Pose.SLEEPING);
        }
    }

    /** Se levanta: quita el sueño, la pose de acostado y el giro congelado. */
    public static void despertar(Mob mob) {
        if (mob.isSleeping()) mob.stopSleeping();
        if (mob.getPose() == Pose.SLEEPING) mob.setPose(Pose.STANDING);
        // Cleared so the next night freezes whatever yaw the mob has then. The memoized bed is
        // kept for reuse.
        mob.getPersistentData().remove(TAG_GIRO);
    }

    /**
     * Localiza una cama libre a {@link #RADIO_CAMA} por distancia de Chebyshev, memoizando la
     * encontrada en el NBT del mob.
     */
    private static BlockPos buscarCama(Mob mob, ServerLevel nivel) {
        CompoundTag datos = mob.getPersistentData();
        if (datos.contains(TAG_CAMA)) {
            int[] guardada = datos.getIntArray(TAG_CAMA);
            // An array of any other length is left in place. It is overwritten only if the search
            // below finds a bed.
            if (guardada.length == 3) {
                // The distance check is Euclidean, strictly under RADIO_CAMA + 1 = 6 blocks.
                BlockPos pos = new BlockPos(guardada[0], guardada[1], guardada[2]);
                // La cama en la que ya duerme está ocupada por él mismo: sigue valiendo.
                if ((esCamaUtil(nivel, pos) || pos.equals(mob.getSleepingPos().orElse(null)))
                        && pos.closerThan(mob.blockPosition(), RADIO_CAMA + 1)) return pos;
                datos.remove(TAG_CAMA); // la cama memoizada ya no vale: se busca de nuevo.
            }
        }
        BlockPos origen = mob.blockPosition();
        // Scans shells of growing Chebyshev radius, where r = 0 is the mob's own block, so the
        // nearest bed by that measure wins. Within a shell, the dx, dy, dz order breaks ties. At
        // most 11³ = 1331 positions are checked.
        for (int r = 0; r <= RADIO_CAMA; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only the shell's surface, since inner cells were already checked
                        // at smaller r.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
                        BlockPos pos = origen.offset(dx, dy, dz);
                        if (esCamaUtil(nivel, pos)) {
                            datos.putIntArray(TAG_CAMA,
                                    new int[]{pos.getX(), pos.getY(), pos.getZ()});
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean esCamaUtil(ServerLevel nivel, BlockPos pos) {
        // Unloaded positions count as no bed, so the search never reads unloaded chunks.
        if (!nivel.isLoaded(pos)) return false;
        BlockState estado = nivel.getBlockState(pos);
        if (!(estado.getBlock() instanceof BedBlock)) return false;
        // A bed already in use by anyone is rejected.
        return !estado.getValue(BedBlock.OCCUPIED);
    }

    /** Olvida la cama memoizada. */
    public static void olvidarCama(Entity entity) {
        if (entity != null) entity.getPersistentData().remove(TAG_CAMA);
    }
}
