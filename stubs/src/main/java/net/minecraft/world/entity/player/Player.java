// Stand-in for Minecraft 1.21.1's Player (the host is not served here): profile, inventory, open menu, hands, game mode flags and dropping items.
package net.minecraft.world.entity.player;

import java.util.function.BiPredicate;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /**
     * Stand-in host hook: called when a player drops/tosses a stack (the console posts ItemTossEvent).
     * Return false to cancel (the item entity is then not added to the level). null = always kept.
     */
    public static BiPredicate<Player, ItemEntity> tossHook;

    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private boolean creative;
    private boolean spectator;
    private int permissionLevel;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    // ── hands ──

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    // ── game mode and permissions (stand-in: set by the host) ──

    public boolean isCreative() { return creative; }

    public void setCreative(boolean creative) { this.creative = creative; }

    @Override
    public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    /** Permission level 0-4 (4 = operator). */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    // ── messages (ServerPlayer prints them) ──

    public void displayClientMessage(Component message, boolean actionBar) {}

    // ── menus ──

    /** Closes the open menu, back to the inventory menu. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ── dropping ──

    /** Throws a stack into the world at the player's eyes; null when it was empty or the toss was cancelled. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
        if (tossHook != null && !tossHook.test(this, entity)) return null;
        level.addFreshEntity(entity);
        return entity;
    }

    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        return drop(stack, includeThrowerName);
    }
}
