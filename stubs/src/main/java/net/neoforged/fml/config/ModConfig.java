// Stand-in for FML's ModConfig (the host is not served here): one registered config file of a mod.
package net.neoforged.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file it was loaded from (null before the load). */
    public Path getFullPath() {
        return fullPath;
    }

    /** Host side: loads the file configDir/fileName; a server config from the world's serverconfig/
     *  instead when the world (the game directory's world/) holds its own copy. */
    public void load(Path configDir) {
        Path own = FMLPaths.GAMEDIR.get().resolve("world").resolve("serverconfig").resolve(fileName);
        fullPath = type == Type.SERVER && Files.isRegularFile(own) ? own : configDir.resolve(fileName);
        spec.load(fullPath);
    }
}
