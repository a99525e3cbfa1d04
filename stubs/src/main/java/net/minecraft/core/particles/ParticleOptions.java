// Stand-in for Minecraft 1.21.1's ParticleOptions (the host is not served here): what a particle is spawned with.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
