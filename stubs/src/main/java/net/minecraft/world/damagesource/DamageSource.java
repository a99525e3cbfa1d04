// Stand-in for Minecraft 1.21.1's DamageSource (the host is not served here): what caused damage, and who.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    /** The entity responsible, or null. */
    public Entity getEntity() { return entity; }

    public boolean isCreativePlayer() {
        return entity instanceof Player p && p.isCreative();
    }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
