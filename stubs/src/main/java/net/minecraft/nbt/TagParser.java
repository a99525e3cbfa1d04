// Stand-in for Minecraft 1.21.1's TagParser (the host is not served here): reads the SNBT that the NBT toString() writes.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Parse errors are thrown as IllegalArgumentException (unchecked) in this stand-in. */
public class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String s;
    private int pos;

    public TagParser(String text) { this.s = text; }

    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.readStruct();
        p.skipWs();
        if (p.pos != p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    public Tag readValue() {
        skipWs();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return readStruct();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private Tag typed(String w) {
        try {
            if (FLOAT.matcher(w).matches()) return FloatTag.valueOf(Float.parseFloat(w.substring(0, w.length() - 1)));
            if (BYTE.matcher(w).matches()) return ByteTag.valueOf(Byte.parseByte(w.substring(0, w.length() - 1)));
            if (LONG.matcher(w).matches()) return LongTag.valueOf(Long.parseLong(w.substring(0, w.length() - 1)));
            if (SHORT.matcher(w).matches()) return ShortTag.valueOf(Short.parseShort(w.substring(0, w.length() - 1)));
            if (INT.matcher(w).matches()) return IntTag.valueOf(Integer.parseInt(w));
            if (DOUBLE.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w.substring(0, w.length() - 1)));
            if (DOUBLE_PLAIN.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        if (w.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (w.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(w);
    }

    private CompoundTag readStruct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWs();
        if (peek() == '}') { pos++; return tag; }
        while (true) {
            skipWs();
            String key = (peek() == '"' || peek() == '\'') ? readQuoted() : readUnquoted();
            // A trailing comma, as in {a:1,}, fails here at the empty key; Minecraft's parser
            // accepts it and then reads the closing brace.
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            skipWs();
            char c = next();
            if (c == '}') return tag;
            if (c != ',') throw error("Expected ',' or '}'");
        }
    }

    private Tag readListOrArray() {
        expect('[');
        skipWs();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Tag> vals = readElements();
            // Narrows any number to the array's type, so [B;300] stores 44; Minecraft throws on an
            // element whose tag type differs from the array's, such as an int in [B;...].
            switch (kind) {
                case 'B': { byte[] a = new byte[vals.size()]; for (int i = 0; i < a.length; i++) a[i] = num(vals.get(i)).getAsByte(); return new ByteArrayTag(a); }
                case 'I': { int[] a = new int[vals.size()]; for (int i = 0; i < a.length; i++) a[i] = num(vals.get(i)).getAsInt(); return new IntArrayTag(a); }
                default: { long[] a = new long[vals.size()]; for (int i = 0; i < a.length; i++) a[i] = num(vals.get(i)).getAsLong(); return new LongArrayTag(a); }
            }
        }
        ListTag list = new ListTag();
        for (Tag t : readElements()) {
            if (!list.isEmpty() && t.getId() != list.getElementType()) throw error("Mixed types in list");
            list.add(t);
        }
        return list;
    }

    private List<Tag> readElements() {
        List<Tag> out = new ArrayList<>();
        skipWs();
        if (peek() == ']') { pos++; return out; }
        while (true) {
            out.add(readValue());
            skipWs();
            char c = next();
            if (c == ']') return out;
            // A trailing comma, as in [1,2,], fails here when the closing bracket is read as a
            // value; Minecraft's parser accepts it.
            if (c != ',') throw error("Expected ',' or ']'");
        }
    }

    private NumericTag num(Tag t) {
        if (t instanceof NumericTag n) return n;
        throw error("Expected a number in array");
    }

    private String readQuoted() {
        char q = next();
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Keeps any escaped character, where Minecraft's reader accepts only an escaped
            // backslash or quote and throws on other escapes such as \n.
            if (c == '\\') {
                if (pos >= s.length()) break;
                sb.append(s.charAt(pos++));
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private char next() {
        if (pos >= s.length()) throw error("Unexpected end of input");
        return s.charAt(pos++);
    }

    private void expect(char c) {
        skipWs();
        if (next() != c) throw error("Expected '" + c + "'");
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at position " + pos + ": " + s);
    }
}
