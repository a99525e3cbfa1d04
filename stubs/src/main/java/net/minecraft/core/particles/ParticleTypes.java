// Stand-in for Minecraft 1.21.1's ParticleTypes (the host is not served here): the vanilla particle kinds the mod names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");

    private ParticleTypes() {}

    /** Called by BuiltInRegistries to register the constants. */
    public static void bootstrap() {}

    private static SimpleParticleType register(String id) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:" + id, new SimpleParticleType(false));
    }
}
