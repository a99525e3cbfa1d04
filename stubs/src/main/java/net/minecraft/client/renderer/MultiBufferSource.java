// Stand-in for Minecraft 1.21.1's MultiBufferSource (the host is not served here): hands out vertex consumers that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType renderType);

    /** Stand-in only: a buffer source whose consumers ignore everything. */
    MultiBufferSource NONE = type -> new VertexConsumer() {};
}
