// Stand-in for Minecraft 1.21.1's OverlayTexture (the host is not served here): the no-overlay constant.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {

    public static final int NO_OVERLAY = 655360;

    private OverlayTexture() {}
}
