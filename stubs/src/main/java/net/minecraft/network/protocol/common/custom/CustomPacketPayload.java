// Stand-in for Minecraft 1.21.1's CustomPacketPayload (the host is not served here): a mod payload with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The payload's channel id. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
