// Stand-in for NeoForge's PacketDistributor (the host is not served here): every payload is really encoded
// with its registered STREAM_CODEC into a netty buffer, decoded again, and handed to the handler registered
// for that direction. Host hooks (below) say which players have a client here and how deliveries run.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PacketDistributor {
    private static final Logger LOGGER = LogManager.getLogger("PacketDistributor");

    /** Largest encoded payload a client may send (bigger ones are dropped with an error). */
    public static final int MAX_SERVERBOUND_BYTES = 32767;
    /** Largest encoded payload the server may send. */
    public static final int MAX_CLIENTBOUND_BYTES = 1024 * 1024;

    /** Host hook: the client-side player of the client that plays as this server player, or null when that
     *  player has no client here (then client-bound payloads are encoded, decoded and dropped). */
    public static volatile Function<ServerPlayer, Player> clientOf = null;
    /** Host hook: the server player the local client plays as (sendToServer goes there), or null when no
     *  client is connected (then sendToServer encodes, decodes and drops). */
    public static volatile Supplier<ServerPlayer> localServerPlayer = null;
    /** Host hook: who tracks an entity. Null = every player of the current server in the entity's level. */
    public static volatile Function<Entity, Collection<ServerPlayer>> trackingPlayers = null;
    /** Host hooks: how a delivery to the client / to the server is run. Default: at once, on this thread. */
    public static volatile Consumer<Runnable> clientExecutor = Runnable::run;
    public static volatile Consumer<Runnable> serverExecutor = Runnable::run;

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(player, payload);
        for (CustomPacketPayload p : payloads) toClient(player, p);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : trackersOf(entity)) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Supplier<ServerPlayer> hook = localServerPlayer;
        ServerPlayer sender = hook == null ? null : hook.get();
        receiveOnServer(sender, payload);
        for (CustomPacketPayload p : payloads) receiveOnServer(sender, p);
    }

    /** Host side: delivers a payload to the server as if sent by sender's client (any player, with or
     *  without a client here). A null sender encodes and decodes, then drops the payload. */
    public static void receiveOnServer(ServerPlayer sender, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.serverbound(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered as server-bound");
        }
        deliver(reg, payload, MAX_SERVERBOUND_BYTES, sender, serverExecutor);
    }

    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.clientbound(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered as client-bound");
        }
        Function<ServerPlayer, Player> hook = clientOf;
        Player receiver = hook == null || target == null ? null : hook.apply(target);
        deliver(reg, payload, MAX_CLIENTBOUND_BYTES, receiver, clientExecutor);
    }

    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> reg,
            CustomPacketPayload payload, int maxBytes, Player receiverSidePlayer, Consumer<Runnable> executor) {
        T decoded;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.builtIn(),
                ConnectionType.NEOFORGE);
        try {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            reg.codec().encode(buf, typed);
            int size = buf.readableBytes();
            if (size > maxBytes) {
                LOGGER.error("Payload {} is {} bytes, over the limit of {}; dropped", reg.type().id(), size, maxBytes);
                return;
            }
            decoded = reg.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                LOGGER.error("Payload {} left {} bytes unread after decoding; dropped", reg.type().id(), buf.readableBytes());
                return;
            }
        } catch (RuntimeException e) {
            LOGGER.error("Payload {} failed to encode or decode; dropped", reg.type().id(), e);
            return;
        }
        if (receiverSidePlayer == null) return;
        IPayloadContext context = new Context(receiverSidePlayer);
        executor.accept(() -> reg.handler().handle(decoded, context));
    }

    private static Collection<ServerPlayer> trackersOf(Entity entity) {
        Function<Entity, Collection<ServerPlayer>> hook = trackingPlayers;
        if (hook != null) return hook.apply(entity);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> out = new ArrayList<>();
        if (server == null) return out;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level() == entity.level()) out.add(p);
        }
        return out;
    }

    private record Context(Player player) implements IPayloadContext {
    }
}
