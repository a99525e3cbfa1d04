// Stand-in for authlib's GameProfile (not served here): a player's UUID and name.
package com.mojang.authlib;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Stand-in-only helper for the host: the offline-mode profile of a name (UUID from "OfflinePlayer:" + name). */
    public static GameProfile offline(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile g && Objects.equals(id, g.id) && Objects.equals(name, g.name);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name); }

    @Override
    public String toString() { return "GameProfile[" + id + ", " + name + "]"; }
}
