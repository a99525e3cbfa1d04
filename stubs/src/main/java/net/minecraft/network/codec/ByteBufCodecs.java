// Stand-in for Minecraft 1.21.1's ByteBufCodecs (the host is not served here): stream codecs for plain values over a netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * BOOL, BYTE, VAR_INT and VAR_LONG are what the mod calls; INT, LONG, STRING_UTF8, COMPOUND_TAG,
 * optional and list are kept for the other stand-ins (items, components).
 */
public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, buf -> {
        need(buf, 1);
        return buf.readBoolean();
    });

    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), buf -> {
        need(buf, 1);
        return buf.readByte();
    });

    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, buf -> {
        need(buf, 4);
        return buf.readInt();
    });

    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, buf -> {
        need(buf, 8);
        return buf.readLong();
    });

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);

    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    /** A compound tag (null not allowed). */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, buf -> {
        CompoundTag tag = FriendlyByteBuf.readNbt(buf);
        if (tag == null) throw new DecoderException("Missing compound tag");
        return tag;
    });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength),
                buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    /** A presence flag, then the value when present. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, opt) -> {
            buf.writeBoolean(opt.isPresent());
            opt.ifPresent(v -> codec.encode(buf, v));
        }, buf -> {
            need(buf, 1);
            return buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty();
        });
    }

    /** A VarInt size (checked against {@code maxSize} and the bytes left), then the elements. */
    static <B extends ByteBuf, V> StreamCodec<B, List<V>> list(StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            FriendlyByteBuf.writeVarInt(buf, values.size());
            for (V v : values) codec.encode(buf, v);
        }, buf -> {
            int n = FriendlyByteBuf.readVarInt(buf);
            if (n < 0 || n > maxSize || n > buf.readableBytes()) {
                throw new DecoderException("Bad list size " + n + " (max " + maxSize + ", "
                        + buf.readableBytes() + " bytes left)");
            }
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(codec.decode(buf));
            return out;
        });
    }

    private static void need(ByteBuf buf, int n) {
        if (buf.readableBytes() < n) {
            throw new DecoderException("Needs " + n + " more bytes, only " + buf.readableBytes() + " remain");
        }
    }
}
