// Stand-in for Minecraft 1.21.1's Attributes (the host is not served here): the entity stats the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH =
            Holder.direct(new Attribute("attribute.name.generic.max_health", 20.0));
    public static final Holder<Attribute> MOVEMENT_SPEED =
            Holder.direct(new Attribute("attribute.name.generic.movement_speed", 0.7));

    private Attributes() {}
}
