// Stand-in for Minecraft 1.21.1's Util (the host is not served here): the monotonic millisecond clock.
package net.minecraft;

public final class Util {

    private Util() {
    }

    /** Milliseconds from a monotonic clock (not wall time). */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
