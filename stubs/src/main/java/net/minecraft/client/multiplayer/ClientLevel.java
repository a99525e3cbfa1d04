// Stand-in for Minecraft 1.21.1's ClientLevel (the host is not served here): the client's view of the world; entities come
// through a host lookup and particles go to the particle engine.
package net.minecraft.client.multiplayer;

import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    /**
     * Stand-in only (host hook): finds an entity by id; null = the entities added to this level. The host may point it
     * at the server level, whose entities the one-JVM client then sees as they are.
     */
    public IntFunction<Entity> entityLookup;
    /** Stand-in only (host hook): the entities the client renders each frame; null = the entities of this level. */
    public Supplier<Iterable<? extends Entity>> entitySource;

    public ClientLevel() {
        super(true);
    }

    @Override
    public Entity getEntity(int id) {
        return entityLookup != null ? entityLookup.apply(id) : super.getEntity(id);
    }

    public Iterable<? extends Entity> entitiesForRendering() {
        return entitySource != null ? entitySource.get() : getAllEntities();
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) mc.particleEngine.createParticle(options, this, x, y, z, xd, yd, zd);
    }
}
