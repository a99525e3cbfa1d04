// Stand-in for Minecraft 1.21.1's TextureSheetParticle (the host is not served here): a particle with a size and a sprite; draws nothing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends Particle {

    protected float quadSize;
    protected SpriteSet sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public void pickSprite(SpriteSet sprites) {
        this.sprite = sprites;
    }
}
