// Stand-in for FML's IConfigSpec (the host is not served here): a config spec the host can load from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    boolean isLoaded();

    /** Host side: reads the file (writing it with defaults when absent) and makes the values live. */
    void load(Path file);

    /** Host side: reads the same file again. */
    void reload();
}
