// Stand-in for Minecraft 1.21.1's ComponentSerialization (the host is not served here): the network form of a text component.
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Own binary layout: contents (0 = text, 1 = key + fallback + typed arguments), style, then the
 * siblings. Translation arguments keep their type (component, string, int, long, float, double,
 * boolean; anything else travels as its string). Malformed input throws DecoderException.
 */
public final class ComponentSerialization {

    private static final int MAX_TEXT = 262144;
    private static final int MAX_DEPTH = 512;

    /**
     * The game's STREAM_CODEC encodes components through their Codec as NBT. Bytes written with
     * this layout are not readable by the game's decoder, nor the reverse.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of((buf, c) -> write(buf, c, 0), buf -> read(buf, 0));

    private ComponentSerialization() {
    }

    private static void write(ByteBuf buf, Component c, int depth) {
        if (depth > MAX_DEPTH) throw new io.netty.handler.codec.EncoderException("Component nested too deep");
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            buf.writeByte(1);
            FriendlyByteBuf.writeUtf(buf, t.getKey(), MAX_TEXT);
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) FriendlyByteBuf.writeUtf(buf, t.getFallback(), MAX_TEXT);
            Object[] args = t.getArgs();
            FriendlyByteBuf.writeVarInt(buf, args.length);
            for (Object arg : args) writeArg(buf, arg, depth);
        } else {
            buf.writeByte(0);
            // Any contents other than TranslatableContents go out as their resolved text and come
            // back as PlainTextContents, while the game's codec keeps each contents type.
            FriendlyByteBuf.writeUtf(buf, contents.resolve(), MAX_TEXT);
        }
        writeStyle(buf, c.getStyle(), depth);
        List<Component> siblings = c.getSiblings();
        FriendlyByteBuf.writeVarInt(buf, siblings.size());
        for (Component s : siblings) write(buf, s, depth + 1);
    }

    private static Component read(ByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) throw new DecoderException("Component nested too deep");
        int kind = readByte(buf);
        ComponentContents contents;
        if (kind == 1) {
            String key = FriendlyByteBuf.readUtf(buf, MAX_TEXT);
            String fallback = readBool(buf) ? FriendlyByteBuf.readUtf(buf, MAX_TEXT) : null;
            int n = readSize(buf);
            Object[] args = new Object[n];
            for (int i = 0; i < n; i++) args[i] = readArg(buf, depth);
            contents = new TranslatableContents(key, fallback, args);
        } else if (kind == 0) {
            contents = new PlainTextContents(FriendlyByteBuf.readUtf(buf, MAX_TEXT));
        } else {
            throw new DecoderException("Unknown component contents kind " + kind);
        }
        Style style = readStyle(buf, depth);
        int n = readSize(buf);
        List<Component> siblings = new ArrayList<>(n);
        for (int i = 0; i < n; i++) siblings.add(read(buf, depth + 1));
        return new MutableComponent(contents, siblings, style);
    }

    private static void writeArg(ByteBuf buf, Object arg, int depth) {
        if (arg instanceof Component c) {
            buf.writeByte(0);
            write(buf, c, depth + 1);
        } else if (arg instanceof Integer i) {
            buf.writeByte(2);
            buf.writeInt(i);
        } else if (arg instanceof Long l) {
            buf.writeByte(3);
            buf.writeLong(l);
        } else if (arg instanceof Float f) {
            buf.writeByte(4);
            buf.writeFloat(f);
        } else if (arg instanceof Double d) {
            buf.writeByte(5);
            buf.writeDouble(d);
        } else if (arg instanceof Boolean b) {
            buf.writeByte(6);
            buf.writeBoolean(b);
        } else {
            buf.writeByte(1);
            FriendlyByteBuf.writeUtf(buf, String.valueOf(arg), MAX_TEXT);
        }
    }

    private static Object readArg(ByteBuf buf, int depth) {
        int kind = readByte(buf);
        return switch (kind) {
            case 0 -> read(buf, depth + 1);
            case 1 -> FriendlyByteBuf.readUtf(buf, MAX_TEXT);
            case 2 -> { need(buf, 4); yield buf.readInt(); }
            case 3 -> { need(buf, 8); yield buf.readLong(); }
            case 4 -> { need(buf, 4); yield buf.readFloat(); }
            case 5 -> { need(buf, 8); yield buf.readDouble(); }
            case 6 -> readBool(buf);
            default -> throw new DecoderException("Unknown translation argument kind " + kind);
        };
    }

    // Style: colour (flag + int), five formats (0 unset, 1 false, 2 true), click, hover.
    private static void writeStyle(ByteBuf buf, Style s, int depth) {
        buf.writeBoolean(s.getColor() != null);
        if (s.getColor() != null) buf.writeInt(s.getColor());
        writeFlag(buf, s.boldRaw());
        writeFlag(buf, s.italicRaw());
        writeFlag(buf, s.underlinedRaw());
        writeFlag(buf, s.strikethroughRaw());
        writeFlag(buf, s.obfuscatedRaw());
        ClickEvent click = s.getClickEvent();
        buf.writeBoolean(click != null);
        if (click != null) {
            buf.writeByte(click.getAction().ordinal());
            FriendlyByteBuf.writeUtf(buf, click.getValue(), MAX_TEXT);
        }
        Component hover = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        buf.writeBoolean(hover != null);
        if (hover != null) write(buf, hover, depth + 1);
    }

    private static Style readStyle(ByteBuf buf, int depth) {
        Integer color = null;
        if (readBool(buf)) {
            need(buf, 4);
            color = buf.readInt();
        }
        Boolean bold = readFlag(buf);
        Boolean italic = readFlag(buf);
        Boolean underlined = readFlag(buf);
        Boolean strikethrough = readFlag(buf);
        Boolean obfuscated = readFlag(buf);
        ClickEvent click = null;
        if (readBool(buf)) {
            int a = readByte(buf);
            ClickEvent.Action[] all = ClickEvent.Action.values();
            if (a < 0 || a >= all.length) throw new DecoderException("Unknown click action " + a);
            click = new ClickEvent(all[a], FriendlyByteBuf.readUtf(buf, MAX_TEXT));
        }
        HoverEvent hover = null;
        if (readBool(buf)) hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(buf, depth + 1));
        Style s = Style.of(color, bold, italic, underlined, strikethrough, obfuscated, click, hover);
        return s.equals(Style.EMPTY) ? Style.EMPTY : s;
    }

    private static void writeFlag(ByteBuf buf, Boolean b) {
        buf.writeByte(b == null ? 0 : b ? 2 : 1);
    }

    private static Boolean readFlag(ByteBuf buf) {
        int v = readByte(buf);
        return switch (v) {
            case 0 -> null;
            case 1 -> Boolean.FALSE;
            case 2 -> Boolean.TRUE;
            default -> throw new DecoderException("Bad style flag " + v);
        };
    }

    private static int readSize(ByteBuf buf) {
        int n = FriendlyByteBuf.readVarInt(buf);
        if (n < 0 || n > buf.readableBytes()) {
            throw new DecoderException("Bad component list size " + n + " (" + buf.readableBytes() + " bytes left)");
        }
        return n;
    }

    private static int readByte(ByteBuf buf) {
        need(buf, 1);
        return buf.readByte();
    }

    private static boolean readBool(ByteBuf buf) {
        need(buf, 1);
        return buf.readBoolean();
    }

    private static void need(ByteBuf buf, int n) {
        if (buf.readableBytes() < n) {
            throw new DecoderException("Needs " + n + " more bytes, only " + buf.readableBytes() + " remain");
        }
    }
}
