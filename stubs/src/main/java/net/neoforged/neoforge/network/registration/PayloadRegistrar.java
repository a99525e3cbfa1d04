// Stand-in for NeoForge's PayloadRegistrar (the host is not served here): records each payload type with its
// stream codec and handler, per direction. PacketDistributor looks them up to encode, decode and handle.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        put(TO_CLIENT, new Registration<>(type, codec, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        put(TO_SERVER, new Registration<>(type, codec, handler, version));
        return this;
    }

    private static void put(Map<ResourceLocation, Registration<?>> map, Registration<?> reg) {
        if (map.putIfAbsent(reg.type().id(), reg) != null) {
            throw new IllegalStateException("Payload " + reg.type().id() + " is already registered for that direction");
        }
    }

    /** The client-bound registration for this id, or null. */
    public static Registration<?> clientbound(ResourceLocation id) {
        return TO_CLIENT.get(id);
    }

    /** The server-bound registration for this id, or null. */
    public static Registration<?> serverbound(ResourceLocation id) {
        return TO_SERVER.get(id);
    }
}
