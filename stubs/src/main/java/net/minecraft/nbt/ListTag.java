// Stand-in for Minecraft 1.21.1's ListTag (the host is not served here): a plain working NBT list of one element type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = Tag.TAG_END;

    public ListTag() {}

    @Override
    public byte getId() { return Tag.TAG_LIST; }

    public int getElementType() { return type; }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag get(int i) { return list.get(i); }

    private void check(Tag t) {
        if (t == null || t.getId() == Tag.TAG_END) throw new UnsupportedOperationException("Can't add an empty tag to a list");
        if (type != Tag.TAG_END && t.getId() != type && !list.isEmpty())
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    @Override
    public Tag set(int i, Tag t) {
        check(t);
        if (list.isEmpty() || list.size() == 1) type = t.getId();
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        check(t);
        if (list.isEmpty()) type = t.getId();
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = Tag.TAG_END;
        return t;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag s ? s.getAsString() : t.toString();
    }

    /**
     * Converts any numeric element, so a byte or long element gives its int value; Minecraft's
     * getInt gives 0 unless the element is an IntTag.
     */
    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public long getLong(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsLong() : 0L;
    }

    /**
     * Likewise converts any number, where Minecraft's getDouble gives 0 unless the element is a
     * DoubleTag.
     */
    public double getDouble(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0d;
    }

    public int[] getIntArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.copy());
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
