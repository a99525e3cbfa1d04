// Stand-in for Minecraft 1.21.1's Resource (the host is not served here): one file of a pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final Path file;

    /** file may live in any file system (a folder or a jar). */
    public Resource(Path file) {
        this.file = file;
    }

    public InputStream open() throws IOException { return Files.newInputStream(file); }
}
