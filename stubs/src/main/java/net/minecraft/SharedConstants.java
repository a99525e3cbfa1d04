// Stand-in for Minecraft 1.21.1's SharedConstants (the host is not served here): the game version's data version.
package net.minecraft;

/** Only the current version's data version, which the save migration reads. */
public final class SharedConstants {

    /** Data version of Minecraft 1.21.1. */
    public static final int DATA_VERSION = 3955;

    private static final Version CURRENT = new Version(new DataVersion(DATA_VERSION));

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(DataVersion getDataVersion) {
    }

    public record DataVersion(int getVersion) {
    }
}
