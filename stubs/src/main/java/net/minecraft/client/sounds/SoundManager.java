// Stand-in for Minecraft 1.21.1's SoundManager (the host is not served here): accepts sounds and plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {

    public void play(SoundInstance sound) {
    }
}
