// Stand-in for Minecraft 1.21.1's StringTag (the host is not served here): a plain string NBT value.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) {
        if (value == null) throw new NullPointerException("null string in NBT");
        return new StringTag(value);
    }

    @Override
    public byte getId() { return Tag.TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String getAsString() { return value; }

    @Override
    public String toString() { return quoteAndEscape(value); }

    /** SNBT quoting: double quotes, with backslash and double quote escaped. */
    public static String quoteAndEscape(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }
}
