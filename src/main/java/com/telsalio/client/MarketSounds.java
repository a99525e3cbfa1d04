/*
 * Plays short, non-positional interface sounds through the client sound manager. Each public
 * method picks a sound event and pitch and hands them to one of two private play helpers. One
 * helper uses the default UI volume, and the other takes an explicit volume for sounds that should
 * stay quiet.
 */
package com.telsalio.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** UI sounds for the market screens. Calls do nothing when there is no client instance,
 *  and they never touch state. */
public final class MarketSounds {

    private MarketSounds() {}

    private static void play(SoundEvent sound, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch));
    }

    /**
     * This overload is used only by hover at 0.18 and ofertaCambiada at 0.35, which keeps frequent
     * cues well below the default level.
     */
    private static void play(SoundEvent sound, float pitch, float volumen) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volumen));
    }

    /** Quiet, high-pitched tap on hover. */
    public static void hover() {
        // The button click is held in a registry holder and is unwrapped with value(), while
        // sounds such as VILLAGER_YES are passed directly.
        play(SoundEvents.UI_BUTTON_CLICK.value(), 2.0f, 0.18f);
    }

    public static void click() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f);
    }

    /** Slider movement. */
    public static void slide() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f);
    }

    /** A completed trade. */
    public static void trade() {
        play(SoundEvents.VILLAGER_YES, 1.0f);
    }

    /** An order was published. */
    public static void orderCreated() {
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f);
    }

    /** Claimed mailbox / refund. */
    public static void claim() {
        play(SoundEvents.PLAYER_LEVELUP, 1.4f);
    }

    /** A rejected action. */
    public static void error() {
        play(SoundEvents.VILLAGER_NO, 1.0f);
    }

    // ── Actions ──────────────────────────────────────────────────────────────────────────────

    public static void comprar() { play(SoundEvents.VILLAGER_YES, 0.85f); }
    /**
     * Buying and selling share the villager sound and differ only in pitch: 0.85 for buying and
     * 1.25 for selling.
     */
    public static void vender() { play(SoundEvents.VILLAGER_YES, 1.25f); }
    public static void cancelar() { play(SoundEvents.ITEM_FRAME_REMOVE_ITEM, 1.0f); }
    public static void deshacer() { play(SoundEvents.BOOK_PAGE_TURN, 0.8f); }

    // ── Navigation ───────────────────────────────────────────────────────────────────────────
    public static void abrirPanel() { play(SoundEvents.BOOK_PAGE_TURN, 1.3f); }
    /**
     * The page-turn sound serves undo at 0.8, closing at 1.0 and opening at 1.3, so pitch alone
     * tells the three apart.
     */
    public static void cerrarPanel() { play(SoundEvents.BOOK_PAGE_TURN, 1.0f); }

    // ── Feedback ─────────────────────────────────────────────────────────────────────────────
    public static void aviso() { play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f); }
    /**
     * The low bass at 0.7 marks a blocked action, in contrast to the higher pling at 1.2 used for
     * notices.
     */
    public static void bloqueado() { play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f); }
    public static void ofertaCambiada() { play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.5f, 0.35f); }
}
