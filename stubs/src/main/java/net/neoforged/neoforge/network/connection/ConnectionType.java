// Stand-in for NeoForge's ConnectionType (the host is not served here): what kind of peer a buffer talks to.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    OTHER,
    NEOFORGE
}
