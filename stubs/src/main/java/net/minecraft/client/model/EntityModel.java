// Stand-in for Minecraft 1.21.1's EntityModel (the host is not served here): a model whose drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {

    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int packedLight, int packedOverlay) {
    }
}
