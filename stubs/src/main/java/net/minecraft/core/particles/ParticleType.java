// Stand-in for Minecraft 1.21.1's ParticleType (the host is not served here): a registered kind of particle (nothing is drawn).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {}
}
