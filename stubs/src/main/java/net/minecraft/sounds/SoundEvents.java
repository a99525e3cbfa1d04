// Stand-in for Minecraft 1.21.1's SoundEvents (the host is not served here): the vanilla sounds the mod names; they play nothing.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {

    /**
     * These holders are direct and never registered, unlike Minecraft, where they are references
     * into the sound event registry.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(event("ui.button.click"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(event("block.note_block.pling"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(event("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(event("block.note_block.bell"));
    public static final SoundEvent VILLAGER_YES = event("entity.villager.yes");
    public static final SoundEvent VILLAGER_NO = event("entity.villager.no");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = event("entity.item_frame.remove_item");
    public static final SoundEvent BOOK_PAGE_TURN = event("item.book.page_turn");

    private SoundEvents() {
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
