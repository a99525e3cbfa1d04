package com.telsalio.client.villager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * "Z" flotante que sube ondulando en X (zig-zag) y se funde al final. Toma un sprite al azar
 * del {@link SpriteSet} al crearse.
 */
public class ZzzParticle extends TextureSheetParticle {

    /** Amplitud del zig-zag lateral (en bloques). */
    private static final float AMPLITUD = 0.09F;
    /** Velocidad de la onda (rad/tick). */
    private static final float VELOCIDAD_ONDA = 0.16F;
    /** Fracción final de la vida durante la que se funde a transparente. */
    private static final float FRACCION_FUNDIDO = 0.35F;

    private final double xOrigen;
    private final double zOrigen;
    private final float desfase;

    protected ZzzParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.xOrigen = x;
        this.zOrigen = z;
        // A random phase keeps Z's spawned on the same tick from swaying in sync.
        this.desfase = this.random.nextFloat() * (float) Math.PI * 2F;
        // Life is 70..89 ticks. At 0.018..0.024 blocks per tick, a Z rises about 1.26 to 2.14
        // blocks.
        this.lifetime = 70 + this.random.nextInt(20);
        this.yd = 0.018 + this.random.nextDouble() * 0.006; // sube despacio
        this.quadSize = 0.10F + this.random.nextFloat() * 0.03F;
        this.rCol = 0.88F;
        this.gCol = 0.92F;
        this.bCol = 1.0F;
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        // The previous position is saved before moving so rendering can interpolate between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // This override replaces the base movement: no gravity, friction or collision applies.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        // Zig-zag: la X ondula con el tiempo.
        float onda = Mth.sin(this.age * VELOCIDAD_ONDA + this.desfase) * AMPLITUD;
        // X is recomputed from the origin each tick, so the sway never drifts.
        this.x = this.xOrigen + onda;
        this.z = this.zOrigen + onda * 0.35; // un toque de onda en Z también
        this.y += this.yd;

        // Se funde al final.
        float progreso = (float) this.age / (float) this.lifetime;
        // Fading starts at 65% of life. Example: with lifetime 80, age 66 gives progress 0.825, t
        // = 0.5 and alpha 0.75.
        if (progreso > 1F - FRACCION_FUNDIDO) {
            float t = (progreso - (1F - FRACCION_FUNDIDO)) / FRACCION_FUNDIDO;
            this.alpha = Math.max(0F, 1F - t * t);
        } else {
            this.alpha = 1F;
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Provider que crea la partícula con el SpriteSet registrado. */
    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType tipo, ClientLevel level,
                                       double x, double y, double z,
                                       double xd, double yd, double zd) {
            // The spawn velocity is ignored; all movement comes from the constructor and tick.
            return new ZzzParticle(level, x, y, z, sprites);
        }
    }
}
