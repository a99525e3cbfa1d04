// Stand-in for Minecraft 1.21.1's FriendlyByteBuf (the host is not served here): a netty ByteBuf with the game's wire helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads and writes straight through the given netty buffer (a duplicate view: own reader/writer
 * indices, same bytes and capacity). Malformed input throws {@link DecoderException}.
 * The static {@code (ByteBuf)} helpers are for {@code ByteBufCodecs} and other stand-ins.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    /** Default maximum length of a string read with {@link #readUtf()}. */
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    // ---- fixed-size reads: running out of bytes is malformed input ----

    private void need(int n) {
        // Fixed-size reads that run short throw DecoderException here, while the game's
        // FriendlyByteBuf passes the read to netty, which throws IndexOutOfBoundsException.
        if (readableBytes() < n) {
            throw new DecoderException("Needs " + n + " more bytes, only " + readableBytes() + " remain");
        }
    }

    @Override
    public boolean readBoolean() {
        need(1);
        return super.readBoolean();
    }

    @Override
    public byte readByte() {
        need(1);
        return super.readByte();
    }

    @Override
    public short readUnsignedByte() {
        need(1);
        return super.readUnsignedByte();
    }

    @Override
    public short readShort() {
        need(2);
        return super.readShort();
    }

    @Override
    public int readInt() {
        need(4);
        return super.readInt();
    }

    @Override
    public long readLong() {
        need(8);
        return super.readLong();
    }

    // ---- VarInt / VarLong ----

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    /**
     * A VarInt over 5 bytes throws DecoderException here, where the game's VarInt.read throws a
     * plain RuntimeException. A VarInt that is cut short also gives DecoderException here, not
     * netty's IndexOutOfBoundsException.
     */
    public static int readVarInt(ByteBuf buf) {
        int result = 0;
        for (int i = 0; i < 5; i++) {
            if (!buf.isReadable()) throw new DecoderException("VarInt ends before its last byte");
            byte b = buf.readByte();
            result |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return result;
        }
        throw new DecoderException("VarInt longer than 5 bytes");
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long result = 0;
        for (int i = 0; i < 10; i++) {
            if (!buf.isReadable()) throw new DecoderException("VarLong ends before its last byte");
            byte b = buf.readByte();
            result |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return result;
        }
        throw new DecoderException("VarLong longer than 10 bytes");
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(this, value);
        return this;
    }

    public int readVarInt() {
        return readVarInt(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(this, value);
        return this;
    }

    public long readVarLong() {
        return readVarLong(this);
    }

    // ---- UTF-8 strings: VarInt byte length, then the bytes ----

    public static void writeUtf(ByteBuf buf, String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new EncoderException("String too long (" + s.length() + " > " + maxLength + " chars)");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too long (" + bytes.length + " > " + (maxLength * 3) + " bytes)");
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        if (bytes < 0) throw new DecoderException("Negative string length " + bytes);
        if (bytes > maxLength * 3) {
            throw new DecoderException("String too long (" + bytes + " > " + (maxLength * 3) + " bytes)");
        }
        if (bytes > buf.readableBytes()) {
            throw new DecoderException("String of " + bytes + " bytes but only " + buf.readableBytes() + " remain");
        }
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (s.length() > maxLength) {
            throw new DecoderException("String too long (" + s.length() + " > " + maxLength + " chars)");
        }
        return s;
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        writeUtf(this, s, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return readUtf(this, maxLength);
    }

    // ---- UUID: two longs ----

    public static void writeUUID(ByteBuf buf, UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    public static UUID readUUID(ByteBuf buf) {
        if (buf.readableBytes() < 16) throw new DecoderException("UUID needs 16 bytes, " + buf.readableBytes() + " remain");
        return new UUID(buf.readLong(), buf.readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeUUID(this, id);
        return this;
    }

    public UUID readUUID() {
        return readUUID(this);
    }

    // ---- ResourceLocation: its "namespace:path" text ----

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        writeUtf(id.toString());
        return this;
    }

    public ResourceLocation readResourceLocation() {
        String text = readUtf(MAX_STRING_LENGTH);
        try {
            return ResourceLocation.parse(text);
        } catch (RuntimeException e) {
            // The game's readResourceLocation lets the parse exception through, while this stub
            // wraps it in a DecoderException that names the bad text.
            throw new DecoderException("Bad resource location '" + text + "': " + e.getMessage(), e);
        }
    }

    // ---- NBT (for stand-ins: item components and the like), sent as SNBT text; null allowed ----

    public static void writeNbt(ByteBuf buf, CompoundTag tag) {
        // The game writes binary NBT (a tag id, then the payload, with an end tag standing for
        // null). This stub writes a boolean and then the tag's SNBT text, capped at 2097152 chars,
        // so neither side can read bytes the other wrote.
        buf.writeBoolean(tag != null);
        if (tag != null) writeUtf(buf, tag.toString(), 2097152);
    }

    public static CompoundTag readNbt(ByteBuf buf) {
        if (!buf.isReadable()) throw new DecoderException("NBT marker missing");
        if (!buf.readBoolean()) return null;
        String text = readUtf(buf, 2097152);
        try {
            return TagParser.parseTag(text);
        } catch (Exception e) {
            throw new DecoderException("Bad NBT: " + e.getMessage(), e);
        }
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        writeNbt(this, tag);
        return this;
    }

    public CompoundTag readNbt() {
        return readNbt(this);
    }
}
