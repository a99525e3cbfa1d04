// Stand-in for Minecraft 1.21.1's ResourceManagerReloadListener (the host is not served here): told to re-read its files on each reload.
package net.minecraft.server.packs.resources;

/** The host calls onResourceManagerReload at start and on each reload (server data, or client assets). */
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
