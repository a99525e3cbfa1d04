// Stand-in for FML's ModConfig (the host is not served here): one registered config file of a mod.
package net.neoforged.fml.config;

import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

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

    /** Host side: loads the file configDir/fileName. */
    public void load(Path configDir) {
        spec.load(configDir.resolve(fileName));
    }
}
