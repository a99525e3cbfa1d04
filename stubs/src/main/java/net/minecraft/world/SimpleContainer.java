// Stand-in for Minecraft 1.21.1's SimpleContainer (the host is not served here): real slot storage with change listeners.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleContainer implements Container {
    private final ItemStack[] items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A null stack is stored here as ItemStack.EMPTY, unlike Minecraft, whose SimpleContainer
        // keeps its slots in a NonNullList that throws on null.
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        if (!value.isEmpty() && value.getCount() > getMaxStackSize(value)) value.setCount(getMaxStackSize(value));
        items[slot] = value;
        setChanged();
    }

    /** Empties the slot and returns what was there; listeners are not told. */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot);
        items[slot] = ItemStack.EMPTY;
        return current;
    }

    @Override
    public void setChanged() {
        for (ContainerListener listener : new ArrayList<>(listeners)) listener.containerChanged(this);
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
