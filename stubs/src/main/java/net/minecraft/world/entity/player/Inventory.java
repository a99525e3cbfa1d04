// Stand-in for Minecraft 1.21.1's player Inventory (the host is not served here): 36 main slots (0-8 hotbar), 4 armor, 1 offhand.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Container slots: 0-35 items, 36-39 armor, 40 offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    /** The selected hotbar slot, 0-8. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    /** Puts the stack into the main slots (topping up like stacks first); what fits is taken out of stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // The scan starts at slot 0 and never tops up the offhand, unlike Minecraft, which tries
        // the selected slot and then the offhand first.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack)) continue;
            int room = Math.min(here.getMaxStackSize(), getMaxStackSize()) - here.getCount();
            int move = Math.min(room, stack.getCount());
            if (move > 0) {
                here.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int move = Math.min(stack.getMaxStackSize(), stack.getCount());
            items.set(i, stack.split(move));
        }
        if (stack.getCount() != before) setChanged();
        return stack.getCount() < before;
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 36) return items;
        if (slot < 40) return armor;
        return offhand;
    }

    private int indexIn(int slot) {
        if (slot < 36) return slot;
        if (slot < 40) return slot - 36;
        return slot - 40;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listFor(slot).get(indexIn(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listFor(slot).set(indexIn(slot), stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack current = getItem(slot);
        if (current.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = current.split(amount);
        if (current.isEmpty()) listFor(slot).set(indexIn(slot), ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        listFor(slot).set(indexIn(slot), ItemStack.EMPTY);
        return current;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * Does nothing, unlike Minecraft, which counts each change to the inventory.
     */
    @Override
    public void setChanged() {}

    @Override
    public boolean stillValid(Player p) { return p == player && player.isAlive(); }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        armor.replaceAll(s -> ItemStack.EMPTY);
        offhand.replaceAll(s -> ItemStack.EMPTY);
    }

    // ── saving (stand-in: used by PlayerList for <world>/playerdata) ──

    public ListTag save(ListTag list, HolderLookup.Provider registries) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            Tag t = s.save(registries, new CompoundTag());
            if (t instanceof CompoundTag c) {
                // Armor and offhand are written as slots 36 to 40, unlike Minecraft, which saves
                // them as 100 to 103 and 150, so the two lay out those slots in saved data
                // differently.
                c.putByte("Slot", (byte) i);
                list.add(c);
            }
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            setItem(c.getByte("Slot") & 255, ItemStack.parseOptional(registries, c));
        }
    }
}
