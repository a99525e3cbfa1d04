// Stand-in for Minecraft 1.21.1's SpriteSet (the host is not served here): particle sprites; nothing is drawn.
package net.minecraft.client.particle;

public interface SpriteSet {
}
