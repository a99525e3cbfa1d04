// Stand-in for NeoForge's Dist (the host is not served here): the two sides a class may belong to.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
