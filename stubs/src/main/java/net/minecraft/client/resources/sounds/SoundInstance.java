// Stand-in for Minecraft 1.21.1's SoundInstance (the host is not served here): a sound to play; sounds play nothing here.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
