package com.telsalio.common.villager;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registro diferido de los tipos de partícula propios del mod.
 *
 * <p>Por ahora solo contiene la partícula "zzz".
 */
public final class ModParticles {

    /**
     * Entries in this register resolve only after PARTICLES is attached to the mod event bus. The
     * namespace must match the mod id.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "telsalio");

    /**
     * false leaves the particle type's override-limiter flag off.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ZZZ =
            PARTICLES.register("zzz", () -> new SimpleParticleType(false));

    private ModParticles() {
    }
}
