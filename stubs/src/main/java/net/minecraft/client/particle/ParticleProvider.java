// Stand-in for Minecraft 1.21.1's ParticleProvider (the host is not served here): makes a particle for a particle type.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {

    Particle createParticle(T type, ClientLevel level, double x, double y, double z,
                            double xd, double yd, double zd);
}
