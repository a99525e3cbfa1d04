// Stand-in for Minecraft 1.21.1's ComponentContents (the host is not served here): what a text component holds itself.
package net.minecraft.network.chat;

/** The own text of a component (without siblings); {@code resolve} gives its plain string. */
public interface ComponentContents {

    String resolve();
}
