// Stand-in for Minecraft 1.21.1's VertexConsumer (the host is not served here): drawing does nothing.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
