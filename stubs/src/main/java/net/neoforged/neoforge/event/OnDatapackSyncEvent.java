// Stand-in for NeoForge's OnDatapackSyncEvent (the host is not served here): data packs are being sent
// to one joining player (getPlayer() != null) or, after a reload, to everyone (getPlayer() == null).
package net.neoforged.neoforge.event;

import net.minecraft.server.players.PlayerList;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
