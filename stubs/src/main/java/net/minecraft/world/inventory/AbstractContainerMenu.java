// Stand-in for Minecraft 1.21.1's AbstractContainerMenu (the host is not served here): slots, carried stack and real clicks.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** For the host: where broadcastChanges sends changed slots and the carried stack. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot and the carried stack to the synchronizer. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, ItemStack.EMPTY.copy());
        remoteCarried = ItemStack.EMPTY;
        // Each slot and the carried stack go out as separate changes, unlike Minecraft, which
        // sends them together in one initial-data call.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            remoteSlots.set(i, now.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
        }
        remoteCarried = carried.copy();
        if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
    }

    /** Sends the slots and carried stack that changed since the last call to the synchronizer, if any. */
    public void broadcastChanges() {
        // Only item slots and the carried stack are tracked here, unlike Minecraft, which also
        // syncs the menu's numeric data slots.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!same(remoteSlots.get(i), now)) {
                remoteSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        if (!same(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    private static boolean same(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * A click on slot {@code slotId} (-999 = outside the window). PICKUP: button 0 takes/places/swaps/merges the
     * whole stack, button 1 takes half or places one. QUICK_MOVE repeats quickMoveStack while it keeps moving
     * items. Other click types do nothing here.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // A click outside the window (-999) does nothing here, unlike Minecraft, where a PICKUP
        // click there drops the carried stack, all of it with button 0 and one item with button 1.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            for (int guard = 0; guard < 100; guard++) {
                int before = slot.getItem().getCount();
                ItemStack moved = quickMoveStack(player, slotId);
                ItemStack now = slot.getItem();
                if (moved.isEmpty() || now.isEmpty() || now.getCount() == before
                        || !ItemStack.isSameItemSameComponents(now, moved)) break;
            }
        } else if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) {
            pickup(slot, button, player);
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        ItemStack held = getCarried();
        if (inSlot.isEmpty()) {
            if (!held.isEmpty()) setCarried(slot.safeInsert(held, button == 0 ? held.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (held.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                setCarried(slot.safeTake(amount, Integer.MAX_VALUE, player));
            } else if (slot.mayPlace(held)) {
                if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    setCarried(slot.safeInsert(held, button == 0 ? held.getCount() : 1));
                } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                    slot.set(held);
                    setCarried(inSlot);
                    slot.onTake(player, inSlot);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                int room = held.getMaxStackSize() - held.getCount();
                ItemStack taken = slot.safeTake(inSlot.getCount(), room, player);
                held.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    /**
     * Moves {@code stack} into slots [start, end) (backwards when {@code reverse}): first onto equal stacks,
     * then into empty slots that accept it. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack)) continue;
                int max = slot.getMaxStackSize(stack);
                int amount = Math.min(stack.getCount(), max - here.getCount());
                if (amount > 0) {
                    here.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // This keeps filling empty slots while items remain, unlike Minecraft, which places into
        // only the first empty slot that accepts the stack and then stops.
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            moved = true;
        }
        return moved;
    }

    /** The menu closes: on the server the carried stack goes back to the player's inventory (dropped if full). */
    public void removed(Player player) {
        if (carried.isEmpty() || player.level().isClientSide) return;
        ItemStack stack = carried;
        setCarried(ItemStack.EMPTY);
        // The stack goes back to the inventory even when the player is dead, unlike Minecraft,
        // which drops it instead for a dead or disconnected player.
        player.getInventory().add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
